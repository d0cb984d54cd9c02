// Stand-in for the Cube server (which can't be had), written for this project: MessageService
// (push, recall, delete, offline sync and pull) and the contact pinning sent over it.
package cube.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static cube.server.Store.lng;
import static cube.server.Store.obj;
import static cube.server.Store.str;

final class Messages implements TalkServer.Handler {

    private static final String SERVICE = "MessageService";

    /** MessageStatus.Succeed of the client: what every stored message is. */
    private static final int SUCCEED = 3;

    private final Store store;

    Messages(Store store) {
        this.store = store;
    }

    @Override
    public void handle(TalkServer.Request r) {
        switch (r.action) {
            case "push":
                push(r);
                break;
            case "recall":
                recall(r);
                break;
            case "delete": {
                Store.MsgRec m = store.messages.get(lng(r.param, "sn", 0));
                if (m == null || !m.visibleTo(r.me())) {
                    r.fail(404, "No message " + str(r.param, "sn"), null);
                    return;
                }
                m.deletedBy.add(r.me());
                r.ok(obj("sn", m.sn));
                break;
            }
            case "message-sync": {
                long offset = lng(r.param, "offset", 1);
                JsonArray sns = snList(store, r.me(), str(r.param, "chartId"), lng(r.param, "since", 0),
                        lng(r.param, "until", 0), offset, lng(r.param, "count", 0));
                r.ok(obj("identifier", "sync-" + store.nextId(), "pageTotal", 1, "pageCurrent", 1, "sns", sns,
                        "page", obj("syncType", "simple", "since", lng(r.param, "since", 0),
                                "until", lng(r.param, "until", 0), "offset", offset, "count", sns.size())));
                break;
            }
            case "message-pull":
                r.ok(obj("identifier", "pull-" + store.nextId(), "pageTotal", 1, "pageCurrent", 1,
                        "messages", pull(store, r.me(), Store.list(r.param, "sns"))));
                break;
            case "update-top":
                updateTop(r);
                break;
            default:
                TalkServer.unknown(r);
        }
    }

    /** {sn, timestamp} of the messages the user may see, one page (offset counts pages from 1). */
    static JsonArray snList(Store store, String me, String chat, long since, long until, long offset, long count) {
        JsonArray sns = new JsonArray();
        for (Store.MsgRec m : Store.page(store.visibleMessages(me, chat, since, until), offset, count)) {
            sns.add(obj("sn", m.sn, "timestamp", m.timestamp()));
        }
        return sns;
    }

    /** The messages among sns that the user may see, as that user sees them. */
    static JsonArray pull(Store store, String me, List<String> sns) {
        JsonArray list = new JsonArray();
        for (String sn : sns) {
            Store.MsgRec m = store.messages.get(Long.valueOf(sn));
            if (m != null && m.visibleTo(me)) {
                list.add(m.viewFor(me));
            }
        }
        return list;
    }

