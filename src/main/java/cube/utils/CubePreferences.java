/*
 * Keeps the SDK's runtime settings and per-user state in one private SharedPreferences store, and
 * builds a tree of resource directories under a root path that can be changed. init must run
 * first: almost every method checks isInit and, until then, returns a fixed fallback without
 * touching storage. Many keys end with the current user id from getCubeId, which fills the shared
 * userInfo array from storage when needed, so those values are kept apart per account. Cache
 * methods map a CacheType to one or more subdirectories and delete or measure them through
 * FileUtil. ICE server lists are parsed from JSON arrays and held only in memory.
 */
package cube.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import cube.core.da;
import cube.service.CacheType;
import cube.service.CubeEngine;
import cube.utils.log.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cube运行时各参数管理。
 */
public class CubePreferences {

    /**
     * Name of the SharedPreferences file that init opens in private mode.
     */
    private static String preferences_name = "Cube";

    /** 用户的文件资源目录。 */
    private static String PATH_DIR_DEF = "cube";
    /**
     * Subdirectory names under the resource root; initFileDir creates these, and the path getters
     * and cleanCache/getCacheSize resolve them.
     */
    private static String PATH_VOICE_DEF = "voice";
    private static String PATH_VIDEO_DEF = "video";
    private static String PATH_FILE_DEF = "file";
    private static String PATH_IMAGE_DEF = "image";
    /** Cube云上传文件使用的目录。 */
    private static String PATH_FILE_YUN_DEF = "fileyun";
    /** Cube文件打包压缩时使用的目录。 */
    private static String PATH_FILE_ZIP = "zip";
    /** 自定义消息体使用的目录名 */
    private static String PATH_FILE_WB_DEF = "wb";
    /** 日志目录名 */
    private static String PATH_LOG_DEF = "clog";
    /** 临时资源目录。 */
    private static String PATH_TMP_DEF = ".tmp";
    /**
     * The temp and thumbnail directory names start with a dot; both belong to the FILE cache group
     * in cleanCache and getCacheSize.
     */
    private static String PATH_THUMB_DEF = ".thumb";

    /** License 文件名 */
    private static String LICENCE = "cube.license";

    /** Context */
    private static Context mContext = null;
    /** sp */
    private static SharedPreferences preferences;
    /**
     * Preference keys for the codec strings and the integer video id.
     */
    private static String VIDEO_CODEC = "video_codec";
    private static String AUDIO_CODEC = "audio_codec";
    private static String VIDEO_ID = "video_id";

    /** 外部传入的license服务地址。 */
    private static String LICENSE_SERVER = "license_server";
    /**
     * Key under which setICEServer keeps the raw ICE JSON string; getICEServerString reads it back
     * unparsed.
     */
    private static String SERVER_ICE = "ice_server";

    /**
     * Filled only by initICEServer, which only setICEServer calls, so in a new process this list
     * stays empty until setICEServer runs again, even though the JSON string is still stored.
     */
    private static ArrayList<da.f> mIceServers = new ArrayList<da.f>();
    /**
     * Held in memory only; setOtherICEServer fills it and nothing writes it to preferences.
     */
    private static ArrayList<da.f> mOtherIceServers = new ArrayList<da.f>();

    /**
     * Keys for the stored credentials; isInitUser treats the user as present only when all three
     * exist.
     */
    private static String USERNAME = "username";
    private static String PASSWORD = "password";
    private static String NICKNAME = "nickname";
    /**
     * Set by initUser when both the username and password commits succeed, and cleared by
     * removeUser; lets isInitUser return true without checking storage.
     */
    private static boolean isExistUser = false;

    /** 存放用户资源的目录-根目录。 */
    public static String PATH_RESOURCE = "resource_path";
    /** Cube消息体组件支持的版本 */
    private static String WB_VERSION = "wb_version";

    /** 传输协议 */
    private static String TRANSPORT_PROTOCOL = "transport_protocol";

    /** SIP 支持 */
    private static String SUPPORT_SIP = "is_support_sip";

    /**
     * Keys for the certificate and key file paths that hasCert checks.
     */
    private static String CRT_PATH = "crtPath";
    private static String KEY_PATH = "keyPath";
    /**
     * Cached [username, password, nickname]; set by initUser, rebuilt from storage by
     * initUserInfoArr, and set to null by removeUser so the next getter reloads it.
     */
    private static String[] userInfo = null;

    /**
     * 初始化。
     *
     * @param context
     */
    public static void init(Context context) {
        // The context is kept because getAppFilesDir and getLicenseFile need its files directory;
        // calling init again rebinds both fields.
        mContext = context;
        preferences = context.getSharedPreferences(preferences_name,
                Context.MODE_PRIVATE);
    }

