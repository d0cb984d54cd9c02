/*
 * Login sync payload that mirrors the login acknowledgement with private fields and getter and
 * setter pairs. It holds a tag, a version, a DeviceEntity, a UserEntity and a timestamp, kept here
 * as a String. Each setter stores its argument without copying it, so a list passed in stays
 * shared with the caller. DeviceEntity and UserEntity are inner classes, not static ones, so each
 * instance is bound to an enclosing LoginSyncData.
 */
package cube.data.model.reponse;

import cube.service.common.model.DeviceInfo;

import java.util.List;

public class LoginSyncData {

    private String tag;
    private String version;
    private DeviceEntity device;
    private UserEntity user;
    private String timestamp;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDevice(DeviceEntity device) {
        this.device = device;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTag() {
        return tag;
    }

    public String getVersion() {
        return version;
    }

    public DeviceEntity getDevice() {
        return device;
    }

    public UserEntity getUser() {
        return user;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Because this class is not static, creating one takes an enclosing instance, as in sync.new
     * DeviceEntity().
     */
    public class DeviceEntity {
        private List<DeviceInfo> onlineDevices;
        private DeviceInfo fromDevice;
        private String name;

        /**
         * The list reference is kept as is, so later changes the caller makes to it show through
         * getOnlineDevices.
         */
        public void setOnlineDevices(List<DeviceInfo> onlineDevices) {
            this.onlineDevices = onlineDevices;
        }

        public void setFromDevice(DeviceInfo fromDevice) {
            this.fromDevice = fromDevice;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<DeviceInfo> getOnlineDevices() {
            return onlineDevices;
        }

        public DeviceInfo getFromDevice() {
            return fromDevice;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Like DeviceEntity, UserEntity needs an enclosing LoginSyncData to be created.
     */
    public class UserEntity {
        private List<DeviceInfo> devices;
        private String displayName;
        private String cubeId;

        public void setDevices(List<DeviceInfo> devices) {
            this.devices = devices;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setCubeId(String cubeId) {
            this.cubeId = cubeId;
        }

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
}
