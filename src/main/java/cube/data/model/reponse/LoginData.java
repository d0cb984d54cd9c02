/*
 * Login acknowledgement payload: ICE server data, tag, version, device details, the user with
 * devices, a timestamp and a message token. Both the outer class and Devices implement
 * Serializable.
 */
package cube.data.model.reponse;

import cube.service.common.model.DeviceInfo;
import cube.service.user.model.User;

import java.io.Serializable;
import java.util.List;

public class LoginData implements Serializable {

    /**
     * ICE server data arrives as a single String, not as a parsed list.
     */
    public String ICEServers;
    public String tag;
    public String version;

    public Devices device;
    public UserForACK user;
    public long timestamp;
    public String msgToken;

    @Override
    public String toString() {
        // The text is labelled LoginAck, leaves out user, and prints the device field under the
        // label devices.
        return "LoginAck{" +
                "ICEServers='" + ICEServers + '\'' +
                ", tag='" + tag + '\'' +
                ", version='" + version + '\'' +
                ", devices=" + device +
                ", timestamp=" + timestamp +
                ", token='" + msgToken + '\'' +
                '}';
    }

    /**
     * The devices list has package access, so only code in cube.data.model.reponse can read it
     * directly.
     */
    public static class UserForACK extends User {
        List<DeviceInfo> devices;
    }

    /**
     * Devices names the device and holds the sending device plus the list of online devices.
     */
    public static class Devices implements Serializable {

        public String name;
        public DeviceInfo fromDevice;
        public List<DeviceInfo> onlineDevices;

        @Override
        public String toString() {
            return "Device{" +
                    "name='" + name + '\'' +
                    ", fromDevice=" + fromDevice +
                    ", onlineDevices=" + onlineDevices +
                    '}';
        }
    }
}
