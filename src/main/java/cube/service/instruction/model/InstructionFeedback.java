package cube.service.instruction.model;

/**
 * 指令执行反馈。
 * <p>
 * The receiver of an instruction sends this back through InstructionService.sendFeedback. The
 * server hands it to the sender in "feedback-notify", whose state code is the code given here
 * (200 means the instruction was executed).
 */
public class InstructionFeedback {

    /*** 被反馈的指令（其 sn 标识该指令）。*/
    public Instruction instruction;

    /*** 执行结果码，200 为执行成功。*/
    public int code;

    /*** 执行结果描述。*/
    public String desc;

}
