package cube.core;

/**
 * State of the desktop-share datagram connection.
 */
public enum ConnectState {
    /** No connection is being made. */
    NotStartedConnected,
    /** Connecting; the apply packet is not acknowledged yet. */
    StartingUpConnected,
    /** The apply packet was acknowledged: frames can come. */
    AlreadyConnected
}
