/*
 * Bundles a list of message entities into one History-type message. Both toJSON and toString
 * render each nested message through its own toString, parse that text back into a JSON object and
 * collect the results under "histories".
 */
package cube.service.message.model;

import cube.core.Logger2;
import cube.service.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryMessage extends MessageEntity {

    /**
     * Public and assigned directly by the constructors and setMessages, so it is the caller's list
     * itself. addMessage requires it to be non-null.
     */
    public List<MessageEntity> messages = new ArrayList<MessageEntity>();

    public HistoryMessage() {
        super(MessageType.History, 0);
    }

    public HistoryMessage(long sn) {
        super(MessageType.History, sn);
    }

    public HistoryMessage(List<MessageEntity> messages) {
        super(MessageType.History, 0);
        this. messages = messages;
    }

    public HistoryMessage(List<MessageEntity> messages, long sn) {
        super(MessageType.History, sn);
        this. messages = messages;
    }

    /**
     * Wraps the raw ids in a Receiver and Sender and uses 0 as the serial number.
     */
    public HistoryMessage(List<MessageEntity> messages, String to, String sender) {
        super(MessageType.History, new Receiver(to), new Sender(sender), 0);
        this.messages = messages;
    }


    public HistoryMessage(List<MessageEntity> messages, Receiver receiver, Sender sender, long sn) {
        super(MessageType.History, receiver, sender, sn);
        this.messages = messages;
    }

    public List<MessageEntity> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageEntity> messages) {
        this.messages = messages;
    }

    public void addMessage(MessageEntity messageEntity) {
        this.messages.add(messageEntity);
    }


    @Override
    public JSONObject toJSON() {
        JSONObject messageJson = super.toJSON();

        try {
            JSONArray messages = new JSONArray();
            for (int i = 0; i < this.messages.size(); i++) {
                // A nested message whose toString is not valid JSON throws here. That skips the
                // rest of the loop and the "histories" put, so the returned object lacks that key.
                JSONObject jsonObject = new JSONObject(this.messages.get(i).toString());
                messages.put(jsonObject);
            }
            messageJson.put("histories", messages);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return messageJson;
    }

    @Override
    public String toString() {
        try {
            // Same nesting as toJSON, but starting from the base string. Any JSONException makes
            // the method return null instead of a partial string.
            JSONObject messageJson = new JSONObject(super.toString());
            JSONArray messages = new JSONArray();
            for (int i = 0; i < this.messages.size(); i++) {
                JSONObject jsonObject = new JSONObject(this.messages.get(i).toString());
                messages.put(jsonObject);
            }
            messageJson.put("histories", messages);

            return messageJson.toString();
        } catch (JSONException e) {
            Logger2.log(e);
        }

        return null;
    }
}
