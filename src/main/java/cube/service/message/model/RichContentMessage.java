/*
 * A message made of an ordered list of other messages, such as text and images. Each JSON form
 * writes the parts as a "contents" array: toJSON and toReplySourceJSON use each part's content
 * JSON, while toString uses each part's full string form.
 */
package cube.service.message.model;

import cube.core.Logger2;
import cube.service.message.MessageType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 混合消息。可以在一条消息中包含文本、声音、图片等任意格式。
 */
public class RichContentMessage extends MessageEntity {

    /**
     * The constructors that take a list keep the caller's list, so later additions through
     * addMessage also change that list. A null list makes addMessage and the JSON methods throw.
     */
    private List<MessageEntity> messages = new ArrayList<>();

    public RichContentMessage() {
        super(MessageType.RichContent, 0);
    }

    public RichContentMessage(long sn) {
        super(MessageType.RichContent, sn);
    }

    public RichContentMessage(List<MessageEntity> messages) {
        super(MessageType.RichContent, 0);
        this.messages = messages;
    }

    public RichContentMessage(List<MessageEntity> messages, long sn) {
        super(MessageType.RichContent, sn);
        this.messages = messages;
    }

    public RichContentMessage(List<MessageEntity> messages, String to, String from) {
        super(MessageType.RichContent, new Receiver(to), new Sender(from), 0);
        this.messages = messages;
    }

    public RichContentMessage(List<MessageEntity> messages, Receiver receiver, Sender sender, long sn) {
        super(MessageType.RichContent, receiver, sender, sn);
        this.messages = messages;
    }

    public void addMessage(MessageEntity messageEntity) {
        this.messages.add(messageEntity);
    }

    /**
     * Removal goes through MessageEntity.equals, so it removes the first part with the same serial
     * number and send time, not necessarily the same object.
     */
    public void removeMessage(MessageEntity messageEntity) {
        this.messages.remove(messageEntity);
    }

    public void addText(String text) {
        this.messages.add(new TextMessage(text));
    }

    /**
     * The image is built from the local file and the remote URL is then set on it before it is
     * added.
     */
    public void addImage(File image, String remoteUrl) {
        ImageMessage imageMessage = new ImageMessage(image);
        imageMessage.setUrl(remoteUrl);
        this.messages.add(imageMessage);
    }

    public List<MessageEntity> getMessages() {
        return this.messages;
    }

    /**
     * Each part contributes only its content JSON, so the parts' own routing and timestamps are
     * not sent.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            JSONArray contents = new JSONArray();
            for (int i = 0; i < this.messages.size(); ++i) {
                contents.put(this.messages.get(i).toContentJSON());
            }
            json.put("contents", contents);
        } catch (JSONException e) {
            Logger2.error(e);
        }

        return json;
    }

    @Override
    public JSONObject toReplySourceJSON() {
        JSONObject json = super.toReplySourceJSON();
        try {
            JSONArray contents = new JSONArray();
            for (int i = 0; i < this.messages.size(); ++i) {
                contents.put(this.messages.get(i).toContentJSON());
            }
            json.put("contents", contents);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * super.toString already holds "contents" in content form, and this replaces it with each
     * part's full string parsed back into JSON. It returns null on JSONException.
     */
    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject(super.toString());
            JSONArray contents = new JSONArray();
            for (int i = 0; i < this.messages.size(); ++i) {
                contents.put(new JSONObject(this.messages.get(i).toString()));
            }
            json.put("contents", contents);

            return json.toString();
        } catch (JSONException e) {
            Logger2.error(e);
        }
        return null;
    }
}
