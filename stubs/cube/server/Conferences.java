// Stand-in for the Cube server (which can't be had), written for this project: ConferenceService.
// Replies carry {conference, from, user?}; the conference names its SIP host (the address the
// client reached this server at), its number and each party's SIP account in "status", and each
// member's media and control state in the legacy "member" map.
package cube.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static cube.server.Store.obj;
import static cube.server.Store.str;

final class Conferences implements TalkServer.Handler {

    private static final List<String> VOICE_TYPES = Arrays.asList("voice-call", "voice-conference",
            "voice-cisco-conference");

    private final Store store;

    Conferences(Store store) {
        this.store = store;
    }

    @Override
    public void handle(TalkServer.Request r) {
        String me = r.me();
        if ("create-conference".equals(r.action)) {
            create(r);
            return;
        }
        Room c = Room.find(store, r, Room.CONFERENCE, "conferenceId");
        if (c == null) {
            return;
        }
        Set<String> before = c.involved();
        JsonObject from = store.userJson(me);
        switch (r.action) {
            case "destroy-conference":
                if (!c.isMaster(me)) {
                    r.fail(403, "Only the founder and masters destroy the conference", obj("conference", c.toJson(store)));
                    return;
                }
                store.rooms.remove(c.id);
                r.done(obj("conference", c.toJson(store), "from", from), before);
                break;
            case "join-conference":
                if (!c.members.containsKey(me) && c.isFull()) {
                    r.fail(486, "Conference " + c.id + " is full", obj("conference", c.toJson(store)));
                    return;
                }
                c.join(me);
                sipAccount(c, me);
                JsonObject state = obj("joined", true, "canSpeak", true, "canHear", true, "canWatch", true,
                        "hasFloor", false, "kicked", false, "presenter", false, "audioEnabled", false,
                        "videoEnabled", false, "joinTime", c.members.get(me), "deviceId", r.conn.deviceId);
                c.control.put(me, state);
                r.done(obj("conference", c.toJson(store), "from", from), c.members.keySet());
                break;
            case "quit-conference":
                if (!c.members.containsKey(me)) {
                    r.fail(403, "Not in conference " + c.id, obj("conference", c.toJson(store)));
                    return;
                }
                c.members.remove(me);
                c.control.get(me).addProperty("joined", false);
                c.control.get(me).addProperty("quitTime", Store.now());
                r.done(obj("conference", c.toJson(store), "from", from), c.members.keySet());
                break;
            case "invite-conference-member": {
                if (!c.members.containsKey(me) && !c.isMaster(me)) {
                    r.fail(403, "Not in conference " + c.id, obj("conference", c.toJson(store)));
                    return;
                }
                List<String> ids = Store.list(r.param, "members");
                c.invite(ids, me);
                ids.forEach(id -> sipAccount(c, id));
                r.done(obj("conference", c.toJson(store), "from", from), c.involved());
                break;
            }
            case "accept-conference-invite":
            case "reject-conference-invite": {
                if (!c.invites.containsKey(me)) {
                    r.fail(403, "Not invited to conference " + c.id, obj("conference", c.toJson(store)));
                    return;
                }
                c.invites.remove(me);
                String inviter = str(r.param, "cubeId") != null ? str(r.param, "cubeId") : c.founder;
                Set<String> told = new LinkedHashSet<>(c.members.keySet());
                told.add(inviter);
                // As the listeners read it: "from" is the inviter, "user" the invitee who answered.
                r.done(obj("conference", c.toJson(store), "from", store.userJson(inviter), "user", from), told);
                break;
            }
            case "control-conference":
                control(r, c);
                break;
            case "call-conference": {
                if (!c.members.containsKey(me)) {
                    r.fail(403, "Not in conference " + c.id, obj("conference", c.toJson(store)));
                    return;
                }
                boolean enable = Store.bool(r.param, "", true);
                c.control.get(me).addProperty(VOICE_TYPES.contains(c.type) ? "audioEnabled" : "videoEnabled", enable);
                r.done(obj("conference", c.toJson(store), "from", from), c.members.keySet());
                break;
            }
            default:
                TalkServer.unknown(r);
        }
    }

