/*
 * Runs one-to-one call signaling over the "SignalingService" connection. Outgoing commands
 * (invite, answer, cancel, bye, candidate, consult) are built as JSON and sent through
 * ConnectionManager; server replies come back through onMessage, which dispatches by event name to
 * the process methods. One volatile state, direction and peer Cube ID describe the single call
 * this object tracks: the send methods check and set them, and the handlers move them toward
 * InCall or back to None. Results reach the app through the SignalingListener field, and invite
 * replies also update the engine session's callSessions map keyed by Cube ID. start must run first
 * so that this object is registered to receive events, and stop unregisters it.
 */
package cube.core;

import android.support.annotation.VisibleForTesting;

import cube.service.CubeEngine;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.call.model.CallData;
import cube.service.call.model.CallSession;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.media.Consult;
import cube.service.media.model.ConsultnotifyData;
import cube.service.user.model.User;
import cube.utils.GsonUtil;

import genie.api.TalkError;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignalingCallSession implements ConnectionListener2, SignalingWorker {

    private final static String LOG_TAG = "fldyssp";


    /**
     * Candidate 指令计数
     */
    private int candidateSentCount = 0;
    /**
     * Both candidate counters feed only log lines. They are zeroed by sendInvite, sendAnswer,
     * sendTerminate, processInviteNotify and reset, so they count per call attempt.
     */
    private int candidateReceivedCount = 0;

    /**
     * State
     */
    private volatile CallState2 state = CallState2.None;

    /**
     * Direction
     */
    private volatile CallDirection direction = CallDirection.None;

    /**
     * Peer Cube ID
     */
    private String peerCubeId = null;


    /**
     * Signaling Listener
     */
    @VisibleForTesting
    public SignalingListener listener;

    /**
     * Holds the one-shot timeout Timer, or null when none is scheduled. It is volatile because
     * startInviteTimer reads it outside its lock and CallTimeoutTask clears it from the timer
     * thread.
     */
    private volatile java.util.Timer inviteTimer;


    /**
     * 接听时发送的 SDP
     */
    private String answerSdp = null;

    /**
     * 启动
     */
    @Override
    public boolean start() {

        // The listener hears onStarted before this object is registered with ConnectionManager.
        if (null != listener) {
            listener.onStarted(this);
        }

        // 添加连接与指令监听
        ConnectionManager.getInstance().addConnectionListener("SignalingService", this);

        // start has no failure path, so the result is true whether or not the connection is up.
        return true;
    }

    /**
     * 终止
     */
    @Override
    public void stop() {
        // 终止
        this.state = CallState2.None;
        this.direction = CallDirection.None;
        // State and direction are cleared before onStopped, so the listener sees no call in
        // progress. Dropping the listener afterwards means later events reach no callback;
        // peerCubeId and answerSdp keep their values.
        if (null != this.listener) {
            this.listener.onStopped(this);
            this.listener = null;
        }

        // 移除连接与指令监听
        ConnectionManager.getInstance().removeConnectionListener("SignalingService", this);
    }

    /**
     * 是否处于呼叫状态
     */
    @Override
    public boolean isCalling() {
        // True for every state except None, including Invite, Ringing, Reverse and InCall.
        return this.state != CallState2.None;
    }

    /**
     * 信令通道是否连接
     */
    @Override
    public boolean isSignalingConnected() {
        // Every send and listener call in this class uses the same "SignalingService" module key,
        // so this reports the channel they all depend on.
        return ConnectionManager.getInstance().isConnected("SignalingService");
    }

    public void setSignalingListener(SignalingListener listener) {
        this.listener = listener;
    }

    /**
     * The argument is not compared, so this clears whichever listener is currently set.
     */
    public void clearSignalingListener(SignalingListener listener) {
        this.listener = null;
    }

    /**
     * Whether a call is being set up or is under way, so no other call may start.
     */
    public boolean isBusy() {
        return isCalling();
    }

    /**
     * Drops the current call locally after a timeout the call service has already reported:
     * back to None with no peer, nothing sent and no listener called.
     */
    public void reset() {
        Logger2.info(LOG_TAG, "reset===> state=" + this.state);
        // The timer is cancelled first so that a scheduled CallTimeoutTask does not later run
        // dispose against the next call. Unlike stop, reset keeps the listener and the
        // ConnectionManager registration.
        cancelInviteTimer();
        this.state = CallState2.None;
        this.direction = CallDirection.None;
        this.peerCubeId = null;
        this.answerSdp = null;
        candidateReceivedCount = 0;
        candidateSentCount = 0;
    }

    /**
     * 发起一对一邀请呼叫
     *
     */
    @Override
    public synchronized boolean sendInvite(String callee, String sdp) {
        // A second invite is refused while any call state is set. Because this method is
        // synchronized, two concurrent invites cannot both pass the None check, and
        // processInviteNotify takes the same lock.
        if (this.state != CallState2.None || null == callee) {
            Logger2.info(LOG_TAG, "sendInvite:" + this.state + " target:" + callee);
            return false;
        }

        Logger2.info(LOG_TAG, "一对一sendInvite时的SignalingState:" + this.state);
        candidateReceivedCount = 0;
        candidateSentCount = 0;

        // When the channel is down, the listener gets onSignalingFailed with NetworkNotReachable
        // and the state stays None, so a retry can call sendInvite again.
        if (!ConnectionManager.getInstance().isConnected("SignalingService")) {
            // 模块未连接，直接返回错误
            Logger2.error(LOG_TAG, "===未连接上SignalingService");
            if (null != this.listener) {
                this.listener.onSignalingFailed(this, callee, new CubeError(CubeErrorCode.NetworkNotReachable.code, "NetworkNotReachable"));
            }
            Logger2.error(LOG_TAG, "===sendInvite fail");
            return false;
        }

        JSONObject json = new JSONObject();
        String iceServer = SpUtil.getServerIce();
        try {
            // The stored ICE setting must be a JSON array string. If it fails to parse, the
            // invite goes out with the callee and SDP but without ices.
            json.put("cubeId", callee);
            json.put("sdp", sdp);
            JSONArray jsonA = new JSONArray(iceServer);

            json.put("ices", jsonA);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The send result is not checked: the state moves to Invite and onInvite fires even when
        // sending fails.
        ConnectionManager.getInstance().send("SignalingService", "invite", json);

        this.direction = CallDirection.Outgoing;
        this.state = CallState2.Invite;
        this.peerCubeId = callee;

        // 模块回调
        if (null != this.listener) {
            // For an outgoing call, onInvite receives the caller's own offer SDP rather than
            // anything from the peer.
            this.listener.onInvite(this, this.direction, this.peerCubeId, sdp);
        }

        return true;
    }

    /**
     * 发送接受
     */
    @Override
    public boolean sendAnswer(String callee, String sdp) {
        // The counters are zeroed even when the answer is rejected below.
        candidateReceivedCount = 0;
        candidateSentCount = 0;
        // An answer is only allowed while an invite is pending from the same peer. For example,
        // after invite-notify from "A" the state is Invite with peer "A", so sendAnswer("A", sdp)
        // sends, while sendAnswer("B", sdp) returns false. The state stays Invite until answer-ack
        // sets InCall.
        if (this.state != CallState2.Invite || null == this.peerCubeId || !this.peerCubeId.equals(callee)) {
            Logger2.info(LOG_TAG, "sendAnswer:" + this.state + " peerNumber:" + this.peerCubeId + " target:" + callee + " state:");
            return false;
        }
        Logger2.info(LOG_TAG, "一对一sendAnswer的SignalingState:" + this.state);
        JSONObject json = new JSONObject();
        try {
            json.put("cubeId", callee);
            json.put("sdp", sdp);
        } catch (JSONException e) {
            Logger2.debug(LOG_TAG, "===接听通话时数据put catch---->" + e.getMessage());
            e.printStackTrace();
        }
        // The local SDP is kept so that processAnswerAck can hand it to onInCall once the server
        // confirms.
        this.answerSdp = sdp;
        Logger2.debug("===发送接听指令---" + callee);
        return ConnectionManager.getInstance().send("SignalingService", "answer", json);

    }

    /**
     * 发送终止
     */
    @Override
    public boolean sendTerminate(String callee) {
        candidateReceivedCount = 0;
        candidateSentCount = 0;
        // When the target is not the tracked peer, local state is wiped to None without sending
        // anything, and false is returned.
        if (null == this.peerCubeId || !this.peerCubeId.equals(callee)) {
            Logger2.info(LOG_TAG, "sendTerminate:" + this.state + " peerNumber:" + this.peerCubeId + " target:" + callee);
            this.direction = CallDirection.None;
            this.peerCubeId = null;
            this.state = CallState2.None;
            return false;
        }
        Logger2.info(LOG_TAG, "sendTerminate:" + this.state);
        answerSdp = null;

        // In a live call a "bye" is sent and onEnd(BYE_ACK) fires at once, without waiting for
        // bye-ack. Local state is cleared first, so processByeNotify later finds None and does not
        // report the end a second time.
        if (CallState2.InCall == this.state) {
            Logger2.debug(LOG_TAG, "===通话中==");
            this.direction = CallDirection.None;
            this.peerCubeId = null;
            this.state = CallState2.None;

            JSONObject json = new JSONObject();
            try {
                json.put("cubeId", callee);
            } catch (JSONException e) {
                Logger2.debug(LOG_TAG, "===挂断正在进行通话时数据put catch---->" + e.getMessage());
                e.printStackTrace();
            }
            ConnectionManager.getInstance().send("SignalingService", "bye", json);
            if (null != this.listener) {
                this.listener.onEnd(this, callee, CallAction.BYE_ACK);
            }
            return true;
        } else if (CallState2.Invite == this.state || CallState2.Ringing == this.state) {
            this.direction = CallDirection.None;
            this.peerCubeId = null;
            this.state = CallState2.None;

            JSONObject json = new JSONObject();
            try {
                json.put("cubeId", callee);
            } catch (JSONException e) {
                Logger2.debug(LOG_TAG, "===拒绝接听电话时数据put catch---->" + e.getMessage());
                e.printStackTrace();
            }
            ConnectionManager.getInstance().send("SignalingService", "cancel", json);

            if (null != this.listener) {
                this.listener.onEnd(this, callee, CallAction.CANCEL_ACK);
            }
            return true;
        }
        // Any other state, such as Reverse, returns false and leaves state, direction and peer
        // untouched; only answerSdp has been cleared.
        return false;
    }

    /**
     * 发送重新邀请指令
     *
     */
    private boolean tryReInvite() {
        // Sends an empty try-reinvite body. The ack and sync replies go to processTryReInviteAck,
        // which only logs them.
        Logger2.info(LOG_TAG, "===>tryReInvite:");
        JSONObject json = new JSONObject();
        return ConnectionManager.getInstance().send("SignalingService", "try-reinvite", json);
    }

    /**
     * 发送Candidate
     *
     */
    @Override
    public boolean sendCandidate(String callee, JSONObject candidateJson) {
        // No state or peer check is made, so a candidate is forwarded whenever a callee is given.
        Logger2.info(LOG_TAG, "sendCandidate==> candidateJson:" + candidateJson);

        JSONObject json = new JSONObject();
        try {
            json.put("cubeId", callee);
            json.put("candidate", candidateJson);
        } catch (JSONException e) {
            Logger2.debug(LOG_TAG, "===发送Candidate指令put数据catch--->" + e.getMessage());
            e.printStackTrace();
        }
        // The sent counter rises before sending, so it counts attempts, including sends that fail.
        candidateSentCount++;
        Logger2.debug(LOG_TAG, "sendCandidate:" + System.currentTimeMillis());
        Logger2.debug(LOG_TAG, "sendCandidate:" + candidateSentCount);
        Logger2.debug("===走到了发送candidate指令===");
        return ConnectionManager.getInstance().send("SignalingService", "candidate", json);
    }

    /**
     * 通知通话中媒体变化
     *
     */
    @Override
    public boolean sendMediaConsult(String callee, RtcMediaService.MediaOperation mOperate) {
        Logger2.info(LOG_TAG, "sendMediaConsult==> target" + callee + "mOperate=" + mOperate);

        JSONObject json = new JSONObject();
        try {

            // The Consult is built from the operation's version, media type and operation fields
            // and serialized with Gson into the "consult" entry.
            Consult consult = new Consult();
            consult.version = mOperate.media_ver;
            consult.media = mOperate.media_type;
            consult.operation = mOperate.media_operate;

            json.put("cubeId", callee);
            json.put("consult", GsonUtil.toJSONObject(consult));
        } catch (JSONException e) {
            Logger2.debug(LOG_TAG, "发送consult指令put数据catch--->" + e.getMessage());
            e.printStackTrace();
        }
        // The listener is told about the local media change before the send, and regardless of
        // whether it succeeds.
        if (null != listener) {
            this.listener.onMediaConsult(this, callee, mOperate);
        }
        return ConnectionManager.getInstance().send("SignalingService", "consult", json);
    }

    /**
     * The module argument is not checked; only the event name selects a handler. The ack and sync
     * replies for invite, bye, candidate, consult and try-reinvite share one handler each, and any
     * unlisted event is ignored.
     */
    @Override
    public void onMessage(String module, String event, JSONObject status, JSONObject data) {
        Logger2.debug("===模块==" + module + "===指令==" + event + "==状态==" + status + "==数据==" + data);

        switch (event) {
            case "invite-ack":
            case "invite-sync":
                this.processInviteAck(status, data);
                break;

            case "invite-notify":
                this.processInviteNotify(status, data);
                break;

            case "answer-ack":
                this.processAnswerAck(status, data);
                break;

            case "answer-sync":
                this.processAnswerSync(status, data);
                break;

            case "answer-notify":
                this.processAnswerNotify(status, data);
                break;

            case "cancel-ack":
                this.processCancelAck(status, data);
                break;

            case "cancel-sync":
                this.processCancelSync(status, data);
                break;

            case "cancel-notify":
                this.processCancelNotify(status, data);
                break;

            case "bye-ack":
            case "bye-sync":
                this.processByeAck(status, data);
                break;

            case "bye-notify":
                this.processByeNotify(status, data);
                break;

            case "candidate-ack":
            case "candidate-sync":
                this.processCandidateAck(status, data);
                break;

            case "candidate-notify":
                this.processCandidateNotify(status, data);
                break;

            case "consult-ack":
            case "consult-sync":
                this.processConsultAck(status, data);
                break;

            case "consult-notify":
                this.processConsultNotify(status, data);
                break;

            case "try-reinvite-ack":
            case "try-reinvite-sync":
            case "try-reinvite-conference-ack":
                this.processTryReInviteAck(status, data);
                break;

            case "reverse-call":
                this.processReverseCall(status, data);
                break;

            case "no-answer":
                processNoAnswer(status,data);
                break;
            case "try-reinvite-notify":
            default:
                break;
        }
    }

    /**
     * Signaling is handled only in onMessage. These other connection callbacks do nothing, so a
     * disconnect or error does not change the call state here.
     */
    @Override
    public void onNotify(String s, String s1, JSONObject jsonObject, JSONObject jsonObject1) {

    }

    @Override
    public void onSync(String s, String s1, JSONObject jsonObject, JSONObject jsonObject1) {

    }

    @Override
    public void onConnectionChange(boolean b) {

    }

    @Override
    public void onDisconnected(List<String> list) {

    }

    @Override
    public void onError(String s, TalkError talkError) {

    }

    @Override
    public void onTimeTick(int i) {

    }

    /**
     * 处理no-answer指令
     * @param status
     * @param data
     */
    private void processNoAnswer(JSONObject status, JSONObject data) {
        // caller, displayName and isVideo are all required. If one is missing, the JSONException
        // is logged and the listener is not called. The call state is never touched, so this
        // reports a separate call without disturbing the current one.
        try {
            Logger2.info(LOG_TAG, "processNoAnswer==> data="+data);
            String caller = data.getString("caller");
            String callerName = data.getString("displayName");
            boolean isVideoCall = data.getBoolean("isVideo");
            if (listener!=null){
                listener.onAnotherCall(this,caller,callerName,isVideoCall);
            }

        } catch (JSONException e) {
            Logger2.info(LOG_TAG, "解析no-answer指令数据catch---" + e.getMessage());
        }
    }

    /**
     * 处理反呼指令
     *
     * @param status
     * @param data
     */
    private void processReverseCall(JSONObject status, JSONObject data) {
        // Each field is optional and becomes null when absent, so onReverseCall may receive a null
        // caller or SDP.
        try {
            Logger2.info(LOG_TAG, "processReverseCall==> data=" + data);
            String caller;
            String sdpOffer;
            String iceServers;
            if (data.has("caller")) {
                caller = data.getString("caller");
            } else {
                caller = null;
            }
            if (data.has("sdp")) {
                sdpOffer = data.getString("sdp");
            } else {
                sdpOffer = null;
            }
            if (data.has("iceServers")) {
                iceServers = data.getString("iceServers");
            } else {
                iceServers = null;
            }
            if (iceServers != null) {
                // Received ICE servers go to the same store that processInviteNotify writes,
                // replacing any earlier value.
                SpUtil.setOtherServerIce(iceServers);
            }
            // Only the direction becomes Incoming; the state and peer are left as they were.
            this.direction = CallDirection.Incoming;
            if (listener != null) {
                listener.onReverseCall(this, caller, sdpOffer);
            }

        } catch (JSONException e) {
            Logger2.info(LOG_TAG, "解析reverse-call指令数据catch---" + e.getMessage());
        }
    }

    /**
     * Ends any active call locally without sending anything. The end is reported as BYE when the
     * call was InCall and as CANCEL_ACK otherwise. With state None nothing happens, and answerSdp
     * is not cleared here.
     */
    public void dispose() {
        Logger2.info(LOG_TAG, "dispose===> state=" + this.state);
        if (this.state != CallState2.None) {
            if (null != listener) {
                listener.onEnd(this, this.peerCubeId, this.state == CallState2.InCall ? CallAction.BYE : CallAction.CANCEL_ACK);
            }

            this.state = CallState2.None;
            this.peerCubeId = null;
            this.direction = CallDirection.None;
        }
    }


    /**
     * 发送邀请返回
     */
    private void processInviteAck(JSONObject status, JSONObject data) {
        // Any parse failure, including a missing "code", is caught at the end and only logged.
        try {
            int code = status.getInt("code");
            if (code == 200) {
                if (data != null) {
                    CallData callData = parseCallData(data);
                    User callUser = callData.user;
                    if (callUser != null) {
                        // The engine session keeps one CallSession per peer Cube ID; the confirmed
                        // callee profile replaces the stored one when an entry exists.
                        CallSession session = CubeEngine.getInstance().getSession().callSessions.get(callUser.cubeId);
                        Logger2.debug("processInviteAck: ----> callSession: " + session);
                        if (session != null) {
                            session.setCallee(callUser);
                        }
                        // A 200 with a user moves the call to Ringing. A 200 without data or a
                        // user changes nothing.
                        this.state = CallState2.Ringing;

                        if (null != listener) {
                            listener.onRinging(this, callUser.cubeId);
                        }
                    }
                }
            } else if (code == 1402) {
                if (data != null) {
                    CallData callData = parseCallData(data);
                    User calleeUser = callData.user;
                    Logger2.error("===callee is calling,当前被叫正在进行通话，并且正在呼叫我");
                    // The state is set to Reverse so that reportError below only logs and neither
                    // clears the call nor fires onSignalingFailed. The call is then turned into an
                    // incoming one and answered with the SDP from the ack. sendAnswer succeeds
                    // only when the returned user's Cube ID equals the peer stored by sendInvite;
                    // a missing user throws and is caught below.
                    this.state = CallState2.Reverse;
                    this.reportError(new CubeError(code, status.getString("desc")));
                    this.state = CallState2.Invite;
                    this.direction = CallDirection.Incoming;
                    this.sendAnswer(calleeUser.cubeId, callData.sdp);
                }
            } else {
                Logger2.error(LOG_TAG, "===发送邀请指令未响应成功--->processInviteAck:" + code + " desc:" + status.getString("desc"));
                // Because sendInvite left the state at Invite, reportError fires onSignalingFailed
                // and resets the call.
                this.reportError(new CubeError(code, status.getString("desc")));
            }
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "解析数据catch--->processInviteAck:" + e.getMessage());
        }
    }

    /**
     * 处理邀请Notify
     */
    private synchronized void processInviteNotify(JSONObject status, JSONObject data) {
        // The state becomes Invite/Incoming before the data is checked. With null data it stays
        // that way, keeping the previous peer, and only a log line is written.
        try {
            candidateReceivedCount = 0;
            candidateSentCount = 0;
            this.direction = CallDirection.Incoming;
            this.state = CallState2.Invite;
            if (data != null) {
                CallData callData = parseCallData(data);
                User callerUser = callData.user;

                // 获取到ices
                if (CollectionUtil.isNotEmpty(callData.ices)) {
                    SpUtil.setOtherServerIce(GsonUtil.toJson(callData.ices));
                }

                if (callerUser != null) {
                    this.peerCubeId = callerUser.cubeId;
                    CallSession session = CubeEngine.getInstance().getSession().callSessions.get(callerUser.cubeId);
                    Logger2.debug("processInviteNotify: ----> callSession: " + session);
                    // An existing session for this caller gets the new caller profile. Otherwise a
                    // new session is stored under the caller's Cube ID, with the local user as
                    // callee.
                    if (session != null) {
                        session.setCaller(callerUser);
                    } else {
                        CallSession session1 = new CallSession();
                        session1.setCaller(callerUser);
                        session1.setCallee(new User(CubeEngine.getInstance().getSession().user.cubeId));
                        CubeEngine.getInstance().getSession().callSessions.put(callerUser.cubeId, session1);
                    }

                    if (null != this.listener) {
                        this.listener.onInvite(this, this.direction, callerUser.cubeId, callData.sdp);
                    }
                }
            } else {
                Logger2.error(LOG_TAG, "邀请notify指令未成功---->-processInviteNotify:");
            }
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "解析invite-notify数据catch--->processInviteNotify:" + e.getMessage());
        }
    }

    /**
     * 处理应答ACK
     */
    private void processAnswerAck(JSONObject status, JSONObject data) {
        try {
            int code = status.getInt("code");
            if (code == 200) {
                CallData callData = parseCallData(data);
                User user = callData.user;

                // InCall is set even when the data holds no user; the listener is then not called.
                // onInCall receives the SDP saved by sendAnswer, not one from the ack.
                this.state = CallState2.InCall;
                if (user != null && null != this.listener) {

                    Logger2.debug("===ack的时候船体的是----" + user.cubeId);
                    this.listener.onInCall(this, this.direction, user.cubeId, answerSdp);
                }
            } else {
                Logger2.error(LOG_TAG, "answer-ack执行失败--->--processAnswerAck:" + code + " desc:" + status.getString("desc"));
                // A failed answer-ack from state Invite makes reportError fire onSignalingFailed
                // and clear the call, including answerSdp.
                this.reportError(new CubeError(code, status.getString("desc")));
            }
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "解析answer-ack数据catch--->--processAnswerAck:" + e.getMessage());
        }
    }

    /**
     * 处理应答同步Sycn
     */
    private void processAnswerSync(JSONObject status, JSONObject data) {

        Logger2.debug(LOG_TAG, "===其它终端接听电话，我这边收到接听同步");
        try {
            CallData callData = parseCallData(data);
            User user = callData.user;
            // Another terminal answered. The state is InCall while onEnd runs; the session is
            // then cleared.
            this.state = CallState2.InCall;

            if (user != null && null != this.listener) {
                this.listener.onEnd(this, this.peerCubeId, CallAction.ANSWER_BY_OTHER);
            }
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "解析接听同步指令返回数据catch--->:" + e.getMessage());
        }

        // This cleanup runs even when parsing threw, so the session always ends in None with no
        // peer.
        this.state = CallState2.None;
        this.direction = CallDirection.None;
        this.peerCubeId = null;
    }

    /**
     * 处理应答Notify
     */
    private void processAnswerNotify(JSONObject status, JSONObject data) {
        CallData callData = parseCallData(data);
        User user = callData.user;

        // This is the caller side learning that the callee answered. InCall is set even when the
        // user is missing, and onInCall receives the remote SDP from the notify. parseCallData
        // never throws, so this handler needs no try block.
        this.state = CallState2.InCall;
        if (user != null) {
            if (null != this.listener) {
                Logger2.debug("===到底船体的是多少===" + user.cubeId);
                this.listener.onInCall(this, this.direction, user.cubeId, callData.sdp);
            }
        } else {
            Logger2.error(LOG_TAG, "answer-notify--指令未执行成功: user 为空");
        }
    }

    /**
     * 处理Bye指令返回
     */
    private void processByeAck(JSONObject status, JSONObject data) {
        // This handles bye-sync as well. Only the state is cleared, since sendTerminate has
        // already cleared direction and peer for a local hang-up.
        this.state = CallState2.None;
    }

    /**
     * 处理取消指令返回
     **/
    private void processCancelAck(JSONObject status, JSONObject data) {
        this.state = CallState2.None;
    }

    /**
     * 同步sync取消
     **/
    private void processCancelSync(JSONObject status, JSONObject data) {

        Logger2.debug("===其他终端挂断电话，我这边收到接听同步");

        try {
            CallData callData = parseCallData(data);
            User user = callData.user;
            // The state is InCall while onEnd(CANCEL_BY_OTHER) runs. Afterwards only the state
            // returns to None; direction and peer keep their values.
            this.state = CallState2.InCall;

            if (user != null && null != this.listener) {
                this.listener.onEnd(this, this.peerCubeId, CallAction.CANCEL_BY_OTHER);
            }
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "解析接听同步指令返回数据catch--->:" + e.getMessage());
        }

        this.state = CallState2.None;
    }

    /**
     * 处理Bye Notify
     */
    private void processByeNotify(JSONObject status, JSONObject data) {
        // The None check stops a second onEnd when a local sendTerminate or an earlier message
        // already closed the call. The listener receives the peer before it is cleared.
        if (this.state == CallState2.None) {
            // 已经断开，直接返回
            return;
        }

        if (null != this.listener) {
            this.listener.onEnd(this, this.peerCubeId, CallAction.BYE);
        }
        this.direction = CallDirection.None;
        this.peerCubeId = null;
        this.state = CallState2.None;
    }

    /**
     * 处理取消 Notify
     */
    private void processCancelNotify(JSONObject status, JSONObject data) {
        // The same guard applies here, so a cancel for a call that has already ended is dropped.
        // The listener receives the peer before it is cleared.
        if (this.state == CallState2.None) {
            // 已经断开，直接返回
            return;
        }

        if (null != this.listener) {
            this.listener.onEnd(this, this.peerCubeId, CallAction.CANCEL);
        }
        this.direction = CallDirection.None;
        this.peerCubeId = null;
        this.state = CallState2.None;
    }

    /**
     * 处理Candidate Notify
     */
    private void processCandidateNotify(JSONObject status, JSONObject data) {
        // A missing or malformed candidate is logged and not forwarded, but the received counter
        // still rises. The candidate is passed on with whatever peer is currently stored.
        try {
            JSONObject candidateJson = null;
            try {
                if (data != null)
                    candidateJson = data.getJSONObject("candidate");
            } catch (JSONException e) {
                Logger2.error(LOG_TAG, "解析Candidate-notify返回数据catch--->:" + e.getMessage());
            }
            if (null != this.listener && candidateJson != null) {
                this.listener.onCandidate(this, this.peerCubeId, candidateJson);
            }

            candidateReceivedCount++;
            Logger2.error(LOG_TAG, "receivedCandidate:" + candidateReceivedCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理Candidate ACK
     */
    private void processCandidateAck(JSONObject status, JSONObject data) {
        Logger2.info(LOG_TAG, "processCandidateAck==> data:" + data);
    }

    /**
     * 处理Consult Notify
     */
    private void processConsultNotify(JSONObject status, JSONObject data) {
        Logger2.debug("===走到了notify方法了" + data + "------->" + (data != null));
        if (data != null) {
            // Only two media/operation pairs are recognized: the ones defined by CLOSE_VIDEO and
            // OPEN_VIDEO. Any other pair leaves mOperate null, and no callback fires.
            ConsultnotifyData consultNotify = GsonUtil.toBean(data, ConsultnotifyData.class);
            String media = consultNotify.getConsult().media;
            String operation = consultNotify.getConsult().operation;

            RtcMediaService.MediaOperation mOperate = null;
            if (RtcMediaService.MediaOperation.CLOSE_VIDEO.media_type.equals(media) && RtcMediaService.MediaOperation.CLOSE_VIDEO.media_operate.equals(operation)) {
                mOperate = RtcMediaService.MediaOperation.CLOSE_VIDEO;
            } else if (RtcMediaService.MediaOperation.OPEN_VIDEO.media_type.equals(media) && RtcMediaService.MediaOperation.OPEN_VIDEO.media_operate.equals(operation)) {
                mOperate = RtcMediaService.MediaOperation.OPEN_VIDEO;
            }
            Logger2.debug("===mOperate--->" + mOperate);
            if (null != this.listener && null != mOperate) {
                Logger2.debug("===要回调了----");
                this.listener.onMediaConsult(this, this.peerCubeId, mOperate);
            }
        }
    }

    /**
     * 处理Consult ACK
     */
    private void processConsultAck(JSONObject status, JSONObject data) {
        Logger2.info(LOG_TAG, status + " data: " + data);
    }

    /**
     * 处理Reinvite ACK，仅记录日志
     */
    private void processTryReInviteAck(JSONObject status, JSONObject data) {
        Logger2.info(LOG_TAG, "processTryReInviteAck:" + status.toString());
    }


    private void reportError(CubeError cb) {
        Logger2.error(LOG_TAG, "reportError:" + "state:" + this.state + " error:" + (cb != null ? cb.code + cb.desc : null));
        // Errors only end the call when one is active and not in the Reverse hand-off. In state
        // None, or during the 1402 path in processInviteAck, this only logs.
        if (this.state != CallState2.None && this.state != CallState2.Reverse) {
            if (null != this.listener) {
                this.listener.onSignalingFailed(this, this.peerCubeId, cb);
            }

            this.state = CallState2.None;
            this.direction = CallDirection.None;
            this.peerCubeId = null;
            this.answerSdp = null;
        }
    }

    /**
     * When the timer fires, it clears itself and then runs dispose on the timer thread. That ends
     * the call locally with no message sent.
     */
    class CallTimeoutTask extends TimerTask {
        private CallTimeoutTask() {
        }

        @Override
        public void run() {
            cancelInviteTimer();
            dispose();
        }
    }


    /**
     * 开启定时器
     */
    private void startInviteTimer() {
        // Double-checked creation under this object's monitor, so only one timer is ever
        // scheduled. It runs once, after 20000 ms (20 seconds).
        if (null == inviteTimer) {
            synchronized (SignalingCallSession.this) {
                if (null == inviteTimer) {
                    inviteTimer = new Timer();
                    inviteTimer.schedule(new CallTimeoutTask(), 20000);
                }
            }
        }
    }

    /**
     * 取消定时器
     */
    private void cancelInviteTimer() {
        // cancel stops the pending task and purge drops it from the queue. Setting the field to
        // null lets startInviteTimer schedule a fresh timer.
        if (null != inviteTimer) {
            inviteTimer.cancel();
            inviteTimer.purge();
            inviteTimer = null;
        }
    }

    /**
     * Gson maps the payload onto CallData. Any exception is logged and replaced by a new CallData,
     * so callers always get an object back and only need to check its fields for null.
     */
    private CallData parseCallData(JSONObject data) {
        CallData result;
        try {
            result = GsonUtil.toBean(data, CallData.class);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error(LOG_TAG, "e=" + e.getMessage());
            result = new CallData();
        }
        return result;
    }
}
