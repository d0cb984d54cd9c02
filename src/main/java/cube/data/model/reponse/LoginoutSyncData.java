package cube.data.model.reponse;

import com.google.gson.annotations.SerializedName;

import cube.service.common.model.DeviceInfo;

import java.util.List;

/**
 * Data of a logout-sync push: the user's device that logged out and the devices still online.
 * Same shape as the device part of LoginSyncData.
 */
public class LoginoutSyncData {

    @SerializedName("device")
    private DeviceEntity fromDevice;

    public DeviceEntity getFromDevice() {
        return fromDevice;
    }

    /**
     * name is the user's cubeId, fromDevice the device that logged out.
     */
    public static class DeviceEntity {
        private String name;
        private DeviceInfo fromDevice;
        private List<DeviceInfo> onlineDevices;

        public String getName() {
            return name;
        }

        public DeviceInfo getFromDevice() {
            return fromDevice;
        }

        public List<DeviceInfo> getOnlineDevices() {
            return onlineDevices;
        }
    }
}
