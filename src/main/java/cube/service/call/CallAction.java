package cube.service.call;

/**
 * Why a one-to-one call ended, as given to CallListener.onCallEnded in CallSession.action.
 */
public enum CallAction {

    /**
     * The peer hung up an established call.
     */
    BYE,

    /**
     * This device hung up an established call.
     */
    BYE_ACK,

    /**
     * The peer cancelled the call before it was answered.
     */
    CANCEL,

    /**
     * This device cancelled or rejected the call before it was answered.
     */
    CANCEL_ACK,

    /**
     * Another device of this user answered the call.
     */
    ANSWER_BY_OTHER,

    /**
     * Another device of this user cancelled or rejected the call.
     */
    CANCEL_BY_OTHER
}
