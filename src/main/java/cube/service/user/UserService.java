package cube.service.user;

import android.support.annotation.NonNull;

import cube.service.common.CubeCallback;
import cube.service.common.model.DeviceInfo;
import cube.service.user.model.User;

import java.util.List;

/**
 * login, update and logout return nothing, so their outcomes reach callers only through listeners
 * added with addUserListener.
 */
public interface UserService {

    void addUserListener(UserListener listener);

    void removeUserListener(UserListener listener);

    /**
     * 登录 Cube 服务。
     *
     * @param identity Cube ID 或者电话号码、邮箱地址等。
     * @param password 密码。
     */
    void login(@NonNull String identity, @NonNull String password);

    /**
     * 登录 Cube 服务。
     *
     * @param identity Cube ID 或者电话号码、邮箱地址等。
     * @param password 密码。
     * @param pushToken 远程推送的 Token。
     */
    void login(@NonNull String identity, @NonNull String password, String pushToken);

    void update(User user);

    /**
     * Returns every online device of one Cube ID. The ById variant returns a single device.
     */
    void queryOnlineDevice(String cubeId, CubeCallback<List<DeviceInfo>> callback);

    void queryOnlineDeviceById(String deviceId, CubeCallback<DeviceInfo> callback);

    void logout();
}
