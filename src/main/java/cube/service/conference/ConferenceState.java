package cube.service.conference;

/**
 * State of the local conference media connection.
 */
public enum ConferenceState {

    /**
     * The conference call is connected.
     */
    CALLED,

    /**
     * The media connection was lost and is being set up again.
     */
    RECONNECTING,

    /**
     * The media connection is back after a reconnect.
     */
    RECONNECTED
}
