/*
 * Lets callers attach or detach DeviceListener instances and start registering a device for a
 * conversation identifier.
 */
package cube.service.device;

public interface DeviceService {

    /**
     * 添加设备监听器。
     */
    void addDeviceListener(DeviceListener listener);

    /**
     * 移除设备监听器。
     */
    void removeDeviceListener(DeviceListener listener);

    /**
     * 注册设备。
     */
    void register(String conversationId);
}
