/*
 * Group subtype describing a shared desktop: host, share and receive ports, desktop ID, member
 * list and join config, all public fields.
 */
package cube.service.sharedesktop.model;

import cube.service.group.GroupType;
import cube.service.group.model.Group;

import java.util.List;

public class ShareDesktop extends Group {
    public String host;
    public int sharePort;
    public int receivePort;
    public String desktopId;
    public List<ShareDesktopMember> sdMembers;
    public JoinShareDesktopConfig config;

    /**
     * Join settings where displayName and type are private with getters and setters, while
     * bindGroupId is public and has only a getter.
     */
    public static class JoinShareDesktopConfig {
        private String displayName;
        private String type;
        public String bindGroupId;

        public String getBindGroupId() {
            return bindGroupId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Passes type and displayName straight to the Group constructor; host, ports, desktop ID,
     * members and config stay unset until assigned.
     */
    public ShareDesktop(GroupType type, String displayName) {
        super(type, displayName);
    }

    @Override
    public String toString() {
        // Prints only the fields declared here; config and inherited Group fields are left out.
        return "ShareDesktop{" +
                "host='" + host + '\'' +
                ", sharePort=" + sharePort +
                ", receivePort=" + receivePort +
                ", desktopId='" + desktopId + '\'' +
                ", sdMembers=" + sdMembers +
                '}';
    }
}
