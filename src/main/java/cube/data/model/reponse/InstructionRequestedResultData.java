/*
 * Result of a requested instruction: the feedback plus the user with display name, cube id and
 * device list. The fields are public, so the getters are not the only way to reach them.
 */
package cube.data.model.reponse;

import cube.service.common.model.DeviceInfo;
import cube.service.instruction.model.InstructionFeedback;

import java.util.List;

public class InstructionRequestedResultData {

    public InstructionFeedback feedback;
    public ResultDeviceInfo user;

    /**
     * ResultDeviceInfo has getters but no setters; its fields are assigned directly because they
     * are public.
     */
    public static class ResultDeviceInfo{
        public List<DeviceInfo> devices;
        public String displayName;
        public String cubeId;

        public List<DeviceInfo> getDevices() {
            return devices;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getCubeId() {
            return cubeId;
        }
    }

    public InstructionFeedback getFeedback() {
        return feedback;
    }

    public ResultDeviceInfo getUser() {
        return user;
    }

    /**
     * The feedback is printed inside single quotes, and the user is printed with
     * ResultDeviceInfo's inherited Object.toString.
     */
    @Override
    public String toString() {
        return "InstructionRequestedResultData{" +
                "feedback='" + feedback + '\'' +
                ", user=" + user +
                '}';
    }
}
