// Stand-in for the Cube server (which can't be had), written for this project: the in-memory state
// that the signaling services, the HTTP API and the pushes share, and the JSON helpers they use.
package cube.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Everything the stand-in server keeps. Callers hold the Store's monitor while they read or change
 * it (TalkServer and HttpApi synchronize on it around each request).
 */
final class Store {

    /** A user: known from a login or a device registration. */
    static final class UserRec {
        final String cubeId;
        String displayName;
        String token;
        JsonObject location;
        /** The param ({code, desc}) of the last chb-ack a device of the user sent. */
        JsonObject heartbeat;
        final List<TalkServer.Conn> conns = new ArrayList<>();
        /** Every device that ever logged in, by deviceId. */
        final Map<String, JsonObject> devices = new LinkedHashMap<>();

        UserRec(String cubeId) {
            this.cubeId = cubeId;
            this.displayName = cubeId;
        }
    }

    /** A stored message: the JSON as pushed, stamped by the server, and who may see it. */
    static final class MsgRec {
        final long sn;
        final JsonObject json;
        final String from;
        /** The peer's cubeId, or the group id for a group message. */
        final String chat;
        final boolean group;
        final Set<String> recipients = new LinkedHashSet<>();
        final Set<String> deletedBy = new LinkedHashSet<>();

        MsgRec(long sn, JsonObject json, String from, String chat, boolean group) {
            this.sn = sn;
            this.json = json;
            this.from = from;
            this.chat = chat;
            this.group = group;
        }

        long timestamp() {
            return lng(obj(json, "time"), "timestamp", 0);
        }

        boolean visibleTo(String cubeId) {
            return (from.equals(cubeId) || recipients.contains(cubeId)) && !deletedBy.contains(cubeId);
        }

        /** The chat as the viewer sees it: the group, or the other party. */
        String chatOf(String viewer) {
            return group || from.equals(viewer) ? chat : from;
        }

        /** A copy for the viewer, with the direction seen from that side. */
        JsonObject viewFor(String viewer) {
            JsonObject copy = json.deepCopy();
            copy.addProperty("direction", from.equals(viewer) ? "Sent" : "Received");
            return copy;
        }
    }

    /** A 1:1 call between caller and callee. */
    static final class CallRec {
        final String caller;
        final String callee;
        final TalkServer.Conn callerConn;
        TalkServer.Conn calleeConn;
        final String sdp;
        final JsonElement ices;
        boolean inCall;

        CallRec(String caller, String callee, TalkServer.Conn callerConn, String sdp, JsonElement ices) {
            this.caller = caller;
            this.callee = callee;
            this.callerConn = callerConn;
            this.sdp = sdp;
            this.ices = ices;
        }

        String peerOf(String cubeId) {
            return caller.equals(cubeId) ? callee : caller;
        }
    }

    /** A sent instruction, kept so feedback reaches its sender. */
    static final class InstructionRec {
        final String sender;
        final JsonObject instruction;
        final long timestamp;

        InstructionRec(String sender, JsonObject instruction, long timestamp) {
            this.sender = sender;
            this.instruction = instruction;
            this.timestamp = timestamp;
        }
    }

