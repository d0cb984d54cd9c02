/*
 * Runs one SIP-based conference call through a lazily created singleton. makeCall records a
 * ConferenceSession, switches SignalingAgent to legacy mode, registers with the conference's SIP
 * host when needed and then opens the RTC media session. Signaling callbacks for invite, in-call,
 * end and failure cancel pending timers and move work to the main thread, where the
 * ConferenceListener2 objects are notified. Timeout tasks run on ThreadPool and report a CubeError
 * through fireCallFailed. Both the end path and the failure path close RTC and call
 * resetCallState, which clears the session so a new call can start. register must run first so the
 * signaling callbacks reach this object.
 */
package cube.core;

import android.text.TextUtils;
import android.view.View;

import cube.impl.license.CubeLicense;
import cube.impl.rtc.RTCService;
import cube.impl.rtc.VideoType;
import cube.impl.signaling.sip.SipRegistrationListener;
import cube.service.CubeEngine;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.conference.model.Conference;
import cube.service.conference.model.ConferenceSession;
import cube.service.group.GroupType;
import cube.service.user.UserState;

import java.util.ArrayList;
import java.util.List;

public class SipCallImpl extends RtcCallAdapter  {
    private static final String TAG = "fldysipcallimpl";

    /**
     * Durations in milliseconds: 20 000 for an outgoing attempt, 10 000 for answer and terminate,
     * and 50 000 for an incoming ring.
     */
    private final long callTimeoutMillis = 20 * 1000;
    private final long terminateTimeoutMillis = 10 * 1000;
    private final long answerTimeoutMillis = 10 * 1000;
    private final long ringTimeoutMillis = 50 * 1000;
    /**
     * Set by openRtcSession and read only by onRinging to log how long call setup took.
     */
    private long callStartTime;

    /**
     * Notified in insertion order on the main thread; addListener keeps out null and duplicate
     * entries.
     */
    public List<ConferenceListener2> listeners = new ArrayList<>();

    /**
     * volatile is required for the double-checked locking in getInstance, so another thread never
     * sees a partly built instance.
     */
    private static volatile SipCallImpl instance;

