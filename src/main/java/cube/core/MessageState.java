package cube.core;

/**
 * State of the message module, reported to the engine through {@link CallbackBinder#attach}.
 * PULLING (a sync is fetching messages) makes the engine BUSY and READY makes it READY again.
 */
public enum MessageState {

    /**
     * Not started yet.
     */
    NORMAL,

    /**
     * The module has started.
     */
    START,

    /**
     * Messages are being synced from the server.
     */
    PULLING,

    /**
     * Sync has finished; messages can be sent and received.
     */
    READY,

    /**
     * The module has stopped.
     */
    STOP
}
