// Stand-in for the Cube server (which can't be had), written for this project: a group-like
// record. Groups, conferences, whiteboards and shared desktops are all groups of users on the
// wire (the client's models extend Group), so one record serves the four.
package cube.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static cube.server.Store.obj;
import static cube.server.Store.str;

final class Room {

    static final String GROUP = "group";
    static final String CONFERENCE = "conference";
    static final String WHITEBOARD = "whiteboard";
    static final String DESKTOP = "desktop";

    final String id;
    final String kind;
    String type;
    String displayName;
    String avatar;
    String founder;
    String owner;
    String bindGroupId;
    boolean open;
    long created;
    long expired;
    long maxNumber;
    final Set<String> masters = new LinkedHashSet<>();
    /** Joined users and when they joined. */
    final Map<String, Long> members = new LinkedHashMap<>();
    /** Invited users and when they were invited. */
    final Map<String, Long> invites = new LinkedHashMap<>();
    /** Users asking to join a group, and when. */
    final Map<String, Long> applicants = new LinkedHashMap<>();
    /** Kind-specific fields written as they are (conference number, host, desktop ports ...). */
    final JsonObject extra = new JsonObject();
    /** Conference: each member's media and control state, by cubeId. */
    final Map<String, JsonObject> control = new LinkedHashMap<>();

    Room(String id, String kind, String founder, JsonObject config) {
        this.id = id;
        this.kind = kind;
        this.founder = founder;
        this.owner = founder;
        this.created = Store.now();
        this.masters.add(founder);
        if (config != null) {
            update(config);
        }
    }

    /** Takes the editable fields present in a GroupConfig / Group JSON. */
    void update(JsonObject c) {
        type = str(c, "type") != null ? str(c, "type") : type;
        String name = str(c, "displayName") != null ? str(c, "displayName") : str(c, "name");
        displayName = name != null ? name : displayName;
        avatar = str(c, "avatar") != null ? str(c, "avatar") : avatar;
        bindGroupId = str(c, "bindGroupId") != null ? str(c, "bindGroupId") : bindGroupId;
        open = Store.bool(c, c.has("isOpen") ? "isOpen" : "open", open);
        expired = Store.lng(c, "expired", expired);
        maxNumber = Store.lng(c, "maxNumber", maxNumber);
    }

    /** The room of this kind named by the request's param key, or null after answering 404. */
    static Room find(Store store, TalkServer.Request r, String kind, String key) {
        String id = str(r.param, key);
        Room room = id != null ? store.rooms.get(id) : null;
        if (room == null || !room.kind.equals(kind)) {
            r.fail(404, "No " + kind + " " + id, null);
            return null;
        }
        return room;
    }

    boolean isMaster(String cubeId) {
        return cubeId.equals(owner) || masters.contains(cubeId);
    }

    boolean isFull() {
        return maxNumber > 0 && members.size() >= maxNumber;
    }

    void invite(List<String> ids, String except) {
        for (String id : ids) {
            if (!id.equals(except) && !members.containsKey(id)) {
                invites.put(id, Store.now());
            }
        }
    }

    void join(String cubeId) {
        invites.remove(cubeId);
        applicants.remove(cubeId);
        members.putIfAbsent(cubeId, Store.now());
    }

    /** Everyone the room concerns: owner, masters, members, invitees. */
    Set<String> involved() {
        Set<String> all = new LinkedHashSet<>();
        all.add(owner);
        all.addAll(masters);
        all.addAll(members.keySet());
        all.addAll(invites.keySet());
        return all;
    }

    private JsonObject member(Store store, String cubeId, String role, Long joinTime, Long inviteTime) {
        JsonObject m = store.userJson(cubeId);
        m.addProperty("role", role);
        if (joinTime != null) {
            m.addProperty("joinTime", joinTime);
        }
        if (inviteTime != null) {
            m.addProperty("inviteTime", inviteTime);
        }
        return m;
    }

    private String role(String cubeId) {
        return cubeId.equals(owner) ? "OWNER" : masters.contains(cubeId) ? "MASTER" : "MEMBER";
    }

    JsonObject toJson(Store store) {
        JsonArray masterList = new JsonArray();
        for (String id : masters) {
            masterList.add(member(store, id, role(id), members.get(id), null));
        }
        JsonArray memberList = new JsonArray();
        for (Map.Entry<String, Long> e : members.entrySet()) {
            memberList.add(member(store, e.getKey(), role(e.getKey()), e.getValue(), null));
        }
        JsonArray inviteList = new JsonArray();
        for (Map.Entry<String, Long> e : invites.entrySet()) {
            inviteList.add(member(store, e.getKey(), "GUEST", null, e.getValue()));
        }
        JsonObject json = obj("groupId", id, "displayName", displayName, "avatar", avatar, "founder", founder,
                "owner", owner, "bindGroupId", bindGroupId, "open", open, "type", type, "created", created,
                "expired", expired, "maxNumber", maxNumber, "masters", masterList, "members", memberList,
                "invites", inviteList);
        switch (kind) {
            case CONFERENCE:
                json.addProperty("conferenceId", id);
                JsonObject states = new JsonObject();
                for (Map.Entry<String, JsonObject> e : control.entrySet()) {
                    states.add(e.getKey(), e.getValue());
                }
                json.add("member", states);
                break;
            case WHITEBOARD:
                json.addProperty("whiteboardId", id);
                json.add("whiteboardSlides", new JsonArray());
                break;
            case DESKTOP:
                json.addProperty("desktopId", id);
                json.add("sdMembers", memberList);
                json.add("config", obj("displayName", displayName, "type", type, "bindGroupId", bindGroupId));
                break;
            default:
                break;
        }
        for (Map.Entry<String, JsonElement> e : extra.entrySet()) {
            json.add(e.getKey(), e.getValue());
        }
        return json;
    }
}
