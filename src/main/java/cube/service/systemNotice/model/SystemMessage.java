/*
 * Carries a system message as a message entity, adding its type, its handling status, the applying
 * user and a text body; the two constructors pass their arguments straight to the parent.
 */
package cube.service.systemNotice.model;

import cube.service.message.MessageType;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.Receiver;
import cube.service.message.model.Sender;
import cube.service.user.model.User;

/**
 * 系统消息
 */
public class SystemMessage extends MessageEntity {

    //系统消息类型
    public SystemMessageType systemMessageType;

    //系统消息状态
    public SystemMessageStatus systemMessageStatus;

    //发起申请方
    public User from;

    /**
     * Free text with no length or null check here.
     */
    public String content;

    public SystemMessage(MessageType messageType, long sn) {
        super(messageType, sn);
    }

    /**
     * Use this form when the receiver and the original sender are known at creation.
     */
    public SystemMessage(MessageType messageType, Receiver receiver, Sender originSender, long sn) {
        super(messageType, receiver, originSender, sn);
    }
}
