/*
 * Callbacks for device registration, one with the registered device and its user, the other with
 * an error.
 */
package cube.service.device;

import cube.service.common.model.CubeError;
import cube.service.common.model.DeviceInfo;
import cube.service.device.model.RegisterDevice;

public interface DeviceListener {

    /**
     * 设备注册成功回调。
     */
    void onRegister(DeviceInfo deviceInfo, RegisterDevice.DeviceUser user);

    /**
     * 设备注册失败回调。
     */
    void onDeviceFailed(CubeError error);
}
