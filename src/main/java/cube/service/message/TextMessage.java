/*
 * Plain text message: the parent's envelope plus one "content" string. The string is added in all
 * four serialized forms, so the text travels alike in a full message, a reply's quoted source or a
 * rich-content part.
 */
package cube.service.message;

import cube.utils.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本消息。
 */
public class TextMessage extends MessageEntity {

    private static final long serialVersionUID = 6102980231566452046L;

    /**
     * Stays null with the content-free constructors; org.json's put with a null value removes the
     * key, so "content" is then left out.
     */
    private String content;

    public TextMessage() {
        super(MessageType.Text, 0);
    }

    public TextMessage(long sn) {
        super(MessageType.Text, sn);
    }

    public TextMessage(String content) {
        super(MessageType.Text, 0);
        this.content = content;
    }

    /**
     * Receiver and sender are built from cube IDs; a receiver ID starting with "g" or "c" makes
     * this a group message.
     */
    public TextMessage(String content, String receiver, String sender) {
        super(MessageType.Text, new Receiver(receiver), new Sender(sender), 0);
        this.content = content;
    }

    public TextMessage(String content, Receiver receiver, Sender sender, long sn) {
        super(MessageType.Text, receiver, sender, sn);
        this.content = content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return this.content;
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
        try {
            // Re-parses the parent's string form before adding the text, and returns null if that
            // fails.
            JSONObject json = new JSONObject(super.toString());
            json.put("content", this.content);
            return json.toString();
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return null;
    }
}
