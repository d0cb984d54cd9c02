/*
 * Reads and writes the engine's persistent settings in one private SharedPreferences file, opened
 * when the class is first loaded, from the engine context. Each public getter and setter maps a
 * fixed key to a typed value through small private helpers. Every write uses apply, so it reaches
 * disk asynchronously while later reads in the same process see it at once. Some keys are joined
 * with the current cube id, making those values per user, so the cube id must be set before them.
 * The resource subdirectory paths all derive from one root path, which is filled with a default on
 * first use.
 */
package cube.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.setting.Setting;
import cube.service.user.model.Location;
import cube.utils.GsonUtil;

import java.io.File;
import java.util.List;

/**
 * SharedPreferences 存取工具
 */
public class SpUtil {

    /**
     * Shared by every method and assigned once, in the static block below.
     */
    private static SharedPreferences prefs;

    static {
        // If the engine has no context when the class loads, the NullPointerException thrown here
        // surfaces as ExceptionInInitializerError, and later uses of the class fail too.
        if (CubeEngine.getInstance().getContext() == null) {
            throw new NullPointerException("Context is null, Initialize Context before using the SpUtil");
        }
        prefs = CubeEngine.getInstance().getContext().getSharedPreferences("cube_engine_preferences", Context.MODE_PRIVATE);
    }

    /**
     * These key names are the stored identifiers of the values, so renaming one leaves data saved
     * under the old name unreachable.
     */
    private static final String KEY_CUBE_ID = "cube_id";

    private static final String KEY_DISPLAY_NAME = "display_name";

    private static final String KEY_CUBE_TOKEN = "cube_token";

    private static final String LICENSE_SERVER = "license_server";

    private static final String RESOURCE_PATH = "resource_path";

    private static final String KEY_IS_SUPPORT_SIP = "is_support_sip";

    private static final String KEY_TRANSPORT_PROTOCOL = "transport_protocol";

    private static final String WB_VERSION = "wb_version";

    private static final String KEY_AUDIO_CODEC = "audio_codec";

    private static final String KEY_VIDEO_CODEC = "video_codec";

    private static final String KEY_VIDEO_ID = "video_id";

    private static final String KEY_CRT_URL = "crtPath";

    private static final String KEY_KEY_URL = "keyPath";

    private static final String KEY_LOCATION = "location";

    private static final String KEY_MSG_TOKEN = "msg_token";

    private static final String KEY_DEVICE_ID = "device_id";

    private static final String KEY_DATABASE_NAME = "database_name";

    private static final String KEY_DATABASE_FILE = "db";

    private static final String KEY_SETTING = "cube_setting";

    private static final String KEY_LICENSE_UPDATE = "license_update_time";

    private static final String KEY_ICE = "server_ice";

    private static final String KEY_OTHER_ICE = "other_server_ice";

    private static final String KEY_LOGIN_TAG = "login_tag";

    private static final String KEY_LAST_LOGIN_TIMESTAMP = "LastLoginTimestamp";

    private static final String KEY_OFFSET_TIME = "offsetTime";

    private static final String KEY_IP = "ip";

    private static final String KEY_DEBUG = "debug";

    /**
     * Writes the three values as three separate apply calls; hasCredentials becomes true only once
     * all three keys exist.
     */
    public static void saveCredentials(@NonNull String cubeId
            , @NonNull String displayName
            , @NonNull String cubeToken) {

        setCubeId(cubeId);
        setDisplayName(displayName);
        setCubeToken(cubeToken);
    }

    /**
     * 判断用户的 CubeId, DisplayName 和 CubeToken 是否有正确记录
     */
    public static boolean hasCredentials() {
        // Checks only that the keys are present, not their content, so an empty string stored for
        // any of them still counts.
        return containsKey(KEY_CUBE_ID)
                && containsKey(KEY_DISPLAY_NAME)
                && containsKey(KEY_CUBE_TOKEN);
    }

    /**
     * When no id is set, per-user keys built from this value fall back to the bare key name, so
     * device_id is used instead of device_id plus an id.
     */
    public static String getCubeId() {
        return getString(KEY_CUBE_ID, "");
    }

    public static void setCubeId(@NonNull String cubeId) {
        putString2(KEY_CUBE_ID, cubeId);
    }

