/*
 * Runs the engine's lifecycle and hands out its service modules. startup stores the application
 * context, copies the config into SpUtil, sets up logging and the network receiver, then brings up
 * the connection manager, signaling agent, license service and RTC before building every
 * registered module by reflection; shutdown tears these down again. Context, config, session,
 * state, license and the listener list are static, so every instance of this class shares them.
 * Each listener callback is posted to the main thread over a copy of the list, and getService
 * builds a missing module on demand once the engine has started.
 */
package cube.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cube.data.api.ApiManager;
import cube.impl.license.CubeLicense;
import cube.impl.license.LicenseService;
import cube.impl.rtc.RTCService;
import cube.service.CubeEngine;
import cube.service.call.CallService;
import cube.service.common.CubeEngineListener;
import cube.service.common.CubeState;
import cube.service.common.model.CubeConfig;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeSession;
import cube.service.common.model.DeviceInfo;
import cube.service.conference.ConferenceService;
import cube.service.contact.ContactService;
import cube.service.device.DeviceService;
import cube.service.file.FileManagerService;
import cube.service.group.GroupService;
import cube.service.instruction.InstructionService;
import cube.service.live.LiveChannelService;
import cube.service.media.MediaService;
import cube.service.message.MessageService;
import cube.service.recent.RecentSessionService;
import cube.service.setting.SettingService;
import cube.service.sharedesktop.ShareDesktopService;
import cube.service.user.UserService;
import cube.service.user.UserState;
import cube.service.user.model.Location;
import cube.service.whiteboard.WhiteboardService;

import genie.api.Version;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers itself with the signaling agent as a mode listener, so onStatusChanged receives its
 * mode changes, and attach maps message states onto engine states.
 */
