// Stand-in for the Cube server (which can't be had), written for this project: SignalingService,
// the 1:1 call signaling. The server relays offers, answers, candidates and media consults between
// the two parties and keeps which device of each is in the call.
package cube.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import static cube.server.Store.obj;
import static cube.server.Store.str;

final class Calls implements TalkServer.Handler {

    private static final String SERVICE = "SignalingService";

    private final Store store;

    Calls(Store store) {
        this.store = store;
    }

    @Override
    public void handle(TalkServer.Request r) {
        String me = r.me();
        switch (r.action) {
            case "invite":
                invite(r);
                return;
            case "try-reinvite": {
                // A ringing call to this user is offered again to the device that asks.
                Store.CallRec call = store.calls.get(me);
                boolean again = call != null && !call.inCall && call.callee.equals(me);
                r.ok(obj("reinvited", again));
                if (again) {
                    r.conn.send(SERVICE, "invite-notify", 200, "OK", inviteData(call));
                }
                return;
            }
            case "try-reinvite-conference": {
                int joined = 0;
                for (Room room : store.rooms.values()) {
                    joined += room.kind.equals(Room.CONFERENCE) && room.members.containsKey(me) ? 1 : 0;
                }
                r.ok(obj("conferences", joined));
                return;
            }
            case "consult": {
                Room conference = store.rooms.get(str(r.param, "cubeId"));
                if (conference != null && conference.members.containsKey(me)) {
                    r.done(obj("user", store.userJson(me), "consult", Store.obj(r.param, "consult")),
                            conference.members.keySet());
                    return;
                }
                break;
            }
            default:
                break;
        }
        String peer = str(r.param, "cubeId");
        Store.CallRec call = store.calls.get(me);
        if (call == null || peer == null || !peer.equals(call.peerOf(me))) {
            r.fail(404, "No call with " + peer, null);
            return;
        }
        JsonObject meJson = store.userJson(me);
        switch (r.action) {
            case "answer":
                if (!call.callee.equals(me) || call.inCall) {
                    r.fail(400, "No ringing call from " + peer + " to answer", null);
                    return;
                }
                call.inCall = true;
                call.calleeConn = r.conn;
                r.ok(obj("user", store.userJson(peer)));
                r.sync(obj("user", store.userJson(peer)));
                call.callerConn.send(SERVICE, "answer-notify", 200, "OK", obj("user", meJson, "sdp", str(r.param, "sdp")));
                break;
            case "cancel":
            case "bye":
                end(call);
                r.ok(obj("user", store.userJson(peer)));
                r.sync(obj("user", store.userJson(peer)));
                tellPeer(call, me, r.action + "-notify", obj("user", meJson));
                break;
            case "candidate":
                r.ok(obj("user", store.userJson(peer)));
                tellPeer(call, me, "candidate-notify", obj("user", meJson, "candidate", Store.obj(r.param, "candidate")));
                break;
            case "consult":
                r.ok(obj("user", store.userJson(peer)));
                tellPeer(call, me, "consult-notify", obj("user", meJson, "consult", Store.obj(r.param, "consult")));
                break;
            default:
                TalkServer.unknown(r);
        }
    }

    private JsonObject inviteData(Store.CallRec call) {
        return obj("user", store.userJson(call.caller), "sdp", call.sdp, "ices", call.ices);
    }

    private void invite(TalkServer.Request r) {
        String me = r.me();
        String callee = str(r.param, "cubeId");
        String sdp = str(r.param, "sdp");
        if (callee == null || sdp == null || callee.equals(me)) {
            r.fail(400, "cubeId of another user and sdp are required", null);
            return;
        }
        Store.CallRec mine = store.calls.get(me);
        if (mine != null && !mine.inCall && mine.caller.equals(callee)) {
            // The callee is calling me at the same time: I get their offer to answer.
            r.fail(1402, "Callee is calling you", obj("user", store.userJson(callee), "sdp", mine.sdp));
            return;
        }
        if (mine != null) {
            r.fail(486, "Already in a call", null);
            return;
        }
        Store.UserRec peer = store.users.get(callee);
        if (peer == null) {
            r.fail(404, "Unknown user " + callee, null);
            return;
        }
        if (store.calls.containsKey(callee)) {
            r.fail(486, "Busy here: " + callee + " is in a call", obj("user", store.userJson(callee)));
            return;
        }
        if (peer.conns.isEmpty()) {
            store.missedCalls.computeIfAbsent(callee, k -> new ArrayList<>()).add(obj("caller", me,
                    "displayName", store.user(me).displayName, "isVideo", sdp.contains("m=video")));
            r.fail(480, "Temporarily unavailable: " + callee + " is offline", obj("user", store.userJson(callee)));
            return;
        }
        Store.CallRec call = new Store.CallRec(me, callee, r.conn, sdp, r.param.get("ices"));
        store.calls.put(me, call);
        store.calls.put(callee, call);
        r.ok(obj("user", store.userJson(callee)));
        r.sync(obj("user", store.userJson(callee)));
        store.push(callee, SERVICE, "invite-notify", inviteData(call), null);
    }

    /** The other party's devices in the call: the answering one, or all of the callee's while ringing. */
    private void tellPeer(Store.CallRec call, String me, String action, JsonObject data) {
        if (call.caller.equals(me) && call.calleeConn == null) {
            store.push(call.callee, SERVICE, action, data, null);
        } else {
            (call.caller.equals(me) ? call.calleeConn : call.callerConn).send(SERVICE, action, 200, "OK", data);
        }
    }

    private static void end(Store store, Store.CallRec call) {
        store.calls.remove(call.caller, call);
        store.calls.remove(call.callee, call);
    }

    private void end(Store.CallRec call) {
        end(store, call);
    }

    /** A device in a call went offline: the call ends and the other party hears bye or cancel. */
    static void connectionGone(Store store, TalkServer.Conn conn) {
        Store.CallRec call = store.calls.get(conn.cubeId);
        if (call == null || (call.callerConn != conn && call.calleeConn != conn
                && !(call.callee.equals(conn.cubeId) && !call.inCall && store.user(call.callee).conns.isEmpty()))) {
            return;
        }
        end(store, call);
        String action = call.inCall ? "bye-notify" : "cancel-notify";
        JsonObject data = obj("user", store.userJson(conn.cubeId));
        if (conn.cubeId.equals(call.caller)) {
            if (call.calleeConn != null) {
                call.calleeConn.send(SERVICE, action, 200, "OK", data);
            } else {
                store.push(call.callee, SERVICE, action, data, null);
            }
        } else {
            call.callerConn.send(SERVICE, action, 200, "OK", data);
        }
    }
}