    public static String getDisplayName() {
        return getString(KEY_DISPLAY_NAME, "");
    }

    public static void setDisplayName(@NonNull String displayName) {
        putString2(KEY_DISPLAY_NAME, displayName);
    }

    /**
     * Unlike the id and name, the token defaults to null, so callers must handle a missing token.
     */
    public static String getCubeToken() {
        return getString(KEY_CUBE_TOKEN, null);
    }

    public static void setCubeToken(@NonNull String cubeToken) {
        putString2(KEY_CUBE_TOKEN, cubeToken);
    }

    /**
     * Removes all three keys, which makes hasCredentials false; per-user values such as the device
     * id stay stored.
     */
    public static void clearCredentials() {
        removeKey(KEY_CUBE_ID);
        removeKey(KEY_DISPLAY_NAME);
        removeKey(KEY_CUBE_TOKEN);
    }

    public static void setLicenseServer(@NonNull String licensePath) {
        putString2(LICENSE_SERVER, licensePath);
    }

    /**
     * Falls back to a built-in default address when nothing was set or after clearLicenseServer.
     */
    public static String getLicenseServer() {
        return getString(LICENSE_SERVER, "https://license.example/auth/license/get");
    }

    public static void clearLicenseServer() {
        removeKey(LICENSE_SERVER);
    }

    public static void setResourcePath(String path) {
        putString2(RESOURCE_PATH, path);
    }

    /**
     * When the stored path is missing or empty, the default under the app's files directory is
     * stored first. The value is then read again, so both branches return the stored string, and
     * that string goes to DirUtil.ensureDir on every call.
     */
    public static String getResourcePath() {
        String temp = null;
        if (TextUtils.isEmpty(temp = getString(RESOURCE_PATH, null))) {
            putString2(RESOURCE_PATH, defaultResourcePath());

        }
        temp = getString(RESOURCE_PATH, null);
        DirUtil.ensureDir(new File(temp));
        return temp;
    }

    /**
     * Builds the files directory plus a cube folder and hands it to FileUtil.createDirs before
     * returning the absolute path; for example, a files dir of /files gives /files/cube.
     */
    public static String defaultResourcePath() {
        String cubePath = CubeEngine.getInstance().getContext().getFilesDir().getAbsolutePath()
                + File.separator + "cube";
        File file = new File(cubePath);
        FileUtil.createDirs(file);
        return file.getAbsolutePath();
    }

    /**
     * 获取音频保存路径
     */
    public static String getVoicePath() {
        // Like the sibling path getters, this appends a fixed subfolder name to the root from
        // getResourcePath. It creates nothing itself; only the root goes through the directory
        // handling there.
        String rootPath = getResourcePath();
        return rootPath + File.separator + "voice";
    }

    public static String getVideoPath() {
        String rootPath = getResourcePath();
        return rootPath + File.separator + "video";
    }

    public static String getFilePath() {
        String rootPath = getResourcePath();
        return rootPath + File.separator + "file";
    }

    public static String getImagePath() {
        String rootPath = getResourcePath();
        return rootPath + File.separator + "image";
    }

    public static String getFileYunPath() {
        String rootPath = getResourcePath();
        return rootPath + File.separator + "fileyun";
    }

    /**
     * 获取白板保存路径
     */
    public static String getWbPath() {
        String rootPath = getResourcePath();
        return rootPath + File.separator + "wb";
    }

    /**
     * 获取临时文件保存路径
     */
    public static String getTmpPath() {
        // The leading dot in .tmp, and in .thumb below, makes these folders hidden under the usual
        // file-listing convention.
        String rootPath = getResourcePath();
        return rootPath + File.separator + ".tmp";
    }

    /**
     * 获取IMG缩略图路径
     */
    public static String getThumbPath() {
        String rootPath = getResourcePath();
        return rootPath + File.separator + ".thumb";
    }


    /**
     * 获取log文件保存路径
     */
    public static String getLogPath() {
        String rootPath = getResourcePath();
        return rootPath + File.separator + "log";
    }

    /**
     * Reads prefs directly instead of through getInt; the result is the same, with 0 when the key
     * is unset.
     */
    public static int getWbVersion() {
        return prefs.getInt(WB_VERSION, 0);
    }

    public static void setWbVersion(int wbVersion) {
        putInt2(WB_VERSION, wbVersion);
    }

