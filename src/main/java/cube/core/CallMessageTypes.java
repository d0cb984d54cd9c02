package cube.core;

/**
 * 1v1语音视频呼叫信令常量定义。
 *
 *
 */
public class CallMessageTypes extends ProtocolConstants {

    // Worker向被叫端询问是否有响应。
    public final static String replyMessage = "reply";

    // 响应返回的应答。
    public final static String replyAckMessage = "reply-ack";

    // 向坐席发送请求回呼，反向呼叫。
    public final static String reverseCallMessage = "reverse-call";

    // 收到反向呼叫无应答。
    public final static String noAnswerMessage = "no-answer";

    // 向被呼叫者发起语音视频呼叫。
    public final static String inviteMessage = "invite";

    // 收到被叫端对 invite 呼叫请求的应答。
    public final static String inviteAckMessage = "invite-ack";

    // 向主被叫端就 invite 消息进行同步。将应答信息发送给同一用户的其他客户端。
    public final static String inviteSyncMessage = "invite-sync";

    // 向呼出或被呼出端发送 invite 事件。
    public final static String inviteNotifyMessage = "invite-notify";

    // 向被呼叫者发送 SDP 描述以便建立连接。
    public final static String answerMessage = "answer";

    // 收到被叫端关于接听（ answer ）的响应。
    public final static String answerAckMessage = "answer-ack";

    // 向主被叫端就 answer 消息进行同步。将应答信息发送给同一用户的其他客户端。
    public final static String answerSyncMessage = "answer-sync";

    // 向呼出或被呼出端发送 answer 事件。
    public final static String answerNotifyMessage = "answer-notify";


    // 向被呼叫者发送取消通话邀请。
    public final static String cancelMessage = "cancel";

    // 收到被叫端关于取消通话（ cancel ）的响应。
    public final static String cancelAckMessage = "cancel-ack";

    // 向主被叫端就 cancel 消息进行同步。将应答信息发送给同一用户的其他客户端。
    public final static String cancelSyncMessage = "cancel-sync";

    // 向呼出或被呼出端发送 cancel 事件。
    public final static String cancelNotifyMessage = "cancel-notify";


    // 发送通知告知对方要终止之前开启的会话。
    public final static String byeMessage = "bye";

    /// 收到被叫端关于终止会话（ bye ）的响应。
    public final static String byeAckMessage = "bye-ack";

    // 向主被叫端就 bye 消息进行同步。将应答信息发送给同一用户的其他客户端。
    public final static String byeSyncMessage = "bye-sync";

    // 向呼出或被呼出端发送 bye 事件。
    public final static String byeNotifyMessage = "bye-notify";


    // ICE消息
    // 发送候选 ICE 消息
    // 通过此消息发送本地的 ICE 候选（ candidate ）。
    public final static String candidateMessage = "candidate";

    // SDK自动产生，客户端不用生成此消息。收到被叫端关于 ICE candidate 的响应。
    public final static String candidateAckMessage = "candidate-ack";

    // 向主被叫端就 candidate 消息进行同步。将应答信息发送给同一用户的其他客户端。
    public final static String candidateSyncMessage = "candidate-sync";

    // 向主被叫端发送 candidate 消息。接收到对方的ICE时SDK自动产生。
    public final static String candidateNotifyMessage = "candidate-notify";


    // 主叫端发起向被叫端发起咨询，在咨询结束后继续和被叫端进行通话。
    public final static String consultMessage = "consult";

    // 收到被叫端关于主叫放发起咨询( consult )的响应。
    public final static String consultAckMessage = "consult-ack";

    // 向主被叫端就 consult 消息进行同步。将应答信息发送给同一用户的其他客户端。
    public final static String consultSyncMessage = "consult-sync";

    // 向主被叫端发送 consult 消息。
    public final static String consultNotifyMessage = "consult-notify";


    // 从被呼叫端与呼叫中心服务建立呼叫连接。
    public final static String tryReinviteMessage = "try-reinvite";

    // 收到关于 try-reinvite 的响应。
    public final static String tryReinviteAckMessage = "try-reinvite-ack";

    // 向主被叫端就 try-reinvite 消息进行同步。将应答信息发送给同一用户的其他客户端。
    public final static String tryReinviteSyncMessage = "try-reinvite-sync";

    // 向主被叫端发送 try-reinvite 消息。
    public final static String tryReinviteNotifyMessage = "try-reinvite-notify";
}
