// Stand-in for the Cube server (which can't be had), written for this project: UserService
// (login, logout, profile, devices, the heartbeat) and what happens when a connection ends.
package cube.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static cube.server.Store.obj;
import static cube.server.Store.str;

final class Users implements TalkServer.Handler {

    private static final String SERVICE = "UserService";

    /** Sends the heartbeats of every server started in this process, on one daemon thread. */
    private static final ScheduledExecutorService HEARTBEATS = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread t = new Thread(task, "cube-heartbeat");
        t.setDaemon(true);
        return t;
    });

    private final Store store;

    Users(Store store) {
        this.store = store;
    }

    @Override
    public void handle(TalkServer.Request r) {
        if (!"login".equals(r.action) && r.me() == null) {
            r.fail(401, "Unauthorized: log in first", null);
            return;
        }
        Store.UserRec me = r.me() != null ? store.user(r.me()) : null;
        switch (r.action) {
            case "login":
                login(r);
                break;
            case "chb-ack":
                // The client's answer to the heartbeat: kept, not answered.
                me.heartbeat = r.param;
                break;
            case "logout":
                r.ok(new JsonObject());
                detach(store, r.conn);
                break;
            case "update": {
                String name = str(Store.obj(r.param, "user"), "displayName");
                if (name == null || name.isEmpty()) {
                    r.fail(400, "user.displayName is required", null);
                    return;
                }
                me.displayName = name;
                r.ok(store.userJson(me.cubeId));
                r.sync(store.userJson(me.cubeId));
                break;
            }
            case "location":
                me.location = Store.obj(r.param, "location");
                r.ok(obj("name", me.cubeId, "location", me.location));
                break;
            case "sleep":
            case "wakeup":
                r.conn.sleeping = "sleep".equals(r.action);
                r.ok(obj("name", me.cubeId, "deviceId", r.conn.deviceId, "sleeping", r.conn.sleeping));
                break;
            case "query-device": {
                String name = str(r.param, "name");
                if (name == null || !store.users.containsKey(name)) {
                    r.fail(404, "Unknown user: " + name, null);
                    return;
                }
                r.ok(obj("device", obj("name", name, "onlineDevices", store.onlineDevices(name))));
                break;
            }
            case "query-device-by-id": {
                JsonObject device = findDevice(str(r.param, "deviceId"));
                if (device == null) {
                    r.fail(404, "No online device " + str(r.param, "deviceId"), null);
                    return;
                }
                r.ok(obj("device", device));
                break;
            }
            default:
                TalkServer.unknown(r);
        }
    }

    private JsonObject findDevice(String deviceId) {
        for (Store.UserRec u : store.users.values()) {
            for (TalkServer.Conn c : u.conns) {
                if (c.deviceId.equals(deviceId)) {
                    return c.device.deepCopy();
                }
            }
        }
        return null;
    }

    /**
     * The first login of a cubeId keeps its token (so does a device registration); later logins
     * must bring the same token.
     */
    private void login(TalkServer.Request r) {
        String cubeId = str(r.param, "cubeId");
        String token = str(r.param, "token");
        if (cubeId == null || cubeId.isEmpty() || token == null || token.isEmpty()) {
            r.fail(400, "cubeId and token are required", null);
            return;
        }
        Store.UserRec known = store.users.get(cubeId);
        if (known != null && known.token != null && !known.token.equals(token)) {
            r.fail(401, "Token does not match user " + cubeId, null);
            return;
        }
        if (r.conn.cubeId != null) {
            detach(store, r.conn);
        }
        Store.UserRec user = store.user(cubeId);
        if (user.token == null) {
            user.token = token;
            store.tokens.put(token, cubeId);
        }
        String displayName = str(r.param, "displayName");
        if (displayName != null && !displayName.isEmpty()) {
            user.displayName = displayName;
        }
        JsonObject device = Store.obj(r.param, "device");
        device = device != null ? device.deepCopy() : new JsonObject();
        String deviceId = str(device, "deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = "conn-" + r.conn.socket.getPort();
            device.addProperty("deviceId", deviceId);
        }
        device.addProperty("cubeId", cubeId);
        r.conn.cubeId = cubeId;
        r.conn.device = device;
        r.conn.deviceId = deviceId;
        r.conn.sleeping = false;
        user.conns.add(r.conn);
        user.devices.put(deviceId, device);

        long now = Store.now();
        String tag = store.randomHex(8);
        String version = str(r.param, "version");
        JsonObject devices = obj("name", cubeId, "fromDevice", device, "onlineDevices", store.onlineDevices(cubeId));
        JsonObject userJson = store.userJson(cubeId);
        userJson.add("devices", store.onlineDevices(cubeId));
        // No ICE servers run beside this server, so the list is empty; no "ip" either, so the
        // client does not look its location up.
        r.ok(obj("user", userJson, "device", devices, "ICEServers", new JsonArray().toString(), "tag", tag,
                "version", version, "msgToken", store.randomHex(16), "timestamp", now));
        store.push(cubeId, SERVICE, "login-sync", obj("tag", tag, "version", version, "device", devices,
                "user", userJson, "timestamp", String.valueOf(now)), r.conn);
        List<JsonObject> missed = store.missedCalls.remove(cubeId);
        if (missed != null) {
            for (JsonObject call : missed) {
                r.conn.send("SignalingService", "no-answer", 200, "OK", call);
            }
        }
        heartbeat(r.conn, device);
    }

    /**
     * Sends chb to the connection now and every 30 s after, while it stays logged in with the
     * device of that login (a later login on it starts its own round).
     */
    private void heartbeat(TalkServer.Conn conn, JsonObject device) {
        synchronized (store) {
            if (conn.closed || conn.cubeId == null || conn.device != device) {
                return;
            }
            conn.send(SERVICE, "chb", 200, "OK", new JsonObject());
        }
        HEARTBEATS.schedule(() -> heartbeat(conn, device), 30, TimeUnit.SECONDS);
    }

    /**
     * The connection's device goes offline: its calls end, and the user's other devices hear
     * logout-sync.
     */
    static void detach(Store store, TalkServer.Conn conn) {
        String cubeId = conn.cubeId;
        if (cubeId == null) {
            return;
        }
        Store.UserRec user = store.user(cubeId);
        user.conns.remove(conn);
        Calls.connectionGone(store, conn);
        conn.cubeId = null;
        JsonObject devices = obj("name", cubeId, "fromDevice", conn.device, "onlineDevices", store.onlineDevices(cubeId));
        for (TalkServer.Conn c : new ArrayList<>(user.conns)) {
            c.send(SERVICE, "logout-sync", 200, "OK", obj("device", devices));
        }
    }
}
