/*
 * Manages the signed-in user for the engine: it handles login, automatic re-login, logout, profile
 * updates, device queries and the server messages of the user service. A login goes through
 * startLogin. That method arms a timeout, stores the credentials, and checks the network, the
 * license and the connection. When the license or the connection is not ready, it parks a
 * loginRetryTask, which onLicenseUpdated or onDisconnected runs later; otherwise it sends "login"
 * through ConnectionManager. Replies reach onMessage, which dispatches by action to handle*
 * methods. These update the shared session state (userState, user, onlineDevices) and notify
 * UserListeners on the main thread. start2 must run before replies can be routed here, and stop
 * removes that routing.
 */
package cube.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import cube.data.api.ApiFactory;
import cube.data.db.RoomDatabaseHelper;
import cube.data.model.reponse.LoginData;
import cube.data.model.reponse.LoginSyncData;
import cube.data.model.reponse.LoginoutSyncData;
import cube.impl.license.CubeLicense;
import cube.impl.license.LicenseService;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.CubeState;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.common.model.DeviceInfo;
import cube.service.common.model.Version;
import cube.service.user.UserListener;
import cube.service.user.UserService;
import cube.service.user.UserState;
import cube.service.user.model.Location;
import cube.service.user.model.User;
import cube.utils.GsonUtil;

import genie.api.TalkError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the public user API and also receives connection and license callbacks, so its fields are
 * touched from the caller's thread, ThreadPool tasks and the main thread.
 */
public class UserServiceImpl implements ConnectionListener2, ServiceListener, EngineModule, UserService {
    /**
     * Key under which this module registers with ConnectionManager, sends its messages and checks
     * whether its connection is up.
     */
    private final static String SERVICE_NAME = "UserService";

    /**
     * Set to a fresh User by startLogin, replaced by the user parsed from login-ack, and set to
     * null by resetSession. Listeners receive whatever it holds at notification time, which can be
     * null.
     */
    private User user;
    private Context context = null;
    /**
     * Volatile because it is written on login and license threads and read inside the main-thread
     * runnable of handleLoginAck. When true, a successful login does not fire onLogin.
     */
    private volatile boolean autoRetry = false;
    /**
     * Armed once per startLogin. While the timer is pending, further startLogin calls return at
     * once.
     */
    private long loginTimeout = 1000 * 16; // login超时时间，单位是毫秒，默认是16秒

    /**
     * Lower bound on the license delay. For example, a pushed wait of 2000 is raised to 6000,
     * while 10000 is kept.
     */
    private static long minLicenseWait = 1000 * 6; // license最短间隔，单位是毫秒，默认是6秒
    /**
     * Delay in milliseconds between a successful login-ack and the message sync in scheduleSync.
     */
    private static long syncDelay = 1000 * 1;

    /**
     * Holds a deferred login that waits for a license update or a connection. Whoever runs it
     * clears the field before calling startLogin again, so that call can park a new task if it is
     * still needed.
     */
    private volatile Runnable loginRetryTask = null;
    /**
     * Non-null while a sync is scheduled; scheduleSync checks it so that repeated login-acks queue
     * only one sync.
     */
    private Runnable syncTask = null;
    /**
     * Non-null while a pushed license action waits on ThreadPool; handleLicense ignores further
     * license messages until the task runs and clears it.
     */
    @VisibleForTesting
    public Runnable licenseTask = null;

    /**
     * Single pending slot for queryOnlineDevice. A second query before the ack overwrites the
     * first callback, and the slot is cleared after one delivery.
     */
    @VisibleForTesting
    public CubeCallback<List<DeviceInfo>> queryDevicesCallback = null;
    /**
     * Single pending slot for queryOnlineDeviceById, with the same overwrite-and-clear rule as the
     * list query.
     */
    @VisibleForTesting
    public CubeCallback<DeviceInfo> queryDeviceByIdCallback = null;
    /**
     * Kept free of duplicates by addUserListener. Notifications iterate it by index on the main
     * thread.
     */
    @VisibleForTesting
    public ArrayList<UserListener> userListeners = new ArrayList<>();

    /**
     * Reported online devices of the current account. login-ack refills it in place, while
     * login-sync and logout-sync replace the list object; each entry gets its cubeId set to the
     * account name.
     */
    @VisibleForTesting
    public List<DeviceInfo> onlineDevices = new ArrayList<>();
    /**
     * Device that originated the most recent login event, tagged with the account name before
     * listeners see it.
     */
    private DeviceInfo fromDevice = null;

    /**
     * Receives parsed licenses in onLicenseUpdated. start2 points it at the engine and stop sets
     * it to null.
     */
    @VisibleForTesting
    public LicenseReceiver licenseListener = null;
    /**
     * register and unregister are paired with start2 and stop.
     */
    private UserEventLogger helper = new UserEventLogger();
    /**
     * Besides timing out a login, its non-null value is the in-flight guard that startLogin checks
     * first.
     */
    @VisibleForTesting
    public LoginTimeoutTask loginTimeoutTask = null;

    public UserServiceImpl(Context context) {
        this.context = context;

        Logger2.debug(SERVICE_NAME + ":new");
    }

