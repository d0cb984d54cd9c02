// Stand-in for the Cube server (which can't be had), written for this project: the licence server.
// It always refuses: no licence is granted by anything in this project.
package cube.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static cube.server.Store.obj;

/**
 * Plain HTTP on loopback; any path. The client posts appid, appkey, version, lastUpdateTime, token
 * and platform and reads LicenseData {code, desc, state, data}: the answer is HTTP 200 with code
 * 403 (400 without an appid), so the client reports the refusal with this desc.
 */
final class LicenseEndpoint {

    private HttpServer server;

    int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = HttpApi.parseForm(new String(HttpApi.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String appId = form.get("appid");
        JsonObject answer = appId == null || appId.isEmpty()
                ? obj("code", 400, "desc", "Licence refused: no appid given", "state", 400)
                : obj("code", 403, "desc", "Licence refused: app " + appId + " (platform " + form.get("platform")
                        + ", version " + form.get("version") + ") holds no licence here", "state", 403);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
