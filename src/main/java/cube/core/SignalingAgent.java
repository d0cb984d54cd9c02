/*
 * Fronts one or two call-signaling workers behind a single singleton: a SignalingCallSession (the
 * Cube worker) is always created, and a SipSignalingManager (the Legacy worker) is added only when
 * SpUtil.isSupportSip() is true. Outgoing commands such as invite, reply, cancel and candidate are
 * routed to the worker that matches the current mode. Worker callbacks come back into this agent,
 * which updates that worker's call state and forwards the event to the Cube or Legacy listener
 * list, mostly only when the callback's worker matches the mode. An incoming invite can switch the
 * mode, unless a call of the other kind is in progress, in which case that invite is terminated.
 * setMode succeeds only while no call is tracked, and stop resets both states.
 */
package cube.core;

import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SignalingAgent implements SignalingListener, SignalingWorker
{
    private final static String TAG = "fldyagent";

    /**
     * Only these two values are dispatched by the switch statements; any other int stored in mode
     * makes every send method return false.
     */
    public final static int MODE_LEGACY = 1;
    public final static int MODE_CUBE = 2;

    /* 单例。 */
    private static volatile SignalingAgent instance = null;

    /* 模式。可以是 MODE_LEGACY 或 MODE_CUBE。 */
    private int mode = MODE_CUBE;

    /**
     * Receives the new mode through onStatusChanged whenever setMode succeeds or an incoming
     * invite switches the mode.
     */
    private List<StatusListener> modeListeners = new ArrayList<>();

    /**
     * Set to true by start before either worker reports success, so it means start was called, not
     * that the workers came up.
     */
    private boolean running = false;

    /**
     * Stays null in single mode; stop, onConnectionChange and the SIP-gated constructor branch
     * check for this.
     */
    private SipSignalingManager traditionalWorker;
    private SignalingCallSession cubeWorker;

    /**
     * Follows Invite, Ringing, InCall, End and then None through the callbacks; None means idle
     * and is what setMode and onInvite test for.
     */
    private CallState2 traditionalState;
    private CallState2 cubeState;

    /**
     * Listeners here only see Cube-worker events while mode is MODE_CUBE, except onCandidate and
     * onMediaConsult, which always reach this list.
     */
    private List<SignalingListener> cubeListeners = new ArrayList<>();
    private List<SignalingListener> traditionalListeners = new ArrayList<>();

    private SignalingAgent() {
        if (SpUtil.isSupportSip()) {
            // singleMode is declared further down with an initializer, but Java runs field
            // initializers before the constructor body, so the value set here is the one that
            // sticks.
            singleMode = false;
            cubeState = CallState2.None;
            cubeWorker = new SignalingCallSession();
            cubeWorker.setSignalingListener(this);
            traditionalState = CallState2.None;
            traditionalWorker = new SipSignalingManager(null,0);
            traditionalWorker.setSignalingListener(this);
        }else {
            singleMode = true;
            cubeState = CallState2.None;
            cubeWorker = new SignalingCallSession();
            cubeWorker.setSignalingListener(this);
        }

    }

    /**
     * Double-checked locking: the volatile field lets threads that skip the synchronized block see
     * a fully constructed instance.
     */
    public static SignalingAgent getInstance() {
        if(null == instance) {
            synchronized (SignalingAgent.class){
                if(null == instance) {
                    Logger2.log(TAG,"SignalingAgent:new");
                    instance = new SignalingAgent();
                }
            }
        }

        return instance;
    }

    /**
     * 设置模型。
     */
    private boolean singleMode = true;
    /**
     * In single mode the argument is ignored and the mode is forced to MODE_CUBE. In dual mode any
     * int is accepted once both states are None, e.g. setMode(0) stores 0 and makes every send
     * method return false. Example: in dual mode with traditionalState InCall, setMode(MODE_CUBE)
     * returns false and mode is unchanged. Listeners are notified even when the mode does not
     * change.
     */
    public boolean setMode(int mode) {
        if (singleMode) {
            if (cubeState != CallState2.None) {
                return false;
            }
            this.mode  = MODE_CUBE;
            notifyModeListeners(this.mode);
            return true;
        }
        if (traditionalState == CallState2.None && cubeState == CallState2.None) {
            this.mode = mode;
            notifyModeListeners(this.mode);
            return true;
        }
        return false;
    }

    /**
     * Calls listeners in registration order.
     */
    private void notifyModeListeners(int mode) {
        if (modeListeners.size() > 0) {
            for (int i = 0; i < modeListeners.size(); ++i) {
                StatusListener modeListener = modeListeners.get(i);
                modeListener.onStatusChanged(mode);
            }
        }


    }

    /**
     * The listener is set again here because stop clears it, so restarting after stop works.
     */
    @Override
    public boolean start() {
        this.running = true;
        if (this.singleMode) {
            this.cubeWorker.setSignalingListener(this);
            return this.cubeWorker.start();
        } else {
            this.cubeWorker.setSignalingListener(this);
            traditionalWorker.setSignalingListener(this);
            // Both workers are started before the results are combined, so a failed SIP start
            // still leaves the Cube worker started.
            boolean traditionalStarted = this.traditionalWorker.startService();
            boolean cubeStarted = this.cubeWorker.start();
            if (traditionalStarted && cubeStarted) {
                return true;
            }

            return false;
        }
    }

    /**
     * Listeners are cleared before each worker is stopped, and both states are reset to None so
     * that setMode can succeed afterward.
     */
    @Override
    public void stop() {
        if (singleMode) {
            if (null != cubeWorker) {
                cubeWorker.clearSignalingListener(this);
                cubeWorker.stop();
            }
        } else {
            if(null != cubeWorker) {
                cubeWorker.clearSignalingListener(this);
                cubeWorker.stop();
            }

            if(null != traditionalWorker) {
                traditionalWorker.clearSignalingListener(this);
                traditionalWorker.stop();
            }
        }
        running = false;
        cubeState = CallState2.None;
        traditionalState = CallState2.None;
    }

    public boolean isRunning() {
        return running;
    }

    public void addModeListener(StatusListener listener) {
        if(null != listener && !modeListeners.contains(listener)) {
            modeListeners.add(listener);
        }
    }

    public void removeModeListener(StatusListener listener) {
        if(null != listener) {
            modeListeners.remove(listener);
        }
    }

    /**
     * Returns the active worker's in-call flag; for any mode other than the two constants it
     * returns false.
     */
    @Override
    public boolean isAvailable()
    {
        switch (mode)
        {
            case MODE_CUBE:
                return cubeWorker.isCalling();

            case MODE_LEGACY:
                return traditionalWorker.isInCall();
        }

        return false;
    }

    /**
     * 检测 Cube 服务信令通道是否可用。
     *
     * @return 信令服务器是否可用。
     */
    @Override
    public boolean isCubeAvailable() {
        // Checks only the Cube worker's connection, whatever the current mode.
        return cubeWorker.isSignalingConnected();
    }

    /**
     * 增加 Cube 信令监听器。
     *
     * @param listener 监听器实例。
     */
    public void addCubeListener(SignalingListener listener) {
        if(null != listener && !cubeListeners.contains(listener)) {
            cubeListeners.add(listener);
        }
    }

    /**
     * 移除 Cube 信令监听器。
     *
     * @param listener 监听器实例。
     */
    public void removeCubeListener(SignalingListener listener) {
        if(null != listener) {
            cubeListeners.remove(listener);
        }
    }

    /**
     * 增加 Legacy 信令监听器。
     *
     * @param listener 监听器实例。
     */
    public void addLegacyListener(SignalingListener listener) {
        if(null != listener && !traditionalListeners.contains(listener)) {
            traditionalListeners.add(listener);
        }
    }

    /**
     * 移除 Legacy 信令监听器。
     *
     * @param listener 监听器实例。
     */
    public void removeLegacyListener(SignalingListener listener) {
        if(null != listener) {
            traditionalListeners.remove(listener);
        }
    }

    /**
     * 信令服务启动成功。
     */
    @Override
    public void onStarted(SignalingWorker worker) {
        // The worker argument is not inspected; the event goes to the list for the current mode,
        // so in dual mode either worker's start reaches the same list. Listeners receive this
        // agent as the worker.
        if(mode == MODE_CUBE) {
            for(int i = 0; i < cubeListeners.size(); ++i) {
                cubeListeners.get(i).onStarted(this);
            }
        }
        else if(mode == MODE_LEGACY) {
            for(int i = 0; i < traditionalListeners.size(); ++i) {
                traditionalListeners.get(i).onStarted(this);
            }
        }
    }

    /**
     * 信令服务停止。
     */
    @Override
    public void onStopped(SignalingWorker worker) {
        // Like onStarted, dispatch depends only on the current mode, not on which worker stopped.
        if(mode == MODE_CUBE) {
            for(int i = 0; i < cubeListeners.size(); ++i) {
                cubeListeners.get(i).onStopped(this);
            }
        }
        else if(mode == MODE_LEGACY) {
            for(int i = 0; i < traditionalListeners.size(); ++i) {
                traditionalListeners.get(i).onStopped(this);
            }
        }
    }

    /**
     * 发送呼叫邀请。
     */
    @Override
    public boolean sendInvite(String cid, String sdp) {
        // Logs the full SDP before routing; in Legacy mode the SIP worker's invite method carries
        // it.
        Logger2.log(TAG,"sendInvite:\n" + sdp);

        switch (mode) {
            case MODE_LEGACY:
                return traditionalWorker.invite(cid, sdp);

            case MODE_CUBE:
                return cubeWorker.sendInvite(cid, sdp);
        }

        // Reached only when mode holds a value other than the two constants.
        return false;

    }

    @Override
    public boolean sendReply(String cid, String sdp) {
        switch (mode) {
            case MODE_LEGACY:
                // Legacy answers map to the SIP worker's answer method; the Cube path uses
                // sendAnswer.
                return traditionalWorker.answer(cid, sdp);

            case MODE_CUBE:
                return cubeWorker.sendAnswer(cid, sdp);
        }

        return false;

    }

    @Override
    public boolean sendCancel(String cid) {
        switch (mode) {
            case MODE_LEGACY:
                // Cancel maps to terminate on both workers.
                return traditionalWorker.terminate(cid);

            case MODE_CUBE:
                return cubeWorker.sendTerminate(cid);
        }

        return false;

    }

    @Override
    public boolean sendCandidate(String cid, JSONObject candidate) {
        switch (mode) {
            case MODE_LEGACY:
                // Legacy candidates go out as raw JSON through sendJson.
                return traditionalWorker.sendJson(cid, candidate);

            case MODE_CUBE:
                return cubeWorker.sendCandidate(cid, candidate);
        }

        return false;
    }

    /**
     * 信令服务器时间通告。默认每隔5分钟一次。
     */
    @Override
    public void onTimeTick(int rom) {
    }

    /**
     * 通话邀请。
     */
    @Override
    public void onInvite(SignalingWorker worker, CallDirection incoming,
            String cid, String sdp) {
            /* 判断当前是否处于通话中，是否本地呼叫还是来电。如果是呼入，则判定是 Cube 来电还是 Legacy 来电。
               如果一种模式通话中出现了另一种模式的呼入，则挂断该呼入。
             */
        if (incoming == CallDirection.Incoming) {
            /* cube mode */
            if (MODE_CUBE == mode && CallState2.None != cubeState) {
                // A SIP invite arriving while a Cube call is active is rejected through the SIP
                // worker and not forwarded. Example: mode MODE_CUBE, cubeState InCall, SIP invite
                // → traditionalWorker.terminate(cid), then return.
                if (worker instanceof SipSignalingManager) {
                    traditionalWorker.terminate(cid);
                    return;
                }
            }
            else if (MODE_LEGACY == mode && CallState2.None != traditionalState) {
                /* traditional mode */
                if (worker instanceof SignalingCallSession) {
                    // The mirror case: a Cube invite during an active Legacy call is terminated on
                    // the Cube worker.
                    cubeWorker.sendTerminate(cid);
                    return;
                }
            }

            /* 判断呼入的模式。 */
            int tmp_mode = worker instanceof SignalingCallSession ? MODE_CUBE : MODE_LEGACY;
            // Only incoming invites change the mode; an outgoing invite from the worker that is
            // not active keeps the mode and is then dropped below.
            if (tmp_mode != mode) {
                Logger2.log("Signaling agent switch mode");
                // A mode switch is announced to mode listeners before the invite is forwarded, so
                // they see the new mode first.
                mode = tmp_mode;
                notifyModeListeners(mode);
            }
        }

        /* cube mode */
        if (worker instanceof SignalingCallSession) {
            // After a possible switch, an incoming invite always matches the mode here; the state
            // moves to Invite before listeners run.
            if (MODE_CUBE == mode) {
                cubeState = CallState2.Invite;

                /* 分配呼叫。 */
                if (null != cubeListeners) {
                    for(int i = 0; i < cubeListeners.size(); ++i) {
                        cubeListeners.get(i).onInvite(this, incoming, cid, sdp);
                    }
                }
            }

        }
        /* traditional mode */
        else if (worker instanceof SipSignalingManager) {
            // Same flow for the SIP worker: the state becomes Invite, then each Legacy listener
            // gets the invite with this agent as worker.
            if (MODE_LEGACY == mode) {
                traditionalState = CallState2.Invite;

                if (null != traditionalListeners) {
                    for (int i = 0; i < traditionalListeners.size(); ++i) {
                        traditionalListeners.get(i).onInvite(this, incoming, cid, sdp);
                    }
                }
            }

        }
    }

    /**
     * 振铃信令回调。
     *
     * @param worker : 处理呼叫的工作者实例。
     */
    @Override
    public void onRinging(SignalingWorker worker, String cid) {
        // Callbacks from the worker that does not match the mode are dropped and leave its state
        // untouched.
        if (worker instanceof SignalingCallSession) {
            if (MODE_CUBE == mode) {
                cubeState = CallState2.Ringing;

                if (null != cubeListeners) {
                    for (int i = 0; i < cubeListeners.size(); ++i) {
                        cubeListeners.get(i).onRinging(this, cid);
                    }
                }
            }

        }
        else if (worker instanceof SipSignalingManager) {
            if (MODE_LEGACY == mode) {
                traditionalState = CallState2.Ringing;

                if (null != traditionalListeners) {
                    for (int i = 0; i < traditionalListeners.size(); ++i) {
                        traditionalListeners.get(i).onRinging(this, cid);
                    }
                }
            }

        }
    }

    /**
     * 通话进行信令回调。
     *
     * @param worker : 呼叫对应的工作者实例。
     * @param outgoing : 呼叫方向。
     */
    @Override
    public void onInCall(SignalingWorker worker, CallDirection outgoing,
            String cid, String sdp) {
        if (worker instanceof SignalingCallSession) {
            if (MODE_CUBE == mode) {
                // InCall is recorded before listeners run, so while a call is up setMode returns
                // false.
                cubeState = CallState2.InCall;

                if (null != cubeListeners) {
                    for (int i = 0; i < cubeListeners.size(); ++i) {
                        cubeListeners.get(i).onInCall(this, outgoing, cid, sdp);
                    }
                }
            }

        }
        else if (worker instanceof SipSignalingManager) {
            if (MODE_LEGACY == mode) {
                traditionalState = CallState2.InCall;

                if (null != traditionalListeners) {
                    for (int i = 0; i < traditionalListeners.size(); ++i) {
                        traditionalListeners.get(i).onInCall(this, outgoing, cid, sdp);
                    }
                }
            }
        }


    }

    /**
     * 通话结束信令回调。
     *
     * @param worker : 呼叫对应的工作者实例。
     */
    @Override
    public void onEnd(SignalingWorker worker, String cid, CallAction action) {
        if (worker instanceof SignalingCallSession) {
            if (MODE_CUBE == mode) {
                // The state is End while listeners run, so a setMode call made from a listener
                // fails; it returns to None afterward so the next call or mode change can proceed.
                cubeState = CallState2.End;

                if (null != cubeListeners) {
                    for (int i = 0; i < cubeListeners.size(); ++i) {
                        cubeListeners.get(i).onEnd(this, cid, action);
                    }
                }

                cubeState = CallState2.None;
            }

        }
        /* traditional mode */
        else if (worker instanceof SipSignalingManager) {
            if (MODE_LEGACY == mode) {
                traditionalState = CallState2.End;

                if (null != traditionalListeners) {
                    for (int i = 0; i < traditionalListeners.size(); ++i) {
                        traditionalListeners.get(i).onEnd(this, cid, action);
                    }
                }

                // Reset after notifying, like the Cube branch.
                traditionalState = CallState2.None;
            }

        }
    }

    @Override
    public void onProgress(SignalingWorker worker, String cid) {
        // No state is changed for progress events.
        if (worker instanceof SignalingCallSession) {
            if (MODE_CUBE == mode) {
                if (null != cubeListeners) {
                    for (int i = 0; i < cubeListeners.size(); ++i) {
                        cubeListeners.get(i).onProgress(this, cid);
                    }
                }
            }

        }
        else if (MODE_LEGACY == mode) {
            if (null != traditionalListeners) {
                for (int i = 0; i < traditionalListeners.size(); ++i) {
                    traditionalListeners.get(i).onProgress(this, cid);
                }
            }
        }
    }

    /**
     * 信令失败回调。
     */
    @Override
    public void onSignalingFailed(SignalingWorker worker, String cid, CubeError errcode) {
        if(worker instanceof SignalingCallSession) {
            if (MODE_CUBE == mode) {
                // Failure skips End and goes straight to None before listeners run, so they can
                // call setMode at once.
                cubeState = CallState2.None;

                if (null != cubeListeners) {
                    for (int i = 0; i < cubeListeners.size(); ++i) {
                        cubeListeners.get(i).onSignalingFailed(this, cid, errcode);
                    }
                }

            }

        }
        else if (worker instanceof SipSignalingManager){
            if (MODE_LEGACY == mode) {
                traditionalState = CallState2.None;

                if (null != traditionalListeners) {
                    for (int i = 0; i < traditionalListeners.size(); ++i) {
                        traditionalListeners.get(i).onSignalingFailed(this, cid, errcode);
                    }
                }

            }

        }
    }

    /**
     * 候选地址信息。
     */
    @Override
    public void onCandidate(SignalingWorker worker, String cid, JSONObject pib) {
        /* 交给 Cube 逻辑层处理。 */
        if (null != cubeListeners) {
            // Forwarded to Cube listeners whatever the worker or mode; Legacy listeners never
            // receive candidates.
            for(int i = 0; i < cubeListeners.size(); ++i) {
                cubeListeners.get(i).onCandidate(this, cid, pib);
            }
        }
    }

    /**
     * Passes the connection change to each worker that exists, so in single mode only the Cube
     * worker is told.
     */
    @Override
    public void onConnectionChange(boolean isConnected) {
        if (singleMode) {
            if (null != cubeWorker) {
                cubeWorker.onConnectionChange(isConnected);
            }
        } else {
            if (null != cubeWorker) {
                cubeWorker.onConnectionChange(isConnected);
            }
            if (null != traditionalWorker) {
                traditionalWorker.onConnectionChange(isConnected);
            }
        }
    }

    @Override
    public void onReverseCall(SignalingWorker worker, String reverseType, String jsonData) {
        // Same gating as the call-state callbacks, but no state is changed.
        if (worker instanceof SignalingCallSession) {
            if (MODE_CUBE == mode) {
                if ( null != cubeListeners) {
                    for (int i = 0; i < cubeListeners.size(); ++i) {
                        cubeListeners.get(i).onReverseCall( this,reverseType,jsonData);
                    }
                }
            }
        } else if (worker instanceof SipSignalingManager) {
            if (MODE_LEGACY == mode) {
                if ( null != traditionalListeners) {
                    for (int i = 0; i < traditionalListeners.size(); ++i) {
                        traditionalListeners.get(i).onReverseCall( this,reverseType,jsonData);
                    }
                }
            }
        }
    }

    @Override
    public void onAnotherCall(SignalingWorker worker, String cid, String did, boolean video) {
        if (worker instanceof SignalingCallSession) {
            if (MODE_CUBE == mode) {
                if ( null != cubeListeners) {
                    for (int i = 0; i < cubeListeners.size(); ++i) {
                        // Passes the original worker to listeners rather than this agent, unlike
                        // the other forwarded callbacks.
                        cubeListeners.get(i).onAnotherCall( worker, cid, did,  video);
                    }
                }
            }
        } else if (worker instanceof SipSignalingManager) {
            if (MODE_LEGACY == mode) {
                if ( null != traditionalListeners) {
                    for (int i = 0; i < traditionalListeners.size(); ++i) {
                        traditionalListeners.get(i).onAnotherCall( worker, cid, did, video);
                    }
                }
            }
        }
    }

    @Override
    public void onMediaConsult(SignalingWorker worker, String cid, RtcMediaService.MediaOperation mOperate) {
        // Always goes to the Cube listeners, whatever the worker or mode.
        if ( null != cubeListeners) {
            for (int i = 0; i < cubeListeners.size(); ++i) {
                cubeListeners.get(i).onMediaConsult( this, cid, mOperate);
            }
        }
    }

    @Override
    public boolean sendMedia(String cid, RtcMediaService.MediaOperation mOperate) {
        // Always uses the Cube worker, even in Legacy mode.
        return cubeWorker.sendMediaConsult(cid,mOperate);
    }

    /**
     * Returns null when the agent was built in single mode.
     */
    public SipSignalingManager getLegacyWorker() {
        return traditionalWorker;
    }

    public SignalingCallSession getCubeWorker() {
        return cubeWorker;
    }

}
