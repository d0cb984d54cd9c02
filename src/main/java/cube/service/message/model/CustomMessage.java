/*
 * Carries a free-form string body for a Custom-type message, kept as the BODY entry of the
 * inherited attribute map, plus an expiry span. toJSON and toString add "body" (only when present)
 * and "expires" on top of the base output. toString returns null if the base string is not JSON or
 * a put fails.
 */
package cube.service.message.model;

import cube.core.Clock;
import cube.core.Logger2;
import cube.service.message.MessageType;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom message.
 */
public class CustomMessage extends MessageEntity {

    private static final long serialVersionUID = 4532962384850467011L;

    /**
     * Compared against the message timestamp in isExpired. A value of 0 or below means the message
     * always counts as expired.
     */
    private int expires;

    public CustomMessage() {
        super(MessageType.Custom, 0);
    }

    public CustomMessage(long sn) {
        super(MessageType.Custom, sn);
    }

    public CustomMessage(String jsonString) {
        super(MessageType.Custom, 0);
        this.addAttribute(BODY, jsonString);
    }

    /**
     * Constructor.
     *
     * @param toId     Recipient device ID.
     * @param fromId   Sender device ID.
     */
    public CustomMessage(String toId, String fromId) {
        super(MessageType.Custom, new Receiver(toId), new Sender(fromId), 0);
    }

    /**
     * Constructor.
     *
     * @param to 目标实体。
     * @param from 来源实体。
     * @param sn 本地唯一值。
     */
    public CustomMessage(Receiver to, Sender from, long sn) {
        super(MessageType.Custom, to, from, sn);
    }

    public void setBody(String jsonString) {
        this.addAttribute(BODY, jsonString);
    }

    public String getBody() {
        return this.getAttributeAsString(BODY);
    }

    public boolean hasBody() {
        return this.hasAttribute(BODY);
    }

    /**
     * Copies every attribute of the other message into this one under the same key, replacing
     * existing values. Each value is cast to String, so a non-String attribute throws
     * ClassCastException.
     */
    protected void copy(CustomMessage other) {
        for (Map.Entry<String, Object> entry : other.getAttributes().entrySet()) {
            String key = entry.getKey();
            String value = (String) entry.getValue();
            if (key.equals(BODY)) {
                this.addAttribute(BODY, value);
            }
            else {
                this.addAttribute(key, value);
            }
        }
    }

    public int getExpires() {
        return this.expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    /**
     * Expired once timestamp plus expires is below the clock. With timestamp 1000 and expires 500,
     * a now of 1600 gives 1500 < 1600, so true, while a now of 1400 gives false. With expires at 0
     * or below it returns true at once.
     */
    public boolean isExpired() {
        if (this.expires > 0) {
            return (this.getTimestamp() + this.expires < Clock.now());
        }
        else {
            return true;
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject message = super.toJSON();

        try {
            if (this.hasAttribute(BODY)) {
                message.put("body", this.getAttributeAsString(BODY));
            }

            message.put("expires", this.expires);
        } catch (JSONException e) {
            Logger2.log(e);
        }

        return message;
    }

    @Override
    public String toString() {
        try {
            JSONObject jsonSource = new JSONObject(super.toString());

            if (this.hasAttribute(BODY)) {
                jsonSource.put("body", this.getAttributeAsString(BODY));
            }

            jsonSource.put("expires", this.expires);

            return jsonSource.toString();
        } catch (JSONException e) {
            Logger2.log(e);
        }

        return null;
    }
}
