// Stand-in for the genie transport library, written for this project: the talk wire frame codec.
// Plain JVM code (org.json only, no android.*), so the Cube server stand-in reuses it.
package genie.core.talk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One frame of the talk wire, and its encoding and decoding. The format is written down at the
 * top of genie/api/TalkService.java: a 4-byte big-endian length, then that many bytes of UTF-8
 * JSON.
 */
public final class Frame {

    public static final String HELLO = "hello";
    public static final String HELLO_ACK = "hello-ack";
    public static final String PRIMITIVE = "primitive";
    public static final String ACK = "ack";

    /** Bodies longer than this are refused when read. */
    public static final int MAX_LENGTH = 16 * 1024 * 1024;

    /** One of HELLO, HELLO_ACK, PRIMITIVE, ACK (other values are decoded as they are). */
    public final String type;

    /** HELLO and HELLO_ACK: the services asked for / accepted. Empty for other types. */
    public final List<String> services;

    /** PRIMITIVE and ACK: the service. */
    public final String service;

    /** PRIMITIVE and ACK: the serial number that the ACK repeats. */
    public final long sn;

    /** PRIMITIVE: the action and its params. */
    public final Primitive primitive;

    private Frame(String type, List<String> services, String service, long sn, Primitive primitive) {
        this.type = type;
        this.services = services;
        this.service = service;
        this.sn = sn;
        this.primitive = primitive;
    }

    public static Frame hello(List<String> services) {
        return new Frame(HELLO, new ArrayList<>(services), null, 0, null);
    }

    public static Frame helloAck(List<String> services) {
        return new Frame(HELLO_ACK, new ArrayList<>(services), null, 0, null);
    }

    public static Frame primitive(String service, long sn, Primitive primitive) {
        return new Frame(PRIMITIVE, Collections.<String>emptyList(), service, sn, primitive);
    }

    public static Frame ack(String service, long sn) {
        return new Frame(ACK, Collections.<String>emptyList(), service, sn, null);
    }

    /**
     * Writes the length prefix and the body, then flushes.
     */
    public static void write(OutputStream out, Frame frame) throws IOException {
        byte[] body = frame.encode();
        byte[] data = new byte[4 + body.length];
        data[0] = (byte) (body.length >>> 24);
        data[1] = (byte) (body.length >>> 16);
        data[2] = (byte) (body.length >>> 8);
        data[3] = (byte) body.length;
        System.arraycopy(body, 0, data, 4, body.length);
        out.write(data);
        out.flush();
    }

    /**
     * Reads one frame. Returns null when the stream ends cleanly before a frame starts.
     */
    public static Frame read(InputStream in) throws IOException {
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
        return decode(body);
    }

    /**
     * The frame body: UTF-8 JSON text, without the length prefix.
     */
    public byte[] encode() throws IOException {
        try {
            JSONObject json = new JSONObject();
            json.put("type", this.type);
            if (HELLO.equals(this.type) || HELLO_ACK.equals(this.type)) {
                json.put("services", new JSONArray(this.services));
            }
            if (this.service != null) {
                json.put("service", this.service);
                json.put("sn", this.sn);
            }
            if (this.primitive != null) {
                json.put("action", this.primitive.getName());
                JSONObject params = new JSONObject();
                for (Map.Entry<String, Object> e : this.primitive.getParams().entrySet()) {
                    JSONObject param = new JSONObject();
                    if (e.getValue() instanceof JSONObject) {
                        param.put("t", "json");
                        param.put("v", e.getValue());
                    } else if (e.getValue() instanceof byte[]) {
                        param.put("t", "bytes");
                        param.put("v", Base64.getEncoder().encodeToString((byte[]) e.getValue()));
                    } else {
                        throw new IOException("Param " + e.getKey() + " is neither JSONObject nor byte[]");
                    }
                    params.put(e.getKey(), param);
                }
                json.put("params", params);
            }
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static Frame decode(byte[] body) throws IOException {
        try {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String type = json.getString("type");
            List<String> services = new ArrayList<>();
            JSONArray array = json.optJSONArray("services");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    services.add(array.getString(i));
                }
            }
            boolean addressed = PRIMITIVE.equals(type) || ACK.equals(type);
            String service = addressed ? json.getString("service") : null;
            long sn = json.optLong("sn", 0);
            Primitive primitive = null;
            if (PRIMITIVE.equals(type)) {
                primitive = new Primitive(json.getString("action"));
                JSONObject params = json.optJSONObject("params");
                if (params != null) {
                    Iterator<String> keys = params.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject param = params.getJSONObject(key);
                        String t = param.getString("t");
                        if ("json".equals(t)) {
                            primitive.put(key, param.getJSONObject("v"));
                        } else if ("bytes".equals(t)) {
                            primitive.put(key, Base64.getDecoder().decode(param.getString("v")));
                        } else {
                            throw new IOException("Unknown param type: " + t);
                        }
                    }
                }
            }
            return new Frame(type, services, service, sn, primitive);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad frame body", e);
        }
    }
}