    /**
     * 确认是否已初始化。
     *
     * @return
     */
    public static boolean isInit() {
        // A non-null preferences object is the only sign of readiness that every guarded method
        // relies on.
        if (null == preferences) {
            return false;
        }
        return true;
    }

    /**
     * Creates each missing subdirectory of the given root and ignores the result of mkdirs.
     * getResourcePath calls it on every call, so any path getter rebuilds a deleted tree.
     */
    private static void initFileDir(File file_dir) {
        if (!isInit()) {
            return;
        }
        File image_dir = new File(file_dir, PATH_IMAGE_DEF);
        if (!image_dir.exists()) {
            image_dir.mkdirs();
        }

        File voice_dir = new File(file_dir, PATH_VOICE_DEF);
        if (!voice_dir.exists()) {
            voice_dir.mkdirs();
        }

        File video_dir = new File(file_dir, PATH_VIDEO_DEF);
        if (!video_dir.exists()) {
            video_dir.mkdirs();
        }

        File file_dir2 = new File(file_dir, PATH_FILE_DEF);
        if (!file_dir2.exists()) {
            file_dir2.mkdirs();
        }

        File fileyun_dir = new File(file_dir, PATH_FILE_YUN_DEF);
        if (!fileyun_dir.exists()) {
            fileyun_dir.mkdirs();
        }

        File wb_dir = new File(file_dir, PATH_FILE_WB_DEF);
        if (!wb_dir.exists()) {
            wb_dir.mkdirs();
        }

        File tmp_dir = new File(file_dir, PATH_TMP_DEF);
        if (!tmp_dir.exists()) {
            tmp_dir.mkdirs();
        }

        File thumb_dir = new File(file_dir, PATH_THUMB_DEF);
        if (!thumb_dir.exists()) {
            thumb_dir.mkdirs();
        }

        File zip_dir = new File(file_dir, PATH_FILE_ZIP);
        if (!zip_dir.exists()) {
            zip_dir.mkdirs();
        }
    }

    /**
     * 清除指定类型的缓存数据。
     *
     * @param type
     * @return
     */
    public static boolean cleanCache(CacheType type) {
        // Stays false for a CacheType matched by no case below; a null type makes the switch throw
        // NullPointerException.
        boolean b = false;

        // 删除文件
        switch (type) {
            case ALL:
                // Deleting the contents of the root also covers every subdirectory under it.
                b = FileUtil.deleteAllInDir(getResourcePath());
                break;
            case IMAGE:
                b = FileUtil.deleteAllInDir(getImageResourcePath());
                break;
            case VOICE:
                b = FileUtil.deleteAllInDir(getVoiceResourcePath());
                break;
            case VIDEO:
                b = FileUtil.deleteAllInDir(getVideoResourcePath());
                break;
            case WB:
                b = FileUtil.deleteAllInDir(getWBResourcePath());
                break;
            case LOG:
                b = FileUtil.deleteAllInDir(getLogResourcePath());
                break;
            case FILE:
                // The five deletes are kept in separate variables, so all of them run before the
                // results are combined; the result is true only if each one succeeded.
                boolean b1 = FileUtil.deleteAllInDir(getFileResourcePath());
                boolean b2 = FileUtil.deleteAllInDir(getFileYunResourcePath());
                boolean b3 = FileUtil.deleteAllInDir(getFileZIPResourcePath());
                boolean b4 = FileUtil.deleteAllInDir(getThumbResourcePath());
                boolean b5 = FileUtil.deleteAllInDir(getTmpFileResourcePath());
                b = b1 && b2 && b3 && b4 && b5;
                break;
        }

        return b;
    }

    /**
     * 获取指定类型的缓存数据大小。
     *
     * @param type
     * @return
     */
    public static String getCacheSize(CacheType type) {
        // An unmatched type returns this empty string instead of a size.
        String content = "";

        switch (type) {
            case ALL:
                content = FileUtil.getDirSize(getResourcePath());
                break;
            case IMAGE:
                content = FileUtil.getDirSize(getImageResourcePath());
                break;
            case VOICE:
                content = FileUtil.getDirSize(getVoiceResourcePath());
                break;
            case VIDEO:
                content = FileUtil.getDirSize(getVideoResourcePath());
                break;
            case WB:
                content = FileUtil.getDirSize(getWBResourcePath());
                break;
            case LOG:
                content = FileUtil.getDirSize(getLogResourcePath());
                break;
            case FILE:
                // Raw byte counts from the five FILE directories are added first and formatted
                // once, because formatted strings can't be summed; e.g. 1 MB of files plus 512 KB
                // of thumbnails is formatted as a single 1.5 MB total.
                long size = FileUtil.getDirLength(
                        getFileResourcePath())
                        + FileUtil.getDirLength(getFileYunResourcePath())
                        + FileUtil.getDirLength(getFileZIPResourcePath())
                        + FileUtil.getDirLength(getThumbResourcePath())
                        + FileUtil.getDirLength(getTmpFileResourcePath());
                content = FileUtil.byte2FitMemorySize(size);
                break;
        }

        return content;
    }

