package cube.core;

/**
 * 操作指令协议。
 *
 */
public class InstructionProtocol extends ProtocolConstants {

    /**
     * 执行动作。
     */
    static final String go = "go";

    /**
     * 执行动作应答。
     */
    static final String goAck = "go-ack";

    /**
     * 接收到执行指令。
     */
    static final String goNotify = "go-notify";

    /**
     * 发出执行指令反馈。
     */
    static final String feedback = "feedback";

    /**
     * 发出执行指令反馈应答。
     */
    static final String feedbackAck = "feedback-ack";

    /**
     * 给主控端的执行指令反馈处理状态通知。
     */
    static final String feedbackNotify = "feedback-notify";

    /**
     * 查询最后指令。
     */
    static final String last = "last";

    /**
     * 查询最后指令应答。
     */
    static final String lastAck = "last-ack";
}
