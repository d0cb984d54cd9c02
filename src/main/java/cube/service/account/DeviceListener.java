package cube.service.account;

import cube.service.DeviceInfo;

import java.util.List;

/**
 * 设备上线/下线状态变更监听接口。
 */
public interface DeviceListener {

    /**
     * 当前设备或其他设备上线触发。
     *
     * @param deviceInfo 触发该事件的设备信息。
     * @param devices 所有在线设备信息。
     */
    void onDeviceOnline(DeviceInfo deviceInfo, List<DeviceInfo> devices);

    /**
     * 当前设备或其他设备下线触发。
     *
     * @param deviceInfo 触发该事件的设备信息。
     * @param devices 所有在线设备信息。
     */
    void onDeviceOffline(DeviceInfo deviceInfo, List<DeviceInfo> devices);
}
