/*
 * Instruction push payload: the user involved, a timestamp string and the instruction.
 */
package cube.data.model.reponse;

import cube.service.instruction.model.Instruction;
import cube.service.user.model.User;

public class InstructionData {

    public User user;
    public String timestamp;
    public Instruction instruction;

    /**
     * The text leaves out timestamp and wraps the user in single quotes.
     */
    @Override
    public String toString() {
        return "InstructionData{" +
                "User='" + user + '\'' +
                ", instruction=" + instruction +
                '}';
    }
}