public final class CubeEngineImpl extends CubeEngine
        implements CallbackBinder, StatusListener, LicenseReceiver {

    private final static String TAG = "CubeEngine";

    /**
     * Holds the application context, not the one passed to startup; it is null until the first
     * startup, which applyConfig, setDebug and getDeviceInfo all check.
     */
    private static Context context = null;

    /**
     * Last license received, either from the license service during startup or through setLicense.
     */
    private static CubeLicense license = null;

    @Override
    public void addCubeEngineListener(CubeEngineListener listener) {
        // Null listeners and ones already in the list (by equals) are ignored, so each listener is
        // notified once per event.
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeCubeEngineListener(CubeEngineListener listener) {
        if (null != listener) {
            listeners.remove(listener);
        }
    }

    /**
     * Built by the first getDeviceInfo call after startup and then reused.
     */
    private static DeviceInfo deviceInfo = null;

    /**
     * Mirrors the engine state in its state field, written by changeState; its userState gates the
     * move to READY.
     */
    private static volatile CubeSession session = new CubeSession();

    private static volatile CubeConfig config = new CubeConfig();

    /**
     * starting is true only while initialize runs and is cleared once startup finishes or fails;
     * either flag makes a second startup return false and stops the RTC close posted by
     * destroyRtc.
     */
    private boolean started = false;
    private boolean starting = false;
    /**
     * Begins at STOP; only changeState writes it, and shutdown does not reset it.
     */
    private static CubeState state = CubeState.STOP;

    // 引擎状态侦听器
    private static List<CubeEngineListener> listeners = new ArrayList<>();

    // api
    private Map<Class, Class> moduleClasses = new ConcurrentHashMap<>();
    /**
     * moduleClasses maps each public service interface to its implementation class; services holds
     * the started instance per interface, filled by startModule and emptied by destroyModules.
     */
    private Map<Class, EngineModule> services = new ConcurrentHashMap<>();

    // 初始化引擎
    @Override
    public synchronized boolean startup(@NonNull Context context) {

        Logger2.debug("CubeEngine-->startup: start");

        // A call after a successful startup, or a re-entrant one during it, only logs and returns
        // false; a failed startup clears starting so it can be retried.
        if (starting || started) {
            Logger2.debug("CubeEngine already startup");
            return false;
        }

        try {
            // 保存引擎上下文
            initialize(context);

            // 设置 License
            if (LicenseService.getInstance().isLicensed()) {
                // initialize has already started the modules, so notifyLicenseUpdated reaches each
                // of them as well as the API and connection managers.
                license = LicenseService.getInstance().getLicense2();
                notifyLicenseUpdated(license);
            }

            started = true;
            starting = false;

            // 初始化底层网络
            if (config.isAlwaysOnline() && SpUtil.isSupportSip()) {
                // Connects at once only when the config asks to stay online and SpUtil reports SIP
                // support, which applyConfig has just set from the same config.
                ConnectionManager.getInstance().connect();
            }

            // Posted so listeners run on the main thread; iterating a copy lets a listener add or
            // remove listeners from inside its callback.
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // 通知引擎初始化成功
                    for (CubeEngineListener listener : new ArrayList<>(listeners)) {
                        listener.onStarted();
                    }
                }
            });

            // If the state still holds START from an earlier run (shutdown does not reset it),
            // changeState returns early and no onStateChange is posted.
            changeState(CubeState.START);

            // Passes the stored application context, which LifecycleManager casts to Application
            // because it is neither an Activity nor a Service.
            LifecycleManager.getInstance().registerCallbacks(CubeEngineImpl.context);

            Logger2.debug("CubeEngine-->startup: end");

            return true;
        } catch (Exception e) {
            // Any exception from initialization lands here, including a module that fails to
            // start; listeners then get onFailed with code 0 and the exception's message.
            starting = false;
            Logger2.debug("CubeEngine-->startup: Failed:", e);
            notifyFailed(e);
        }

        return false;
    }

    /**
     * The context must be stored before applyConfig, which returns early while the context is
     * null, so settings made before startup take effect here.
     */
    private void initialize(Context context) {
        starting = true;
        this.context = context.getApplicationContext();

        applyConfig();

        // init logger
        boolean debug = config.isDebug() || SpUtil.isDebug();
        if (debug) {
            String path = SpUtil.getLogPath();
            Logger2.open();
            Logger2.init(this.context, path);
            Logger2.setTag("CubeEngine");
            Logger2.setEnabled(true);
        } else {
            Logger2.close();
            Logger2.setEnabled(false);
        }
        Logger2.debug("CubeEngine#Startup Version:" + cube.service.common.model.Version.getDescription() + "WB:" + cube.service.common.model.Version.WB_V + " CC:" + Version.getNumbers());
        // 打印设备信息
        DeviceInfoProvider.printDeviceInfo(TAG);

        // 增加网络状态监听
        ConnectionChangeReceiver.getInstance().register(this.context);

        // Runs last, after logging and the network receiver are in place.
        initModules();
    }

    /**
     * Unregisters the network receiver and lifecycle callbacks, stops the connection manager and
     * every module, clears the flags, shuts the task executor, and posts onStopped before
     * releasing the main-thread executor.
     */
    @Override
    public synchronized void shutdown() {

        Logger2.debug("CubeEngine-->shutdown: start");

        ConnectionChangeReceiver.getInstance().unregister(context);

        LifecycleManager.getInstance().unregisterCallbacks(context);

        ConnectionManager.getInstance().destroy();

        destroyModules();

        // Cleared after destroyModules has posted the RTC close, so when that runnable runs on the
        // main thread it sees both flags false and closes RTC, unless a new startup has begun by
        // then.
        started = false;
        starting = false;

        TaskExecutor.shutdown();

        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                // 通知引擎已停止
                for (CubeEngineListener listener : new ArrayList<>(listeners)) {
                    listener.onStopped();
                }
            }
        });

        MainThreadExecutor.release();

        Logger2.debug("CubeEngine-->shutdown: end");
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * 设置 debug 模式。
     */
    @Override
    public void setDebug(boolean debug) {
        // Before startup there is no context, so the call is only logged and the flag is not
        // stored.
        if (null != context) {
            SpUtil.setDebug(debug);
        } else {
            Logger2.debug("mContext is null");
        }
    }

    /**
     * 设置应用 ID 和 Key。
     *
     * @param appId  应用 ID。
     * @param appKey 应用的 Key。
     */
    @Override
    public void setCubeConfig(@NonNull String appId, @NonNull String appKey) {
        // A null or empty id or key is ignored; otherwise a fresh CubeConfig with default values
        // replaces any earlier config, so settings made through the other overload are lost.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            Logger2.debug("appId/appKey is empty");
            return;
        }

        config = new CubeConfig();
        config.setAppId(appId);
        config.setAppKey(appKey);
        setCubeConfig(config);
    }

    /**
     * 设置配置。
     *
     * @param config cube 的配置。
     */
    @Override
    public void setCubeConfig(@NonNull CubeConfig config) {
        if (null == config) {
            Logger2.debug("config is empty");
            return;
        }

        // Assigns the static config shared by all instances; before startup applyConfig does
        // nothing because the context is null, and initialize applies the config later.
        this.config = config;
        LicenseService.getInstance().setConfig(this.config);
        applyConfig();
    }

    @Override
    public CubeConfig getCubeConfig() {
        return config;
    }

    /**
     * 获取会话。
     */
    @Override
    public CubeSession getSession() {
        return session;
    }

    /**
     * 获取引擎状态。
     */
    @Override
    public CubeState getCubeEngineState() {
        return state;
    }

    /**
     * Goes through changeState, so the same no-op and login rules apply.
     */
    public void setState(CubeState state) {
        changeState(state);
    }

    private void applyConfig() {
        if (null == config || null == context) {
            Logger2.debug("config/mContext is null");
            return;
        }

        // These three values are written every time; the optional ones below are copied only when
        // set, so a null codec or path keeps whatever SpUtil already held.
        SpUtil.setTransportProtocol(config.getTransportProtocol());
        SpUtil.setSupportSip(config.isSupportSip());
        SpUtil.setDebug(config.isDebug());

        if (config.getResourceDir() != null) {
            SpUtil.setResourcePath(config.getResourceDir());
        }


        if (null != config.getAudioCodec()) {
            SpUtil.setAudioCodec(config.getAudioCodec());
        }
        if (null != config.getVideoCodec()) {
            SpUtil.setVideoCodec(config.getVideoCodec());
        }

        if (null != config.getLicenseServer()) {
            SpUtil.setLicenseServer(config.getLicenseServer());
        }

        // A negative camera id leaves the stored id untouched; for example -1 is skipped while 0
        // stores camera 0.
        if (config.getCameraId() >= 0) {
            SpUtil.setVideoId(config.getCameraId());
        }
    }

    // 初始化所有服务模块
    private void initModules() {

        Logger2.debug("CubeEngine-->initModules: start");

        // Clears whatever a previous run left; the RTC close it posts is skipped as long as this
        // startup is still in progress or has succeeded when the runnable runs.
        destroyModules();

        registerServices();

        initBackend();

        // Starts the signaling agent once and registers this object for its mode changes.
        initDataSync();

        initLicenseService();

        initRtc();

        // ConcurrentHashMap gives no fixed order, so modules start in no set sequence; a module
        // that fails throws out of startup.
        for (Map.Entry<Class, Class> entry : moduleClasses.entrySet()) {
            startModule(entry.getKey(), entry.getValue());
        }

        Logger2.debug("CubeEngine-->initModules: end");
    }

    /**
     * put replaces existing entries, so calling this again, as getService may, leaves the same 15
     * pairs.
     */
    private void registerServices() {
        moduleClasses.put(UserService.class, ModuleRegistry.userModule);
        moduleClasses.put(CallService.class, ModuleRegistry.callModule);
        moduleClasses.put(GroupService.class, ModuleRegistry.groupModule);
        moduleClasses.put(MediaService.class, ModuleRegistry.mediaModule);
        moduleClasses.put(DeviceService.class, ModuleRegistry.deviceModule);
        moduleClasses.put(MessageService.class, ModuleRegistry.messageModule);
        moduleClasses.put(ContactService.class, ModuleRegistry.contactModule);
        moduleClasses.put(SettingService.class, ModuleRegistry.settingModule);
        moduleClasses.put(ConferenceService.class, ModuleRegistry.conferenceModule);
        moduleClasses.put(WhiteboardService.class, ModuleRegistry.whiteboardModule);
        moduleClasses.put(FileManagerService.class, ModuleRegistry.fileManagerModule);
        moduleClasses.put(LiveChannelService.class, ModuleRegistry.liveChannelModule);
        moduleClasses.put(InstructionService.class, ModuleRegistry.instructionModule);
        moduleClasses.put(ShareDesktopService.class, ModuleRegistry.shareDesktopModule);
        moduleClasses.put(RecentSessionService.class, ModuleRegistry.recentSessionModule);
    }

    private synchronized void initBackend() {
        ConnectionManager.getInstance().init();
    }

    private synchronized void initDataSync() {
        // Guarded so a running agent is neither started twice nor given a second listener
        // registration.
        if (!SignalingAgent.getInstance().isRunning()) {
            SignalingAgent.getInstance().start();
            SignalingAgent.getInstance().addModeListener(this);
        }
    }

    private synchronized void initLicenseService() {
        LicenseService.getInstance().loadLicense(context, this.config);
        LicenseService.getInstance().registerConnectionListener();
    }

    private synchronized void initRtc() {
        RTCService.getInstance().init(context);
    }

    /**
     * Does nothing when the interface already has an instance. Otherwise it needs a public
     * constructor taking a Context; the instance is stored before start2, removed again if
     * construction or start2 throws, and the error is rethrown unchecked.
     */
    private synchronized void startModule(Class clazz, Class implClazz) {
        if (!services.containsKey(clazz)) {
            try {
                Class<?> otherClass = Class.forName(implClazz.getName());
                Constructor constructor = otherClass.getConstructor(Context.class);
                EngineModule obj = (EngineModule) constructor.newInstance(context);
                services.put(clazz, obj);
                obj.start2();
            } catch (Exception ex) {
                Logger2.error(TAG, "引擎初始化服务异常！" + clazz.getSimpleName(), ex);
                services.remove(clazz);
                throw new RuntimeException("引擎初始化服务异常！" + clazz.getSimpleName(), ex);
            }
        }
    }

    // 销毁所有服务模块
    private void destroyModules() {
        Logger2.debug("CubeEngine-->destroyModules: start");

        // Detaches the license listener before stopping the connection manager, signaling agent
        // and RTC, then stops each module and empties the map so startModule will create fresh
        // instances next time.
        destroyLicenseService();

        destroyBackend();

        destroyDataSync();

        destroyRtc();

        if (!services.isEmpty()) {
            for (EngineModule service : services.values()) {
                service.stop();
            }

            services.clear();
        }

        Logger2.debug("CubeEngine-->destroyModules: end");
    }

    private synchronized void destroyBackend() {
        ConnectionManager.getInstance().destroy();
    }

    private synchronized void destroyLicenseService() {
        LicenseService.getInstance().unregisterConnectionListener();
    }

    private synchronized void destroyDataSync() {
        if (SignalingAgent.getInstance().isRunning()) {
            SignalingAgent.getInstance().removeModeListener(this);
            SignalingAgent.getInstance().stop();
        }
    }

    private synchronized void destroyRtc() {
        // RTC closes later on the main thread, not within this call, unless the engine has
        // started again by then.
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                // 释放 RTC 资源
                if (!started && !starting) {
                    RTCService.getInstance().close();
                }
            }
        });
    }

    @Override
    public UserService getUserService() {
        return getService(UserService.class);
    }

    @Override
    public CallService getCallService() {
        return getService(CallService.class);
    }

    @Override
    public MessageService getMessageService() {
        return getService(MessageService.class);
    }

    @Override
    public RecentSessionService getRecentSessionService() {
        return getService(RecentSessionService.class);
    }

    @Override
    public GroupService getGroupService() {
        return getService(GroupService.class);
    }

    @Override
    public ConferenceService getConferenceService() {
        return getService(ConferenceService.class);
    }

    @Override
    public MediaService getMediaService() {
        return getService(MediaService.class);
    }

    @Override
    public WhiteboardService getWhiteboardService() {
        return getService(WhiteboardService.class);
    }

    @Override
    public LiveChannelService getLiveChannelService() {
        return getService(LiveChannelService.class);
    }

    @Override
    public InstructionService getInstructionService() {
        return getService(InstructionService.class);
    }

    @Override
    public ShareDesktopService getShareDesktopService() {
        return getService(ShareDesktopService.class);
    }

    @Override
    public FileManagerService getFileManagerService() {
        return getService(FileManagerService.class);
    }

    @Override
    public ContactService getContactService() {
        return getService(ContactService.class);
    }

    @Override
    public SettingService getSettingService() {
        return getService(SettingService.class);
    }

    @Override
    public DeviceService getDeviceService() {
        return getService(DeviceService.class);
    }

    /**
     * Builds a missing module on demand: it throws if the engine is not started, re-registers the
     * class map when needed, then starts the module; the result is null only for a class that has
     * no registered implementation.
     */
    private <T> T getService(Class<T> clazz) {
        if (!services.containsKey(clazz)) {
            Logger2.debug(TAG, "getService --> " + clazz.getSimpleName());
            if (!started) {
                throw new RuntimeException("CubeEngine is not startup");
            }

            if (moduleClasses.isEmpty() || !moduleClasses.containsKey(clazz)) {
                registerServices();
            }

            if (moduleClasses.containsKey(clazz)) {
                startModule(clazz, moduleClasses.get(clazz));
            }
        }

        // The stored instance is the implementation class from ModuleRegistry, returned as the
        // requested interface.
        return (T) services.get(clazz);
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        // Before startup there is no context and null is returned; after it, the first call builds
        // the info and stamps it with the stored cube id, and later calls reuse it even if that id
        // changes.
        if (null == deviceInfo && null != context) {
            deviceInfo = DeviceInfoProvider.getDeviceInfo(context);
            deviceInfo.setCubeId(SpUtil.getCubeId());
        }

        return deviceInfo;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Location getLocation() {
        return SpUtil.getLocation();
    }

    @Override
    public void setLicense(CubeLicense license) {
        // A null license is ignored; a non-null one replaces the static license and is pushed to
        // every receiver.
        if (null != license) {
            this.license = license;
            notifyLicenseUpdated(license);
        }
    }

    /**
     * Reaches only modules already in services; startModule does not pass the license to modules
     * that getService builds later.
     */
    private void notifyLicenseUpdated(CubeLicense newLicense) {
        // API
        ApiManager.getInstance().updateLicense(newLicense);
        // 更新后台 License
        ConnectionManager.getInstance().updateLicense(newLicense);
        // 更新模块 License
        for (EngineModule service : services.values()) {
            service.updateLicense(newLicense);
        }
    }

    @Override
    public void attach(MessageState state) {
        Logger2.info("CubeMessageState is " + state);
        // PULLING maps to BUSY and READY to READY; any other message state is only logged.
        if (state == MessageState.PULLING) {
            changeState(CubeState.BUSY);
        } else if (state == MessageState.READY) {
            changeState(CubeState.READY);
        }
    }

    private void changeState(final CubeState state) {
        // Repeated states are dropped, so listeners hear only transitions.
        if (CubeEngineImpl.state == state) {
            return;
        }

        Logger2.debug("changeState:" + state + " = " + CubeEngine.getInstance().getSession().userState);
        // READY is refused until the session's user state is LoginSucceed; for example BUSY then
        // READY before login leaves the state at BUSY, and a later READY after login goes through.
        if (state == CubeState.READY && CubeEngine.getInstance().getSession().userState != UserState.LoginSucceed) {
            return;
        }
        // The static state and the session copy are updated together.
        CubeEngineImpl.state = state;
        session.state = state;
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                // 通知引擎状态变化
                for (CubeEngineListener listener : new ArrayList<>(listeners)) {
                    // Reads the field when the runnable runs, not the state passed in, so two
                    // quick changes can both report the later value.
                    listener.onStateChange(CubeEngineImpl.state);
                }
            }
        });
    }

    @Override
    public void onStatusChanged(int newMode) {
        // Modes other than MODE_CUBE and MODE_LEGACY leave the RTC settings unchanged.
        if (newMode == SignalingAgent.MODE_CUBE) {
            // Cube mode turns on asynchronous candidates with ICE enabled; legacy mode turns both
            // off.
            RTCService.getInstance().setAsyncCandidate(true);
            RTCService.getInstance().setIceDisabled(false);
        } else if (newMode == SignalingAgent.MODE_LEGACY) {
            RTCService.getInstance().setAsyncCandidate(false);
            RTCService.getInstance().setIceDisabled(true);
        }
    }

    private void notifyFailed(final Exception e) {
        // With no listeners nothing is posted; each listener gets its own CubeError with code 0
        // and the exception message, which may be null.
        if (!listeners.isEmpty()) {
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // 通知引擎启动失败
                    for (CubeEngineListener listener : new ArrayList<>(listeners)) {
                        listener.onFailed(new CubeError(0, e.getMessage()));
                    }
                }
            });
        }
    }
}
