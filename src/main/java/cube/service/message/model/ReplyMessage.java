/*
 * A message that quotes an earlier message (the source) and adds its own content (the reply). Its
 * JSON is the base entity JSON plus "source", in quoted form, and "reply", as content only.
 * Replying to a reply quotes the inner reply content instead of nesting replies.
 */
package cube.service.message.model;

import cube.core.Logger2;
import cube.service.message.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复消息。
 */
public class ReplyMessage extends MessageEntity {

    /**
     * The quoted message. After construction it is never a Reply itself when it came through the
     * five-argument constructor.
     */
    private MessageEntity source;
    private MessageEntity reply;

    public ReplyMessage() {
        super(MessageType.Reply, 0);
    }

    public ReplyMessage(long sn) {
        super(MessageType.Reply, sn);
    }

    /**
     * Passes null receiver and sender, so the routing must be set later through the setters.
     */
    public ReplyMessage(MessageEntity source, MessageEntity reply) {
        this(source, reply, null, null, 0);
    }

    /**
     * 构造函数
     * @param source 被别人引用的消息。
     * @param reply 别人回复的消息。
     */
    public ReplyMessage(MessageEntity source, MessageEntity reply, String to, String from) {
        this(source, reply, new Receiver(to), new Sender(from), 0);
    }

    /**
     * The source must be non-null. When it is a Reply it must be a ReplyMessage with a non-null
     * reply. Example: if R1 quotes M with reply X, replying to R1 quotes X instead, and X is given
     * R1's sender, receiver, timestamps and serial number. This changes the X object held inside
     * R1.
     */
    public ReplyMessage(MessageEntity source, MessageEntity reply, Receiver receiver, Sender sender, long sn) {
        super(MessageType.Reply, receiver, sender, sn);

        if (MessageType.Reply.equals(source.getType())) {
            // 使用源消息
            MessageEntity realSource = ((ReplyMessage)source).getReply();
            realSource.setSender(source.getSender());
            realSource.setReceiver(source.getReceiver());
            realSource.setTimestamp(source.getTimestamp());
            realSource.setSendTimestamp(source.getSendTimestamp());
            realSource.resetSerialNumber(source.getSerialNumber());
            source = realSource;
        }

        this.source = source;
        this.reply = reply;
    }

    public MessageEntity getSource() {
        return this.source;
    }

    public void setSource(MessageEntity source) {
        this.source = source;
    }

    public MessageEntity getReply() {
        return this.reply;
    }

    public void setReply(MessageEntity reply) {
        this.reply = reply;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            source.toContentJSON();
            // The source goes through toReplySourceJSON, so a subclass override such as
            // RichContentMessage's adds its "contents". The reply contributes only its content
            // JSON.
            json.put("source", source.toReplySourceJSON());

            // 回复内容直接写入
            json.put("reply", reply.toContentJSON());

            return json;
        } catch (JSONException e) {
            Logger2.error(e);
        }
        return json;
    }

    /**
     * super.toString already calls this class's toJSON, so "source" and "reply" are present before
     * these puts replace them with the same values. It returns null on JSONException.
     */
    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject(super.toString());

            json.put("source", source.toReplySourceJSON());

            // 回复内容直接写入
            json.put("reply", reply.toContentJSON());

            return json.toString();
        } catch (JSONException e) {
            Logger2.error(e);
        }
        return null;
    }
}