    /**
     * 设置存放资源的目录。
     *
     * @param dir
     * @return
     */
    public static boolean setResourcePath(String dir) {
        if (!isInit()) {
            return false;
        }
        // commit writes synchronously and reports success. Directories are not created here; the
        // next getResourcePath builds the tree under the new root. With Android's editor, a null
        // dir removes the key, so the default root is restored on the next read.
        return preferences.edit().putString(PATH_RESOURCE, dir).commit();
    }

    /**
     * 返回存放资源的目录。
     *
     * @return
     */
    public static String getResourcePath() {
        if (!isInit()) {
            return "";
        }

        // The first read stores the default root, so later reads return the same persisted value.
        if (null == preferences.getString(PATH_RESOURCE, null)) {
            preferences.edit()
                    .putString(PATH_RESOURCE, getAppFilesDir()).commit();
        }

        String path = preferences.getString(PATH_RESOURCE, null);
        // Every call also ensures the subdirectory tree exists, and each sub-path getter pays this
        // cost because it calls this method.
        initFileDir(new File(path));
        return path;
    }

    public static String getAppFilesDir() {
        if (!isInit()) {
            return "";
        }

        // Default root is the app's internal files directory plus the "cube" subdirectory, created
        // if missing.
        File file = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + PATH_DIR_DEF);
        if (!file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    /**
     * 返回语音资源目录。
     *
     * @return
     */
    public static String getVoiceResourcePath() {
        if (!isInit()) {
            return "";
        }
        // Each sub-path getter returns root + separator + name, or "" before init; the directory
        // already exists because getResourcePath created it.
        return getResourcePath() + File.separator + PATH_VOICE_DEF;
    }

    /**
     * 返回视频资源目录。
     *
     * @return
     */
    public static String getVideoResourcePath() {
        if (!isInit()) {
            return "";
        }
        return getResourcePath() + File.separator + PATH_VIDEO_DEF;
    }

    /**
     * 返回文件资源目录。
     *
     * @return
     */
    public static String getFileResourcePath() {
        if (!isInit()) {
            return "";
        }
        return getResourcePath() + File.separator + PATH_FILE_DEF;
    }

    /**
     * 返回图片资源目录。
     *
     * @return
     */
    public static String getImageResourcePath() {
        if (!isInit()) {
            return "";
        }
        return getResourcePath() + File.separator + PATH_IMAGE_DEF;
    }

    /**
     * 返回云文件上传资源目录。
     *
     * @return
     */
    public static String getFileYunResourcePath() {
        if (!isInit()) {
            return "";
        }

        return getResourcePath() + File.separator + PATH_FILE_YUN_DEF;
    }

    /**
     * 返回文件打包压缩目录。
     *
     * @return
     */
    public static String getFileZIPResourcePath() {
        if (!isInit()) {
            return "";
        }

        return getResourcePath() + File.separator + PATH_FILE_ZIP;
    }

    /**
     * 返回自定义消息体目录。
     *
     * @return
     */
    public static String getWBResourcePath() {
        if (!isInit()) {
            return "";
        }

        return getResourcePath() + File.separator + PATH_FILE_WB_DEF;
    }

    /**
     * 返回临时资源目录。
     *
     * @return
     */
    public static String getTmpFileResourcePath() {
        if (!isInit()) {
            return "";
        }

        return getResourcePath() + File.separator + PATH_TMP_DEF;
    }

    public static String getThumbResourcePath() {
        if (!isInit()) {
            return "";
        }
        return getResourcePath() + File.separator + PATH_THUMB_DEF;
    }

    public static String getLogResourcePath() {
        if (!isInit()) {
            return "";
        }
        // initFileDir does not create the log directory, so this path may not exist yet.
        return getResourcePath() + File.separator + PATH_LOG_DEF;
    }

    /**
     * 设置正常登录状态。
     *
     * @param login
     * @return true表示成功。
     */
    public static boolean setLogin(boolean login) {
        if (!isInit()) {
            return false;
        }

        // The flag is kept per user: for user id "alice" the key is "loginalice". With no stored
        // user, getCubeId returns "" and the key is plain "login".
        return preferences.edit().putBoolean("login"+getCubeId(), login).commit();
    }

    /**
     * 获取是否已正常登录。
     *
     * @return
     */
    public static boolean isLogin() {
        if (!isInit()) {
            return false;
        }

        // 还要判断是否有用户数据
        return isInitUser() && preferences.getBoolean("login"+getCubeId(), false);
    }

    /**
     * 是否初始化了 User。
     *
     * @return
     */
    public static boolean isInitUser() {
        if (!isInit()) {
            return false;
        }

        // && binds tighter than ||, so this reads as isExistUser || (all three keys present).
        return isExistUser
                || preferences.contains(USERNAME)
                && preferences.contains(PASSWORD)
                && preferences.contains(NICKNAME);
    }

    /**
     * 初始化 User。
     *
     * @param username
     * @param password
     * @param nickname
     */
    public synchronized static boolean initUser(String username, String password, String nickname) {
        if (!isInit()) {
            return false;
        }

        // If the username or password is null, nothing is written, userInfo is kept, and the
        // result is the earlier isExistUser.
        if (null != username && null != password) {
            isExistUser = (preferences.edit().putString(USERNAME, username).commit());
            // Short-circuit: the password is written only if the username commit succeeded, so a
            // failed first write leaves the password unchanged.
            isExistUser = isExistUser && (preferences.edit().putString(PASSWORD, password).commit());
            if (isExistUser) {
                // An empty nickname falls back to the username: ("alice", "pw", "") stores and
                // caches the nickname "alice".
                if (TextUtils.isEmpty(nickname)) {
                    nickname = username;
                }
                preferences.edit().putString(NICKNAME, nickname).commit();
            }

            // The cache is replaced even if a commit failed, so getters return the values passed
            // in, with the nickname after its fallback.
            userInfo = new String[3];
            userInfo[0] = username;
            userInfo[1] = password;
            userInfo[2] = nickname;
        }

        return isExistUser;
    }

    public synchronized static void removeUser() {
        if (!isInit()) {
            return;
        }

        // The cache is cleared before the keys are removed, so the next getter reloads from
        // storage and gets empty strings.
        isExistUser = false;
        userInfo = null;
        preferences.edit().remove(USERNAME).commit();
        preferences.edit().remove(PASSWORD).commit();
        preferences.edit().remove(NICKNAME).commit();
    }

    /**
     * 返回 Cube Id。
     *
     * @return
     */
    public static String getCubeId() {
        if (!isInit()) {
            return null;
        }

        // Loads the cache on first use; getPassword and getDisplayName follow the same pattern.
        if (null == userInfo) {
            initUserInfoArr();
        }

        return null != userInfo ? userInfo[0] : null;
    }

    /**
     * 返回密码。
     *
     * @return
     */
    public static String getPassword() {
        if (!isInit()) {
            return null;
        }

        if (null == userInfo) {
            initUserInfoArr();
        }

        return null != userInfo ? userInfo[1] : null;
    }

    /**
     * 返回显示名。
     *
     * @return
     */
    public static String getDisplayName() {
        if (!isInit()) {
            return null;
        }

        if (null == userInfo) {
            initUserInfoArr();
        }

        return null != userInfo ? userInfo[2] : null;
    }

    private synchronized static void initUserInfoArr() {
        // Also reloads when the cached username or password is empty. With nothing stored, the
        // array becomes ["", "", ""], so getCubeId returns "" instead of null.
        if (null == userInfo || TextUtils.isEmpty(userInfo[0]) || TextUtils.isEmpty(userInfo[1])) {
            userInfo = new String[3];
            userInfo[0] = preferences.getString(USERNAME, "");
            userInfo[1] = preferences.getString(PASSWORD, "");
            userInfo[2] = preferences.getString(NICKNAME, "");
        }
    }

    public static void updateDisplay(String name) {
        if (!isInit() || TextUtils.isEmpty(name)) {
            return;
        }
        // Only storage is updated; getDisplayName keeps returning userInfo[2] until the cache is
        // rebuilt by initUser, or reloaded after removeUser.
        preferences.edit().putString(NICKNAME, name).commit();
    }

    /**
     * 获取 Cube 自定义消息体组件使用的版本。
     *
     * @return
     */
    public static int getVersionWB() {
        if (!isInit()) {
            return 0;
        }

        // 0 is returned both when the version was never set and before init.
        return preferences.getInt(WB_VERSION, 0);
    }

    /**
     * 设置 Cube 自定义消息体组件使用的版本。
     *
     * @param version_code
     * @return
     */
    public static boolean setVersionWB(int version_code) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putInt(WB_VERSION, version_code).commit();
    }

