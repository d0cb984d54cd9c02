package cube.core;

/**
 * Signaling state of a call inside a SignalingWorker and SignalingAgent.
 */
public enum CallState2 {

    /**
     * No call.
     */
    None,

    /**
     * An invite was sent or received.
     */
    Invite,

    /**
     * The callee rings.
     */
    Ringing,

    /**
     * The call is established.
     */
    InCall,

    /**
     * The call is ending; the end is being dispatched.
     */
    End,

    /**
     * The callee was calling this device at the same time (invite-ack 1402); held while the
     * crossing invite is answered.
     */
    Reverse
}
