package cube.impl.signaling.sip;

/**
 * Callbacks of a CubeSipCore, made on the core's own thread. Each one is a prompt to read the
 * core's state getters.
 */
public interface CubeSipCoreListener {

    /**
     * The registration state changed (CubeSipCore.getRegistrationState).
     */
    void registrationStateCallback(CubeSipCore core, String reason);

    /**
     * The call status changed (CubeSipCore.getCallStatus).
     */
    void sipSignalingCallback(CubeSipCore core);

    /**
     * The core's event loop started.
     */
    void monitorStartCallback(CubeSipCore core);

    /**
     * A SIP MESSAGE arrived.
     */
    void messageReceivedCallback(CubeSipCore core, String from, String message);
}
