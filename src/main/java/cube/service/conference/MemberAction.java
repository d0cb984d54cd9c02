/*
 * Carries a control instruction for one member: who it targets, the ControlAction list to apply
 * and an optional coded reason.
 */
package cube.service.conference;

import cube.service.conference.model.ControlAction;

import java.util.List;

public class MemberAction {

    /**
     * 成员 Cube ID 。
     */
    public String cubeId;

    public String deviceId;

    /**
     * 执行动作序列。
     */
    public List<ControlAction> actions;

    /**
     * 动作原因。
     */
    public Reason reason;

    public static class Reason {
        public int code;
        public String desc;
    }

    /**
     * Prints only cubeId and actions.
     */
    @Override
    public String toString() {
        return "{" +
                "cubeId='" + cubeId + '\'' +
                " actions=" + actions +
                '}';
    }
}
