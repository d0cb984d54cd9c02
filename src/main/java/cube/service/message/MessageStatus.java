package cube.service.message;

/**
 * Delivery state of a message. {@link #status} is the number written as "status" in the message
 * JSON and stored in the Message and RecentSession rows.
 */
public enum MessageStatus {

    /**
     * Not sent or received yet; also the value for a missing or unknown status.
     */
    None(0),

    Sending(1),

    Receiving(2),

    Succeed(3),

    Failed(4);

    public final int status;

    MessageStatus(int status) {
        this.status = status;
    }

    public static MessageStatus parse(int status) {
        for (MessageStatus messageStatus : MessageStatus.values()) {
            if (messageStatus.status == status) {
                return messageStatus;
            }
        }
        return None;
    }
}
