package cube.service.call;

import cube.service.call.model.CallSession;
import cube.service.common.model.CubeError;
import cube.service.user.model.User;

/**
 * Events of one-to-one audio/video calls. Added through CallService.addCallListener; the callbacks
 * run on the main thread.
 */
public interface CallListener {

    /**
     * A call was placed (outgoing) or arrives (incoming). user is the caller.
     */
    void onCall(CallSession session, User user);

    /**
     * A call this device missed is reported by the server (no answer). user is the caller.
     */
    void onNewCall(CallSession session, User user);

    /**
     * The callee's device rings.
     */
    void onCallRinging(CallSession session, User user);

    /**
     * The call is being set up.
     */
    void onCallProgress(CallSession session, User user);

    /**
     * The call is established.
     */
    void onCallConnected(CallSession session, User user);

    /**
     * The call ended; session.action says why.
     */
    void onCallEnded(CallSession session, User user);

    /**
     * The call failed. session and user are null when no call session exists yet.
     */
    void onCallFailed(CallSession session, CubeError error, User user);
}