    /**
     * 获取传输协议
     *
     * @return
     */
    public static int getTransportProtocol() {
        if (!isInit()) {
            // The same default, 1, is used before init and when the key is unset.
            return 1;
        }

        return preferences.getInt(TRANSPORT_PROTOCOL, 1);
    }

    /**
     * 设置传输协议
     *
     * @param transportProtocol
     * @return
     */
    public static boolean setTransportProtocol(int transportProtocol) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putInt(TRANSPORT_PROTOCOL, transportProtocol).commit();
    }

    /**
     * 是否支持SIP协议
     * @return true 支持，false 不支持
     */
    public static boolean isSupportSip() {
        if (!isInit()) {
            return false;
        }

        return preferences.getBoolean(SUPPORT_SIP, false);
    }

    /**
     * 设置是否支持sip协议
     * @param isSupportSip
     * @return
     */
    public static boolean setSupportSip(boolean isSupportSip) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putBoolean(SUPPORT_SIP, isSupportSip).commit();
    }

    /**
     * 返回参数
     *
     * @param key
     * @return
     */
    public static boolean getKey(String key) {
        // Reads a boolean under the bare key given, without the user-id suffix that saveSync(key,
        // ...) and clearKey add.
        if (!isInit()) {
            return false;
        }

        return preferences.getBoolean(key, false);
    }

    /**
     * 设置参数
     *
     * @param key
     * @return
     */
    public static boolean setKey(String key, boolean values) {
        if (!isInit()) {
            return false;
        }

        // Both setKey overloads write under the bare key; a String value and a boolean under the
        // same key would replace each other.
        return preferences.edit().putBoolean(key, values).commit();
    }

    /**
     * 设置参数
     *
     * @param key
     * @return
     */
    public static boolean setKey(String key, String values) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putString(key, values).commit();
    }

    //sd是否存在
    private static boolean isSDCardExist(){
        // True only for the MEDIA_MOUNTED state; read-only media reports a different state and
        // gives false.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            return true;
        }
        return false;
    }

    /**
     * 返回 License 文件。
     *
     * @return
     */
    public static File getLicenseFile() {
        if (!isInit()) {
            // Before init this is a File with an empty path; after init the license file sits
            // directly in the files directory, not under the "cube" root.
            return new File("");
        }

        return new File(mContext.getFilesDir() + File.separator + LICENCE);
    }

    public static String getAudioCodec() {
        if (!isInit()) {
            // Default codec strings apply both before init and when nothing is stored.
            return "opus";
        }

        return preferences.getString(AUDIO_CODEC, "opus");
    }

    public static void setAudioCodec(String audioCodec) {
        if (!isInit()) {
            return;
        }

        preferences.edit().putString(AUDIO_CODEC, audioCodec).commit();
    }

    public static String getVideoCodec() {
        if (!isInit()) {
            return "VP8";
        }

        return preferences.getString(VIDEO_CODEC, "VP8");
    }

    public static void setVideoCodec(String videoCodec) {
        if (!isInit()) {
            return;
        }

        preferences.edit().putString(VIDEO_CODEC, videoCodec).commit();
    }

    public static int getVideoId() {
        if (!isInit()) {
            return 0;
        }

        return preferences.getInt(VIDEO_ID, 0);
    }

    public static void setVideoId(int videoId) {
        if (!isInit()) {
            return;
        }

        preferences.edit().putInt(VIDEO_ID, videoId).commit();
    }

    /**
     * 设置 License Server 地址。
     *
     * @param server
     */
    public static void setLicenseServer(String server) {
        if (!isInit()) {
            return;
        }

        preferences.edit().putString(LICENSE_SERVER, server).commit();
    }

    /**
     * 返回配置的 License Server。
     *
     * @return 未配置时返回默认的地址
     */
    public static String getLicenseServer() {
        if (!isInit()) {
            // The built-in default address is used before init and whenever the key is missing;
            // removeLicenseServer therefore brings the default back.
            return "http://license.example/auth/license/get";
        }

        return preferences.getString(LICENSE_SERVER,
                "http://license.example/auth/license/get");
    }

    /**
     * 移除配置的 License Server。
     *
     */
    public static void removeLicenseServer() {
        if (!isInit()) {
            return;
        }

        preferences.edit().remove(LICENSE_SERVER).commit();
    }

    public static void setCertCrtPath(String crt) {
        if (!isInit()) {
            return;
        }

        preferences.edit().putString(CRT_PATH, crt).commit();
    }

    public static String getCertCrtPath() {
        if (!isInit()) {
            return "";
        }

        return preferences.getString(CRT_PATH, "");
    }

    public static void setCertKeyPath(String key) {
        if (!isInit()) {
            return;
        }

        preferences.edit().putString(KEY_PATH, key).commit();
    }

    public static String getCertKeyPath() {
        if (!isInit()) {
            return "";
        }

        return preferences.getString(KEY_PATH, "");
    }

    public static boolean hasCert() {
        if (!isInit()) {
            return false;
        }

        // A certificate counts only when both paths are stored and both files exist on disk.
        if (preferences.getString(CRT_PATH, null) == null
                || preferences.getString(KEY_PATH, null) == null) {
            return false;
        }

        File crtFile = new File(preferences.getString(CRT_PATH, null));
        File keyFile = new File(preferences.getString(KEY_PATH, null));
        if (crtFile.exists() && keyFile.exists()) {
            return true;
        }

        return false;
    }

    public static boolean saveLocation(String location) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putString("location", location).commit();
    }

    public static String getLocation() {
        if (!isInit()) {
            // An empty JSON object string is the default, so callers can always parse the result.
            return "{}";
        }

        return preferences.getString("location", "{}");
    }

    public static boolean setToken(String token) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putString("token", token).commit();
    }

    public static String getToken() {
        if (!isInit()) {
            // The same fixed default token is returned before init and when none is stored.
            return "100001";
        }

        return preferences.getString("token", "100001");
    }

    public static boolean setLicenseToken(String lastLicenseToken) {
        // Empty or null tokens are rejected and nothing is stored.
        if (!isInit() || TextUtils.isEmpty(lastLicenseToken)) {
            return false;
        }

        // The license token, its time, the license, the change flag and the device id are all
        // stored per user through the getCubeId suffix.
        return preferences.edit().putString("license_token"+getCubeId(), lastLicenseToken).commit();
    }

    public static String getLicenseToken() {
        if (!isInit()) {
            return null;
        }

        return preferences.getString("license_token"+getCubeId(), null);
    }

    public static boolean setLicenseTokenTime(long time) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putLong("license_token_time"+getCubeId(), time).commit();
    }

    public static long getLicenseTokenTime() {
        if (!isInit()) {
            return 0;
        }

        return preferences.getLong("license_token_time"+getCubeId(), 0);
    }

    public static boolean setLicense(String license) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putString("license"+getCubeId(), license).commit();
    }

    public static String getLicense() {
        if (!isInit()) {
            return "";
        }

        return preferences.getString("license"+getCubeId(), "");
    }

    public static boolean setLicenseChange(boolean isLicenseChange) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putBoolean("is_license_change"+getCubeId(), isLicenseChange).commit();
    }

    public static boolean isLicenseChange() {
        if (!isInit()) {
            // The change flag defaults to true, both before init and when it was never set for the
            // current user.
            return true;
        }

        return preferences.getBoolean("is_license_change"+getCubeId(), true);
    }

    public static boolean setDeviceId(String device_id) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putString("device_id"+getCubeId(), device_id).commit();
    }

    public static String getDeviceId() {
        if (!isInit()) {
            return "";
        }

        return preferences.getString("device_id"+getCubeId(), "");
    }

    public static boolean setDBName(String name) {
        if (!isInit()) {
            return false;
        }

        // Normalizes the name: null gives "cube.db", "chat" gives "chat.db", and "chat.db" is kept
        // as is.
        String db = "cube.db";
        if (name != null) {
            if (name.endsWith(".db")) {
                db = name;
            } else {
                db = name + ".db";
            }
        }

        return preferences.edit().putString("db", db).commit();
    }

    public static String getDBName() {
        if (!isInit()) {
            return "cube";
        }

        // "cube.db" is returned when no name was stored.
        return preferences.getString("db", "cube.db");
    }

    public static boolean isDBChanged(String name) {
        if (!isInit()) {
            return true;
        }

        // Uses the same normalization as setDBName but stores nothing. With "cube.db" stored, a
        // null name or "cube" gives false and "chat" gives true; before init it always returns
        // true.
        String db = "cube.db";
        if (name != null) {
            if (name.endsWith(".db")) {
                db = name;
            } else {
                db = name + ".db";
            }
        }
        return !preferences.getString("db", "cube.db").equals(db);
    }

    public static boolean setLicenseUpdateTime(long time) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putLong("license_update_time", time).commit();
    }

    public static long getLicenseUpdateTime() {
        if (!isInit()) {
            return 0;
        }

        return preferences.getLong("license_update_time", 0);
    }

    public static void setICEServer(String server) {
        if (!isInit()) {
            return;
        }

        // The string is stored before it is parsed, so it stays stored even if parsing fails.
        preferences.edit().putString(SERVER_ICE, server).commit();
        initICEServer(server);
    }

    private static void initICEServer(String server) {
        // A null string leaves the list as it is. The list is cleared only after the top-level
        // array parses, so a bad array keeps the old entries. An error inside the loop stops it
        // and leaves only the entries parsed before the error.
        if (server != null) {
            try {
                JSONArray array = new JSONArray(server);
                mIceServers.clear();
                for (int i = 0; i < array.length(); i++) {
                    org.json.JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        // Missing fields stay null and a missing port stays 0; the values go to
                        // the constructor in the order ip, host, port, username, password.
                        String ip = null, host = null, password = null, username = null;
                        int port = 0;
                        if (json.has("IP")) {
                            ip = json.getString("IP");
                        }
                        if (json.has("Host")) {
                            host = json.getString("Host");
                        }
                        if (json.has("Password")) {
                            password = json.getString("Password");
                        }
                        if (json.has("Port")) {
                            // getInt throws JSONException if the value can't be turned into an
                            // int, which ends the parse as described above.
                            port = json.getInt("Port");
                        }
                        if (json.has("Username")) {
                            username = json.getString("Username");
                        }
                        mIceServers.add(new da.f(ip, host, port, username, password));
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    public static ArrayList<da.f> getICEServer() {
        if (!isInit()) {
            return new ArrayList<da.f>();
        }

        // Returns the shared list itself, so callers see later changes from setICEServer.
        return mIceServers;
    }

    public static String getICEServerString() {
        if (!isInit()) {
            return "";
        }

        return preferences.getString(SERVER_ICE, "");
    }

    /**
     * Parses the same JSON format as initICEServer into the separate in-memory list and stores
     * nothing; the same partial-fill rules apply on errors.
     */
    public static void setOtherICEServer(String server) {
        if (!isInit()) {
            return;
        }

        if (server != null) {
            try {
                JSONArray array = new JSONArray(server);
                mOtherIceServers.clear();
                for (int i = 0; i < array.length(); i++) {
                    org.json.JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        String ip = null, host = null, password = null, username = null;
                        int port = 0;
                        if (json.has("IP")) {
                            ip = json.getString("IP");
                        }
                        if (json.has("Host")) {
                            host = json.getString("Host");
                        }
                        if (json.has("Password")) {
                            password = json.getString("Password");
                        }
                        if (json.has("Port")) {
                            port = json.getInt("Port");
                        }
                        if (json.has("Username")) {
                            username = json.getString("Username");
                        }
                        mOtherIceServers.add(new da.f(ip, host, port, username, password));
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    public static ArrayList<da.f> getOtherICEServer() {
        // This getter and clearOtherICEServer skip the isInit check and work before init.
        return mOtherIceServers;
    }

    public static void clearOtherICEServer() {
        mOtherIceServers.clear();
    }

    public static boolean setTag(String tag) {
        if (!isInit()) {
            return false;
        }

        // A null tag is rejected rather than removing the key.
        if (null == tag) {
            return false;
        }

        return preferences.edit().putString("tag", tag).commit();
    }

    public static String getTag() {
        if (!isInit()) {
            return "";
        }

        return preferences.getString("tag", "");
    }

    public static boolean isIPChanged(String domain) {
        if (!isInit()) {
            return true;
        }

        // Reads the stored value and replaces it: with "a" stored, passing "b" stores "b" and
        // returns true; passing "b" again returns false. The first call returns true for any
        // domain other than "".
        String ip = preferences.getString("ip", "");
        boolean b = !ip.equals(domain);
        if (b) {
            preferences.edit().putString("ip", domain).commit();
        }

        return b;
    }

    public static boolean saveSync(String key, String synContent) {
        if (!isInit()) {
            return false;
        }

        // The key gets the user-id suffix, so the same key holds separate data per account; unlike
        // saveSync(String), a null value is not rejected here.
        return preferences.edit().putString(key + getCubeId(), synContent).commit();
    }

    public static String loadSync(String key) {
        if (!isInit()) {
            return "";
        }

        return preferences.getString(key + getCubeId(), "");
    }

    public static boolean saveSync(String synContent) {
        if (!isInit()) {
            return false;
        }

        if (null == synContent) {
            return false;
        }

        // Null content is rejected, so an existing sync entry isn't removed by mistake.
        return preferences.edit().putString("sync"+getCubeId(), synContent).commit();
    }

    public static String loadSync() {
        if (!isInit()) {
            return "";
        }

        return preferences.getString("sync"+getCubeId(), "");
    }

    public static void clearSync() {
        if (!isInit()) {
            return;
        }

        preferences.edit().remove("sync"+getCubeId()).commit();
    }

    public static void clearKey(String key) {
        if (!isInit()) {
            return;
        }

        // Removes key + user id, the same form saveSync(key, ...) writes, not the bare key used by
        // setKey.
        preferences.edit().remove(key+getCubeId()).commit();
    }

    public static boolean setSyncTimestamp(long ts) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putLong("SyncTimestamp"+getCubeId(), ts).commit();
    }

    public static long getSyncTimestamp() {
        if (!isInit()) {
            return 0;
        }

        // With no stored value, the default is 0 when the engine config enables auto message sync,
        // otherwise the current time; the config is read through CubeEngine on each call.
        return preferences.getLong("SyncTimestamp"+getCubeId(),
                CubeEngine.getInstance().getCubeConfig().isAutoSyncMsg() ? 0 : System.currentTimeMillis());
    }

    public static boolean setLastLoginTimestamp(long ts) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putLong("LastLoginTimestamp"+getCubeId(), ts).commit();
    }

    public static long getLastLoginTimestamp() {
        if (!isInit()) {
            return 0;
        }

        // When nothing is stored, the default is the current time, so an unset value changes from
        // call to call.
        return preferences.getLong("LastLoginTimestamp"+getCubeId(), System.currentTimeMillis());
    }

    /**
     * 记录最后一条消息的时间。
     * @param ts
     * @return
     */
    public static boolean setLastMessageTime(long ts) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putLong("LastMessageTime"+getCubeId(), ts).commit();
    }

    public static long getLastMessageTime() {
        if (!isInit()) {
            return 0;
        }

        // Same pattern: an unset last-message time reads as the current time.
        return preferences.getLong("LastMessageTime"+getCubeId(), System.currentTimeMillis());
    }

    public static void setAllSyncTime(String timesJson) {
        if (!isInit() || null == timesJson) {
            return;
        }

        // apply writes in the background and reports no result, so this setter, like the receipt
        // setters below, returns void.
        preferences.edit().putString("all_sync_time"+getCubeId(), timesJson).apply();
    }

    public static String getAllSyncTime() {
        if (!isInit()) {
            return "{}";
        }

        return preferences.getString("all_sync_time"+getCubeId(), "{}");
    }

    public static void setLatestReceiptTime(long time) {
        if (!isInit()) {
            return;
        }

        preferences.edit().putLong("latest_receipt_time"+getCubeId(), time).apply();
    }

    /**
     * 最新的回执消息的时间。
     *
     * @return
     */
    public static long getLatestReceiptTime() {
        if (!isInit()) {
            return 0;
        }
        return preferences.getLong("latest_receipt_time"+getCubeId(), 0);
    }

    public static void setAllReceipt(Map<String, Long> timestamps) {
        if (!isInit() || null == timestamps) {
            return;
        }

        // The map is stored as a JSON object string, ids mapped to long timestamps.
        preferences.edit().putString("receipt_all_message"+getCubeId(),
                new JSONObject(timestamps).toString()).apply();
    }

    public static Map<String, Long> getAllReceipt() {
        if (!isInit()) {
            return new ConcurrentHashMap<>();
        }

        // On a parse error, the entries read so far are kept and the error is logged.
        Map<String, Long> map = new ConcurrentHashMap<>();
        String jsonString = preferences.getString("receipt_all_message"+getCubeId(), "{}");
        try {
            JSONObject json = new JSONObject(jsonString);
            Iterator iterator = json.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // getLong throws for a value that isn't numeric, which skips the remaining keys.
                long value = json.getLong(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return map;
    }

    /**
     * 获取时间偏移量
     *
     * @return
     */
    public static long getOffsetTime() {
        if (!isInit()) {
            return 0;
        }

        // The time offset is global, not per user, and 0 means unset or not initialized.
        return preferences.getLong("offsetTime", 0);
    }

    /**
     * 保存时间偏移量
     *
     * @param offsetTime
     * @return
     */
    public static boolean setOffsetTime(long offsetTime) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putLong("offsetTime", offsetTime).commit();
    }

    /**
     * 清除时间偏移量
     *
     * @return
     */
    public static boolean clearOffsetTime() {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().remove("offsetTime").commit();
    }

    public static void setDebug(boolean debug) {
        if (!isInit()) {
            return;
        }

        preferences.edit().putBoolean("debug", debug).commit();
    }

    public static boolean isDebug() {
        if (!isInit()) {
            return false;
        }

        // The debug flag is global and false until set.
        return preferences.getBoolean("debug", false);
    }

    public static boolean setFSServer(String fsserver) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putString("fsserver",fsserver).commit();
    }

    public static String getFSServer() {
        if (!isInit()) {
            return null;
        }

        // null, not "", means no file server was stored.
        return preferences.getString("fsserver", null);
    }

    public static boolean setCiscoPrefix(String prefix) {
        if (!isInit()) {
            return false;
        }

        return preferences.edit().putString("prefix",prefix).commit();
    }

    public static String getCiscoPrefix() {
        if (!isInit()) {
            return "6666";
        }

        // The stored prefix is returned, or the same fixed default before init and when unset.
        return preferences.getString("prefix", "6666");
    }
}
