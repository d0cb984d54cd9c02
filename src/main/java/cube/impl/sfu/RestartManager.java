/*
 * Keeps the RTC layer's reconnection state in one shared instance: whether a restart is needed,
 * whether one is under way, when the last rejoin began and the latest connection state.
 * tryRejoinConference consumes the needRestart flag to rejoin the current conference once.
 * startReconnectTimeoutTask arms a single 45-second timer that reports a channel error to
 * LicodeStreamService, and marks the conference as reconnecting. releaseReconnectTimeoutTask
 * clears both flags and cancels that timer.
 */
package cube.impl.sfu;

import cube.core.ConferenceServiceImpl;
import cube.service.CubeEngine;
import cube.service.account.AccountState;
import cube.service.conference.Conference;
import cube.service.conference.ConferenceState;
import cube.utils.CubePreferences;
import cube.utils.ThreadUtil;
import cube.utils.TimeUtils;
import cube.utils.log.LogUtil;

/**
 * 统一管理RTC层需要的数据
 */
public class RestartManager {

    private ConnectionState connectionState;

    /**
     * 是否需要重连
     */
    private boolean needRestart;

    /**
     * 当前是否正在重新连接状态，用于控制不对重复进行重连
     */
    private boolean isRestarting;

    private long rejoinTime;

    private Runnable reconnectTask;

    private static final String TAG = "RestartManager";

    private static final long reconnectTimeout = 45000;

    private static final RestartManager instance = new RestartManager();

    private RestartManager() {
    }

    public static RestartManager getInstance() {
        return instance;
    }


    /**
     * 离会重新入会
     */
    public synchronized void tryRejoinConference() {
        LogUtil.i(TAG, "tryRejoinConference", 2);
        boolean login = CubeEngine.getInstance().getSession().getAccountState() == AccountState.LoginSucceed;
        // needRestart is cleared before joining, so a second call does nothing until needRestart
        // is set to true again. If the conference or the own member is missing, the method returns
        // with needRestart already false and isRestarting already true.
        if (login && isNeedRestart()) {

            LogUtil.i(TAG, "tryRejoinConference --> applyJoin");
            setNeedRestart(false);

            setRestarting(true);
            setRejoinTime(TimeUtils.currentTimeMillis());

            Conference conference = CubeEngine.getInstance().getSession().getConference();
            if (conference == null || conference.getMember(CubePreferences.getCubeId()) == null) {
                LogUtil.e(TAG, "tryRejoinConference --> 数据异常为空");
                return;
            }
            boolean videoEnable = conference.getMember(CubePreferences.getCubeId()).videoEnabled;
            // The rejoin keeps the member's current video setting.
            CubeEngine.getInstance().getConferenceService().applyJoin(conference.getConferenceId(), videoEnable);
        }

    }

    public synchronized boolean isNeedRestart() {
        return needRestart;
    }

    public void setNeedRestart(boolean needRestart) {
        this.needRestart = needRestart;
    }

    public synchronized boolean isRestarting() {
        return isRestarting;
    }

    public void setRestarting(boolean restarting) {
        isRestarting = restarting;
    }

    public long getRejoinTime() {
        return rejoinTime;
    }

    public void setRejoinTime(long rejoinTime) {
        this.rejoinTime = rejoinTime;
    }

    public synchronized void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public synchronized boolean isFailedConnect() {
        return connectionState == ConnectionState.FAILED;
    }

    /**
     * 设置重连超时任务，超时则回调RTC层的Error，并将会议状态置为重连中
     */
    public synchronized void startReconnectTimeoutTask() {
        // Only one timer is pending at a time. Further calls while one exists change nothing,
        // including the conference state.
        if (reconnectTask == null) {
            reconnectTask = new Runnable() {
                @Override
                public void run() {
                    LogUtil.i(TAG, "startReconnectTimeoutTask --> 重连超时");
                    synchronized (RestartManager.this) {
                        // A task that was cancelled and replaced finds a different reconnectTask
                        // and stops, so only the current timer reports the error. The error call
                        // runs outside the lock.
                        if (reconnectTask != this) {
                            return;
                        }
                        reconnectTask = null;
                    }
                    LicodeStreamService.getInstance().onChannelError("重连超时");
                }
            };
            ThreadUtil.schedule(reconnectTask, reconnectTimeout);
            ((ConferenceServiceImpl) CubeEngine.getInstance()
                    .getConferenceService()).setConferenceState(ConferenceState.RECONNECTING);
        }

    }

    /**
     * Clears both flags even when no timer is pending. Nulling the field lets the next
     * startReconnectTimeoutTask arm a fresh timer.
     */
    public synchronized void releaseReconnectTimeoutTask() {
        setNeedRestart(false);
        setRestarting(false);

        if (reconnectTask != null) {
            ThreadUtil.cancelSchedule(reconnectTask);
            reconnectTask = null;
        }
    }

}
