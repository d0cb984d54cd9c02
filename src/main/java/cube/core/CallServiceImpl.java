/*
 * Places and tracks one-to-one calls. makeCall, answerCall and terminateCall record a CallSession
 * in the engine session and then open the RTC channel or send a cancel through SignalingAgent.
 * Signaling callbacks (onInvite, onRinging, onInCall, onEnd, onSignalingFailed) update the session
 * stored under the peer id and tell every registered CallListener through MainThreadExecutor. Each
 * phase arms a one-shot timeout task held in its own field; while that field is non-null, a
 * repeated request returns early, and the synchronized cancel methods clear it. onInCall, onEnd
 * and handleCallFailure cancel all pending timeouts, and onEnd and notifyCallFailed clear the
 * current call through resetCallState.
 */
package cube.core;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.View;

import cube.impl.license.CubeLicense;
import cube.impl.rtc.RTCService;
import cube.impl.rtc.VideoType;
import cube.service.CubeEngine;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.call.CallListener;
import cube.service.call.CallService;
import cube.service.call.CallState;
import cube.service.call.model.CallSession;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.user.UserState;
import cube.service.user.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 呼叫服务实现类。
 */
public class CallServiceImpl extends CallListenerAdapter implements EngineModule, CallService {

    private final static String TAG = "fldycallimpl";

    /**
     * Fifty seconds of ringing, armed by onInvite for either direction, before a ring timeout task
     * reports failure.
     */
    private final long RING_TIMEOUT_MS = 50000;

    /**
     * Ten seconds after answerCall before AnswerTimeoutTask reports AnswerTimeout, unless
     * onInCall, onEnd or a failure cancels it first.
     */
    private final long ANSWER_TIMEOUT_MS = 10000;

    /**
     * Ten seconds after terminateCall sends its cancel before TerminateTimeoutTask reports
     * TerminateTimeout.
     */
    private final long TERMINATE_TIMEOUT_MS = 10000;

    /**
     * Fifty seconds after makeCall before CallTimeoutTask fires; onInvite cancels it as soon as an
     * invite event arrives.
     */
    private final long CALL_TIMEOUT_MS = 50000;

    /**
     * Public so tests can inspect it. Loops read snapshots of it on the main thread, while add,
     * remove and clear run on the caller's thread.
     */
    @VisibleForTesting
    public List<CallListener> listeners = new CopyOnWriteArrayList<CallListener>();
    /**
     * Reset by makeCall and answerCall and read only by onRinging and onInCall, which log the
     * elapsed milliseconds.
     */
    private long callStartTime;
    /**
     * Set by updateLicense; configureIceServers reads its ICE servers only when the stored list it
     * looked up is null or empty.
     */
    private CubeLicense license;
    //========== EngineModule Operations ==========

    public CallServiceImpl(Context context) {
        // The context argument is not stored; all call state lives in the engine session and
        // singletons.
        Logger2.debug(TAG, "CallService:new");
    }

    @Override
    public void updateLicense(CubeLicense license) {
        this.license = license;
    }

    /**
     * Registers this object and RTCService with the signaling agent so both receive signaling
     * callbacks, then registers the event monitor; stop undoes each step.
     */
    @Override
    public void start2() {
        SignalingAgent.getInstance().addCubeListener(this);
        SignalingAgent.getInstance().addCubeListener(RTCService.getInstance());

        monitor.register();
    }

    @Override
    public void stop() {
        SignalingAgent.getInstance().removeCubeListener(this);
        SignalingAgent.getInstance().removeCubeListener(RTCService.getInstance());
        // Dropping the listeners means a later start2 delivers events to nobody until callers add
        // listeners again.
        listeners.clear();

        monitor.unregister();
    }

    /**
     * Field initializers run during construction even though this one is declared below the
     * methods, so monitor is non-null by the time start2 or stop runs.
     */
    private CallEventLogger monitor = new CallEventLogger();


    //========== CallService Operations ==========

