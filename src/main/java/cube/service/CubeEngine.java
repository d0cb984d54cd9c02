/*
 * Abstract entry point of the SDK, held as a process-wide singleton that is created lazily by
 * reflection. An app sets the configuration, calls startup with a Context and then fetches the
 * services it needs from the getters. Listeners added here are given engine events. The concrete
 * behaviour of every method, including what the getters return before startup or after shutdown,
 * belongs to the loaded implementation.
 */
package cube.service;

import android.content.Context;
import android.support.annotation.NonNull;

import cube.core.Logger2;
import cube.service.call.CallService;
import cube.service.common.CubeEngineListener;
import cube.service.common.CubeState;
import cube.service.common.model.CubeConfig;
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
import cube.service.user.model.Location;
import cube.service.whiteboard.WhiteboardService;

/**
 * 引擎入口。应用通过 getInstance() 取得唯一的引擎实例，启动后从它获取各个服务。
 */
public abstract class CubeEngine {

    /**
     * Volatile so that a thread passing the unlocked check in getInstance never sees a reference
     * to a half-built engine.
     */
    private volatile static CubeEngine instance;

    /**
     * The one engine, cube.core.CubeEngineImpl, is created reflectively on first use. If loading
     * fails, the error is logged and null is returned, so the next call tries again.
     */
    public static CubeEngine getInstance() {
        // The unlocked check keeps the lock off the path once the engine exists.
        if (null == instance) {
            synchronized (CubeEngine.class) {
                // Checked again under the lock, since two threads may both have seen null; only
                // the first creates the engine.
                if (null == instance) {
                    try {
                        // Class.newInstance needs an accessible no-argument constructor and
                        // rethrows anything that constructor throws, unwrapped.
                        instance = (CubeEngine) Class.forName("cube.core.CubeEngineImpl").newInstance();
                    } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                        // instance stays null here, so callers must be ready for a null engine.
                        Logger2.logException(e);
                    }
                }
            }
        }
        return instance;
    }

    public abstract boolean startup(@NonNull Context context);

    public abstract void shutdown();

    public abstract boolean isStarted();

    public abstract void addCubeEngineListener(CubeEngineListener listener);

    public abstract void removeCubeEngineListener(CubeEngineListener listener);

    public abstract void setDebug(boolean debug);

    public abstract void setCubeConfig(@NonNull String appId, @NonNull String appKey);

    public abstract void setCubeConfig(@NonNull CubeConfig config);

    public abstract CubeConfig getCubeConfig();

    public abstract CubeSession getSession();

    public abstract CubeState getCubeEngineState();

    public abstract DeviceInfo getDeviceInfo();

    public abstract Context getContext();

    public abstract Location getLocation();

    public abstract UserService getUserService();

    public abstract MessageService getMessageService();

    public abstract RecentSessionService getRecentSessionService();

    public abstract GroupService getGroupService();

    /**
     * WhiteboardView casts this result to WhiteboardServiceImpl, so an implementation returning
     * another type makes the view's page handlers throw ClassCastException.
     */
    public abstract WhiteboardService getWhiteboardService();

    public abstract LiveChannelService getLiveChannelService();

    public abstract InstructionService getInstructionService();

    public abstract ShareDesktopService getShareDesktopService();

    public abstract FileManagerService getFileManagerService();

    public abstract SettingService getSettingService();

    public abstract DeviceService getDeviceService();

    public abstract ContactService getContactService();

    public abstract ConferenceService getConferenceService();

    public abstract CallService getCallService();

    public abstract MediaService getMediaService();
}
