// Stand-in for the Cube server (which can't be had), written for this project: the HTTP API, file
// and storage endpoints and device registration, over HTTPS on one loopback
// port. Answers are ResultData JSON {state:{code, desc}, data} computed from the shared Store.
package cube.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import static cube.server.Store.obj;

final class HttpApi {

    /** A refusal: the code and desc go into the answer's state. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    /** One request's form (or multipart text) fields, the user its token names, its host. */
    private static final class Req {
        final Map<String, String> form;
        final String host;
        String me;
        boolean cutByPause;

        Req(Map<String, String> form, String host) {
            this.form = form;
            this.host = host;
        }

        String get(String key) {
            return form.get(key);
        }

        long num(String key, long def) {
            try {
                String v = form.get(key);
                return v == null || v.isEmpty() ? def : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, key + " is not a number: " + form.get(key));
            }
        }

        List<String> list(String key) {
            String v = form.get(key);
            try {
                return v == null ? new ArrayList<>() : Store.list(new JsonPrimitive(v));
            } catch (RuntimeException e) {
                throw new ApiError(400, key + " is not a JSON array: " + v);
            }
        }
    }

    private final Store store;
    private HttpsServer server;
    private ExecutorService pool;

    HttpApi(Store store) {
        this.store = store;
    }

    int start(int port, SSLContext ssl) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cube-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        String host = ex.getRequestHeaders().getFirst("Host");
        try {
            if (path.startsWith("/v3/file/data/")) {
                download(ex, path.substring("/v3/file/data/".length()));
                return;
            }
            int[] cut = {-1};
            byte[] body = path.equals("/v3/file/upload") ? readUpload(ex.getRequestBody(), cut)
                    : readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
            byte[] file = null;
            if (type.startsWith("multipart/form-data")) {
                file = parseMultipart(body, type, form);
                if (file != null && cut[0] >= 0) {
                    // Paused while the file arrived: only the bytes read before the pause count.
                    int offset = Integer.parseInt(form.get(FILE_OFFSET));
                    file = Arrays.copyOf(file, Math.max(0, Math.min(file.length, cut[0] - offset)));
                }
            } else {
                form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            Req req = new Req(form, host);
            req.cutByPause = cut[0] >= 0;
            JsonElement data;
            synchronized (store) {
                data = route(path, req, file);
            }
            respond(ex, 200, result(200, "OK", data));
        } catch (ApiError e) {
            respond(ex, e.code == 404 && e.getMessage().startsWith("No endpoint") ? 404 : 200,
                    result(e.code, e.getMessage(), null));
        } catch (RuntimeException e) {
            System.out.println("cube server: " + path + " failed: " + e);
            respond(ex, 500, result(500, "Server error: " + e, null));
        }
    }

    private static JsonObject result(int code, String desc, JsonElement data) {
        return obj("state", obj("code", code, "desc", desc), "data", data);
    }

    private void user(Req r) {
        r.me = store.userOfToken(r.get("token"));
        if (r.me == null) {
            throw new ApiError(401, "Unauthorized: unknown token");
        }
    }

    private JsonElement route(String path, Req r, byte[] file) {
        Files files = store.files;
        if (path.endsWith("/device/register")) {
            return register(r);
        }
        switch (path) {
            case "/recent/message/top/list": {
                JsonArray recents = new JsonArray();
                for (JsonObject top : store.tops.getOrDefault(r.get("master"), new HashMap<>()).values()) {
                    if (Store.lng(top, "top", 0) == 1) {
                        recents.add(top);
                    }
                }
                return obj("recents", recents);
            }
            case "/live/channel/open":
            case "/live/channel/close":
                return channel(path.endsWith("open"), r);
            default:
                break;
        }
        user(r);
        switch (path) {
            case "/v3/message/sync": {
                JsonArray sns = Messages.snList(store, r.me, r.get("chatId"), r.num("since", 0), r.num("until", 0),
                        r.num("offset", 1), r.num("count", 0));
                return obj("page", obj("since", r.num("since", 0), "until", r.num("until", 0), "offset", r.num("offset", 1),
                        "count", sns.size(), "total", store.visibleMessages(r.me, r.get("chatId"), r.num("since", 0),
                                r.num("until", 0)).size()), "messages", sns);
            }
            case "/v3/message/pull":
                return Messages.pull(store, r.me, r.list("sns"));
            case "/v3/history/messages": {
                List<Store.MsgRec> all = store.visibleMessages(r.me, r.get("chatId"), r.num("since", 0), r.num("until", 0));
                JsonArray messages = new JsonArray();
                for (Store.MsgRec m : Store.page(all, r.num("offset", 1), r.num("count", 0))) {
                    messages.add(m.viewFor(r.me));
                }
                return obj("user", obj("cubeId", r.get("chatId")), "page", obj("since", r.num("since", 0),
                        "until", r.num("until", 0), "offset", r.num("offset", 1), "count", messages.size(),
                        "total", all.size()), "messages", messages);
            }
            case "/v3/users/groups/sync": {
                List<Room> mine = rooms(Room.GROUP, r.get("cubeId") != null ? r.get("cubeId") : r.me, true);
                List<Room> page = Store.page(mine, r.num("offset", 1), r.num("limit", 0));
                return obj("groups", json(page), "page", obj("total", mine.size(), "count", page.size(),
                        "offset", r.num("offset", 1)));
            }
            case "/v3/groups":
                return obj("groups", json(byIds(Room.GROUP, r.list("groupIds"))));
            case "/v3/sd":
                return obj("sds", json(byIds(Room.DESKTOP, r.list("desktopIds"))));
            case "/v3/sd/sync": {
                List<Room> mine = rooms(Room.DESKTOP, r.get("cubeId") != null ? r.get("cubeId") : r.me, false);
                return obj("data", obj("sds", json(Store.page(mine, r.num("offset", 1), r.num("limit", 0)))));
            }
            case "/v3/conference/query":
            case "/v3/conference/sync":
            case "/v3/conference/queryByGroupId":
                return obj("conferences", json(conferences(r)));
            case "/v3/whiteboard/users/sync": {
                List<Room> mine = rooms(Room.WHITEBOARD, r.get("cubeId") != null ? r.get("cubeId") : r.me, false);
                return obj("whiteboards", json(Store.page(mine, r.num("offset", 1), r.num("count", 0))));
            }
            case "/v3/whiteboard/sync": {
                List<String> groups = r.list("groupIds");
                List<Room> found = new ArrayList<>();
                for (Room w : rooms(Room.WHITEBOARD, null, false)) {
                    if ((groups.contains(w.id) || groups.contains(w.bindGroupId))
                            && (r.get("whiteboardType") == null || r.get("whiteboardType").equals(w.type))) {
                        found.add(w);
                    }
                }
                return obj("whiteboards", json(found));
            }
            case "/v3/query":
                return store.setting(r.me).toJson();
            case "/v3/file/mkdir":
                return files.mkdir(r.me, r.get("name"), r.get("parentId"), (int) r.num("permission", 0));
            case "/v3/file/delete":
                return files.delete(r.me, r.list("fileIds"));
            case "/v3/file/rename":
                return files.rename(r.me, r.get("fileId"), r.get("name"));
            case "/v3/file/move":
            case "/v3/file/copy":
                return files.move(r.me, r.list("fileIds"), r.get("parentId"), path.endsWith("copy"));
            case "/v3/file/list":
                return files.list(r.me, r.get("parentId"), r.num("offset", 1), r.num("limit", 0));
            case "/v3/file/search":
                return files.search(r.me, r.get("keyword"), r.num("offset", 1), r.num("limit", 0));
            case "/v3/file/info":
                return files.info(r.me, r.list("fileIds"));
            case "/v3/file/createUpload":
                return files.createUpload(r.me, r.get("name"), r.get("parentId"), (int) r.num("permission", 0),
                        r.get("md5"), r.num("size", -1));
            case "/v3/file/progress":
                return files.progress(r.me, r.get("fileId"));
            case "/v3/file/upload":
                return files.upload(r.me, r.get("fileId"), file, "https://" + r.host, r.cutByPause);
            case "/v3/file/pause":
                return files.pause(r.me, r.get("fileId"));
            case "/v3/file/cancel":
                return files.cancel(r.me, r.get("fileId"));
            default:
                throw new ApiError(404, "No endpoint " + path);
        }
    }

    private JsonArray json(List<Room> rooms) {
        JsonArray list = new JsonArray();
        for (Room room : rooms) {
            list.add(room.toJson(store));
        }
        return list;
    }

    /** Rooms of a kind that concern the user (joined only, or also as invitee); all when cubeId is null. */
    private List<Room> rooms(String kind, String cubeId, boolean joined) {
        List<Room> list = new ArrayList<>();
        for (Room room : store.rooms.values()) {
            if (room.kind.equals(kind) && (cubeId == null
                    || (joined ? room.members.containsKey(cubeId) : room.involved().contains(cubeId)))) {
                list.add(room);
            }
        }
        return list;
    }

    private List<Room> byIds(String kind, List<String> ids) {
        List<Room> list = new ArrayList<>();
        for (String id : ids) {
            Room room = store.rooms.get(id);
            if (room != null && room.kind.equals(kind)) {
                list.add(room);
            }
        }
        return list;
    }

    /**
     * Conferences named by id or (bound) group id; without those, the ones that concern cubeId
     * (else the requester); then of the given types only.
     */
    private List<Room> conferences(Req r) {
        List<String> ids = r.list("conferenceIds");
        List<String> groups = r.list("groupIds");
        groups.addAll(r.list("groupId"));
        List<String> types = r.list("conferenceType");
        String cubeId = r.get("cubeId") != null ? r.get("cubeId") : r.me;
        List<Room> list = new ArrayList<>();
        for (Room c : rooms(Room.CONFERENCE, null, false)) {
            boolean named = ids.contains(c.id) || groups.contains(c.id) || groups.contains(c.bindGroupId);
            boolean wanted = ids.isEmpty() && groups.isEmpty() ? c.involved().contains(cubeId) : named;
            if (wanted && (types.isEmpty() || types.contains(c.type))) {
                list.add(c);
            }
        }
        return list;
    }

    private JsonElement channel(boolean open, Req r) {
        String name = r.get("name");
        if (name == null || name.isEmpty()) {
            throw new ApiError(400, "name is required");
        }
        if (!open) {
            JsonObject closed = store.channels.remove(name);
            if (closed == null) {
                throw new ApiError(404, "No open channel " + name);
            }
            return closed;
        }
        JsonObject channel = store.channels.get(name);
        if (channel == null) {
            String id = store.nextId();
            String type = r.get("type") != null ? r.get("type") : "rtsp";
            String host = r.host != null ? r.host.replaceAll(":\\d+$", "") : "localhost";
            channel = obj("channelId", id, "channelName", name, "founder", name, "created", Store.now(),
                    "liveUrl", type + "://" + host + "/live/" + id + (r.get("vf") != null ? "?vf=" + r.get("vf") : ""));
            store.channels.put(name, channel);
        }
        return channel;
    }

    /** A new device gets a new user and token; a registered deviceId is refused (DeviceExist). */
    private JsonElement register(Req r) {
        JsonObject device;
        try {
            device = JsonParser.parseString(String.valueOf(r.get("device"))).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "device must be DeviceInfo JSON");
        }
        if (r.get("appId") == null || r.get("appId").isEmpty()) {
            throw new ApiError(400, "appId is required");
        }
        String deviceId = Store.str(device, "deviceId");
        for (Store.UserRec u : store.users.values()) {
            if (deviceId != null && u.devices.containsKey(deviceId)) {
                throw new ApiError(1501, "Device " + deviceId + " is registered to " + u.cubeId);
            }
        }
        Store.UserRec user = store.user(store.nextId());
        user.token = store.randomHex(16);
        store.tokens.put(user.token, user.cubeId);
        device.addProperty("cubeId", user.cubeId);
        if (deviceId != null) {
            user.devices.put(deviceId, device);
        }
        JsonObject deviceUser = store.userJson(user.cubeId);
        deviceUser.addProperty("create", Store.now());
        deviceUser.addProperty("cubeToken", user.token);
        return obj("device", device, "user", deviceUser);
    }

    private void download(HttpExchange ex, String fileId) throws IOException {
        byte[] bytes;
        synchronized (store) {
            Files.FileRec f = store.files.files.get(fileId);
            bytes = f != null && f.complete && !f.folder ? f.data.toByteArray() : null;
        }
        String query = ex.getRequestURI().getQuery();
        if (bytes != null && query != null && query.startsWith("imageView2/")) {
            bytes = thumbnail(bytes, query);
        }
        if (bytes == null) {
            respond(ex, 404, result(404, "No file " + fileId + (query != null ? "?" + query : ""), null));
            return;
        }
        long from = 0;
        long to = bytes.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            from = parts[0].isEmpty() ? 0 : Long.parseLong(parts[0].trim());
            to = parts.length > 1 && !parts[1].isEmpty() ? Math.min(Long.parseLong(parts[1].trim()), to) : to;
            if (from > to && bytes.length > 0 || from > bytes.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        int length = (int) (to - from + 1);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(range != null ? 206 : 200, length > 0 ? length : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes, (int) from, Math.max(length, 0));
        }
    }

    /**
     * The thumbnail an "imageView2/<mode>/w/<w>/h/<h>" query asks for: the image scaled down (never
     * up) to fit w x h, as PNG; null when the bytes are no image.
     */
    static byte[] thumbnail(byte[] bytes, String query) throws IOException {
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        if (image == null) {
            return null;
        }
        String[] parts = query.split("/");
        double scale = 1;
        for (int i = 2; i + 1 < parts.length; i += 2) {
            int limit = Integer.parseInt(parts[i + 1]);
            scale = Math.min(scale, (double) limit / (parts[i].equals("w") ? image.getWidth() : image.getHeight()));
        }
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        java.awt.image.BufferedImage thumb = new java.awt.image.BufferedImage(w, h,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = thumb.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(thumb, "png", out);
        return out.toByteArray();
    }

    private static void respond(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Form key under which parseMultipart notes where the file part's bytes begin in the body. */
    private static final String FILE_OFFSET = " fileOffset";

    private static final Pattern FILE_ID = Pattern.compile("name=\"fileId\"[^\r\n]*\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)\r\n");

    /**
     * Reads an upload body as it arrives; cut[0] becomes the number of bytes read when the upload
     * named by its fileId part was found paused (stays -1 if it never was while reading).
     */
    private byte[] readUpload(InputStream in, int[] cut) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        String fileId = null;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            if (fileId == null && out.size() < 65536) {
                Matcher m = FILE_ID.matcher(new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
                fileId = m.find() ? m.group(1) : null;
            }
            if (fileId != null && cut[0] < 0) {
                synchronized (store) {
                    Files.FileRec f = store.files.files.get(fileId);
                    cut[0] = f != null && f.paused ? out.size() : -1;
                }
            }
        }
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /**
     * Puts the text parts of a multipart/form-data body into form and returns the bytes of the
     * part named "file" (null when there is none).
     */
    private static byte[] parseMultipart(byte[] body, String contentType, Map<String, String> form) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            throw new ApiError(400, "multipart without boundary");
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1))
                    .getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                throw new ApiError(400, "Malformed multipart body");
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            if (headers.contains("filename=") || "file".equals(name)) {
                file = content;
                form.put(FILE_OFFSET, String.valueOf(headersEnd + 4));
            } else {
                form.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        return file;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
