// Stand-in for the Cube server (which can't be had), written for this project: WhiteboardService.
// Replies carry {whiteboard, from, user?, members?}; drawing commands are relayed to the other
// members of the board.
package cube.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static cube.server.Store.obj;
import static cube.server.Store.str;

final class Whiteboards implements TalkServer.Handler {

    private final Store store;

    Whiteboards(Store store) {
        this.store = store;
    }

    @Override
    public void handle(TalkServer.Request r) {
        String me = r.me();
        switch (r.action) {
            case "create-whiteboard":
                create(r);
                return;
            case "vg-cmd-whiteboard":
            case "restrain-whiteboard":
                relay(r);
                return;
            default:
                break;
        }
        Room w = Room.find(store, r, Room.WHITEBOARD, "whiteboardId");
        if (w == null) {
            return;
        }
        Set<String> before = w.involved();
        JsonObject from = store.userJson(me);
        switch (r.action) {
            case "destroy-whiteboard":
                if (!w.isMaster(me)) {
                    r.fail(403, "Only the founder and masters destroy the whiteboard", obj("whiteboard", w.toJson(store)));
                    return;
                }
                store.rooms.remove(w.id);
                r.done(obj("whiteboard", w.toJson(store), "from", from), before);
                break;
            case "join-whiteboard":
                if (!w.members.containsKey(me) && w.isFull()) {
                    r.fail(486, "Whiteboard " + w.id + " is full", obj("whiteboard", w.toJson(store)));
                    return;
                }
                w.join(me);
                r.done(obj("whiteboard", w.toJson(store), "from", from), w.members.keySet());
                break;
            case "quit-whiteboard":
                if (w.members.remove(me) == null) {
                    r.fail(403, "Not on whiteboard " + w.id, obj("whiteboard", w.toJson(store)));
                    return;
                }
                r.done(obj("whiteboard", w.toJson(store), "from", from), before);
                break;
            case "invite-whiteboard": {
                if (!w.members.containsKey(me) && !w.isMaster(me)) {
                    r.fail(403, "Not on whiteboard " + w.id, obj("whiteboard", w.toJson(store)));
                    return;
                }
                List<String> ids = Store.list(r.param, "members");
                w.invite(ids, me);
                r.done(obj("whiteboard", w.toJson(store), "from", from, "members", ids), w.involved());
                break;
            }
            case "accept-whiteboard-invite":
            case "reject-whiteboard-invite": {
                if (w.invites.remove(me) == null) {
                    r.fail(403, "Not invited to whiteboard " + w.id, obj("whiteboard", w.toJson(store)));
                    return;
                }
                String inviter = str(r.param, "cubeId") != null ? str(r.param, "cubeId") : w.founder;
                Set<String> told = new LinkedHashSet<>(w.members.keySet());
                told.add(inviter);
                r.done(obj("whiteboard", w.toJson(store), "from", from, "user", store.userJson(inviter)), told);
                break;
            }
            default:
                TalkServer.unknown(r);
        }
    }

    private void create(TalkServer.Request r) {
        JsonObject config = Store.obj(r.param, "whiteboard");
        if (config == null) {
            r.fail(400, "whiteboard is required", null);
            return;
        }
        String me = r.me();
        Room w = new Room(store.nextId(), Room.WHITEBOARD, me, config);
        if (w.type == null) {
            w.type = "share_wb";
        }
        w.masters.addAll(Store.list(config, "masters"));
        w.join(me);
        Set<String> invited = new LinkedHashSet<>(Store.list(config, "members"));
        invited.addAll(Store.list(config, "invites"));
        w.invite(new ArrayList<>(invited), me);
        store.rooms.put(w.id, w);
        r.done(obj("whiteboard", w.toJson(store), "from", store.userJson(me)), w.involved());
    }

    /**
     * A command drawn on one member's board goes to the others: {whiteboardId, from, command}.
     * The board is the one named in the command, else the one the sender joined last.
     */
    private void relay(TalkServer.Request r) {
        String me = r.me();
        String id = str(r.param, "whiteboardId");
        Room w = id != null ? store.rooms.get(id) : null;
        if (id == null) {
            long last = -1;
            for (Room room : store.rooms.values()) {
                Long joined = room.kind.equals(Room.WHITEBOARD) ? room.members.get(me) : null;
                if (joined != null && joined > last) {
                    last = joined;
                    w = room;
                }
            }
        }
        if (w == null || !w.kind.equals(Room.WHITEBOARD)) {
            r.fail(404, "No whiteboard " + id, null);
            return;
        }
        if (!w.members.containsKey(me)) {
            r.fail(403, "Not on whiteboard " + w.id, null);
            return;
        }
        JsonObject command = r.param.deepCopy();
        command.remove("from");
        r.done(obj("whiteboardId", w.id, "from", store.userJson(me), "command", command), w.members.keySet());
    }
}
