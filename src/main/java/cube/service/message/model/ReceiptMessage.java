/*
 * A receipt message that adds no content of its own. Its JSON is exactly the base entity's, and
 * the string constructor builds the receiver and sender from cube IDs.
 */
package cube.service.message.model;

import cube.service.message.MessageType;

import org.json.JSONObject;

/**
 * 回执消息。
 */
public class ReceiptMessage extends MessageEntity {

    private static final long serialVersionUID = 6102980231566452046L;

    /**
     * Serial number 0 makes the base constructor generate one.
     */
    public ReceiptMessage() {
        super(MessageType.Receipt, 0);
    }

    public ReceiptMessage(long serialNumber) {
        super(MessageType.Receipt, serialNumber);
    }

    public ReceiptMessage(String receiver, String sender) {
        super(MessageType.Receipt, new Receiver(receiver), new Sender(sender), 0);
    }

    @Override
    public JSONObject toJSON() {
        return super.toJSON();
    }
}