    public static int getTransportProtocol() {
        return getInt(KEY_TRANSPORT_PROTOCOL, 1);
    }

    public static void setTransportProtocol(int mode) {
        putInt2(KEY_TRANSPORT_PROTOCOL, mode);
    }

    public static boolean isSupportSip() {
        return getBoolean(KEY_IS_SUPPORT_SIP, false);
    }

    public static void setSupportSip(boolean isSup) {
        putBoolean2(KEY_IS_SUPPORT_SIP, isSup);
    }

    /**
     * Not a preference: it builds a fixed cube.license path in the app's files directory, apart
     * from the resource root, and does not check that the file exists.
     */
    public static File getLicenseFile() {
        Context context = CubeEngine.getInstance().getContext();
        return new File(context.getFilesDir() + File.separator + "cube.license");
    }

    public static String getAudioCodec() {
        return getString(KEY_AUDIO_CODEC, "opus");
    }

    public static void setAudioCodec(String key) {
        putString2(KEY_AUDIO_CODEC, key);
    }

    public static String getVideoCodec() {
        return getString(KEY_VIDEO_CODEC, "VP8");
    }

    public static void setVideoCodec(String key) {
        putString2(KEY_VIDEO_CODEC, key);
    }

    public static int getVideoId() {
        return getInt(KEY_VIDEO_ID, 0);
    }

    public static void setVideoId(int id) {
        putInt2(KEY_VIDEO_ID, id);
    }

    public static void setCrtPath(String url) {
        putString2(KEY_CRT_URL, url);
    }

    public static String getCrtPath() {
        return getString(KEY_CRT_URL, "");
    }

    public static void setKeyPath(String url) {
        putString2(KEY_KEY_URL, url);
    }

    public static String getKeyPath() {
        return prefs.getString(KEY_KEY_URL, "");
    }

    /**
     * 判断证书文件是否存在
     */
    public static boolean hasCertificateFiles() {
        // Reads with a null default rather than the empty default of the getters, so a path that
        // was never set fails the isEmpty test. The result is true only when both paths are
        // non-empty and both files exist on disk.
        String crtPath = getString(KEY_CRT_URL, null);
        String keyPath = getString(KEY_KEY_URL, null);

        if (!TextUtils.isEmpty(crtPath) && !TextUtils.isEmpty(keyPath)) {
            File crtFile = new File(crtPath);
            File keyFile = new File(keyPath);
            if (crtFile.exists() && keyFile.exists()) {
                return true;
            }
        }

        return false;
    }

    public static void setLocation(String location) {
        putString2(KEY_LOCATION, location);
    }

    /**
     * setLocation stores the caller's JSON text as given, and this parses it back into a Location
     * with GsonUtil, so that text must match the Location fields.
     */
    public static Location getLocation() {
        String jl = getString(KEY_LOCATION, "");
        return GsonUtil.toBean(jl, Location.class);
    }

    public static void setMsgToken(String token) {
        putString2(KEY_MSG_TOKEN, token);
    }

    public static String getMsgToken() {
        return getString(KEY_MSG_TOKEN, "100001");
    }

    /**
     * The key is device_id followed by the current cube id, so each user keeps a separate entry.
     * For example, cube id 42 stores under device_id42, and changing the cube id makes getDeviceId
     * read a different entry.
     */
    public static void setDeviceId(String deviceId) {
        putString2(KEY_DEVICE_ID + getCubeId(), deviceId);
    }

    public static String getDeviceId() {
        return getString(KEY_DEVICE_ID + getCubeId(), "");
    }

    public static void setDatabaseName(@NonNull String databaseName) {
        putString2(KEY_DATABASE_NAME, databaseName);
    }

    public static String getDatabaseName() {
        return getString(KEY_DATABASE_NAME, null);
    }

    /**
     * Normalizes the name to end in .db: null stores cube.db, chat stores chat.db, and chat.db is
     * kept as is.
     */
    public static void setDatabaseFile(String file) {
        String database = "cube.db";
        if (null != file) {
            database = file.endsWith(".db") ? file : file + ".db";
        }

        putString2(KEY_DATABASE_FILE, database);
    }

    public static String getDatabaseFile() {
        return getString(KEY_DATABASE_FILE, "cube.db");
    }

