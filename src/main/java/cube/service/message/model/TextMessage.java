/*
 * Text message model that adds a content string to the base message entity's serialized forms.
 * Each serializer first takes the JSON built by MessageEntity and then puts "content" on top, so
 * the parent's keys stay and this class only extends them. Constructors that take no serial number
 * pass 0. Those taking domain names wrap them in a new Receiver and Sender.
 */
package cube.service.message.model;

import cube.core.Logger2;
import cube.service.message.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text message.
 */
public class TextMessage extends MessageEntity {

    private final static long serialVersionUID = 6102980231566452046L;

    /**
     * Message body, null until a constructor or setContent fills it. When it is null, the org.json
     * put removes the "content" key instead of writing a null value.
     */
    private String content;

    public TextMessage() {
        super(MessageType.Text, 0);
    }

    public TextMessage(long serialNumber) {
        super(MessageType.Text, serialNumber);
    }

    public TextMessage(String content) {
        super(MessageType.Text, 0);
        this.content = content;
    }

    public TextMessage(String content, String receiverDomainName, String senderDomainName) {
        super(MessageType.Text, new Receiver(receiverDomainName), new Sender(senderDomainName), 0);
        this.content = content;
    }

    public TextMessage(String content, Receiver receiver, Sender sender, long serialNumber) {
        super(MessageType.Text, receiver, sender, serialNumber);
        this.content = content;
    }

    /**
     * Set message content.
     *
     * @param content
     */
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public JSONObject toContentJSON() {
        JSONObject json = super.toContentJSON();
        try {
            json.put("content", this.content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public JSONObject toReplySourceJSON() {
        JSONObject json = super.toReplySourceJSON();
        try {
            json.put("content", this.content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            json.put("content", this.content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Re-parses the parent's string form as JSON to add the content. If that string is not
        // valid JSON, the exception is logged and null is returned.
        try {
            JSONObject json = new JSONObject(super.toString());
            json.put("content", this.content);
            return json.toString();
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        return null;
    }

    public String getContent() {
        return this.content;
    }
}
