/*
 * Instruction callbacks: one gives the source user and the instruction received, one gives a
 * receiver's response result, and one reports an error.
 */
package cube.service.instruction;

import cube.service.common.model.CubeError;
import cube.service.instruction.model.Instruction;
import cube.service.instruction.model.InstructionRequestedResult;
import cube.service.user.model.User;

public interface InstructionListener {

    /**
     * 指令收到回调。
     */
    void onInstructionRequested(User source, Instruction instruction);

    /**
     * 指令接收成功回调。
     */
    void onInstructionResponded(User receiver, InstructionRequestedResult instructionRequestedResult);

    /**
     * 指令服务出现错误回调。
     */
    void onInstructionFailed(CubeError error);
}