    @Override
    public void start2() {
        // Registration under SERVICE_NAME is what routes server replies to onMessage; without
        // start2, no ack reaches this class.
        ConnectionManager.getInstance().addConnectionListener(SERVICE_NAME, this);
        LicenseService.getInstance().addLicenseListener(this);

        // The engine singleton is cast to LicenseReceiver, so an engine that does not implement it
        // throws ClassCastException here.
        setEngine(((LicenseReceiver) CubeEngine.getInstance()));
        helper.register();
    }

    @Override
    public void updateLicense(CubeLicense cubeLicense) {

    }

    /**
     * Only detaches listeners and the logger. It neither logs out, cancels a pending login timer,
     * nor clears userListeners.
     */
    @Override
    public void stop() {
        ConnectionManager.getInstance().removeConnectionListener(SERVICE_NAME, this);
        LicenseService.getInstance().removeLicenseListener(this);

        this.licenseListener = null;

        helper.unregister();
    }

    @Override
    public void addUserListener(UserListener listener) {
        // Null and repeated registrations are ignored, so each listener is called once per event.
        if (listener != null) {
            if (!this.userListeners.contains(listener)) {
                this.userListeners.add(listener);
            }
        }
    }

    @Override
    public void removeUserListener(UserListener listener) {
        // Removing a listener that was never added leaves the list unchanged.
        if (listener != null) {
            this.userListeners.remove(listener);
        }
    }

    /**
     * 配置License接收器。
     *
     * @param engine 接收器
     */
    public void setEngine(LicenseReceiver engine) {
        this.licenseListener = engine;
    }

    /**
     * 用户登录。
     *
     * @param cubeId    用户标识
     * @param cubeToken 登录票据
     */
    @Override
    public void login(@NonNull String cubeId, @NonNull String cubeToken) {
        // 缺省情况下，用户名和账号相同
        login(cubeId, cubeToken, cubeId);
    }

    /**
     * 用户登录。
     *
     * @param cubeId    用户标识
     * @param cubeToken 登录票据
     */
    @Override
    public void login(@NonNull String cubeId, @NonNull String cubeToken, String displayName) {
        Logger2.debug(SERVICE_NAME + "-->login: start");

        // Empty id or token is treated as a caller error: it throws instead of reporting through
        // onUserFailed, and the message includes both values.
        if (TextUtils.isEmpty(cubeId) || TextUtils.isEmpty(cubeToken)) {
            throw new RuntimeException("login: params is has empty values! cubeId:" + cubeId + " cubeToken:" + cubeToken);
        }
        // 登录进行中则忽略
        if (CubeEngine.getInstance().getSession().userState == UserState.LoginProgress) {
            // A second login while one is in progress returns silently, with no callback.
            return;
        }

        // A null or empty display name falls back to the id; for example, login("alice", "t",
        // null) sends displayName "alice".
        if (TextUtils.isEmpty(displayName)) {
            displayName = cubeId;
        }

        // false marks a caller-initiated login, so success is reported through onLogin.
        startLogin(cubeId, cubeToken, displayName, false);

        Logger2.debug(SERVICE_NAME + "-->login: end");
    }

