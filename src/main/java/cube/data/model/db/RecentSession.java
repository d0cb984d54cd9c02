/*
 * Room entity for one row of a recent-conversation list, keyed by the peer's cube id or by the
 * group id. It is built from the latest MessageEntity plus a SessionType. It stores that message
 * serialized so it can be parsed back later, and it treats two sessions as equal whenever their
 * sessionId matches.
 */
package cube.data.model.db;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import cube.service.CubeEngine;
import cube.service.message.SessionType;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.TextMessage;

@Entity
public class RecentSession {
    /**
     * 最近会话最基本的信息包含
     * 1.会话ID，如果是单聊就是对方的cube_id 群聊就是group_id
     * 2.会话展示名称，如果是单聊就是对方昵称 群聊就是群名
     * 3.会话内容，最新的一条消息的内容
     * 4.会话类型
     * 5.消息体，json字符串，用来反序列化Message实体类
     * 6.消息状态
     * 7.未读数量，默认为0
     */

    //单聊：对方cube_id 群聊：group_id
    @NonNull
    @PrimaryKey
    public String sessionId;

    //单聊：对方昵称 群聊：group_name
    public String displayName;

    //最近会话内容
    public String content;

    //最近会话所属消息类型
    public String messageType;

    //消息体json字符串,用来反序列化
    public String messageJson;

    //消息当前状态
    public int messageStatus;

    //未读数量，默认为0
    public int unreadCount;

    //@SessionType
    public int sessionType;

    //最近会话中消息的sn值
    public long messageSN;

    //最后一条消息的时间
    public long time;

    //最后置顶时间
    public long topTime;

    //扩展字段
    public String extension;

    public RecentSession() {
    }

    @Ignore
    public RecentSession(MessageEntity msg, SessionType sessionType) {
        // Picks the other party of the conversation: a group message uses the group id, a sent
        // one-to-one message uses the receiver, and a received one uses the sender. For example, a
        // message received from user A gets sessionId A and A's display name.
        String sessionId;
        String displayName;
        if (msg.isGroupMessage()) {
            sessionId = msg.getGroupId();
            // A group message parsed from the wire usually names its group by id only.
            displayName = null != msg.getGroup() ? msg.getGroup().displayName : null;
        } else if (msg.isSendMessage()) {
            sessionId = msg.getReceiver().getCubeId();
            displayName = msg.getReceiver().getDisplayName();
        } else {
            sessionId = msg.getSender().getCubeId();
            displayName = msg.getSender().getDisplayName();
        }
        this.sessionId = sessionId;
        this.displayName = displayName;
        //内容只允许保存text
        this.content = msg instanceof TextMessage ? ((TextMessage) msg).getContent() : null;
        this.messageType = msg.getType().type;
        this.messageJson = msg.toString();
        // Status, message type and session type are stored as their int or string codes, not as
        // enum objects.
        this.messageStatus = msg.getStatus().status;
        this.sessionType = sessionType.type;
        this.messageSN = msg.getSerialNumber();
        // Uses the message's server timestamp. unreadCount, topTime and extension are not set here
        // and keep 0, 0 and null.
        this.time = msg.getTimestamp();
    }

    public MessageEntity getMessageEntity() {
        return CubeEngine.getInstance().getMessageService().parseMessage(messageJson);
    }

    @Override
    public String toString() {
        return "RecentSession{" +
                "sessionId='" + sessionId + '\'' +
                ", displayName='" + displayName + '\'' +
                ", content='" + content + '\'' +
                ", messageType='" + messageType + '\'' +
                ", messageJson='" + messageJson + '\'' +
                ", messageStatus=" + messageStatus +
                ", unreadCount=" + unreadCount +
                ", sessionType=" + sessionType +
                ", messageSN=" + messageSN +
                ", time=" + time +
                ", topTime=" + topTime +
                ", extension='" + extension + '\'' +
                '}';
    }

    /**
     * Identity is sessionId alone, so a newer RecentSession for the same conversation equals the
     * old one, and adding it to a HashSet keeps the old object instead of replacing it. A null
     * sessionId throws NullPointerException here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        RecentSession that = (RecentSession) o;
        return sessionId.equals(that.sessionId);
    }

    /**
     * Consistent with equals: only sessionId is hashed.
     */
    @Override
    public int hashCode() {
        return sessionId.hashCode();
    }
}
