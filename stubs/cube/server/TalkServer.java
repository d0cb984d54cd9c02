// Stand-in for the Cube server (which can't be had), written for this project: the signaling
// listener. It speaks the genie stand-in's talk wire (written down at the top of
// stubs/genie/api/TalkService.java) with Gson, so it needs neither Android nor org.json.
package cube.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Accepts talk connections on loopback, answers the handshake, acknowledges each primitive and
 * hands it to the service's handler while holding the Store's monitor. Each connection has a
 * reader thread and a writer thread that sends queued frames in order.
 */
final class TalkServer {

    static final List<String> SERVICES = Arrays.asList("SignalingService", "MessageService",
            "InstructionService", "UserService", "ConferenceService", "LicenseService",
            "WhiteboardService", "ShareDesktopService", "GroupService", "SettingService");

    private static final int MAX_LENGTH = 16 * 1024 * 1024;

    /** One request: the connection it came over, its service, action and "param" JSON. */
    static final class Request {
        final Conn conn;
        final String service;
        final String action;
        final JsonObject param;

        Request(Conn conn, String service, String action, JsonObject param) {
            this.conn = conn;
            this.service = service;
            this.action = action;
            this.param = param;
        }

        /** The logged-in user of the connection. */
        String me() {
            return conn.cubeId;
        }

        /** Answers with action-ack, code 200. */
        void ok(JsonObject data) {
            conn.send(service, action + "-ack", 200, "OK", data);
        }

        /** Answers with action-ack and a failure code; data may be null. */
        void fail(int code, String desc, JsonObject data) {
            conn.send(service, action + "-ack", code, desc, data);
        }

        /** Pushes action-sync to the user's other connections. */
        void sync(JsonObject data) {
            conn.store.push(conn.cubeId, service, action + "-sync", data, conn);
        }

        /** ok, sync, and action-notify to the users named (except this one). */
        void done(JsonObject data, Collection<String> notified) {
            ok(data);
            sync(data);
            conn.store.pushAll(notified, me(), service, action + "-notify", data);
        }
    }

    interface Handler {
        void handle(Request request);
    }

    /** One client connection: at most one logged-in user and device. */
    static final class Conn {
        final Store store;
        final Socket socket;
        private final LinkedBlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
        private final Set<String> services = new LinkedHashSet<>();
        volatile boolean closed;
        String cubeId;
        JsonObject device;
        String deviceId;
        boolean sleeping;

        Conn(Store store, Socket socket) {
            this.store = store;
            this.socket = socket;
        }

        /** The address the client reached this server at. */
        String localHost() {
            return socket.getLocalAddress().getHostAddress();
        }

        void send(String service, String action, int code, String desc, JsonObject data) {
            JsonObject params = new JsonObject();
            params.add("state", param(Store.obj("code", code, "desc", desc)));
            params.add("data", param(data != null ? data : new JsonObject()));
            enqueue(Store.obj("type", "primitive", "service", service, "sn", 0, "action", action, "params", params));
        }

        private static JsonObject param(JsonObject value) {
            return Store.obj("t", "json", "v", value);
        }

        void enqueue(JsonObject frame) {
            if (!closed) {
                queue.add(frame);
            }
        }

        void close() {
            closed = true;
            queue.add(new JsonObject());
            try {
                socket.close();
            } catch (IOException e) {
                // Closing anyway.
            }
        }

        @Override
        public String toString() {
            return "Conn(" + cubeId + "/" + deviceId + ")";
        }
    }

    private final Store store;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    TalkServer(Store store) {
        this.store = store;
    }

    void register(String service, Handler handler) {
        handlers.put(service, handler);
    }

    int start(int port) throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread("cube-talk-accept", this::accept).start();
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // Closing anyway.
        }
        for (Conn c : conns) {
            c.close();
        }
    }

    private static Thread thread(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        return t;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                Conn conn = new Conn(store, socket);
                conns.add(conn);
                thread("cube-talk-read-" + socket.getPort(), () -> read(conn)).start();
                thread("cube-talk-write-" + socket.getPort(), () -> write(conn)).start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("cube server: accept failed: " + e);
                }
            }
        }
    }

    private void write(Conn conn) {
        try (OutputStream out = new BufferedOutputStream(conn.socket.getOutputStream())) {
            while (true) {
                JsonObject frame = conn.queue.take();
                if (conn.closed) {
                    return;
                }
                byte[] body = frame.toString().getBytes(StandardCharsets.UTF_8);
                out.write(new byte[]{(byte) (body.length >>> 24), (byte) (body.length >>> 16),
                        (byte) (body.length >>> 8), (byte) body.length});
                out.write(body);
                if (conn.queue.isEmpty()) {
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            conn.close();
        }
    }

    private void read(Conn conn) {
        try (InputStream in = new BufferedInputStream(conn.socket.getInputStream())) {
            JsonObject frame;
            while ((frame = readFrame(in)) != null) {
                received(conn, frame);
            }
        } catch (IOException | RuntimeException e) {
            if (!conn.closed) {
                System.out.println("cube server: " + conn + " dropped: " + e);
            }
        }
        conn.close();
        conns.remove(conn);
        synchronized (store) {
            Users.detach(store, conn);
        }
    }

    private static JsonObject readFrame(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        int b0 = din.read();
        if (b0 < 0) {
            return null;
        }
        int length = (b0 << 24) | (din.readUnsignedByte() << 16) | (din.readUnsignedByte() << 8)
                | din.readUnsignedByte();
        if (length < 0 || length > MAX_LENGTH) {
            throw new IOException("Bad frame length: " + length);
        }
        byte[] body = new byte[length];
        try {
            din.readFully(body);
        } catch (EOFException e) {
            throw new IOException("Stream ended inside a frame", e);
        }
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void received(Conn conn, JsonObject frame) {
        String type = Store.str(frame, "type");
        if ("hello".equals(type)) {
            JsonArray accepted = new JsonArray();
            for (String service : Store.list(frame, "services")) {
                if (SERVICES.contains(service)) {
                    conn.services.add(service);
                    accepted.add(service);
                }
            }
            conn.enqueue(Store.obj("type", "hello-ack", "services", accepted));
        } else if ("primitive".equals(type)) {
            String service = Store.str(frame, "service");
            conn.enqueue(Store.obj("type", "ack", "service", service, "sn", Store.lng(frame, "sn", 0)));
            String action = Store.str(frame, "action");
            JsonObject param = Store.obj(Store.obj(Store.obj(frame, "params"), "param"), "v");
            Request request = new Request(conn, service, action, param != null ? param : new JsonObject());
            // Actions ending in -ack are the client's own answers: nothing to answer. Only the
            // heartbeat's (chb-ack) goes on to its service, which keeps it.
            if (action == null || action.endsWith("-ack") && !"chb-ack".equals(action)) {
                return;
            }
            synchronized (store) {
                dispatch(request);
            }
        }
    }

    private void dispatch(Request request) {
        Handler handler = handlers.get(request.service);
        if (handler == null || !request.conn.services.contains(request.service)) {
            request.fail(404, "Service not served: " + request.service, null);
        } else if (request.me() == null && !"UserService".equals(request.service)) {
            request.fail(401, "Unauthorized: log in first", null);
        } else {
            try {
                handler.handle(request);
            } catch (RuntimeException e) {
                System.out.println("cube server: " + request.service + "/" + request.action + " failed: " + e);
                request.fail(500, "Server error: " + e, null);
            }
        }
    }

    /** The usual answer to an action a service does not know. */
    static void unknown(Request request) {
        request.fail(404, "Unknown action: " + request.action, null);
    }
}
