/*
 * Message made of several ordered parts, each itself a message such as text or an image,
 * serialized as a "contents" array. Each form of the composite uses a matching form of its parts.
 * toJSON and toReplySourceJSON write each part's content JSON, while toString writes each part's
 * full string form.
 */
package cube.service.message;

import cube.utils.log.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 富内容消息。
 */
public class RichContentMessage extends MessageEntity {

    /**
     * The order of this list is the order of "contents". Constructors given a list keep that same
     * list object, so later changes by the caller show up here.
     */
    private List<MessageEntity> messages;

    public RichContentMessage() {
        super(MessageType.RichContent, 0);
        this.messages = new ArrayList<>();
    }

    public RichContentMessage(long sn) {
        super(MessageType.RichContent, sn);
        this.messages = new ArrayList<>();
    }

    public RichContentMessage(List<MessageEntity> messages) {
        super(MessageType.RichContent, 0);
        this.messages = messages;
    }

    public RichContentMessage(List<MessageEntity> messages, long sn) {
        super(MessageType.RichContent, sn);
        this.messages = messages;
    }

    public RichContentMessage(List<MessageEntity> messages, String cellId, String ownerTag) {
        super(MessageType.RichContent, new Receiver(cellId), new Sender(ownerTag), 0);
        this.messages = messages;
    }

    public RichContentMessage(List<MessageEntity> messages, Receiver receiver, Sender sender, long sn) {
        super(MessageType.RichContent, receiver, sender, sn);
        this.messages = messages;
    }

    public void addMessage(MessageEntity message) {
        this.messages.add(message);
    }

    public void removeMessage(MessageEntity message) {
        this.messages.remove(message);
    }

    public void addText(String text) {
        this.messages.add(new TextMessage(text));
    }

    /**
     * The image part is built from the file and given the URL; neither is checked here.
     */
    public void addImage(File file, String url) {
        ImageMessage message = new ImageMessage(file);
        message.setUrl(url);
        this.messages.add(message);
    }

    public List<MessageEntity> getMessages() {
        return this.messages;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            JSONArray messages = new JSONArray();
            // Only each part's toContentJSON goes in, so the parts' own senders, serial numbers
            // and times are not sent.
            for (int i = 0; i < this.messages.size(); ++i) {
                messages.put(this.messages.get(i).toContentJSON());
            }
            json.put("contents", messages);
        } catch (JSONException e) {
            LogUtil.e(e);
        }

        return json;
    }

    @Override
    public JSONObject toReplySourceJSON() {
        // A quoted rich message carries the same parts array as its toJSON form.
        JSONObject json = super.toReplySourceJSON();
        try {
            JSONArray messages = new JSONArray();
            for (int i = 0; i < this.messages.size(); ++i) {
                messages.put(this.messages.get(i).toContentJSON());
            }
            json.put("contents", messages);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject(super.toString());
            JSONArray messages = new JSONArray();
            for (int i = 0; i < this.messages.size(); ++i) {
                // Each part's toString is parsed back into an object, so here the parts carry
                // their full local state; a JSON error makes the method return null.
                messages.put(new JSONObject(this.messages.get(i).toString()));
            }
            json.put("contents", messages);
            return json.toString();
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return null;
    }
}
