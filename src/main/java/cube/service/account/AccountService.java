package cube.service.account;

import cube.service.CubeCallback;
import cube.service.DeviceInfo;

import java.util.List;

/**
 * 账号服务接口，用于用户账号的登录和注销。
 */
public interface AccountService {

    /**
     * 添加账号状态监听器。
     *
     * @param listener {@link AccountListener} 监听器。
     */
    void addAccountListener(AccountListener listener);

    /**
     * 移除账号状态监听器。
     *
     * @param listener {@link AccountListener} 监听器。
     */
    void removeAccountListener(AccountListener listener);

    /**
     * 添加监听器侦听设备上下线事件。
     *
     * @param listener {@link DeviceListener} 监听器。
     */
    void addDeviceListener(DeviceListener listener);

    /**
     * 移除设备侦听监听器。
     *
     * @param listener {@link DeviceListener} 监听器。
     */
    void removeDeviceListener(DeviceListener listener);

    /**
     * 注册新的 Cube ID。
     *
     * @param domain 域名地址。
     * @param token 注册令牌。
     * @param name 显示名称。
     * @param extension 额外信息 JSON 格式串。
     * @deprecated
     */
    @Deprecated
    void register(String domain, String token, String name, String extension);

    /**
     * 账号登录。
     * 结果通过 {@link AccountListener} 通知。
     *
     * @param cubeId Cube ID 用于登录已注册账号。
     * @param ticket 已登录状态的 Ticket 用于免登录。
     * @param deviceId 设备 ID。
     * @param platform 设备平台。
     */
    void login(String cubeId, String ticket, String deviceId, String platform);

    /**
     * 查询账号在线的设备列表。
     *
     * @param cubeId Cube ID。
     * @param callback 操作成功或失败的异步回调监听器。
     */
    void queryOnlineDevice(String cubeId, CubeCallback<List<DeviceInfo>> callback);

    /**
     * 查询指定设备是否在线。
     *
     * @param deviceId Device id。
     * @param callback 操作成功或失败的异步回调监听器。
     */
    void queryOnlineDeviceById(String deviceId, CubeCallback<DeviceInfo> callback);

    /**
     * 退出登录。
     */
    void logout();
}
