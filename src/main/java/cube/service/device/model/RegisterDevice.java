/*
 * Gson maps the JSON keys device and user onto a DeviceInfo and a DeviceUser.
 */
package cube.service.device.model;

import com.google.gson.annotations.SerializedName;

import cube.data.model.common.BaseData;
import cube.service.common.model.DeviceInfo;
import cube.service.user.model.User;

/**
 * 注册设备数据。
 */
public class RegisterDevice extends BaseData {

    /**
     * 设备信息。
     */
    @SerializedName("device")
    public DeviceInfo deviceInfo;

    /**
     * 注册的用户。
     */
    @SerializedName("user")
    public DeviceUser deviceUser;

    /**
     * A User with two additional fields, create and cubeToken, which Gson matches by their field
     * names.
     */
    public static class DeviceUser extends User {
        public long create;
        public String cubeToken;
    }
}
