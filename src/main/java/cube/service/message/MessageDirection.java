package cube.service.message;

/**
 * Whether a message was sent from or received on this device. The constant's name is what the
 * message JSON ("direction") and the Message row store.
 */
public enum MessageDirection {

    /**
     * Not decided yet; MessageEntity.getDirection derives it on first use.
     */
    None,

    Sent,

    Received
}
