/*
 * Describes one device as five string fields with plain getters and setters, and implements
 * Serializable so it can be stored or passed as a whole.
 */
package cube.service.common.model;

import java.io.Serializable;

/**
 * 设备信息。
 */
public class DeviceInfo implements Serializable {

    private String name;

    private String version;

    private String platform;

    private String deviceId;

    private String cubeId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Null until setCubeId is called, and nothing ties it to the device ID.
     */
    public String getCubeId() {
        return cubeId;
    }

    public void setCubeId(String cubeId) {
        this.cubeId = cubeId;
    }

    /**
     * Prints every field in single quotes, so an unset field shows as 'null' instead of being left
     * out.
     */
    @Override
    public String toString() {
        return "DeviceInfo{name='" + name + "', version='" + version + "', platform='" + platform
                + "', deviceId='" + deviceId + "', cubeId='" + cubeId + "'}";
    }
}