    public static SipCallImpl getInstance() {
        if (instance == null) {
            // The lock is RTCService.class, not this class, so this block contends with any other
            // code that synchronizes on that class.
            synchronized (RTCService.class) {
                if (instance == null) {
                    instance = new SipCallImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Non-null while a call is in progress, and makeCall then refuses a new call. It is set by
     * makeCall or by the first onInvite and cleared by resetCallState.
     */
    public ConferenceSession session;

    /**
     * Supplies ICE servers when no cached list exists. It must be set before a call reaches
     * configureIceServers, which dereferences it whenever the cache is empty.
     */
    private CubeLicense license;

    private SipCallImpl() {
        Logger2.debug(TAG, "SipCallService:new");
    }

    public void setLicense(CubeLicense license) {
        this.license = license;
    }

    /**
     * Both this object and RTCService are added to the legacy worker's listeners, so both receive
     * the SIP call events.
     */
    public void register() {
        SignalingAgent.getInstance().addLegacyListener(this);
        SignalingAgent.getInstance().addLegacyListener(RTCService.getInstance());
    }

    /**
     * Also drops every ConferenceListener2, so callers must add their listeners again after a
     * later register.
     */
    public void unregister() {
        SignalingAgent.getInstance().removeLegacyListener(this);
        SignalingAgent.getInstance().removeLegacyListener(RTCService.getInstance());
        listeners.clear();
    }

    public void addListener(ConferenceListener2 listener) {
        if (null == listener)
            return;
        if (!listeners.contains(listener))
            this.listeners.add(listener);
    }

    public void removeListener(ConferenceListener2 listener) {
        if (null != listener)
            this.listeners.remove(listener);
    }

    /**
     * Points the legacy worker at the conference host on port 5060, or at a null host with port -1
     * when none is given. It then installs a one-shot registration listener and registers with
     * this user's SIP name and password. Success opens the RTC session and failure reports
     * UnRegister. Both outcomes clear the listener, so a later registration does not trigger this
     * call again.
     */
    private void registerSip(Conference conference, boolean enableVideo) {
        if (TextUtils.isEmpty(conference.host)) {
            SignalingAgent.getInstance().getLegacyWorker().connectToHost(null, -1);
            Logger2.debug(TAG, "==>:conference.getHost() == null");
        } else {
            int port = 5060;
            SignalingAgent.getInstance().getLegacyWorker().connectToHost(conference.host, port);
        }
        // Installed before register is called below, so the outcome of this registration reaches
        // this listener.
        SignalingAgent.getInstance().getLegacyWorker().setRegistrationListener(new SipRegistrationListener() {
            @Override
            public void onSipRegistrationSucceed() {
                Logger2.debug(TAG, "registerOk===========================>");
                SignalingAgent.getInstance().getLegacyWorker().setRegistrationListener(null);
                openRtcSession(conference, conference.number, enableVideo);
            }

            @Override
            public void onSipRegistrationProcess() {
                Logger2.debug(TAG, "onSipRegistrationProcess.....");
            }

            @Override
            public void onSipRegistrationFailed(CubeErrorCode error) {
                Logger2.debug(TAG, "SipRegistrationFailed========= :" + error);
                SignalingAgent.getInstance().getLegacyWorker().setRegistrationListener(null);
                fireCallFailed(null, new CubeError(CubeErrorCode.UnRegister.code, "SipRegistrationFailed"));
            }
        });
        // The current user's cubeId selects this user's entry in conference.status, which holds
        // the SIP name and password.
        String sip = CubeEngine.getInstance().getSession().getUser().cubeId;
        Logger2.debug(TAG, "conference:" + conference.toString());
        Logger2.debug(TAG, "name:" + conference.status.get(sip).sipName + " password: ***");
        SignalingAgent.getInstance().getLegacyWorker().register(conference.status.get(sip).sipName, conference.status.get(sip).sipPassword);
    }

    /**
     * Returns silently when a session already exists, when the conference or its id is null, or
     * when a call timer is still pending. It reports UnRegister if the user is not logged in and
     * AlreadyInCalling if the cube worker is busy. Otherwise the 20-second call timer starts
     * before any signaling, so a stalled registration or RTC open still ends in CallTimeout.
     */
    public void makeCall(Conference conference, boolean enableVideo) {
        if (session != null || conference == null || conference.conferenceId == null)
            return;
        // 检查是否已登录到集群
        if (CubeEngine.getInstance().getSession().userState != UserState.LoginSucceed) {
            // 没有登录，提示并返回
            notifyCallFailed(new CubeError(CubeErrorCode.UnRegister.code, "UnRegister"));
            return;
        }

        if (SignalingAgent.getInstance().getCubeWorker().isBusy()) {
            // 如果正在呼叫，或通话中，则返回
            Logger2.debug(TAG, "working:" + SignalingAgent.getInstance().isCubeAvailable() + " calling:true RegistrationState:" + CubeEngine.getInstance().getSession().userState);
            notifyCallFailed(new CubeError(CubeErrorCode.AlreadyInCalling.code, "AlreadyInCalling"));
            return;
        }
        // A pending task means an earlier attempt is still inside its 20-second window; any cancel
        // helper, or the task firing, clears it.
        if (callTimeoutTask != null) {
            Logger2.debug(TAG, "callTimeoutTask not null");
            return;
        }
        Logger2.debug(TAG, "makeCall==> callee=" + conference + " enableVideo=" + enableVideo);
        // 启动呼叫超时定时器
        callTimeoutTask = new CallTimeoutTask();
        ThreadPool.schedule2(callTimeoutTask, callTimeoutMillis);

        // 开启会话
        session = new ConferenceSession();
        // The session is filled in before registration starts, because openRtcSession and the
        // later callbacks read session.conference.
        session.conference = conference;
        session.videoEnabled = enableVideo;

        // Legacy mode makes SignalingAgent route the following signaling through the legacy worker
        // that is registered below.
        SignalingAgent.getInstance().setMode(SignalingAgent.MODE_LEGACY);

        // Registration runs first, off the calling thread, when the worker points at another
        // host or is not registered. Otherwise the existing registration is reused and the RTC
        // session opens at once.
        if (SignalingAgent.getInstance().getLegacyWorker().isDifferentServer(conference.host) ||
                !SignalingAgent.getInstance().getLegacyWorker().isRegistered()) {
            // 先进行 SIP 注册，注册成功后再开启 RTC 会话
            ThreadPool.execute2(new Runnable() {
                @Override
                public void run() {
                    String sip = CubeEngine.getInstance().getSession().getUser().cubeId;
                    Logger2.debug(TAG, "host:" + conference.host + "sip:" + sip);
                    registerSip(conference, enableVideo);
                }
            });
        } else {
            // Example: same host and already registered, so RTC opens at once with
            // conference.number as the callee.
            openRtcSession(conference, conference.number, enableVideo);
        }
    }

    /**
     * Records the start time before anything else. If the callee number is empty it returns
     * without opening RTC, and the pending call timer later reports CallTimeout. Otherwise it
     * stores the session under the conference number, loads ICE servers, and opens RTC on the main
     * thread.
     */
    private void openRtcSession(Conference conference, String calleeNumber, boolean enableVideo) {

        callStartTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(calleeNumber)) {
            return;
        }
        CubeEngine.getInstance().getSession().conferences.put(session.conference.number, session);
        // true selects the self-gathered server list from SpUtil rather than the other-server
        // list.
        configureIceServers(true);
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "rtcWorker.startTask " + enableVideo);
                Logger2.debug(TAG, "RTCService.getInstance().open");
                // Camera capture is the default. Example: a conference of type
                // GroupType.SHARE_SCREEN switches to VideoType.SCREEN.type.
                String videoType = VideoType.CAMERA.type;
                if (conference.type == GroupType.SHARE_SCREEN)
                    videoType = VideoType.SCREEN.type;
                RTCService.getInstance().open(calleeNumber, videoType, enableVideo, conference.isMux, true,
                        CubeEngine.getInstance().getCubeConfig());
            }
        });
    }

    public void onConferenceChanged(Conference conference) {

    }

    private void onSessionEvent(String action) {
    }

    /**
     * Ignores the call while a terminate timer is pending, when the id is empty, or when the id
     * does not match the current session. On a match it starts the 10-second terminate timer and
     * sends a cancel for the conference number. onInvite or onEnd clears that timer; otherwise
     * TerminateTimeout is reported.
     */
    public void terminateCall(String conferenceId) {
        if (null != terminateTimeoutTask) {
            return;
        }
        Logger2.debug(TAG, "terminateCall");
        if (TextUtils.isEmpty(conferenceId))
            return;
        if (session != null && session.conference != null && conferenceId.equals(session.conference.conferenceId)) {
            terminateTimeoutTask = new TerminateTimeoutTask();
            ThreadPool.schedule2(terminateTimeoutTask, terminateTimeoutMillis);
            SignalingAgent.getInstance().sendCancel(session.conference.number);
        }
    }

    public View getLocalView2() {
        return RTCService.getInstance().getLocalView();
    }

    public View getRemoteView2() {
        return RTCService.getInstance().getRemoteView();
    }

    /// 超时计时器
    private RingTimeoutTask ringTimeoutTask = null;

    /**
     * Scheduled by onInvite for incoming calls only. It reports AnswerTimeout on the main thread
     * and cancels the call timer at once on the pool thread.
     */
    class RingTimeoutTask implements Runnable {

        private RingTimeoutTask() {
        }

        @Override
        public void run() {
            Logger2.warn(TAG, "Ring timeout");

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // calleeId stays null unless both the engine session's conference and the
                    // call's callee are set.
                    String calleeId = (CubeEngine.getInstance().getSession().conference != null
                            && CubeEngine.getInstance().getSession().call.getCallee() != null)
                            ? CubeEngine.getInstance().getSession().call.getCallee().cubeId : null;
                    fireCallFailed(calleeId, new CubeError(CubeErrorCode.AnswerTimeout.code, "AnswerTimeout"));
                }
            });
            // ringTimeoutTask itself stays set until fireCallFailed cancels all timers, so
            // onInvite cannot schedule a second ring timer in between.
            cancelCallTimeout();
        }

    }

    /// 超时计时器
    private CallTimeoutTask callTimeoutTask = null;

    /**
     * Reports CallTimeout with the conference id from the engine session when one exists, and with
     * null otherwise.
     */
    class CallTimeoutTask implements Runnable {

        private CallTimeoutTask() {
        }

        @Override
        public void run() {
            Logger2.warn(TAG, "Call timeout");

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    if (CubeEngine.getInstance().getSession().conference != null) {
                        fireCallFailed(CubeEngine.getInstance().getSession().conference.conference.conferenceId, new CubeError(CubeErrorCode.CallTimeout.code, "CallTimeout, time is over"));
                    } else {
                        Logger2.warn(TAG, "Call timeout conference 为 null");
                        fireCallFailed(null, new CubeError(CubeErrorCode.CallTimeout.code, "CallTimeout"));
                    }
                }
            });

            // Clearing the field lifts makeCall's pending-timer guard, so a new call can be
            // placed.
            cancelCallTimeout();
        }
    }

    // 接听超时组件
    private AnswerTimeoutTask answerTimeoutTask = null;

    /**
     * Reports AnswerTimeout with the engine session call's callee id, then clears its own field.
     */
    class AnswerTimeoutTask implements Runnable {

        private AnswerTimeoutTask() {
        }

        @Override
        public void run() {
            Logger2.warn(TAG, "Answer Call timeout1");
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    fireCallFailed(CubeEngine.getInstance().getSession().call.getCallee().cubeId, new CubeError(CubeErrorCode.AnswerTimeout.code, "AnswerTimeout"));
                }
            });
            cancelAnswerTimeout();
        }
    }

    // 挂断超时组件
    private TerminateTimeoutTask terminateTimeoutTask = null;

    /**
     * Fires when no end or invite signal cancels it within 10 seconds of terminateCall. The
     * failure path then closes RTC and resets call state, and clearing the field lets
     * terminateCall run again.
     */
    class TerminateTimeoutTask implements Runnable {

        private TerminateTimeoutTask() {
        }

        @Override
        public void run() {
            Logger2.warn(TAG, "Terminate Call timeout");
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    fireCallFailed(CubeEngine.getInstance().getSession().call.getCallee().cubeId, new CubeError(CubeErrorCode.TerminateTimeout.code, "TerminateTimeout"));
                }
            });
            cancelTerminateTimeout();
        }
    }

    /// UTIL

    private synchronized void cancelRingTimeout() {
        // All four cancel helpers synchronize on this instance, so the check, cancel and clear
        // happen as one step even when pool and main threads cancel at the same time. A null field
        // means no timer is pending.
        if (null != ringTimeoutTask) {
            ThreadPool.cancel2(ringTimeoutTask);
            ringTimeoutTask = null;
        }
    }

    private synchronized void cancelCallTimeout() {
        if (null != callTimeoutTask) {
            ThreadPool.cancel2(callTimeoutTask);
            callTimeoutTask = null;
        }
    }

    private synchronized void cancelTerminateTimeout() {
        if (null != terminateTimeoutTask) {
            ThreadPool.cancel2(terminateTimeoutTask);
            terminateTimeoutTask = null;
        }
    }

    private synchronized void cancelAnswerTimeout() {
        if (null != answerTimeoutTask) {
            ThreadPool.cancel2(answerTimeoutTask);
            answerTimeoutTask = null;
        }
    }

    /**
     * Cancels any terminate timer. Then, on the main thread, an invite with empty SDP is rejected
     * and reported as WorkerStateException. Otherwise a new session gets videoEnabled from the SDP
     * and is stored under calleeNumber. An incoming call also starts the 50-second ring timer if
     * none is running. Listeners then receive the current session.
     */
    @Override
    public void onInvite(SignalingWorker worker, CallDirection direction, final String calleeNumber, final String sdp) {
        // 有呼叫到达，回调通知上层接听/挂断
        Logger2.info(TAG, "onInvite");
        cancelTerminateTimeout();
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(sdp)) {
                    notifyCallFailed(new CubeError(CubeErrorCode.WorkerStateException.code, "No SDP"));
                    worker.reject(calleeNumber);
                } else {
                    ConferenceSession session = new ConferenceSession();
                    if (direction == CallDirection.Incoming) {
                        if (ringTimeoutTask == null) {
                            ringTimeoutTask = new RingTimeoutTask();
                            ThreadPool.schedule2(ringTimeoutTask, ringTimeoutMillis);
                        }
                    } else if (direction == CallDirection.Outgoing) {
                    } else {
                        Logger2.warn(TAG, "Call direction error!");
                    }
                    session.videoEnabled = TextUtils.isEmpty(sdp) ? false : hasVideo(sdp);
                    CubeEngine.getInstance().getSession().conferences.put(calleeNumber, session);
                    // A session created by makeCall takes precedence, so listeners receive the
                    // outgoing call's conference and not the fresh session that has none.
                    if (SipCallImpl.this.session == null) {
                        SipCallImpl.this.session = session;
                    }
                    if (listeners.size() > 0) {
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onConferenceCreated2(SipCallImpl.this.session);
                        }
                    }
                }
            }
        });
    }

    /**
     * Example: SDP holding "m=video 9 UDP/TLS/RTP/SAVPF 96" contains "m=video" and returns true;
     * SDP with only "m=audio" lines returns false.
     */
    private boolean hasVideo(String sdp) {
        if (sdp == null) {
            return false;
        }
        return sdp.indexOf("m=video") >= 0;
    }

    @Override
    public void onRinging(SignalingWorker worker, String calleeNumber) {
        // 收到了响铃信令，回调通知上层
        Logger2.info(TAG, "onRinging");
        // Elapsed milliseconds since openRtcSession last recorded callStartTime.
        Logger2.debug("fldysipcallimpltest", "call use time:" + (System.currentTimeMillis() - callStartTime));
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.size() > 0) {
                    for (int i = 0; i < listeners.size(); i++) {

                    }
                }
            }
        });
    }

    /**
     * The call is established, so every timer is cleared. The responder then connects to the
     * conference host on a pool thread when a host is known, and listeners get
     * onConferenceConnected on the main thread.
     */
    @Override
    public void onInCall(SignalingWorker worker, CallDirection direction, String calleeNumber, String sdp) {
        // 通话开始，回调通知上层
        Logger2.info(TAG, "onInCall");
        cancelAllTimeouts();

        // The responder connection runs on a pool thread, away from the main thread.
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                // 如果会话参与者中有服务器，建立私有会话
                if (null != session && session.conference != null
                        && !TextUtils.isEmpty(session.conference.host)) {
                    Logger2.info(TAG, "onInCall start");
                    ResponderService.getInstance().connect(session.conference.host);
                }
            }
        });

        // 通话建立
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.size() > 0) {
                    for (int i = 0; i < listeners.size(); i++) {
                        Logger2.info(TAG, "onInCall onCallConnected");
                        listeners.get(i).onConferenceConnected(SipCallImpl.this.session);
                    }
                }
            }
        });
    }

    @Override
    public void onReverseCall(SignalingWorker worker, String calleeNumber, String sdp) {

    }

    @Override
    public void onAnotherCall(SignalingWorker worker, String caller, String displayname, boolean isVideo) {
        Logger2.debug(TAG, "onAnotherCall==> caller=" + caller + "displayname=" + displayname + "isVideo=" + isVideo);
    }

    /**
     * Cancels every timer and stops the responder on a pool thread if the session had a host.
     * Then, on the main thread, it closes RTC, notifies onConferenceEnded only when the engine
     * user has a cubeId, and resets the call state.
     */
    @Override
    public void onEnd(SignalingWorker worker, String calleeNumber, CallAction fromType) {
        Logger2.info(TAG, "onEnd");
        cancelAllTimeouts();
        // 结束会话
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                if (session != null && session.conference != null
                        && !TextUtils.isEmpty(session.conference.host)) {
                    ResponderService.getInstance().stop();
                }
            }
        });

        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                RTCService.getInstance().close();
                // A null cubeId skips the listener notification, but the state below is still
                // reset.
                String userCubeId = CubeEngine.getInstance().getSession().user.cubeId;
                if (userCubeId != null) {
                    if (listeners.size() > 0) {
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onConferenceEnded(SipCallImpl.this.session);
                        }
                    }
                }
                // Reset comes after notification so listeners still receive a non-null session.
                resetCallState();
            }
        });
    }

    @Override
    public void onProgress(SignalingWorker worker, String calleeNumber) {
        Logger2.info(TAG, "onProgress");
    }

    /**
     * Routed through fireCallFailed so every timer is cancelled before listeners hear of the
     * failure.
     */
    @Override
    public void onSignalingFailed(SignalingWorker worker, final String calleeNumber, final CubeError error) {
        Logger2.info(TAG, "onSignalingFailed");
        fireCallFailed(calleeNumber, error);
    }

    /**
     * Cancelling every timer first means no pending timer can report a second failure for the same
     * call.
     */
    private void fireCallFailed(final String calleeNumber, final CubeError error) {
        Logger2.info(TAG, "fireCallFailed");
        cancelAllTimeouts();
        notifyCallFailed(error);
    }

    /**
     * Stops the responder if the session had a host, closes RTC, passes the current session (which
     * can be null, as in makeCall's early failures) to onConferenceError, then resets. It does not
     * cancel timers itself; makeCall's early failures call it before any timer starts.
     */
    private void notifyCallFailed(CubeError error) {
        Logger2.debug(TAG, "sipCallFailed:" + error.toString());
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                // 如果会话参与者中有服务器，停止私有会话
                if (null != session && session.conference != null
                        && !TextUtils.isEmpty(session.conference.host)) {

                    ResponderService.getInstance().stop();
                }
            }
        });

        // Example: a CallTimeout while the device is offline reaches listeners as
        // NetworkNotReachable.
        if (!NetworkUtils.isConnected(CubeEngine.getInstance().getContext()) && error.code != CubeErrorCode.NetworkNotReachable.code)
            error = new CubeError(CubeErrorCode.NetworkNotReachable.code, "NetworkNotReachable");

        // The anonymous Runnable can capture only an effectively final local, and error may have
        // been reassigned above.
        final CubeError finalError = error;
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                // RTC closes before listeners run, and state resets after them, so listeners still
                // see the failed session.
                RTCService.getInstance().close();
                if (listeners != null) {
                    if (listeners.size() > 0) {
                        for (ConferenceListener2 listener : listeners) {
                            listener.onConferenceError(session, finalError);
                        }
                    }
                }
                resetCallState();
            }
        });
    }

    /**
     * Reported only when listeners exist and the engine session holds at least one call session;
     * otherwise the RTC error is ignored.
     */
    @Override
    public void onRtcError(String description) {
        if (listeners.size() > 0 && CubeEngine.getInstance().getSession() != null && CubeEngine.getInstance().getSession().callSessions.size() > 0) {
            notifyCallFailed(new CubeError(CubeErrorCode.WorkerStateException.code, "rtc error didErrorWithMessage"));
        }
    }

    /**
     * Stops the responder on a pool thread, clears the engine's conference and this session so
     * makeCall's session guard passes again, and clears the cached ICE servers for other servers.
     */
    private void resetCallState() {
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                ResponderService.getInstance().stop();
            }
        });
        CubeEngine.getInstance().getSession().conference = null;
        session = null;
        SpUtil.clearOtherServerIce();
    }

    /**
     * Each helper does nothing when its field is already null, so calling this twice is harmless.
     */
    private void cancelAllTimeouts() {
        cancelCallTimeout();
        cancelAnswerTimeout();
        cancelTerminateTimeout();
        cancelRingTimeout();
    }

    /**
     * Example: selfGather true reads SpUtil's server list; if that is null or empty, the license's
     * list is used instead. If both are empty, RTCService keeps the ICE servers it already had.
     */
    private void configureIceServers(boolean selfGather) {
        List<CubeLicense.ICEServer> iceServerList = selfGather ? SpUtil.getServerIceList() : SpUtil.getOtherServerIceList();
        if (iceServerList == null || iceServerList.isEmpty()) {
            iceServerList = license.getIceServers();
        }

        // The old ICE entries are cleared only when a replacement list exists. Each entry's host
        // and port are passed twice, together with its username and password.
        if (iceServerList != null && !iceServerList.isEmpty()) {
            RTCService.getInstance().clearICEServer();

            int size = iceServerList.size();

            for (int i = 0; i < size; ++i) {
                Logger2.debug(TAG, "isCall:" + selfGather + "iceServer:" + iceServerList.get(i).getHost() + " = " + iceServerList.get(i).getPort());
                RTCService.getInstance().addICEServer(iceServerList.get(i).getHost(), iceServerList.get(i).getPort(), iceServerList.get(i).getHost(),
                        iceServerList.get(i).getPort(), iceServerList.get(i).getUsername(), iceServerList.get(i).getPassword());
            }

        }

    }

}