    /** One user's settings, shaped like the client's Setting. */
    static final class SettingRec {
        final Map<String, Long> topMap = new LinkedHashMap<>();
        final Map<String, Long> muteMap = new LinkedHashMap<>();
        JsonObject notify;
        JsonObject disturb;
        String deviceToken;
        long updateTime;

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.add("topMap", longMap(topMap));
            json.add("muteMap", longMap(muteMap));
            if (notify != null) {
                json.add("notify", notify);
            }
            if (disturb != null) {
                json.add("disturb", disturb);
            }
            if (deviceToken != null) {
                json.addProperty("deviceToken", deviceToken);
            }
            json.addProperty("updateTime", updateTime);
            return json;
        }
    }

    final Map<String, UserRec> users = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<Long, MsgRec> messages = new LinkedHashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    /** The call each user is in, under both parties' ids. */
    final Map<String, CallRec> calls = new HashMap<>();
    /** Calls made to offline users, told to them as no-answer at their next login. */
    final Map<String, List<JsonObject>> missedCalls = new HashMap<>();
    final Map<Long, InstructionRec> instructions = new HashMap<>();
    final Map<String, InstructionRec> lastInstruction = new HashMap<>();
    final Map<String, SettingRec> settings = new HashMap<>();
    /** Pinned contacts per user: contact cubeId to {name, top, topTimestamp}. */
    final Map<String, Map<String, JsonObject>> tops = new HashMap<>();
    /** Open live channels by name. */
    final Map<String, JsonObject> channels = new LinkedHashMap<>();
    final Files files = new Files(this);

    private final AtomicLong lastId = new AtomicLong(10000);
    private final SecureRandom random = new SecureRandom();

    String nextId() {
        return String.valueOf(lastId.incrementAndGet());
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    UserRec user(String cubeId) {
        return users.computeIfAbsent(cubeId, UserRec::new);
    }

    /** The user a token was given to, or null. */
    String userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    JsonObject userJson(String cubeId) {
        UserRec rec = users.get(cubeId);
        return obj("cubeId", cubeId, "displayName", rec != null ? rec.displayName : cubeId);
    }

    JsonArray usersJson(Collection<String> cubeIds) {
        JsonArray list = new JsonArray();
        for (String id : cubeIds) {
            list.add(userJson(id));
        }
        return list;
    }

    JsonArray onlineDevices(String cubeId) {
        JsonArray list = new JsonArray();
        UserRec rec = users.get(cubeId);
        if (rec != null) {
            for (TalkServer.Conn c : rec.conns) {
                list.add(c.device.deepCopy());
            }
        }
        return list;
    }

    SettingRec setting(String cubeId) {
        return settings.computeIfAbsent(cubeId, k -> new SettingRec());
    }

    /** The message JSONs a user may see, oldest first, in [since, until] and the chat if given. */
    List<MsgRec> visibleMessages(String cubeId, String chat, long since, long until) {
        List<MsgRec> list = new ArrayList<>();
        for (MsgRec m : messages.values()) {
            long t = m.timestamp();
            if (m.visibleTo(cubeId) && t >= since && (until <= 0 || t <= until)
                    && (chat == null || chat.isEmpty() || chat.equals(m.chatOf(cubeId)))) {
                list.add(m);
            }
        }
        list.sort((a, b) -> Long.compare(a.timestamp(), b.timestamp()));
        return list;
    }

    // ---- pushes ----

    /** Sends to every connection of the user except one. */
    void push(String cubeId, String service, String action, JsonObject data, TalkServer.Conn except) {
        push(cubeId, service, action, 200, "OK", data, except);
    }

    void push(String cubeId, String service, String action, int code, String desc, JsonObject data,
              TalkServer.Conn except) {
        UserRec rec = users.get(cubeId);
        if (rec == null) {
            return;
        }
        for (TalkServer.Conn c : rec.conns) {
            if (c != except) {
                c.send(service, action, code, desc, data);
            }
        }
    }

    /** Sends to each of the users (once each) except the one, on all their connections. */
    void pushAll(Collection<String> cubeIds, String except, String service, String action, JsonObject data) {
        for (String id : new LinkedHashSet<>(cubeIds)) {
            if (!id.equals(except)) {
                push(id, service, action, data, null);
            }
        }
    }

    // ---- JSON helpers ----

    /** An object from key/value pairs; a null value is left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) {
                o.add((String) kv[i], toJson(v));
            }
        }
        return o;
    }

    static JsonElement toJson(Object v) {
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        } else if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) {
                a.add(toJson(x));
            }
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static JsonObject longMap(Map<String, Long> map) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Long> e : map.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long lng(JsonObject o, String key, long def) {
        try {
            String s = str(o, key);
            return s == null || s.isEmpty() ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        String s = str(o, key);
        return s == null ? def : "true".equals(s) || "1".equals(s);
    }

    /** Strings of a JSON array, or of a string holding JSON array text; empty when absent. */
    static List<String> list(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return list(e);
    }

    static List<String> list(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonPrimitive()) {
            String text = e.getAsString().trim();
            if (!text.startsWith("[")) {
                if (!text.isEmpty()) {
                    out.add(text);
                }
                return out;
            }
            e = JsonParser.parseString(text);
        }
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (!x.isJsonNull()) {
                    out.add(x.isJsonPrimitive() ? x.getAsString() : x.toString());
                }
            }
        }
        return out;
    }

    /** A page of a list: offset is the 1-based page number. */
    static <T> List<T> page(List<T> all, long offset, long size) {
        if (size <= 0) {
            return all;
        }
        long from = (Math.max(offset, 1) - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList((int) from, (int) Math.min(from + size, all.size())));
    }
}
