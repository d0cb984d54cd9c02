package cube.service.instruction;

import cube.service.common.CubeCallback;
import cube.service.instruction.model.Instruction;
import cube.service.instruction.model.InstructionFeedback;

import java.util.List;

/**
 * 指令服务。
 * <p>
 * 指令就是系统向用户推送的一条无格式的消息，它更像是一种自定义消息格式。
 */
public interface InstructionService {

    /**
     * 添加事件监听器
     *
     * @param listener 监听器。
     */
    void addInstructionListener(InstructionListener listener);

    /**
     * 移除事件监听器。
     *
     * @param listener 监听器。
     */
    void removeInstructionListener(InstructionListener listener);

    /**
     * 向用户推送指令。
     *
     * @param users       用户列表。
     * @param instruction 指令。
     */
    void sendInstructionToUsers(List<String> users, Instruction instruction);

    /**
     * 向群组推送指令。
     *
     * @param groups      群组列表。
     * @param instruction 指令。
     */
    void sendInstructionToGroups(List<String> groups, Instruction instruction);

    /**
     * 向设备推送指令。
     *
     * @param devices     设备列表。
     * @param instruction 指令。
     */
    void sendInstructionToDevices(List<String> devices, Instruction instruction);

    /**
     * 向推送指令服务器回复反馈消息。
     *
     * @param instructionFeedback 反馈实体信息。
     */
    void sendFeedback(InstructionFeedback instructionFeedback);

    /**
     * 查询上一条指令。
     */
    void queryLastInstruction(CubeCallback<Instruction> callback);
}
