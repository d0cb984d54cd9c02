/*
 * Custom message whose payload is a string stored under the BODY attribute, with a validity period
 * in milliseconds. toJSON and toString extend the superclass output with body, only when it is
 * set, and with expires, always; isExpired compares the message timestamp plus expires against the
 * current time.
 */
package cube.service.message;

import cube.utils.TimeUtils;
import cube.utils.log.LogUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class defines custom message.
 */
public class CustomMessage extends MessageEntity {

    private static final long serialVersionUID = 4532962384850467011L;

    /*** 自定义消息的有效期，单位为毫秒。 */
    private int expires;

    public CustomMessage() {
        super(MessageType.Custom, 0L);
    }

    public CustomMessage(long sn) {
        super(MessageType.Custom, sn);
    }

    /**
     * Stores content as the body; the serial number is 0L, as in the no-argument constructor.
     */
    public CustomMessage(String content) {
        super(MessageType.Custom, 0L);
        addAttribute(BODY, content);
    }

    public CustomMessage(String receiver, String sender) {
        super(MessageType.Custom, new Receiver(receiver), new Sender(sender), 0L);
    }

    public CustomMessage(Receiver receiver, Sender sender, long sn) {
        super(MessageType.Custom, receiver, sender, sn);
    }

    /**
     * 设置自定义消息的内容。
     *
     * @param body 需要发送到服务器的数据。
     */
    public void setBody(String body) {
        addAttribute(BODY, body);
    }

    /**
     * 自定义消息内容。
     *
     * @return 返回需要发送到服务器的数据。
     */
    public String getBody() {
        return getAttributeAsString(BODY);
    }

    /**
     * 是否已经设置了消息内容。
     *
     * @return 已设置消息内容返回 {@code true}，否则返回 {@code false}。
     */
    public boolean hasBody() {
        return hasAttribute(BODY);
    }

    /**
     * Copies every attribute of the given message into this one, overwriting any with the same
     * name; both branches add the value unchanged. Each value is cast to String, so a non-string
     * attribute throws ClassCastException.
     */
    protected void copy(CustomMessage message) {
        for (Map.Entry<String, Object> entry : message.getAttributes().entrySet()) {
            String name = entry.getKey();
            String value = (String) entry.getValue();
            if (name.equals(BODY)) {
                addAttribute(BODY, value);
            } else {
                addAttribute(name, value);
            }
        }
    }

    /**
     * 获取消息有效期。
     *
     * @return 返回消息的有效期。
     */
    public int getExpires() {
        return this.expires;
    }

    /**
     * 设置消息有效期，单位为毫秒。
     *
     * @param expires
     */
    public void setExpires(int expires) {
        this.expires = expires;
    }

    /**
     * 判断消息是否过期。未设置有效期时返回 {@code true}。
     *
     * @return
     */
    public boolean isExpired() {
        // Example: timestamp 1000, expires 500 and now 1600 give 1500 < 1600, so the message is
        // expired; at now 1400 it is not. A zero or negative expires counts as expired.
        if (this.expires > 0) {
            return (getTimestamp() + this.expires) < TimeUtils.currentTimeMillis();
        } else {
            return true;
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            if (hasAttribute(BODY)) {
                json.put("body", getAttributeAsString(BODY));
            }
            // Written even when 0, so receivers always see the field.
            json.put("expires", this.expires);
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            // If the superclass string is not valid JSON, the catch logs the error and null is
            // returned.
            JSONObject json = new JSONObject(super.toString());
            if (hasAttribute(BODY)) {
                json.put("body", getAttributeAsString(BODY));
            }

            json.put("expires", this.expires);

            return json.toString();
        } catch (JSONException e) {
            LogUtil.e(e);
            return null;
        }
    }
}
