/*
 * Writes each user-service event to the debug log under one tag and does nothing else. register
 * adds this object to CubeEngine's user service and unregister removes it, so events are logged
 * only between those two calls.
 */
package cube.core;

import cube.service.CubeEngine;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeSession;
import cube.service.common.model.DeviceInfo;
import cube.service.user.UserListener;
import cube.service.user.model.User;

import java.util.List;

public class UserEventLogger implements UserListener {

    private final static String LOG_TAG = "UserListenerRecord";

    public void register() {
        CubeEngine.getInstance().getUserService().addUserListener(this);
    }

    public void unregister() {
        CubeEngine.getInstance().getUserService().removeUserListener(this);
    }


    @Override
    public void onLogin(CubeSession session, User user) {
        Logger2.debug(LOG_TAG, "onLogin --> " + user);
    }

    @Override
    public void onLogout(CubeSession session, User user) {
        Logger2.debug(LOG_TAG, "onLogout --> " + user);
    }

    @Override
    public void onUserUpdated(User user) {
        Logger2.debug(LOG_TAG, "onUserUpdated --> user:" + user);
    }

    /**
     * String concatenation prints a null error or user as "null", so failure logging never throws
     * on missing values.
     */
    @Override
    public void onUserFailed(CubeError cubeError, User user) {
        Logger2.debug(LOG_TAG, "onUserFailed --> User:" + user + " CubeError:" + cubeError);
    }

    /**
     * Only the user is logged; the changed device and the list of online devices are ignored.
     */
    @Override
    public void onDeviceOnline(DeviceInfo device, List<DeviceInfo> onlineDevices, User user) {
        Logger2.debug(LOG_TAG, "onDeviceOnline --> " + user);
    }

    @Override
    public void onDeviceOffline(DeviceInfo device, List<DeviceInfo> onlineDevices, User user) {
        Logger2.debug(LOG_TAG, "onDeviceOffline --> " + user);
    }
}
