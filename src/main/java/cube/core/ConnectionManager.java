/*
 * Declares the connection layer's operations and hands out one process-wide instance. Those
 * operations are license update, listener registration by service key, connect and disconnect,
 * sending a service action with optional binary extra data, and sleep and wakeup. Services such as
 * ContactManager and InstructionManager reach it only through getInstance, which always returns
 * the ConnectionServiceImpl built in InstanceHolder.
 */
package cube.core;

import cube.impl.connection.ConnectionServiceImpl;
import cube.impl.license.CubeLicense;

import genie.api.Servable;

import java.util.List;

import org.json.JSONObject;

public abstract class ConnectionManager {

    public abstract void updateLicense(CubeLicense license);

    public abstract void addConnectionListener(String key, ConnectionListener2 connectionListener);

    public abstract void removeConnectionListener(String key, ConnectionListener2 connectionListener);

    public abstract boolean isInit();

    public abstract void init();

    public abstract void destroy();

    public abstract boolean isConnected();

    public abstract boolean isConnected(List<String> servers);

    public abstract boolean isConnected(String service);

    public abstract void connect();

    public abstract void connect(String address, int port, List<String> serviceList, boolean secure);

    public abstract void disConnected(List<String> serviceList);

    public abstract void disConnected();

    public abstract boolean send(String service, String action, JSONObject data);

    public abstract boolean send(String service, String action, JSONObject data, byte[] extraData);

    public abstract List<Servable> getServers();

    public abstract void sleep();

    public abstract void wakeup();

    /**
     * Lazy holder idiom: the instance is created when InstanceHolder is first initialised, which
     * happens on the first getInstance call, and JVM class initialisation makes that happen
     * exactly once.
     */
    public static ConnectionManager getInstance() {
        return ConnectionManager.InstanceHolder.instance;
    }

    static class InstanceHolder {
        private InstanceHolder() {
        }

        private final static ConnectionManager instance = new ConnectionServiceImpl();
    }
}
