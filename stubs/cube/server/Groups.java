// Stand-in for the Cube server (which can't be had), written for this project: GroupService.
// Replies carry GroupData {group, from | user, members | masters}; the actor's other devices get
// X-sync and the others the group concerns get X-notify.
package cube.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static cube.server.Store.obj;
import static cube.server.Store.str;

final class Groups implements TalkServer.Handler {

    private final Store store;

    Groups(Store store) {
        this.store = store;
    }

    @Override
    public void handle(TalkServer.Request r) {
        String me = r.me();
        if ("create-group".equals(r.action)) {
            create(r);
            return;
        }
        JsonObject groupParam = Store.obj(r.param, "group");
        if ("update-group".equals(r.action) && groupParam != null && !r.param.has("groupId")) {
            String id = str(groupParam, "groupId") != null ? str(groupParam, "groupId") : str(groupParam, "name");
            r.param.addProperty("groupId", id);
        }
        Room g = Room.find(store, r, Room.GROUP, "groupId");
        if (g == null) {
            return;
        }
        List<String> ids = Store.list(r.param, listKey(r.action));
        String other = str(r.param, "cubeId");
        Set<String> before = g.involved();
        switch (r.action) {
            case "destroy-group":
                if (!me.equals(g.owner)) {
                    r.fail(403, "Only the owner destroys the group", null);
                    return;
                }
                store.rooms.remove(g.id);
                r.done(obj("group", g.toJson(store), "from", store.userJson(me)), before);
                break;
            case "quit-group":
                if (!g.members.containsKey(me) || me.equals(g.owner)) {
                    r.fail(403, me.equals(g.owner) ? "The owner destroys the group instead" : "Not a member", null);
                    return;
                }
                g.members.remove(me);
                g.masters.remove(me);
                r.done(obj("group", g.toJson(store), "from", store.userJson(me)), before);
                break;
            case "add-group-member":
            case "invite-group-member":
                if (!g.members.containsKey(me) || !(g.open || g.isMaster(me)) && r.action.startsWith("add")) {
                    r.fail(403, "Not allowed to add members to group " + g.id, null);
                    return;
                }
                if (r.action.startsWith("add")) {
                    ids.forEach(g::join);
                    r.done(obj("group", g.toJson(store), "user", store.userJson(me), "members", store.usersJson(ids)), g.involved());
                } else {
                    g.invite(ids, me);
                    r.done(obj("group", g.toJson(store), "from", store.userJson(me), "members", store.usersJson(ids)), g.involved());
                }
                break;
            case "remove-group-member":
                if (!g.isMaster(me) || ids.contains(g.owner)) {
                    r.fail(403, "Not allowed to remove these members", null);
                    return;
                }
                for (String id : ids) {
                    g.members.remove(id);
                    g.masters.remove(id);
                }
                r.done(obj("group", g.toJson(store), "user", store.userJson(me), "members", store.usersJson(ids)), before);
                break;
            case "add-group-master":
            case "remove-group-master":
                if (!me.equals(g.owner) || !g.members.keySet().containsAll(ids) || ids.contains(g.owner)) {
                    r.fail(403, "Only the owner names masters, among the members", null);
                    return;
                }
                if (r.action.startsWith("add")) {
                    g.masters.addAll(ids);
                } else {
                    g.masters.removeAll(ids);
                }
                r.done(obj("group", g.toJson(store), "user", store.userJson(me), "masters", store.usersJson(ids)), before);
                break;
            case "update-group":
                if (!g.isMaster(me) || groupParam == null) {
                    r.fail(403, "Only the owner and masters update the group", null);
                    return;
                }
                g.update(groupParam);
                r.done(obj("group", g.toJson(store), "user", store.userJson(me)), before);
                break;
            case "accept-group-invite":
            case "reject-group-invite":
                if (!g.invites.containsKey(me)) {
                    r.fail(403, "Not invited to group " + g.id, null);
                    return;
                }
                if (r.action.startsWith("accept")) {
                    g.join(me);
                } else {
                    g.invites.remove(me);
                }
                r.done(answer(g, me, other), r.action.startsWith("accept") ? g.involved() : masters(g, other));
                break;
            case "apply-join-group":
                if (g.members.containsKey(me)) {
                    r.fail(400, "Already a member of group " + g.id, null);
                    return;
                }
                g.applicants.put(me, Store.now());
                r.done(answer(g, me, g.owner), masters(g, null));
                break;
            case "accept-apply-group":
            case "reject-apply-group":
                if (!g.isMaster(me) || !g.applicants.containsKey(other)) {
                    r.fail(403, "No application of " + other + " for a master to answer", null);
                    return;
                }
                if (r.action.startsWith("accept")) {
                    g.join(other);
                } else {
                    g.applicants.remove(other);
                }
                r.done(answer(g, me, other), r.action.startsWith("accept") ? g.involved() : masters(g, other));
                break;
            default:
                TalkServer.unknown(r);
        }
    }

    private static String listKey(String action) {
        return action.endsWith("-master") ? "masters" : "members";
    }

    /** {group, from: the actor, user: the other party}. */
    private JsonObject answer(Room g, String from, String user) {
        return obj("group", g.toJson(store), "from", store.userJson(from), "user", user != null ? store.userJson(user) : null);
    }

    private static Set<String> masters(Room g, String plus) {
        Set<String> ids = new LinkedHashSet<>(g.masters);
        ids.add(g.owner);
        if (plus != null) {
            ids.add(plus);
        }
        return ids;
    }

    private void create(TalkServer.Request r) {
        JsonObject config = Store.obj(r.param, "group");
        if (config == null) {
            r.fail(400, "group is required", null);
            return;
        }
        String me = r.me();
        Room g = new Room(store.nextId(), Room.GROUP, me, config);
        if (g.type == null) {
            g.type = "normal";
        }
        List<String> masters = Store.list(config, "masters");
        g.masters.addAll(masters);
        List<String> joined = new ArrayList<>(Arrays.asList(me));
        joined.addAll(masters);
        joined.addAll(Store.list(config, "members"));
        joined.forEach(g::join);
        g.invite(Store.list(config, "invites"), me);
        store.rooms.put(g.id, g);
        r.done(obj("group", g.toJson(store), "from", store.userJson(me)), g.involved());
    }
}