    /**
     * Synchronized because it is entered from the caller, from retry tasks on ThreadPool and from
     * autoLogin; the timer check and assignment below must not interleave.
     */
    synchronized private void startLogin(final String cubeId, final String cubeToken,
                                         final String displayName, boolean autoRetryLogin) {
        // A pending timer means another attempt is running, so this call is dropped. The retry
        // tasks release the timer first so that they get past this check.
        if (loginTimeoutTask != null) {
            Logger2.debug("loginTimeoutTask is not null:cubeId:"+cubeId+"---"+"displayName:"
                    +displayName+"---"+"autoRetryLogin:"+autoRetryLogin);
            return;
        }

        // Stored here and read later by handleLoginAck to decide whether to fire onLogin.
        this.autoRetry = autoRetryLogin;
        // Each attempt creates a new User, and the session's user points to the same object.
        this.user = new User();
        user.cubeId = cubeId;
        user.displayName = displayName;

        Logger2.debug("login:cubeId:" + cubeId + " ---"
                + "displayName:" + displayName + " ---"
                + "autoRetryLogin:" + autoRetryLogin);

        // 启动登录超时计时
        this.loginTimeoutTask = new LoginTimeoutTask();
        // Armed before any early return. The failure returns below release it. The license-update
        // and connect returns keep it armed, so the 16 s limit also covers waiting for those.
        ThreadPool.schedule2(loginTimeoutTask, this.loginTimeout);

        // 更新状态信息，用于登陆
        CubeEngine.getInstance().getSession().user = this.user;
        // 保存凭证
        SpUtil.saveCredentials(cubeId, displayName, cubeToken);

        // 检查数据库重置
        if (RoomDatabaseHelper.getInstance().isDBChanged(cubeId)) {
            // When the helper reports a change for this cubeId, the database is updated before any
            // network step.
            RoomDatabaseHelper.getInstance().updateDB();
        }

        // 如果没有网络，直接返回
        if (!NetworkUtils.isNetworkAvailable(context)) {
            // Fails fast with NetworkNotReachable. userState never reaches LoginProgress on this
            // path.
            Logger2.debug("无网络处理");
            notifyLoginFailed(CubeErrorCode.NetworkNotReachable.code, "NetworkNotReachable", user);
            releaseLoginTimer();

            return;
        }

        // Set only after the network check, so the guard in login() blocks duplicates from this
        // point on.
        CubeEngine.getInstance().getSession().userState = UserState.LoginProgress;

        // 检测是否需要更新License
        if (LicenseService.getInstance().isUpdateRequired()) {
            // A license update must finish before login. The attempt parks itself and returns with
            // the timer still armed.
            Logger2.debug("授权需要更新" + "-->更新授权-->登录:" + (this.loginRetryTask == null));

            // 需要更新
            if (this.loginRetryTask == null) {
                // The task releases the timer and clears its own field before re-entering
                // startLogin; otherwise the guards above would stop the re-entry.
                this.loginRetryTask = new Runnable() {
                    @Override
                    public void run() {

                        releaseLoginTimer();
                        loginRetryTask = null;

                        Logger2.debug("LicenseService back to login");
                        startLogin(cubeId, cubeToken, displayName, false);
                    }
                };

                // The result comes back through onLicenseUpdated, which runs the parked task.
                LicenseService.getInstance().checkLicenseUpdate(cubeToken);
            } else {
                Logger2.debug("License need update, but task is not null");
            }

            return;
        } else if (LicenseService.getInstance().isLicensed() && LicenseService.getInstance().isExpired()) {
            // An installed but expired license ends the attempt with LicenseOutDate and frees the
            // timer.
            Logger2.debug("LicenseOutDate");
            notifyLoginFailed(CubeErrorCode.LicenseOutDate.code, "LicenseOutDate", user);
            releaseLoginTimer();
            return;
        }

        // 如果没有连接，那么连接服务器
        if (!ConnectionManager.getInstance().isConnected(SERVICE_NAME)) {
            // No connection yet, so the login is parked until the connection callback runs it.
            Logger2.debug("账号服务未连接-->连接-->登录" + (loginRetryTask == null));

            // An existing task keeps the arguments it captured, yet connect() below is still
            // called on every pass.
            if (this.loginRetryTask == null) {
                // 连接成功后再执行的登录任务
                this.loginRetryTask = new Runnable() {
                    @Override
                    public void run() {
                        releaseLoginTimer();
                        loginRetryTask = null;
                        Logger2.debug("ConnectionService back to login");
                        startLogin(cubeId, cubeToken, displayName, false);
                    }
                };
            }

            // Once connected, onDisconnected runs the parked task, which repeats all checks and
            // reaches sendLoginAction.
            ConnectionManager.getInstance().connect();
            return;
        }

        // 其它情况，那么服务可用，发送注册指令
        sendLoginAction(cubeId, cubeToken, displayName);
    }

    /**
     * Sends the login request; the server answers with login-ack. A JSONException is only logged,
     * and the body built so far is still sent.
     */
    private void sendLoginAction(String cubeId, String token, String displayName) {
        Logger2.debug("sendLoginAction to login");
        //申请注册
        JSONObject body = new JSONObject();
        try {
            body.put("cubeId", cubeId);
            body.put("displayName", displayName);
            body.put("token", token);
            body.put("version", Version.getDescription());
            body.put("nettype", NetworkUtils.getNetworkType(context).value);
            // Device info is serialized to JSON so the server can list this device among the
            // account's online devices.
            body.put("device", GsonUtil.toJSONObject(CubeEngine.getInstance().getDeviceInfo()));
        } catch (JSONException e) {
            Logger2.debug(e);
        }

        ConnectionManager.getInstance().send(SERVICE_NAME, "login", body);
    }