    private void create(TalkServer.Request r) {
        JsonObject config = Store.obj(r.param, "conference");
        if (config == null) {
            r.fail(400, "conference is required", null);
            return;
        }
        String me = r.me();
        Room c = new Room(store.nextId(), Room.CONFERENCE, me, config);
        if (c.type == null) {
            c.type = "voice-conference";
        }
        if (c.maxNumber == 0) {
            c.maxNumber = Store.lng(config, "maxMember", 0);
        }
        c.masters.addAll(Store.list(config, "masters"));
        Set<String> invited = new LinkedHashSet<>(Store.list(config, "members"));
        invited.addAll(Store.list(config, "invites"));
        invited.addAll(Store.list(config, "cubeIds"));
        c.invite(new ArrayList<>(invited), me);
        c.extra.addProperty("number", String.valueOf(8000000 + Long.parseLong(c.id)));
        c.extra.addProperty("host", r.conn.localHost());
        c.extra.addProperty("isMux", Store.bool(config, "isMux", false));
        c.extra.add("status", new JsonObject());
        c.extra.add("presenters", new JsonArray());
        for (String id : c.involved()) {
            sipAccount(c, id);
        }
        store.rooms.put(c.id, c);
        r.done(obj("conference", c.toJson(store), "from", store.userJson(me)), c.involved());
    }

    /** Each party gets a SIP account on the conference host: its cubeId and a fresh password. */
    private void sipAccount(Room c, String cubeId) {
        JsonObject status = c.extra.getAsJsonObject("status");
        if (!status.has(cubeId)) {
            status.add(cubeId, obj("sipName", cubeId, "sipPassword", store.randomHex(8)));
        }
    }

    private void control(TalkServer.Request r, Room c) {
        String me = r.me();
        String controlled = str(r.param, "controlled");
        if (controlled == null || !c.members.containsKey(controlled)) {
            r.fail(404, controlled + " is not in conference " + c.id, obj("conference", c.toJson(store)));
            return;
        }
        if (!c.isMaster(me) && !controlled.equals(me)) {
            r.fail(403, "Only the founder and masters control others", obj("conference", c.toJson(store)));
            return;
        }
        JsonObject state = c.control.get(controlled);
        String action = String.valueOf(str(r.param, "action"));
        switch (action) {
            case "mute":
                if (r.param.has("deaf")) {
                    state.addProperty("canHear", !Store.bool(r.param, "deaf", false));
                }
                if (r.param.has("mute")) {
                    state.addProperty("canSpeak", !Store.bool(r.param, "mute", false));
                }
                break;
            case "vmute":
                state.addProperty("canWatch", !Store.bool(r.param, "vmute", false));
                break;
            case "floor":
                for (JsonObject s : c.control.values()) {
                    s.addProperty("hasFloor", false);
                }
                state.addProperty("hasFloor", true);
                break;
            case "presenter": {
                state.addProperty("presenter", Store.bool(r.param, "presenter", true));
                JsonArray presenters = new JsonArray();
                for (Map.Entry<String, JsonObject> e : c.control.entrySet()) {
                    if (Store.bool(e.getValue(), "presenter", false)) {
                        presenters.add(e.getKey());
                    }
                }
                c.extra.add("presenters", presenters);
                break;
            }
            case "kick":
                c.members.remove(controlled);
                state.addProperty("kicked", true);
                state.addProperty("joined", false);
                break;
            case "audio":
            case "video":
                state.addProperty(action + "Enabled", true);
                break;
            default:
                r.fail(400, "Unknown control action " + action, obj("conference", c.toJson(store)));
                return;
        }
        Set<String> told = new LinkedHashSet<>(c.members.keySet());
        told.add(controlled);
        r.done(obj("conference", c.toJson(store), "from", store.userJson(me)), told);
    }
}
