package cube.service.call;

/**
 * Direction of a call as seen from this device.
 */
public enum CallDirection {

    /**
     * No call.
     */
    None,

    /**
     * The call was placed by the peer.
     */
    Incoming,

    /**
     * The call was placed by this device.
     */
    Outgoing
}