    /**
     * Listeners run on the main thread, and userState becomes LoginFailed inside that runnable.
     * With no listeners, nothing is posted and userState is left unchanged.
     */
    private void notifyLoginFailed(final int code, final String desc, final User user) {
        if (!this.userListeners.isEmpty()) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    CubeEngine.getInstance().getSession().userState = UserState.LoginFailed;
                    for (int i = 0; i < userListeners.size(); i++) {
                        userListeners.get(i).onUserFailed(new CubeError(code, desc), user);
                    }
                }
            });
        }
    }

    /**
     * Scheduled by startLogin and cancelled by releaseLoginTimer. It runs only if no ack, error or
     * failure path released it within loginTimeout.
     */
    class LoginTimeoutTask implements Runnable {
        private LoginTimeoutTask() {
        }

        @Override
        public void run() {
            Logger2.warn("Login timeout");
            // Released first so that the next startLogin is not blocked by a stale timer.
            releaseLoginTimer();

            // The engine is put back to START so that a later login can proceed from a clean
            // state.
            notifyLoginFailed(CubeErrorCode.RegisterTimeout.code, "RegisterTimeout", user);
            ((CubeEngineImpl) CubeEngine.getInstance()).setState(CubeState.START);
        }
    }

    /**
     * Can be called any number of times; after the first call the field is null and later calls do
     * nothing.
     */
    private void releaseLoginTimer() {
        if (null != loginTimeoutTask) {
            Logger2.debug("releaseLoginTimer");
            ThreadPool.cancel2(loginTimeoutTask);
            loginTimeoutTask = null;
        }
    }

    /**
     * 处理自动登录，使用已经存在的登录凭证重新登录该会话。
     */
    public void autoLogin() {
        // Used when a connection comes up or a license is updated without a parked login. It does
        // nothing unless always-online is configured and credentials are stored.
        Logger2.debug("autoLogin:" + CubeEngine.getInstance().getCubeConfig().isAlwaysOnline());

        // 如果用户允许自动上线，那么启动该模块
        if (CubeEngine.getInstance().getCubeConfig().isAlwaysOnline() && SpUtil.hasCredentials()) {
            // 读取用户和凭证，然后登录
            String cubeId = SpUtil.getCubeId();
            String cubeToken = SpUtil.getCubeToken();
            String displayName = SpUtil.getDisplayName();
            // 检查用户和凭证是否有效
            if (CollectionUtil.notEmpty(cubeId, cubeToken)) {
                // 在处理登录前，需要重置对象状态
                ((CubeEngineImpl) CubeEngine.getInstance()).setState(CubeState.START);
                // userState is reset to None, which clears LoginProgress and LoginFailed. The true
                // passed next makes a successful automatic login silent, with no onLogin call.
                CubeEngine.getInstance().getSession().userState = UserState.None;

                startLogin(cubeId, cubeToken, displayName, true);
            }
        }
    }

    /**
     * 通知信令服务尝试重新邀请通话和会议。
     */
    private void tryReInvite() {
        // Both re-invite messages share the same empty body and go to the signaling service, not
        // to SERVICE_NAME.
        Logger2.debug("tryReInvite");

        // [检查重新邀请]
        {
            JSONObject body = new JSONObject();
            ConnectionManager.getInstance().send("SignalingService", "try-reinvite", body);
            ConnectionManager.getInstance().send("SignalingService", "try-reinvite-conference", body);
        }
    }

    @Override
    public void logout() {
        Logger2.debug(SERVICE_NAME + "-->logout: start");

        // Any active call or conference is ended before the logout message goes out.
        beforeLogout();

        JSONObject body = new JSONObject();
        try {
            // Without a prior login, user is null and cubeId is left out of the body.
            if (this.user != null) {
                body.put("cubeId", this.user.cubeId);
            }
            // The token is still readable here because the stored credentials are only cleared
            // when logout-ack arrives and calls resetSession.
            body.put("token", SpUtil.getCubeToken());
            body.put("version", Version.getDescription());
        } catch (JSONException e) {
            Logger2.debug(e);
        }

        ConnectionManager.getInstance().send(SERVICE_NAME, "logout", body);
        // State changes and listener notification do not wait for the server's acknowledgment.
        CubeEngine.getInstance().getSession().userState = UserState.None;
        ((CubeEngineImpl) CubeEngine.getInstance()).setState(CubeState.PAUSE);

        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < userListeners.size(); i++) {
                    userListeners.get(i).onLogout(CubeEngine.getInstance().getSession(), user);
                }
            }
        });

        Logger2.debug(SERVICE_NAME + "-->logout: end");
    }

    @Override
    public void update(User user) {
        // Sends the whole user as JSON together with the stored token; the server answers with
        // update-ack, and other sessions receive update-sync.
        JSONObject body = new JSONObject();
        try {
            body.put("user", GsonUtil.toJSONObject(user));
            body.put("token", SpUtil.getCubeToken());
        } catch (JSONException e) {
            Logger2.debug(e);
        }

        ConnectionManager.getInstance().send(SERVICE_NAME, "update", body);
    }

    /**
     * Called on logout-ack. Clearing the stored credentials means a later autoLogin finds none and
     * does not sign back in. ThreadPool.cancelAll also drops pending sync, license and timeout
     * tasks.
     */
    private void resetSession() {
        this.user = null;
        SpUtil.clearCredentials();
        // A license update time of 0, together with the cleared license server, resets the license
        // state for the next account.
        SpUtil.setLicenseUpdateTime(0);
        SpUtil.clearLicenseServer();

        releaseLoginTimer();

        ConnectionManager.getInstance().disConnected();
        // 取消运行所有
        ThreadPool.cancelAll();
    }

    @VisibleForTesting // 上报用户地理位置
    public void reportLocation(final String ip) {
        Logger2.debug("ip:" + ip);

        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                try {
                    Location location = null;

                    location = SpUtil.getLocation();

                    if (SpUtil.checkAndSetIp(ip) || location.country == null
                            || location.city == null || location.ip == null) {
                        // queryIpLocation returns "{}" on failure; that object has no "code", so
                        // the cached location stays in use.
                        JSONObject json = new JSONObject(queryIpLocation(ip));
                        // Only a code of 0 is accepted; a missing "data" turns into an empty
                        // object, which is parsed and cached as is.
                        if (json.has("code") && 0 == json.getInt("code")) {
                            JSONObject jsonLocation = json.has("data") ? json.getJSONObject("data") : new JSONObject();
                            location = GsonUtil.toBean(jsonLocation.toString(), Location.class);
                            // save
                            SpUtil.setLocation(jsonLocation.toString());
                        }
                    }

                    if (null != location) {
                        JSONObject body = new JSONObject();
                        // The report uses the cubeId of the user that holds the field when the
                        // task runs.
                        body.put("name", user.cubeId);
                        body.put("location", GsonUtil.toJSONObject(location));  // 上送用户的地理信息
                        ConnectionManager.getInstance().send(SERVICE_NAME, "location", body);
                    }
                } catch (JSONException e) {
                    Logger2.debug(e);
                }
            }
        });
    }

    /**
     * Always returns a non-empty JSON string: any exception or empty response yields "{}", so the
     * caller's JSONObject parse gets an object.
     */
    private String queryIpLocation(final String ip) {
        String location = "{}";
        try {
            String api = "http://ip.taobao.com/service/getIpInfo2.php";
            location = ApiFactory.getInstance().queryLocation(ip, api);
            if (TextUtils.isEmpty(location)) {
                location = "{}";
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }

        return location;
    }


    @Override
    public void queryOnlineDevice(String cubeId, CubeCallback<List<DeviceInfo>> callback) {
        // An empty id or null callback is only logged, and no callback is ever invoked.
        if (!TextUtils.isEmpty(cubeId) && callback != null) {
            this.queryDevicesCallback = callback;

            Logger2.debug("cubeId:" + cubeId);

            JSONObject body = new JSONObject();
            try {
                body.put("name", cubeId);
            } catch (JSONException e) {
                Logger2.debug(e);
            }

            // The result comes back as query-device-ack and is delivered through
            // queryDevicesCallback.
            ConnectionManager.getInstance().send(SERVICE_NAME, "query-device", body);
        } else {
            Logger2.debug("cubeId/callback is null/empty");
        }
    }

    @Override
    public void queryOnlineDeviceById(String deviceId, CubeCallback<DeviceInfo> callback) {
        // Same validation as the list query; the answer arrives as query-device-by-id-ack.
        if (!TextUtils.isEmpty(deviceId) && callback != null) {
            this.queryDeviceByIdCallback = callback;
            Logger2.debug("deviceId:" + deviceId);
            JSONObject body = new JSONObject();
            try {
                body.put("deviceId", deviceId);
            } catch (JSONException e) {
                Logger2.debug(e);
            }

            ConnectionManager.getInstance().send(SERVICE_NAME, "query-device-by-id", body);
        } else {
            Logger2.debug("deviceId/callback is null/empty");
        }
    }

    /**
     * 通知业务模块处理收到的消息。
     *
     * @param business 业务名称
     * @param action   业务动作
     * @param header   包头
     * @param body     数据体
     */
    @Override
    public void onMessage(String business, String action, JSONObject header, JSONObject body) {
        // Dispatches on action only; business is not consulted, and unknown actions are dropped
        // without a log.
        switch (action) {
            case "sleep-ack":
                handleSleepAck(header, body);
                break;
            case "wakeup-ack":
                handleWakeupAck(header, body);
                break;
            case "login-ack":
                handleLoginAck(header, body);
                break;
            case "login-sync":
                handleLoginSync(header, body);
                break;
            case "logout-ack":
                handleLogoutAck(header, body);
                break;
            case "logout-sync":
                handleLogoutSync(header, body);
                break;
            case "location-ack":
                handleLocationAck(header, body);
                break;
            case "query-device-ack":
                handleQueryDeviceAck(header, body);
                break;
            case "query-device-by-id-ack":
                handleQueryDeviceByIdAck(header, body);
                break;
            case "license":
                handleLicense(header, body);
                break;
            case "chb":
                handleChb(header, body);
                break;
            case "update-ack":
                handleUpdateAck(header, body);
                break;
            case "update-sync":
                handleUpdateSync(header, body);
                break;
        }
    }

    @Override
    public void onNotify(String s, String s1, JSONObject jsonObject, JSONObject jsonObject1) {

    }

    @Override
    public void onSync(String s, String s1, JSONObject jsonObject, JSONObject jsonObject1) {

    }

    /**
     * 连接回调：存在待执行的登录任务时执行它，否则尝试自动登录。
     */
    @Override
    public void onDisconnected(List<String> lossfiles) {
        // Runs a parked login when there is one; otherwise it tries an automatic login from stored
        // credentials.
        Logger2.debug("onContacted:" + lossfiles);

        if (this.loginRetryTask != null) {
            ThreadPool.execute2(this.loginRetryTask);
        } else {
            autoLogin();
        }
    }

    /**
     * 通知业务模块连接发生了错误。
     */
    @Override
    public void onError(String description, TalkError e) {
        // The timer is released and the state set on the calling thread. Listeners then get code 0
        // on the main thread, with the user field read when the runnable runs.
        releaseLoginTimer();
        CubeEngine.getInstance().getSession().userState = UserState.LoginFailed;

        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (userListeners.size() > 0) {
                    for (int i = 0; i < userListeners.size(); i++) {
                        userListeners.get(i).onUserFailed(new CubeError(0, "服务出错"), user);
                    }
                }
            }
        });
    }

    private void handleSleepAck(JSONObject header, JSONObject body) {
        Logger2.debug(header.toString());
    }

    private void handleWakeupAck(JSONObject header, JSONObject body) {
        Logger2.debug(header.toString());
    }

    /**
     * Another device of this account logged in. The body provides the originating device and the
     * current online list, both tagged with the account name.
     */
    private void handleLoginSync(JSONObject header, JSONObject body) {
        if (body != null) {
            LoginSyncData loginSyncData = GsonUtil.toBean(body, LoginSyncData.class);
            String userName = loginSyncData.getDevice().getName();


            this.fromDevice = loginSyncData.getDevice().getFromDevice();
            this.fromDevice.setCubeId(userName);

            // The field is replaced rather than cleared, and the main-thread runnable reads it at
            // run time, so a later sync can change what listeners see.
            this.onlineDevices = loginSyncData.getDevice().getOnlineDevices();

            for (int i = 0; i < this.onlineDevices.size(); i++) {
                this.onlineDevices.get(i).setCubeId(userName);
            }

            Logger2.verbose("===登录同步的" + "---" + body);
            Logger2.debug("===通知App有设备登录:" + this.onlineDevices + "  登录过的设备:"
                    + loginSyncData.getUser().getDevices());

            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (userListeners.size() > 0) {
                        for (int i = 0; i < userListeners.size(); i++) {
                            userListeners.get(i).onDeviceOnline(fromDevice, onlineDevices, user);
                        }
                    }
                }
            });
        }
    }

    private void handleLoginAck(JSONObject header, JSONObject body) {
        try {
            // 销毁登录超时任务
            releaseLoginTimer();

            // A null header leaves the code at 0, and a header without "code" throws
            // JSONException, which is only logged. Only code 200 with a body counts as success;
            // for example, 401 takes the failure branch.
            int stateCode = 0;
            if (header != null)
                stateCode = header.getInt("code");
            String desc = null;
            if (stateCode == 200 && body != null) {
                Logger2.verbose(body);

                // Parse device
                LoginData loginData = GsonUtil.toBean(body.toString(), LoginData.class);

                // The ack's device section is read before user and state are updated.
                LoginData.Devices loginDevices = loginData.device;

                // Update user
                this.user = loginData.user;

                // NOTICE: state.user = user其实已经设置过

                // 如果注册成功了，那么更新用户的状态，用于通知注册成功
                CubeEngine.getInstance().getSession().userState = UserState.LoginSucceed;

                // Update devices
                if (loginDevices != null && loginDevices.fromDevice != null && loginDevices.onlineDevices != null) {
                    // The list is refreshed only when the device section, its fromDevice and
                    // onlineDevices are all present; otherwise the previous list is kept.
                    this.onlineDevices.clear();
                    // The ack's name is preferred; otherwise the session user's cubeId tags the
                    // devices.
                    String user = loginDevices.name != null ? loginDevices.name : CubeEngine.getInstance().getSession().user.cubeId;

                    this.fromDevice = GsonUtil.toBean(loginDevices.fromDevice, DeviceInfo.class);
                    this.fromDevice.setCubeId(user);

                    for (DeviceInfo deviceInfo : loginDevices.onlineDevices) {
                        deviceInfo.setCubeId(user);
                        this.onlineDevices.add(deviceInfo);
                    }
                }

                //保存account tag
                if (null != loginData.tag) {
                    Logger2.debug("tag:" + loginData.tag);
                    SpUtil.setLoginTag(loginData.tag);
                }

                // iceServers
                String iceServers = loginData.ICEServers;
                if (null != iceServers) {
                    SpUtil.setServerIce(iceServers);
                }

                // Message token and timestamp are stored on every successful ack, even when they
                // are null.
                SpUtil.setMsgToken(loginData.msgToken);
                SpUtil.setLastLoginTimestamp(loginData.timestamp);

                // 注册成功后，那么让对象进入READY状态，以便于使用API
                ((CubeEngineImpl) CubeEngine.getInstance()).setState(CubeState.READY);

                // Notify later
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (userListeners.size() > 0) {
                            // With autoRetry set, as after autoLogin or a pushed license, a
                            // successful login is not reported to listeners.
                            if (!autoRetry) {
                                for (int i = 0; i < userListeners.size(); i++) {
                                    userListeners.get(i).onLogin(CubeEngine.getInstance().getSession(), user);
                                }
                            }
                        }
                    }
                });

                // 上报用户的IP地址
                if (body.has("ip")) {
                    // The IP report runs on ThreadPool, so the ack handling does not wait for the
                    // location lookup.
                    reportLocation(body.getString("ip"));
                }

                // 同步
                scheduleSync();

                Logger2.debug("stateCode:" + stateCode + " = " + loginData.version + " = " + loginData.msgToken + " device:" + loginData.device);
            } else {
                // 如果注册失败，那么重置用户，等待下一次注册
                // 调用回调函数，比如回调login-failed

                CubeEngine.getInstance().getSession().userState = UserState.LoginFailed;

                // The error carries the header code and a null description.
                final CubeError error = new CubeError(stateCode, desc);
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Force
                        CubeEngine.getInstance().getSession().userState = UserState.LoginFailed;

                        for (int i = 0; i < userListeners.size(); i++) {
                            userListeners.get(i).onUserFailed(error, user);
                        }
                    }
                });
                ((CubeEngineImpl) CubeEngine.getInstance()).setState(CubeState.PAUSE);

                Logger2.error("login failed, code: " + stateCode + "desc: " + header);
            }
        } catch (JSONException e) {
            Logger2.debug(e);
        }
    }

    /**
     * Another device logged out. The list is cleared and then replaced by the server's current
     * one.
     */
    private void handleLogoutSync(JSONObject header, JSONObject body) {
        if (body != null) {
            LoginoutSyncData loginoutSyncData = GsonUtil.toBean(body, LoginoutSyncData.class);
            String userName = loginoutSyncData.getFromDevice().getName();
            this.onlineDevices.clear();

            final DeviceInfo device = loginoutSyncData.getFromDevice().getFromDevice();
            if (device != null) {
                device.setCubeId(userName);
            }

            this.onlineDevices = loginoutSyncData.getFromDevice().getOnlineDevices();

            for (int i = 0; i < this.onlineDevices.size(); i++) {
                this.onlineDevices.get(i).setCubeId(userName);
            }

            // Listeners are told only when the departing device is known and at least one device
            // is still online, so the last device going offline produces no event.
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // 仅在仍有在线设备时通知设备下线
                    if (device != null && onlineDevices.size() > 0) {
                        if (userListeners.size() > 0) {
                            for (int i = 0; i < userListeners.size(); i++) {
                                userListeners.get(i).onDeviceOffline(device, onlineDevices, user);
                            }
                        }
                    }
                }
            });
        }
    }

    private void handleLogoutAck(JSONObject header, JSONObject param) {
        // header is dereferenced directly, so a null header throws here before resetSession runs.
        Logger2.debug(header.toString());

        // 处理断开连接，不能自动登录
        resetSession();
    }

    private void handleLocationAck(JSONObject header, JSONObject param) {
        Logger2.debug(header.toString());
    }

    /**
     * A missing header or code counts as 0 and triggers the failure callback. On success, each
     * device gets the account name as its cubeId.
     */
    private void handleQueryDeviceAck(JSONObject header, JSONObject body) {
        try {
            int stateCode = 0;
            if (header != null && header.has("code"))
                stateCode = header.getInt("code");
            if (stateCode == 200) {
                if (body != null) {
                    Logger2.verbose(body);

                    // Parse devices
                    JSONObject device = body.getJSONObject("device");
                    // When the name is absent, each device's cubeId is set to null.
                    String user = device.has("name") ? device.getString("name") : null;

                    if (device.has("onlineDevices")) {
                        JSONArray devices = device.getJSONArray("onlineDevices");

                        if (null != devices) {
                            final List<DeviceInfo> list = new ArrayList<>();
                            for (int i = 0; i < devices.length(); i++) {
                                DeviceInfo deviceInfo = GsonUtil.toBean(devices.getJSONObject(i), DeviceInfo.class);

                                deviceInfo.setCubeId(user);

                                list.add(deviceInfo);
                            }

                            // Checked again inside the runnable, because the slot can be replaced
                            // or cleared before the main thread runs it.
                            if (this.queryDevicesCallback != null) {
                                MainThreadExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 回调
                                        if (null != queryDevicesCallback) {
                                            queryDevicesCallback.onSucceed(list);
                                            queryDevicesCallback = null;
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                // 调用失败回调
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (null != queryDevicesCallback) {
                            queryDevicesCallback.onFailed(new CubeError(0, "QueryOnlineDevice error"));
                            queryDevicesCallback = null;
                        }
                    }
                });

                Logger2.debug(header.toString());
            }
        } catch (JSONException e) {
            Logger2.debug(e);
        }
    }

    /**
     * Unlike the list query, the returned device is not tagged with a cubeId.
     */
    private void handleQueryDeviceByIdAck(JSONObject header, JSONObject body) {
        try {
            int stateCode = 0;
            if (header != null && header.has("code"))
                stateCode = header.getInt("code");

            if (stateCode == 200) {
                if (body != null) {
                    Logger2.verbose(body);

                    JSONObject jsonDevice = body.getJSONObject("device");
                    final DeviceInfo device = GsonUtil.toBean(jsonDevice, DeviceInfo.class);

                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (null != queryDeviceByIdCallback) {
                                queryDeviceByIdCallback.onSucceed(device);
                                queryDeviceByIdCallback = null;
                            }
                        }
                    });
                }
            } else {
                // 调用失败回调
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (null != queryDeviceByIdCallback) {
                            queryDeviceByIdCallback.onFailed(new CubeError(0, "processQueryOnlineDeviceByIdAck error"));
                            queryDeviceByIdCallback = null;
                        }
                    }
                });

                Logger2.debug(header.toString());
            }
        } catch (JSONException e) {
            Logger2.debug(e);
        }
    }

    private void handleLicense(JSONObject header, final JSONObject body) {
        try {
            long wait = 0;
            // A pushed license server address is stored for later license checks.
            if (body.has("server")) {
                Logger2.debug("updateServer" + body.getString("server"));
                SpUtil.setLicenseServer(body.getString("server"));
            }
            // An absent wait is 0. The delay is max(wait, 6000): wait 2000 gives 6000, and wait
            // 30000 gives 30000.
            if (body.has("wait"))
                wait = body.getLong("wait");
            final String license = body.has("license") ? body.getString("license") : null;
            // 可以据此来自动更新授权信息
            if (this.licenseTask == null) {
                // Any call or conference is ended as soon as the license message arrives, not when
                // the scheduled task runs.
                beforeLogout();
                this.licenseTask = new Runnable() {
                    @Override
                    public void run() {
                        // 将任务对象清空
                        licenseTask = null;
                        // Marks the coming re-login as automatic, so its success does not fire
                        // onLogin.
                        autoRetry = true;

                        // With license text, the license is applied directly; otherwise a fresh
                        // check runs with the stored token. Both paths end in onLicenseUpdated.
                        if (null != license) {
                            Logger2.debug("processLicense update:" + license);
                            LicenseService.getInstance().updateLicense(license);
                        } else {
                            LicenseService.getInstance().checkLicenseUpdate(SpUtil.getCubeToken());
                        }
                    }
                };

                // 处理安排工作，什么时候做
                ThreadPool.schedule2(this.licenseTask, wait < minLicenseWait ? minLicenseWait : wait);
            }
        } catch (JSONException e) {
            Logger2.debug(e);
        }
    }

    @Override
    public void onLicenseUpdated(CubeLicense license) {
        // Hands the license to the engine, then resumes a parked login or falls back to autoLogin.
        Logger2.debug("onLicenseUpdated:" + license);

        // 解析
        if (this.licenseListener != null && license != null) {
            this.licenseListener.setLicense(license);
        }

        // 如果存在子任务
        if (this.loginRetryTask != null) {
            ThreadPool.execute2(this.loginRetryTask);
        } else {
            autoLogin();
        }
    }

    @Override
    public void onError(final CubeError error) {
        // Unlike the other failure paths, listeners are called on the current thread and the login
        // timer is left pending.
        Logger2.error(error.code + " " + error.desc);
        // 如果注册失败，那么重置用户，等待下一次注册
        CubeEngine.getInstance().getSession().userState = UserState.LoginFailed;
        // 调用回调函数，比如回调login-failed
        for (int i = 0; i < userListeners.size(); i++) {
            userListeners.get(i).onUserFailed(error, user);
        }
    }

    private void handleUpdateAck(JSONObject header, JSONObject body) {
        try {
            // A header that lacks "code" or "desc" throws, and the exception is only logged, so no
            // listener hears of the result.
            int stateCode = header == null ? 0 : header.getInt("code");
            final String desc = header == null ? "" : header.getString("desc");

            if (stateCode == 200) {
                final User user = GsonUtil.toBean(body, User.class);

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (null != userListeners && userListeners.size() > 0) {
                            for (UserListener listener : userListeners) {
                                listener.onUserUpdated(user);
                            }
                        }
                    }
                });
            } else {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (null != userListeners && userListeners.size() > 0) {
                            for (UserListener listener : userListeners) {
                                // Failures pass a null user to listeners.
                                listener.onUserFailed(new CubeError(stateCode, desc), null);
                            }
                        }
                    }
                });
            }
        } catch (JSONException e) {
            Logger2.debug(e);
        }
    }

    private void handleUpdateSync(JSONObject header, JSONObject body) {
        try {
            // Any exception, including a failed parse, is caught and logged, and then no listener
            // is notified.
            final User user = GsonUtil.toBean(body, User.class);

            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (null != userListeners && userListeners.size() > 0) {
                        for (UserListener listener : userListeners) {
                            listener.onUserUpdated(user);
                        }
                    }
                }
            });

        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * Only one sync is queued at a time. After syncDelay it runs only if both the user service and
     * the signaling service are connected; otherwise it is dropped without retry.
     */
    private void scheduleSync() {
        if (this.syncTask == null) {
            this.syncTask = new Runnable() {
                @Override
                public void run() {
                    // 先清理任务对象，以便下次可重新安排
                    syncTask = null;

                    // 账号服务和信令服务都已连接时才同步
                    if (ConnectionManager.getInstance().isConnected(SERVICE_NAME)
                            && ConnectionManager.getInstance().isConnected("SignalingService")) {
                        // 检查会话重邀
                        tryReInvite();

                        // 重新发送失败消息
                        ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).resendFailedMessages();
                        // 同步消息
                        CubeEngine.getInstance().getMessageService().syncMessages();
                    }
                }
            };

            ThreadPool.schedule2(this.syncTask, syncDelay);
        }
    }

    private void handleChb(JSONObject header, JSONObject body) {
        // The server's heartbeat is answered with a fixed 200 "im online" reply; the incoming
        // header and body are not read.
        JSONObject json = new JSONObject();
        try {
            json.put("code", 200);
            json.put("desc", "im online");
        } catch (JSONException e) {
            Logger2.debug(e);
        }

        ConnectionManager.getInstance().send(SERVICE_NAME, "chb-ack", json);
    }

    private void beforeLogout() {
        Logger2.debug("BeforeLogoutDo...");
        // Only an active call is ended. A conference is left by its id, and a call is terminated
        // with the callee's cubeId; then the session's call state is cleared.
        if (null != CubeEngine.getInstance().getSession() && CubeEngine.getInstance().getSession().isCalling()) {
            if (CubeEngine.getInstance().getSession().isConference()) {
                CubeEngine.getInstance().getConferenceService().quit(CubeEngine.getInstance().getSession().conference.conference.conferenceId);
            } else {
                CubeEngine.getInstance().getCallService().terminateCall(CubeEngine.getInstance().getSession().call.callee.cubeId);
            }
            CubeEngine.getInstance().getSession().clearCall();
        }
    }

}
