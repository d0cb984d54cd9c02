/*
 * Callbacks for user events: login and logout carry the session and user, profile updates and
 * failures carry the user, and device online or offline events carry the changed device plus the
 * current list of online devices.
 */
package cube.service.user;

import cube.service.common.model.CubeError;
import cube.service.common.model.CubeSession;
import cube.service.common.model.DeviceInfo;
import cube.service.user.model.User;

import java.util.List;

public interface UserListener {

    /**
     * 登录成功。
     */
    void onLogin(CubeSession session, User user);

    /**
     * 登出登录。
     */
    void onLogout(CubeSession session, User user);

    /**
     * 用户资料被更新。
     */
    void onUserUpdated(User user);

    /**
     * 用户操作时出现错误。
     */
    void onUserFailed(CubeError error, User user);

    /**
     * 有设备上线。
     */
    void onDeviceOnline(DeviceInfo deviceInfo, List<DeviceInfo> onlineDevices, User user);

    /**
     * 有设备离线。
     */
    void onDeviceOffline(DeviceInfo deviceInfo, List<DeviceInfo> onlineDevices, User user);
}
