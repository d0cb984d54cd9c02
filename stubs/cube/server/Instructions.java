// Stand-in for the Cube server (which can't be had), written for this project: InstructionService.
// An instruction goes to users, group members or devices as go-notify; each target's feedback goes
// back to the sender as feedback-notify with the target's code.
package cube.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static cube.server.Store.obj;

final class Instructions implements TalkServer.Handler {

    private static final String SERVICE = "InstructionService";

    private final Store store;

    Instructions(Store store) {
        this.store = store;
    }

    @Override
    public void handle(TalkServer.Request r) {
        switch (r.action) {
            case "go":
                go(r);
                break;
            case "feedback":
                feedback(r);
                break;
            case "last": {
                Store.InstructionRec last = store.lastInstruction.get(r.me());
                r.ok(last == null ? new JsonObject() : notice(last));
                break;
            }
            default:
                TalkServer.unknown(r);
        }
    }

    private JsonObject notice(Store.InstructionRec rec) {
        return obj("user", store.userJson(rec.sender), "timestamp", String.valueOf(rec.timestamp),
                "instruction", rec.instruction);
    }

    private void go(TalkServer.Request r) {
        JsonObject instruction = Store.obj(r.param, "instruction");
        if (instruction == null) {
            r.fail(400, "instruction is required", null);
            return;
        }
        Set<String> users = new LinkedHashSet<>(Store.list(r.param, "cubeIds"));
        for (String groupId : Store.list(r.param, "groupIds")) {
            Room group = store.rooms.get(groupId);
            if (group == null) {
                r.fail(404, "No group " + groupId, null);
                return;
            }
            users.addAll(group.members.keySet());
        }
        users.remove(r.me());
        List<String> deviceIds = Store.list(r.param, "deviceIds");
        List<TalkServer.Conn> devices = new ArrayList<>();
        for (Store.UserRec u : store.users.values()) {
            for (TalkServer.Conn c : u.conns) {
                if (deviceIds.contains(c.deviceId) && c != r.conn) {
                    devices.add(c);
                }
            }
        }
        if (users.isEmpty() && devices.isEmpty()) {
            r.fail(404, "No one to instruct", null);
            return;
        }
        Store.InstructionRec rec = new Store.InstructionRec(r.me(), instruction, Store.now());
        store.instructions.put(Store.lng(instruction, "sn", 0), rec);
        r.ok(obj("targets", new ArrayList<>(users), "devices", devices.size()));
        for (String id : users) {
            store.lastInstruction.put(id, rec);
            store.push(id, SERVICE, "go-notify", notice(rec), null);
        }
        for (TalkServer.Conn c : devices) {
            store.lastInstruction.put(c.cubeId, rec);
            c.send(SERVICE, "go-notify", 200, "OK", notice(rec));
        }
    }

    private void feedback(TalkServer.Request r) {
        JsonObject feedback = Store.obj(r.param, "feedback");
        long sn = Store.lng(Store.obj(feedback, "instruction"), "sn", 0);
        Store.InstructionRec rec = store.instructions.get(sn);
        if (rec == null) {
            r.fail(404, "No instruction " + sn, null);
            return;
        }
        r.ok(obj("sn", sn));
        JsonArray devices = new JsonArray();
        devices.add(r.conn.device.deepCopy());
        JsonObject user = store.userJson(r.me());
        user.add("devices", devices);
        int code = (int) Store.lng(feedback, "code", 200);
        String desc = Store.str(feedback, "desc");
        store.push(rec.sender, SERVICE, "feedback-notify", code, desc != null ? desc : "OK",
                obj("feedback", feedback, "user", user), null);
    }
}
