package cube.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cube.SdkHarness;
import cube.service.common.CubeEngineListener;
import cube.service.common.CubeState;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeSession;
import cube.service.common.model.DeviceInfo;
import cube.service.user.UserListener;
import cube.service.user.model.User;

/**
 * Records what the engine and user listeners hear, in order, for the user job tests. Some
 * callbacks come on network threads, hence the thread-safe lists.
 */
class UserEvents implements UserListener, CubeEngineListener {

    final List<String> names = new CopyOnWriteArrayList<>();
    final List<CubeState> states = new CopyOnWriteArrayList<>();
    final List<Object[]> args = new CopyOnWriteArrayList<>();

    private void add(String name, Object... values) {
        args.add(values);
        names.add(name);
    }

    /** The arguments of the first event of that name, waiting for it on the main looper. */
    Object[] await(String name) {
        SdkHarness.await(name, () -> names.contains(name));
        return args.get(names.indexOf(name));
    }

    /**
     * The first onUserFailed with that code and a desc holding descPart. A connection error left
     * by an earlier engine run (its reconnect to a stopped server) may come first and is passed over.
     */
    Object[] awaitFailure(int code, String descPart) {
        SdkHarness.await("onUserFailed " + code, () -> failure(code, descPart) != null);
        return failure(code, descPart);
    }

    private Object[] failure(int code, String descPart) {
        for (int i = 0; i < names.size(); i++) {
            CubeError error = names.get(i).equals("onUserFailed") ? (CubeError) args.get(i)[0] : null;
            if (error != null && error.code == code && String.valueOf(error.desc).contains(descPart)) {
                return args.get(i);
            }
        }
        return null;
    }

    @Override
    public void onLogin(CubeSession session, User user) {
        add("onLogin", session, user);
    }

    @Override
    public void onLogout(CubeSession session, User user) {
        add("onLogout", session, user);
    }

    @Override
    public void onUserUpdated(User user) {
        add("onUserUpdated", user);
    }

    @Override
    public void onUserFailed(CubeError error, User user) {
        add("onUserFailed", error, user);
    }

    @Override
    public void onDeviceOnline(DeviceInfo deviceInfo, List<DeviceInfo> onlineDevices, User user) {
        add("onDeviceOnline", deviceInfo, onlineDevices, user);
    }

    @Override
    public void onDeviceOffline(DeviceInfo deviceInfo, List<DeviceInfo> onlineDevices, User user) {
        add("onDeviceOffline", deviceInfo, onlineDevices, user);
    }

    @Override
    public void onStarted() {
        add("onStarted");
    }

    @Override
    public void onStateChange(CubeState state) {
        states.add(state);
    }

    @Override
    public void onStopped() {
        add("onStopped");
    }

    @Override
    public void onFailed(CubeError error) {
        add("onFailed", error);
    }
}
