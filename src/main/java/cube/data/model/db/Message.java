/*
 * Room entity storing one chat message. A few MessageEntity fields are copied into columns for
 * querying and indexing, and the whole entity is kept serialized as json. It is built from a
 * MessageEntity with a status chosen by the caller, and it is turned back into a MessageEntity by
 * parsing json through the engine's message service.
 */
package cube.data.model.db;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import cube.service.CubeEngine;
import cube.service.message.model.MessageEntity;

/**
 * A single composite index over sender, sendTimestamp and status, in that order; it serves lookups
 * that filter on sender first.
 */
@Entity(indices = {@Index({"sender", "sendTimestamp", "status"})})
public class Message {
    @PrimaryKey
    public long sn;

    /*Cube message model*/
    public String type;
    public String sender;
    public String receiver;
    public String groupId;
    public long sendTimestamp;
    /*Cube message model*/

    public String json; //整个原始数据（状态报告或者消息发生变化请修改此字段）


    /**
     * 消息状态
     */
    public int status;

    //服务器时间戳记录
    public long timestamp;

    //是否发送了回执
    public boolean receipted;

    //消息是否匿名
    public boolean anonymous;

    //消息是否已经被撤回
    public boolean recalled;

    //保存消息的方向
    public String direction;

    public Message() {
    }

    @Ignore
    public Message(MessageEntity msg, int status) {
        this.sn = msg.getSerialNumber();
        this.type = msg.getType().type;
        this.sender = msg.getSender().getCubeId();
        this.receiver = msg.getReceiver().getCubeId();
        this.groupId = msg.getGroupId();
        this.sendTimestamp = msg.getSendTimestamp();
        this.json = msg.toString();
        this.status = status;
        //消息创建时，存储消息的时间戳=消息的服务器时间戳
        this.timestamp = msg.getTimestamp();
        this.receipted = msg.isReceipted();
        this.anonymous = msg.isAnonymous();
        this.recalled = msg.isRecalled();
        // Stored as the enum constant's name() text, so renaming a constant stops it matching rows
        // written earlier.
        this.direction = msg.getDirection().name();
    }

    // Builds a fresh object from json on each call, so column fields such as status or recalled
    // that were changed without rewriting json do not show up in it.
    public MessageEntity getMessageEntity() {
        return CubeEngine.getInstance().getMessageService().parseMessage(json);
    }

    @Override
    public String toString() {
        return "Message{" +
                "sn=" + sn +
                ", type='" + type + '\'' +
                ", sender='" + sender + '\'' +
                ", receiver='" + receiver + '\'' +
                ", groupId='" + groupId + '\'' +
                ", sendTimestamp=" + sendTimestamp +
                ", json='" + json + '\'' +
                '}';
    }
}
