/*
 * Reply message pairing a quoted source message with the reply's own content, both attached to the
 * usual envelope when serialized. Constructors that take no serial number pass 0, so one is
 * generated.
 */
package cube.service.message;

import cube.utils.log.LogUtil;

import org.json.JSONObject;

public class ReplyMessage extends MessageEntity {

    /**
     * The message being answered; it is written in envelope form through toReplySourceJSON.
     */
    private MessageEntity source;

    /**
     * The answer itself; only its toContentJSON part is written, so its own sender and times are
     * not.
     */
    private MessageEntity reply;

    public ReplyMessage() {
        super(MessageType.Reply, 0);
    }

    public ReplyMessage(long sn) {
        super(MessageType.Reply, sn);
    }

    public ReplyMessage(MessageEntity source, MessageEntity reply) {
        super(MessageType.Reply, 0);
        this.source = source;
        this.reply = reply;
    }

    public ReplyMessage(MessageEntity source, MessageEntity reply, String cellId, String ownerTag) {
        super(MessageType.Reply, new Receiver(cellId), new Sender(ownerTag), 0);
        this.source = source;
        this.reply = reply;
    }

    public ReplyMessage(MessageEntity source, MessageEntity reply, Receiver receiver, Sender sender, long sn) {
        super(MessageType.Reply, receiver, sender, sn);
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
        // A null source or reply throws inside the try; the exception is logged and whatever was
        // added before it is kept.
        JSONObject json = super.toJSON();
        try {
            this.source.toContentJSON();
            json.put("source", this.source.toReplySourceJSON());
            json.put("reply", this.reply.toContentJSON());
        } catch (Exception e) {
            LogUtil.e(e);
        }

        return json;
    }

    @Override
    public String toString() {
        try {
            // Rebuilds from the parent's string form, so status and device fields are included. On
            // any error it logs and returns null instead of a string.
            JSONObject json = new JSONObject(super.toString());
            json.put("source", this.source.toReplySourceJSON());
            json.put("reply", this.reply.toContentJSON());
            return json.toString();
        } catch (Exception e) {
            LogUtil.e(e);
        }

        return null;
    }
}