    @Override
    public void addCallListener(CallListener listener) {
        // Null is ignored and a listener already present is not added again, so each event reaches
        // a given listener once.
        if (null != listener && !listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void removeCallListener(CallListener listener) {
        // Null is ignored; removing a listener that was never added leaves the list unchanged.
        if (null != listener) {
            this.listeners.remove(listener);
        }
    }

    /**
     * 呼叫
     *
     * @param callee      目的ID
     * @param enableVideo
     * @return
     */
    @Override
    public boolean makeCall(final String callee, final boolean enableVideo) {
        // The three guards run in this order (login, existing call, signaling connection). Each
        // reports through notifyCallFailed, which leaves the timeout fields untouched, and returns
        // false.
        if (CubeEngine.getInstance().getSession().userState != UserState.LoginSucceed) {
            notifyCallFailed(new CubeError(CubeErrorCode.UnRegister.code, "UnRegister"));
            return false;
        }

        if (SignalingAgent.getInstance().getCubeWorker().isInCall()) {
            notifyCallFailed(new CubeError(CubeErrorCode.AlreadyInCalling.code, "AlreadyInCalling"));
            return false;
        }
        // 网络检测
        if (!ConnectionManager.getInstance().isConnected("SignalingService")) {
            notifyCallFailed(new CubeError(CubeErrorCode.NetworkNotReachable.code, "NetworkNotReachable"));
            return false;
        }
        //计时器初始化,每次呼叫重置
        callStartTime = System.currentTimeMillis();

        // An empty or null callee returns false without notifying listeners, although
        // callStartTime has already been reset.
        if (TextUtils.isEmpty(callee)) {
            return false;
        }

        // A pending call timeout means an earlier makeCall has not yet received onInvite or been
        // cancelled, so this returns true without creating a new session or opening RTC.
        if (null != callTimeoutTask) {
            Logger2.debug(TAG, "callTimeoutTask not null");
            return true;
        }

        callTimeoutTask = new CallTimeoutTask();
        ThreadPool.schedule2(callTimeoutTask, CALL_TIMEOUT_MS);
        Logger2.debug(TAG, "makeCall==> callee=" + callee + " enableVideo=" + enableVideo);

        // 初始化呼叫会话。
        final CallSession session = new CallSession();
        session.setState(CallState.Invited);
        session.setCallDirection(CallDirection.Outgoing);
        session.setInitiated(true);
        session.setVideoEnabled(enableVideo);
        // The caller is the logged-in user's cubeId and the callee is the given id, so on this
        // side callee and calleeNumber in later callbacks are the same string.
        session.setCaller(new User(CubeEngineImpl.getInstance().getSession().user.cubeId));
        session.setCallee(new User(callee));

        // 呼叫Session
        CubeEngine.getInstance().getSession().call = session;
        // Later callbacks look sessions up in callSessions by calleeNumber, so the outgoing
        // session must be stored under the callee id here.
        CubeEngine.getInstance().getSession().callSessions.put(callee, session);//发起呼叫也记录

        // 发出invite请求之前设置信令模式
        SignalingAgent.getInstance().setMode(SignalingAgent.MODE_CUBE);

        // 设置Ice服务。
        configureIceServers(true);

        // The open is deferred, and by the time it runs the call may already have been ended or
        // failed, so isCalling is checked again before opening RTC.
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "rtcWorker.startTask");

                if (!CubeEngine.getInstance().getSession().isCalling()) {
                    Logger2.debug(TAG, "cancel call");
                    return;
                }
                // 呼叫 - 打开RTC通道
                RTCService.getInstance().open(callee, VideoType.CAMERA.type, enableVideo,
                        false, true, CubeEngine.getInstance().getCubeConfig());
            }
        });

        return true;
    }

    /**
     * 应答
     */
    @Override
    public boolean answerCall(final String callee) {
        // A pending answer timeout marks an answer already in progress, so a repeated tap returns
        // true without reopening RTC.
        if (null != answerTimeoutTask) {
            Logger2.warn(TAG, "already answerCall:");
            return true;
        }
        Logger2.debug(TAG, "answerCall");

        // Answering ends the ringing phase, so both ring timers are cleared before the answer
        // timer starts.
        cancelIncomingRingTimeout();
        cancelOutgoingRingTimeout();

        callStartTime = System.currentTimeMillis();//answer计时

        // The answer timer is armed before the availability check; if the check fails it is
        // cancelled again and false is returned.
        answerTimeoutTask = new AnswerTimeoutTask();
        ThreadPool.schedule2(answerTimeoutTask, ANSWER_TIMEOUT_MS);

        if (SignalingAgent.getInstance().isCubeAvailable()) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // videoEnabled was set in onInvite from the offer SDP, so the answer matches
                    // whether the caller offered video.
                    boolean enableVideo = CubeEngine.getInstance().getSession().call.videoEnabled;
                    RTCService.getInstance().open(callee, VideoType.CAMERA.type, enableVideo, false,
                            false, CubeEngine.getInstance().getCubeConfig());
                }
            });

            return true;
        } else {
            cancelAnswerTimeout();
            return false;
        }
    }

    /**
     * 挂断。
     *
     * @param callee 目的ID
     * @return
     */
    @Override
    public boolean terminateCall(String callee) {
        // Always returns true. While a terminate timeout is pending, repeated calls send no
        // further cancel until the timeout fires or a later event cancels it.
        Logger2.info("-====挂断电话==terminateCall");
        if (null != terminateTimeoutTask) {
            return true;
        }

        terminateTimeoutTask = new TerminateTimeoutTask();
        ThreadPool.schedule2(terminateTimeoutTask, TERMINATE_TIMEOUT_MS);

        SignalingAgent.getInstance().sendCancel(callee);
        return true;
    }


    @Override
    public View getLocalView() {
        // Both views come straight from RTCService and are not cached here.
        return RTCService.getInstance().getLocalView();
    }

    @Override
    public View getRemoteView() {
        return RTCService.getInstance().getRemoteView();
    }


    /**
     * Armed in onInvite for incoming calls; cleared by answerCall, by cancelAllTimeouts and by the
     * task itself.
     */
    private IncomingRingTimeoutTask incomingRingTask = null;

    // 振铃(接收方)
    class IncomingRingTimeoutTask implements Runnable {
        /**
         * Runs from ThreadPool after RING_TIMEOUT_MS. It posts an AnswerTimeout failure and a
         * worker reset through MainThreadExecutor, then clears its own field so the next invite
         * can arm a fresh timer.
         */
        @Override
        public void run() {
            Logger2.warn(TAG, "Ring timeout");
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger2.info("====RingTimeout呼入发生超时错误===");
                    // 振铃超时
                    handleCallFailure(new CubeError(CubeErrorCode.AnswerTimeout.code, "AnswerTimeout"));
                    ////重置cubeWorker
                    SignalingAgent.getInstance().getCubeWorker().reset();
                }
            });

            cancelIncomingRingTimeout();
        }
    }

    /**
     * Armed in onInvite for outgoing calls; cleared by answerCall, by cancelAllTimeouts and by the
     * task itself.
     */
    private OutgoingRingTimeoutTask outgoingRingTask = null;

    // 振铃(呼出方)
    class OutgoingRingTimeoutTask implements Runnable {
        /**
         * Same flow as the incoming ring task, but the failure is reported with RequestTerminated.
         */
        @Override
        public void run() {
            Logger2.warn(TAG, "Ring timeout");
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger2.info("====呼出响铃超时---RingTimeoutOutGoing===");
                    // 振铃超时

                    handleCallFailure(new CubeError(CubeErrorCode.RequestTerminated.code, "RequestTerminated"));
                    ////重置cubeWorker
                    SignalingAgent.getInstance().getCubeWorker().reset();
                }
            });

            cancelOutgoingRingTimeout();
        }
    }

    /**
     * Besides timing the call, a non-null value makes makeCall return early, so the field must be
     * cleared before another call can start.
     */
    private CallTimeoutTask callTimeoutTask = null;

    // 呼叫超时
    class CallTimeoutTask implements Runnable {
        /**
         * Reports CallTimeout and resets the worker. The direct cancel below clears only the
         * outgoing ring field; this task's own field is cleared when handleCallFailure runs
         * cancelAllTimeouts in the posted runnable.
         */
        @Override
        public void run() {
            Logger2.warn(TAG, "Call timeout");
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger2.info("===呼叫超时CallTimeout===");
                    //发生呼叫超时
                    handleCallFailure(new CubeError(CubeErrorCode.CallTimeout.code, "CallTimeout"));
                    ////重置cubeWorker
                    SignalingAgent.getInstance().getCubeWorker().reset();
                }
            });

            cancelOutgoingRingTimeout();
        }
    }


    /**
     * Non-null from answerCall until the answer completes, fails or times out; it guards
     * answerCall against repeats.
     */
    private AnswerTimeoutTask answerTimeoutTask = null;

    // 应答超时
    class AnswerTimeoutTask implements Runnable {
        /**
         * Reports AnswerTimeout, but unlike the ring and call timeouts it does not reset the
         * signaling worker.
         */
        @Override
        public void run() {
            Logger2.warn(TAG, "Answer Call timeout1");
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger2.info("===AnswerTimeout===");
                    // 应答超时
                    handleCallFailure(new CubeError(CubeErrorCode.AnswerTimeout.code, "AnswerTimeout"));
                }
            });
            cancelAnswerTimeout();
        }
    }

    /**
     * Non-null while a hang-up is pending; it guards terminateCall against sending a second
     * cancel.
     */
    private TerminateTimeoutTask terminateTimeoutTask = null;

    // 挂断超时
    class TerminateTimeoutTask implements Runnable {
        /**
         * Reports TerminateTimeout without resetting the worker, then clears its own field.
         */
        @Override
        public void run() {
            Logger2.warn(TAG, "Terminate Call timeout");
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // 挂断超时
                    handleCallFailure(new CubeError(CubeErrorCode.TerminateTimeout.code, "TerminateTimeout"));
                }
            });
            cancelTerminateTimeout();
        }
    }

    // 取消振铃超时
    private synchronized void cancelIncomingRingTimeout() {
        // Each cancel method locks this object, so the check-then-clear sequence cannot interleave
        // with another cancel called from a timer thread or a signaling callback.
        if (null != incomingRingTask) {
            ThreadPool.cancel2(incomingRingTask);
            incomingRingTask = null;
        }
    }

    private synchronized void cancelOutgoingRingTimeout() {
        if (null != outgoingRingTask) {
            ThreadPool.cancel2(outgoingRingTask);
            outgoingRingTask = null;
        }
    }

    private synchronized void cancelCallTimeout() {
        if (null != callTimeoutTask) {
            ThreadPool.cancel2(callTimeoutTask);
            callTimeoutTask = null;
        }
    }

    // 取消挂断超时
    private synchronized void cancelTerminateTimeout() {
        if (null != terminateTimeoutTask) {
            ThreadPool.cancel2(terminateTimeoutTask);
            terminateTimeoutTask = null;
        }
    }

    // 取消应答超时
    private synchronized void cancelAnswerTimeout() {
        if (null != answerTimeoutTask) {
            ThreadPool.cancel2(answerTimeoutTask);
            answerTimeoutTask = null;
        }
    }

    //========== CallWorkerListener Operations ==========

    @Override
    public void onInvite(final SignalingWorker worker, final CallDirection direction, final String calleeNumber, final String sdp) {
        // Clears the hang-up and call timers at once on the calling thread. The session update and
        // listener calls then run through MainThreadExecutor.
        Logger2.info(TAG, "onInvite");
        cancelTerminateTimeout();
        cancelCallTimeout();
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 更新Session数据
                CallSession callSession = CubeEngine.getInstance().getSession().callSessions.get(calleeNumber);
                Logger2.info(TAG, "direction: " + direction + " === callSession: " + callSession);
                if (direction == CallDirection.Incoming) {
                    Logger2.debug("===这是incoming=====");
                    // The ring timer is armed only when none is pending, so a repeated invite does
                    // not restart the 50-second window.
                    if (incomingRingTask == null) {
                        incomingRingTask = new IncomingRingTimeoutTask();
                        ThreadPool.schedule2(incomingRingTask, RING_TIMEOUT_MS);
                    }
                    // 设置呼叫方向和呼叫状态
                    callSession.setCallDirection(direction);
                    callSession.setState(CallState.Ringing);
                    callSession.setInitiated(false); // 不是发起呼叫
                    // Without an SDP the call is ended through the worker, and the method returns
                    // before the session becomes current and before onCall is delivered.
                    if (null == sdp) {
                        notifyCallFailed(new CubeError(CubeErrorCode.WorkerStateException.code, "No SDP"));
                        worker.endCall(calleeNumber);
                        return;
                    }
                    // isVideoSdp decides the flag that answerCall later uses to open RTC with or
                    // without video.
                    callSession.setVideoEnabled(isVideoSdp(sdp));
                } else if (direction == CallDirection.Outgoing) {
                    Logger2.debug("===这是outGoing=====");
                    // 设置呼叫方向和呼叫状态
                    callSession.setCallDirection(direction);
                    callSession.setState(CallState.Ringing);
                    callSession.setInitiated(true); // 发起呼叫

                    if (outgoingRingTask == null) {
                        outgoingRingTask = new OutgoingRingTimeoutTask();
                        ThreadPool.schedule2(outgoingRingTask, RING_TIMEOUT_MS);
                    }

                    if (null == sdp) {
                        notifyCallFailed(new CubeError(CubeErrorCode.WorkerStateException.code, "No SDP"));
                        worker.endCall(calleeNumber);
                        return;
                    }

                    callSession.setVideoEnabled(isVideoSdp(sdp));
                } else {
                    // For any other direction only a warning is logged; the session still becomes
                    // current and listeners still get onCall.
                    Logger2.warn(TAG, "Call direction error!");
                }

                // 赋值Session
                CubeEngine.getInstance().getSession().call = callSession;

                // 回调监听器
                if (listeners.size() > 0) {
                    for (CallListener listener : listeners) {
                        listener.onCall(callSession, callSession.caller);
                    }
                }
            }
        });
    }

    /**
     * Returns true only when the SDP text contains a "m=video" media line. A null SDP or an
     * audio-only SDP such as one with just "m=audio" gives false.
     */
    private boolean isVideoSdp(String sdp) {
        return sdp == null ? false : (sdp.contains("m=video") ? true : false);
    }

    @Override
    public void onRinging(SignalingWorker worker, final String calleeNumber) {
        Logger2.info(TAG, "onRinging");
        // The logged time is measured from the last makeCall or answerCall; this is its only use
        // apart from onInCall.
        Logger2.debug("fldycallimpltest", "call use time:" + (System.currentTimeMillis() - callStartTime));
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 更新Session数据
                CallSession callSession = CubeEngine.getInstance().getSession().callSessions.get(calleeNumber);
                // 回调监听器
                if (listeners.size() > 0) {
                    for (CallListener listener : listeners) {
                        listener.onCallRinging(callSession, callSession.caller);
                    }
                }
            }
        });
    }

    @Override
    public void onInCall(SignalingWorker worker, final CallDirection direction, final String calleeNumber, final String sdp) {
        Logger2.info(TAG, "onInCall");
        cancelAllTimeouts();
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 获取Call对象。
                final CallSession callSession = CubeEngine.getInstance().getSession().callSessions.get(calleeNumber);
                callSession.setState(CallState.InCall);
                callSession.setStartTime(System.currentTimeMillis());

                // The delay depends only on the length of calleeNumber. For example, "1001"
                // (length 4) gives 1500 ms, while "alice" or null gives 0, so onCallConnected
                // fires at once.
                long delay = 0;
                if (calleeNumber != null) {
                    if (calleeNumber.length() == 4) {
                        delay = 1500;
                    }
                }
                // Listeners get onCallConnected only after the delay, and then through
                // MainThreadExecutor, while the session state is set to InCall immediately.
                ThreadPool.schedule2(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // 回调监听器
                                if (listeners.size() > 0) {
                                    for (CallListener listener : listeners) {
                                        listener.onCallConnected(callSession, callSession.caller);
                                    }
                                }
                            }
                        });
                    }
                }, delay);

                if (direction == CallDirection.Incoming) {
                    Logger2.debug("fldycallimpltest", "answer use time:" + (System.currentTimeMillis() - callStartTime));
                }

                // 在应答的情况下，如果对方不是视频，则挂断视频
                if ((direction == CallDirection.Incoming) && !isVideoSdp(sdp)) {
                    // For an incoming call whose SDP has no video line, local video is switched
                    // off 1500 ms after the connect notice: at 1500 ms when the delay is 0, or at
                    // 3000 ms when it is 1500.
                    ThreadPool.schedule2(new Runnable() {
                        @Override
                        public void run() {
                            CubeEngine.getInstance().getMediaService().setVideoEnabled(false);
                        }
                    }, delay + 1500);
                }
            }
        });
    }

    @Override
    public void onReverseCall(SignalingWorker worker, String calleeNumber, String sdp) {
        // Only logs; the session, timers and listeners are left unchanged.
        Logger2.debug(TAG, "onReverseCall==> calleeNumber=" + calleeNumber + "; sdp =" + sdp);
    }


    @Override
    public void onAnotherCall(SignalingWorker worker, String caller, String displayname, final boolean isVideo) {
        Logger2.debug(TAG, "onAnotherCall==> caller=" + caller + "displayname=" + displayname + "isVideo=" + isVideo);
        CallSession session = CubeEngine.getInstance().getSession().callSessions.get(caller);
        if (session == null) {
            session = new CallSession();
        }
        session.setCallee(new User(CubeEngine.getInstance().getSession().user.cubeId));
        session.setCaller(new User(caller));
        session.setCallDirection(CallDirection.Incoming);
        session.setInitiated(false);
        session.setVideoEnabled(isVideo);
        session.setState(CallState.InCall);

        CubeEngine.getInstance().getSession().callSessions.put(caller, session);
        // session is reassigned above, so a final copy is needed for the anonymous Runnable to
        // capture it.
        final CallSession finalSession = session;
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 回调监听器
                if (listeners.size() > 0) {
                    for (CallListener listener : listeners) {
                        listener.onNewCall(finalSession, finalSession.caller);
                    }
                }
            }
        });
    }


    @Override
    public void onEnd(SignalingWorker worker, final String calleeNumber, CallAction action) {
        Logger2.info("-----onEnd");
        // 取消所有超时
        cancelAllTimeouts();
        // If no session exists for calleeNumber, a new one is stored, so listeners always get a
        // non-null session carrying the end time and action.
        CallSession callSession = CubeEngine.getInstance().getSession().callSessions.get(calleeNumber);

        if (null == callSession) {
            // 生成新的会话
            callSession = new CallSession();
            callSession.setEndTime(System.currentTimeMillis());
            callSession.setAction(action);
            callSession.setState(CallState.None);
            CubeEngine.getInstance().getSession().callSessions.put(calleeNumber, callSession);
        } else {
            // 更新Session数据
            Logger2.debug("===放入session中的时间---" + System.currentTimeMillis());
            callSession.setEndTime(System.currentTimeMillis());
            callSession.setAction(action);
            callSession.setState(CallState.None);
        }

        final CallSession finalSession = callSession;
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 回调监听器
                if (listeners.size() > 0) {
                    for (CallListener listener : listeners) {
                        listener.onCallEnded(finalSession, finalSession.caller);
                    }
                }

                // resetCallState runs after the listeners, so any listener that reads the engine's
                // current call inside onCallEnded still sees it.
                resetCallState();
            }
        });
    }

    @Override
    public void onProgress(SignalingWorker worker, final String calleeNumber) {
        Logger2.info(TAG, "onProgress");
        // Unlike the other callbacks, the size check happens before posting, so nothing is queued
        // when there are no listeners.
        if (listeners.size() > 0) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final CallSession callSession = CubeEngine.getInstance().getSession().callSessions.get(calleeNumber);
                    // 回调监听器
                    for (CallListener listener : listeners) {
                        listener.onCallProgress(callSession, callSession.caller);
                    }
                }
            });

        }
    }

    @Override
    public void onSignalingFailed(SignalingWorker worker, String calleeNumber, CubeError error) {
        Logger2.info(TAG, "onSignalingFailed");
        handleCallFailure(error);
    }

    /**
     * handleCallFailure cancels every timer and then notifies, whereas notifyCallFailed alone
     * leaves timers armed; makeCall's early checks use only notifyCallFailed.
     */
    private void handleCallFailure(CubeError error) {
        Logger2.info("=====fireCallFailed---" + error.code + "=====" + error.desc);
        cancelAllTimeouts();
        notifyCallFailed(error);
    }

    private void notifyCallFailed(CubeError error) {
        Logger2.debug("=====notifyCallFailed---" + error.desc + "====" + error.code);
        // When the device reports no network and the code is already NetworkNotReachable, the
        // description is normalised. For example, an error with code NetworkNotReachable and text
        // "socket closed" becomes "NetworkNotReachable".
        if (!NetworkUtils.isNetworkAvailable(CubeEngine.getInstance().getContext()) &&
                error.code == CubeErrorCode.NetworkNotReachable.code) {
            error = new CubeError(CubeErrorCode.NetworkNotReachable.code, "NetworkNotReachable");
        }
        final CubeError finalError = error;
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 回调监听器
                if (null != listeners && listeners.size() > 0) {

                    // The current call is read when the runnable runs, not when the failure
                    // happened, so it may be null; in that case listeners get null for both
                    // session and caller.
                    CallSession callSession = CubeEngine.getInstance().getSession().call;
                    for (CallListener listener : listeners) {
                        listener.onCallFailed(callSession, finalError, null == callSession ? null : callSession.caller);
                    }
                }

                // The reset runs even when there are no listeners, so a failure always clears the
                // current call.
                resetCallState();
            }
        });
    }

    @Override
    public void onRtcError(String description) {
        // Ignored unless there are listeners, the session exists and at least one call session has
        // been recorded.
        if (listeners.size() > 0 && CubeEngine.getInstance().getSession() != null &&
                CubeEngine.getInstance().getSession().callSessions.size() > 0) {
            // 回调监听器
            CallSession call = CubeEngine.getInstance().getSession().call;
            notifyCallFailed(new CubeError(CubeErrorCode.WorkerStateException.code, "rtc error didErrorWithMessage"));
            if (null != call) {
                String selfId = CubeEngine.getInstance().getSession().user.cubeId;
                // The peer is whichever party is not the local user. For example, if selfId is
                // "a", the caller is "a" and the callee is "b", this terminates "b".
                terminateCall(call.caller.cubeId.equals(selfId) ? call.callee.cubeId : call.caller.cubeId);
            }
        }
    }

    private void resetCallState() {
        // ResponderService is stopped on a pool thread rather than inline, and the current call
        // and the stored list used by configureIceServers(false) are cleared at once.
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                ResponderService.getInstance().stop();
            }
        });

        CubeEngine.getInstance().getSession().call = null;
        SpUtil.clearOtherServerIce();
    }

    private void cancelAllTimeouts() {
        // Each cancel takes the lock separately, so another thread can run between two of these
        // calls.
        cancelCallTimeout();
        cancelAnswerTimeout();
        cancelTerminateTimeout();
        cancelIncomingRingTimeout();
        cancelOutgoingRingTimeout();
    }

    /**
     * 设置RTC的ICE服务。
     */
    private void configureIceServers(boolean isCall) {
        // isCall picks the stored call list, otherwise the other-server list; if the chosen list
        // is null or empty the license list is used, and if that is also empty the method returns
        // without touching RTCService.
        List<CubeLicense.ICEServer> iceServers = isCall ? SpUtil.getServerIceList() : SpUtil.getOtherServerIceList();
        if (null == iceServers || iceServers.isEmpty()) {
            // 无数据时使用License中的服务。
            iceServers = license.getIceServers();
        }
        if (null == iceServers || iceServers.isEmpty()) {
            return;
        }

        // Existing servers are cleared only once a non-empty list has been found, so with no data
        // at all the servers configured earlier stay in place.
        RTCService.getInstance().clearICEServer();
        int size = iceServers.size();
        for (int i = 0; i < size; ++i) {
            String host = iceServers.get(i).getHost();
            int stunPort = iceServers.get(i).getPort();
            // Each entry supplies one host and one port, and both the STUN and the TURN slot of
            // addICEServer receive them.
            int turnPort = iceServers.get(i).getPort();
            String username = iceServers.get(i).getUsername();
            String password = iceServers.get(i).getPassword();
            RTCService.getInstance().addICEServer(host, stunPort, host, turnPort, username, password);
            Logger2.debug(TAG, "isCall:" + isCall + "iceServer:" + host + " = " + stunPort);
        }
    }
}