    private void push(TalkServer.Request r) {
        JsonObject msg = Store.obj(r.param, "message");
        if (msg == null || str(msg, "type") == null) {
            r.fail(400, "message with a type is required", null);
            return;
        }
        msg = msg.deepCopy();
        String me = r.me();
        long sn = lng(msg, "sn", 0);
        Store.MsgRec known = store.messages.get(sn);
        if (known != null) {
            // A resent message: answered again, not delivered twice.
            if (known.from.equals(me)) {
                r.ok(known.viewFor(me));
            } else {
                r.fail(409, "Serial number " + sn + " belongs to another message", msg);
            }
            return;
        }
        if (sn <= 0) {
            sn = Long.parseLong(store.nextId());
            msg.addProperty("sn", sn);
        }
        String groupId = groupOf(msg);
        String to = str(Store.obj(msg, "to"), "name");
        Set<String> recipients = new LinkedHashSet<>();
        if (groupId != null) {
            Room room = store.rooms.get(groupId);
            if (room == null) {
                r.fail(404, "No group " + groupId, msg);
                return;
            }
            if (!room.members.containsKey(me)) {
                r.fail(403, "Not a member of group " + groupId, msg);
                return;
            }
            recipients.addAll(room.members.keySet());
        } else if (to == null || to.isEmpty()) {
            r.fail(400, "No receiver", msg);
            return;
        } else {
            recipients.add(to);
        }
        recipients.remove(me);
        List<String> tos = Store.list(msg, "tos");
        if (!tos.isEmpty()) {
            recipients.retainAll(tos);
        }

        long now = Store.now();
        JsonObject from = Store.obj(msg, "from");
        if (from == null) {
            from = new JsonObject();
            msg.add("from", from);
        }
        if (!Store.bool(msg, "anonymous", false)) {
            from.addProperty("name", me);
        }
        if (str(from, "displayName") == null) {
            from.addProperty("displayName", store.user(me).displayName);
        }
        JsonObject time = Store.obj(msg, "time");
        if (time == null) {
            time = new JsonObject();
            msg.add("time", time);
        }
        time.addProperty("timestamp", now);
        time.addProperty("update", now);
        msg.addProperty("status", SUCCEED);
        msg.remove("direction");
        JsonObject device = r.conn.device.deepCopy();
        device.remove("cubeId");
        msg.add("device", device);

        Store.MsgRec rec = new Store.MsgRec(sn, msg, me, groupId != null ? groupId : to, groupId != null);
        rec.recipients.addAll(recipients);
        if ("receipt".equals(str(msg, "type"))) {
            // Receipts are not kept: they mark what the peer sent to the reader as read.
            if (groupId == null) {
                markReceipted(me, to, now);
            }
        } else {
            store.messages.put(sn, rec);
        }
        r.ok(rec.viewFor(me));
        r.sync(rec.viewFor(me));
        for (String id : recipients) {
            store.push(id, SERVICE, "push-notify", rec.viewFor(id), null);
        }
    }

    private static String groupOf(JsonObject msg) {
        JsonElement g = msg.get("group");
        String id = null;
        if (g != null && g.isJsonObject()) {
            id = str(g.getAsJsonObject(), "groupId");
            if (id == null) {
                id = str(g.getAsJsonObject(), "name");
            }
        } else if (g != null && g.isJsonPrimitive()) {
            id = g.getAsString();
        }
        return id == null || id.isEmpty() ? null : id;
    }

    /** The messages author sent to reader up to the time become receipted. */
    private void markReceipted(String reader, String author, long until) {
        for (Store.MsgRec m : store.messages.values()) {
            if (!m.group && m.from.equals(author) && m.chat.equals(reader) && m.timestamp() <= until
                    && !Store.bool(m.json, "receipted", false)) {
                m.json.addProperty("receipted", true);
                Store.obj(m.json, "time").addProperty("update", until);
            }
        }
    }

    private void recall(TalkServer.Request r) {
        Store.MsgRec m = store.messages.get(lng(r.param, "sn", 0));
        if (m == null || !m.visibleTo(r.me())) {
            r.fail(404, "No message " + str(r.param, "sn"), null);
            return;
        }
        if (!m.from.equals(r.me())) {
            r.fail(403, "Only the sender recalls a message", null);
            return;
        }
        if (lng(m.json, "recall", 0) == 0) {
            long now = Store.now();
            m.json.addProperty("recall", now);
            Store.obj(m.json, "time").addProperty("update", now);
        }
        r.ok(m.viewFor(r.me()));
        r.sync(m.viewFor(r.me()));
        for (String id : m.recipients) {
            store.push(id, SERVICE, "recall-notify", m.viewFor(id), null);
        }
    }

    /**
     * The client listens for the answer under ContactService (ContactManager), so the answer and
     * the push to the user's other devices go there.
     */
    private void updateTop(TalkServer.Request r) {
        String name = str(r.param, "name");
        if (name == null || name.isEmpty()) {
            r.conn.send("ContactService", "update-top-ack", 400, "name is required", null);
            return;
        }
        Map<String, JsonObject> mine = store.tops.computeIfAbsent(r.me(), k -> new LinkedHashMap<>());
        JsonObject top = obj("name", name, "top", lng(r.param, "top", 0) != 0 ? 1 : 0, "topTimestamp", Store.now());
        mine.put(name, top);
        r.conn.send("ContactService", "update-top-ack", 200, "OK", top);
        store.push(r.me(), "ContactService", "update-top", top, r.conn);
    }
}
