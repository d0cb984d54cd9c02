package cube.service.call;

/**
 * State of a one-to-one call session (CallSession.state).
 */
public enum CallState {

    /**
     * No call, or the call has ended.
     */
    None,

    /**
     * This device has sent an invite.
     */
    Invited,

    /**
     * The call rings on the callee's side.
     */
    Ringing,

    /**
     * The call is established.
     */
    InCall
}
