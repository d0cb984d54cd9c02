/*
 * Placeholder entity for messages whose type is not recognized, tagged MessageType.UnKnown. It
 * adds no fields, so toJSON and toString return exactly what MessageEntity produces. Constructors
 * without a serial number pass 0, and domain names are wrapped in new Receiver and Sender objects.
 */
package cube.service.message.model;

import cube.service.message.MessageType;

import org.json.JSONObject;

/**
 * Message of an unknown type.
 */
public class UnKnownMessage extends MessageEntity {

    private final static long serialVersionUID = 6102980231566452046L;

    public UnKnownMessage() {
        super(MessageType.UnKnown, 0);
    }

    public UnKnownMessage(long serialNumber) {
        super(MessageType.UnKnown, serialNumber);
    }

    public UnKnownMessage(String receiverDomainName, String senderDomainName) {
        super(MessageType.UnKnown, new Receiver(receiverDomainName), new Sender(senderDomainName), 0);
    }

    public UnKnownMessage(Receiver receiver, Sender sender, long serialNumber) {
        super(MessageType.UnKnown, receiver, sender, serialNumber);
    }


    @Override
    public JSONObject toJSON() {
        return super.toJSON();
    }



    @Override
    public String toString() {
        return super.toString();
    }
}
