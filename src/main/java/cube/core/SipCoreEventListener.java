/*
 * Turns callbacks from the SIP core into state changes and events on its SipSignalingManager.
 * Registration callbacks map the core's numeric state to a UserState and keep the registered flag.
 * Call callbacks map the core's call status to invite, ringing, progress, in-call, end or error
 * events. The last status, callee, SDP and direction are kept between callbacks, and the end case
 * reads them to pick a bye or cancel action before clearing them. It writes manager.inCall
 * directly and calls manager.stop() when a call ends or fails.
 */
package cube.core;

import cube.impl.signaling.sip.CubeSipCore;
import cube.impl.signaling.sip.CubeSipCoreListener;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.user.UserState;

public final class SipCoreEventListener implements CubeSipCoreListener {
    private static final String logTag = "fldysip";

    private SipSignalingManager manager;

    /**
     * Set only by registrationStateCallback: true after state 2, false after 1, 3 or 4;
     * SipSignalingManager.isRegistered reads it.
     */
    protected boolean registered = false;

    /**
     * Last call status stored from the core, only for 0 to 3; the end case checks it for 3 to tell
     * an established call from one that never connected, and it goes back to 0 when a call ends or
     * fails.
     */
    int callState = 0;
    // 处于通话状态时才使用
    String calleeNumber = null;

    /**
     * The local SDP for an outgoing invite, otherwise the remote one; passed to onInvite and
     * onInCall.
     */
    String sdp = null;

    // 主动呼出时，此值为 Outgoing。
    // 收到对方的 invite，此值为 Incoming。
    CallDirection callDirection = CallDirection.None;

    public SipCoreEventListener(SipSignalingManager manager) {
        this.manager = manager;
    }

    @Override
    public void registrationStateCallback(CubeSipCore core, String reason) {
        // Values other than 1 to 4 fall to default and leave registered unchanged.
        int registrationState = core.getRegistrationState();
        Logger2.debug(logTag, "SIPCoreListener:" + registrationState + " reason: " + reason);
        Logger2.debug("fldysipcallimpl", "SIPCoreListener:" + registrationState + " reason: " + reason);

        switch (registrationState) {
            case 2:
                registered = true;
                manager.onRegistrationStateChanged(UserState.LoginSucceed, reason);
                break;

            case 4:
                registered = false;
                manager.onRegistrationStateChanged(UserState.LoginFailed, reason);
                break;

            case 1:
                registered = false;
                manager.onRegistrationStateChanged(UserState.LoginProgress, reason);
                break;

            case 3:
                registered = false;
                manager.onRegistrationStateChanged(UserState.None, reason);
                break;

            default:
                break;
        }
    }

    /**
     * Rewrites only the transport token, for example "m=audio 9 UDP/TLS/RTP/SAVPF 111" becomes
     * "m=audio 9 RTP/SAVPF 111"; a null input gives null.
     */
    public static String normalizeTransport(String transport) {
        if(transport == null) {
            return null;
        }
        if(transport.contains("UDP/TLS/RTP/SAVPF")) {
            return transport.replace("UDP/TLS/RTP/SAVPF", "RTP/SAVPF");
        } else {
            return transport;
        }
    }

    @Override
    public void sipSignalingCallback(CubeSipCore core) {
        int callStatus = core.getCallStatus();
        Logger2.debug(logTag, "sipSignalingCallback: callState" + callStatus);

        CallAction action;
        switch (callStatus) {
            case 0:
                callState = callStatus;
                // Marks the manager busy from the first invite, so its register, unregister and
                // invite refuse until the call ends.
                manager.inCall = true;
                this.calleeNumber = core.getCalleeNumber();
                // 方向值 2 表示主动呼出
                this.sdp = core.getCallDirection() == 2 ? core.getLocalSDP() : core.getRemoteSDP();
                this.callDirection = core.getCallDirection() == 2 ?
                                                    CallDirection.Outgoing : CallDirection.Incoming;
                manager.signalingListener.onInvite(manager, callDirection, calleeNumber, sdp);
                break;

            case 1:
                callState = callStatus;
                this.calleeNumber = core.getCalleeNumber();
                manager.signalingListener.onRinging(manager, this.calleeNumber);
                break;

            case 2:
                callState = callStatus;
                calleeNumber = core.getCalleeNumber();
                manager.signalingListener.onProgress(manager, calleeNumber);
                break;

            case 3:
                callState = callStatus;

                manager.inCall = true;

                calleeNumber = core.getCalleeNumber();
                // On entering the call the remote SDP is used whatever the direction.
                this.sdp = core.getRemoteSDP();

                callDirection = core.getCallDirection() == 2 ?
                                    CallDirection.Outgoing : CallDirection.Incoming;
                manager.signalingListener.onInCall(manager, callDirection, calleeNumber, sdp);
                break;

            case 4:
                calleeNumber = core.getCalleeNumber();
                // An outgoing call that reached status 3 gives BYE_ACK and an incoming one BYE; a
                // call ended earlier, say while ringing at status 1, gives CANCEL_ACK if outgoing
                // and CANCEL if incoming.
                if(callState == 3) {
                    if(callDirection == CallDirection.Outgoing) {
                        action = CallAction.BYE_ACK;
                    } else {
                        action = CallAction.BYE;
                    }
                } else {
                    if(callDirection == CallDirection.Outgoing) {
                        action = CallAction.CANCEL_ACK;
                    } else {
                        action = CallAction.CANCEL;
                    }
                }
                // The listener is told before the state is reset; manager.stop() then drops the
                // core and clears server and credentials, so connectToHost and register are needed
                // before another call.
                manager.signalingListener.onEnd(manager, calleeNumber, action);
                manager.inCall = false;
                callDirection = CallDirection.None;
                calleeNumber = null;
                callState = 0;
                manager.stop();
                break;

            case 5:
                manager.inCall = false;

                calleeNumber = core.getCalleeNumber();
                //error code
                int errorCode = core.getStateCode();

                // The raw state code goes to the manager, which converts it and decides whether to
                // report it.
                manager.onSignalingError(calleeNumber, errorCode);

                callDirection = CallDirection.None;
                calleeNumber = null;
                callState = 0;
                manager.stop();
                break;

            default:
                break;
        }
    }

    @Override
    public void monitorStartCallback(CubeSipCore core) {
        manager.onMonitorStart();
    }

    /**
     * Incoming text messages are ignored.
     */
    @Override
    public void messageReceivedCallback(CubeSipCore core, String from, String message) {

    }
}
