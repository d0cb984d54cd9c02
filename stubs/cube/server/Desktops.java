// Stand-in for the Cube server (which can't be had), written for this project: ShareDesktopService.
// The SDK is the viewer side; a sharer (any talk client, e.g. a test) announces its desktop with
// create-sd {sd: {displayName, host?, sharePort, receivePort, bindGroupId?, members[]}} and ends
// it with destroy-sd {desktopId}. Replies carry {sd, from | user}.
package cube.server;

import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

import static cube.server.Store.obj;
import static cube.server.Store.str;

final class Desktops implements TalkServer.Handler {

    private final Store store;

    Desktops(Store store) {
        this.store = store;
    }

    @Override
    public void handle(TalkServer.Request r) {
        String me = r.me();
        if ("create-sd".equals(r.action)) {
            create(r);
            return;
        }
        Room d = Room.find(store, r, Room.DESKTOP, "desktopId");
        if (d == null) {
            return;
        }
        Set<String> before = d.involved();
        JsonObject from = store.userJson(me);
        switch (r.action) {
            case "destroy-sd":
                if (!me.equals(d.owner)) {
                    r.fail(403, "Only the sharer ends the shared desktop", null);
                    return;
                }
                store.rooms.remove(d.id);
                r.done(obj("sd", d.toJson(store), "from", from), before);
                break;
            case "invite-sd":
                if (!d.members.containsKey(me)) {
                    r.fail(403, "Not in shared desktop " + d.id, null);
                    return;
                }
                d.invite(Store.list(r.param, "members"), me);
                r.done(obj("sd", d.toJson(store), "user", from), d.involved());
                break;
            case "accept-sd-invite":
            case "reject-sd-invite": {
                if (d.invites.remove(me) == null) {
                    r.fail(403, "Not invited to shared desktop " + d.id, null);
                    return;
                }
                String inviter = str(r.param, "cubeId") != null ? str(r.param, "cubeId") : d.owner;
                Set<String> told = new LinkedHashSet<>(d.members.keySet());
                told.add(inviter);
                r.done(obj("sd", d.toJson(store), "from", from, "user", store.userJson(inviter)), told);
                break;
            }
            case "join-sd":
                if (!d.members.containsKey(me) && d.isFull()) {
                    r.fail(486, "Shared desktop " + d.id + " is full", null);
                    return;
                }
                d.join(me);
                r.done(obj("sd", d.toJson(store), "from", from), d.members.keySet());
                break;
            case "quit-sd":
                if (d.members.remove(me) == null) {
                    r.fail(403, "Not in shared desktop " + d.id, null);
                    return;
                }
                r.done(obj("sd", d.toJson(store), "from", from), before);
                break;
            default:
                TalkServer.unknown(r);
        }
    }

    private void create(TalkServer.Request r) {
        JsonObject config = Store.obj(r.param, "sd");
        if (config == null || Store.lng(config, "sharePort", 0) <= 0) {
            r.fail(400, "sd with a sharePort is required", null);
            return;
        }
        String me = r.me();
        Room d = new Room(store.nextId(), Room.DESKTOP, me, config);
        if (d.type == null) {
            d.type = "share_desktop";
        }
        String host = str(config, "host");
        d.extra.addProperty("host", host != null ? host : r.conn.socket.getInetAddress().getHostAddress());
        d.extra.addProperty("sharePort", Store.lng(config, "sharePort", 0));
        d.extra.addProperty("receivePort", Store.lng(config, "receivePort", Store.lng(config, "sharePort", 0)));
        d.join(me);
        d.invite(Store.list(config, "members"), me);
        store.rooms.put(d.id, d);
        r.done(obj("sd", d.toJson(store), "from", store.userJson(me)), d.involved());
    }
}