    /**
     * Stores the Setting as JSON; getSetting reverses this with the same helper, so the Setting
     * fields must stay readable by both.
     */
    public static void setSetting(Setting setting) {
        putString2(KEY_SETTING, GsonUtil.toJson(setting));
    }

    public static Setting getSetting() {
        String json = getString(KEY_SETTING, "");
        return GsonUtil.toBean(json, Setting.class);
    }

    public static void setLicenseUpdateTime(long time) {
        putLong2(KEY_LICENSE_UPDATE, time);
    }

    public static long getLicenseUpdateTime() {
        return getLong(KEY_LICENSE_UPDATE, 0);
    }

    public static void setServerIce(String serverIces) {
        putString2(KEY_ICE, serverIces);
    }

    /**
     * Defaults to an empty JSON object, while getServerIceList reads the same key with an
     * empty-array default; the raw string and the parsed list share one entry.
     */
    public static String getServerIce() {
        return getString(KEY_ICE, "{}");
    }

    /**
     * Parses the stored JSON into ICEServer objects, so whatever string setServerIce saved must be
     * a JSON array for this to yield a list.
     */
    public static List<CubeLicense.ICEServer> getServerIceList() {
        String json = getString(KEY_ICE, "[]");
        return GsonUtil.toList(json, CubeLicense.ICEServer.class);
    }

    public static void setOtherServerIce(String serverIces) {
        putString2(KEY_OTHER_ICE, serverIces);
    }

    /**
     * Uses a key separate from the main ICE list, and clearOtherServerIce removes only this one.
     */
    public static List<CubeLicense.ICEServer> getOtherServerIceList() {
        String json = getString(KEY_OTHER_ICE, "[]");
        return GsonUtil.toList(json, CubeLicense.ICEServer.class);
    }

    public static void clearOtherServerIce() {
        removeKey(KEY_OTHER_ICE);
    }

    public static void setLoginTag(String loginTag) {
        putString2(KEY_LOGIN_TAG, loginTag);
    }

    public static String getLoginTag() {
        return getString(KEY_LOGIN_TAG, "");
    }

    /**
     * 再登录时检测ip是否同上一次不一致，如果不一致则设置ip
     * @param ip 需要设置的ip
     * @return 返回的布尔值表示ip是否改变并已设置
     */
    public static boolean checkAndSetIp(String ip) {
        String lastIp = getString(KEY_IP, "");
        // An unset stored ip reads as "", so the first login with an ip returns true.
        boolean b = !lastIp.equals(ip);
        if (b) {
            //如果两次ip地址不一样就设置这个地址
            putString2(KEY_IP, ip);
        }
        return b;
    }

    /**
     * The key is LastLoginTimestamp followed by the current cube id, so the user's id must be set
     * before this call, or the value lands under the bare key.
     */
    public static void setLastLoginTimestamp(long timestamp) {
        putLong2(KEY_LAST_LOGIN_TIMESTAMP + getCubeId(), timestamp);
    }


    public static long getOffsetTime() {
        return getLong(KEY_OFFSET_TIME, 0L);
    }

    public static void setOffsetTime(long offset) {
        putLong2(KEY_OFFSET_TIME, offset);
    }

    public static void setDebug(boolean debug) {
        putBoolean2(KEY_DEBUG, debug);
    }

    public static boolean isDebug() {
        return getBoolean(KEY_DEBUG, false);
    }

    /**
     * Every public getter and setter routes through these private helpers, which forward to prefs
     * with the given default. Each put helper opens its own editor and applies it, so setters that
     * write several keys, such as saveCredentials, commit them as separate asynchronous writes.
     */
    private static String getString(@NonNull String key,String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    private static void putString2(@NonNull String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private static boolean getBoolean(@NonNull String key,boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    private static void putBoolean2(@NonNull String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private static int getInt(@NonNull String key,int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    private static void putInt2(@NonNull String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private static long getLong(@NonNull String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    private static void putLong2(@NonNull String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private static boolean containsKey(@NonNull String key) {
        return prefs.contains(key);
    }

    /**
     * Removing an absent key changes nothing; after a removal, the getters return their defaults.
     */
    private static void removeKey(@NonNull String key) {
        prefs.edit().remove(key).apply();
    }
}
