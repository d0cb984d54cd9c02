// Stand-in for the Cube server (which can't be had), written for this project: starts its three
// parts on loopback. Signaling speaks the genie stand-in's talk wire; the HTTP API is HTTPS with the
// keystore stubs/cube/server/localhost.p12 (localhost and 127.0.0.1); the licence endpoint is plain
// HTTP and always refuses. Every answer is computed from what the clients sent (state in memory).
//
//   java -cp <classes>:<gson.jar> cube.server.CubeServerStub [signalingPort [httpPort [licencePort]]]
//
// Ports default to 0 (any free port); the ports in use are printed.
package cube.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CubeServerStub {

    /** The keystore's path from the project root, also looked up as a class path resource. */
    public static final String KEYSTORE_PATH = "stubs/cube/server/localhost.p12";

    public static final String KEYSTORE_PASSWORD = "cube-stand-in";

    private final Store store;
    private final TalkServer talk;
    private final HttpApi http;
    private final LicenseEndpoint licence;
    private final int signalingPort;
    private final int httpPort;
    private final int licensePort;

    private CubeServerStub(int signaling, int httpPort, int licensePort) throws IOException {
        this.store = new Store();
        this.talk = new TalkServer(store);
        talk.register("UserService", new Users(store));
        talk.register("MessageService", new Messages(store));
        talk.register("SignalingService", new Calls(store));
        talk.register("GroupService", new Groups(store));
        talk.register("ConferenceService", new Conferences(store));
        talk.register("WhiteboardService", new Whiteboards(store));
        talk.register("ShareDesktopService", new Desktops(store));
        talk.register("InstructionService", new Instructions(store));
        talk.register("SettingService", new Settings(store));
        this.http = new HttpApi(store);
        this.licence = new LicenseEndpoint();
        this.signalingPort = talk.start(signaling);
        try {
            this.httpPort = http.start(httpPort, sslContext());
        } catch (IOException | RuntimeException e) {
            talk.stop();
            throw e;
        }
        try {
            this.licensePort = licence.start(licensePort);
        } catch (IOException | RuntimeException e) {
            talk.stop();
            http.stop();
            throw e;
        }
    }

    /**
     * Starts signaling, the HTTPS API and the licence endpoint on loopback; 0 takes a free port.
     */
    public static CubeServerStub start(int signalingPort, int httpPort, int licensePort) throws IOException {
        return new CubeServerStub(signalingPort, httpPort, licensePort);
    }

    public int getSignalingPort() {
        return signalingPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getLicensePort() {
        return licensePort;
    }

    /** The licence URL to give CubeConfig.setLicenseServer. */
    public String getLicenseUrl() {
        return "http://127.0.0.1:" + licensePort + "/license";
    }

    /** The param of the last chb-ack a device of the user answered the heartbeat with (JSON), or null. */
    public String getHeartbeatAck(String cubeId) {
        synchronized (store) {
            Store.UserRec user = store.users.get(cubeId);
            return user != null && user.heartbeat != null ? user.heartbeat.toString() : null;
        }
    }

    public void stop() {
        talk.stop();
        http.stop();
        licence.stop();
    }

    /**
     * The keystore from the system property cube.server.keystore, else the class path resource
     * /cube/server/localhost.p12, else KEYSTORE_PATH from the working directory.
     */
    static SSLContext sslContext() throws IOException {
        String path = System.getProperty("cube.server.keystore");
        InputStream in = path != null ? new FileInputStream(path)
                : CubeServerStub.class.getResourceAsStream("/cube/server/localhost.p12");
        if (in == null) {
            File file = new File(KEYSTORE_PATH);
            if (!file.exists()) {
                throw new IOException("Keystore not found: " + file.getAbsolutePath());
            }
            in = new FileInputStream(file);
        }
        try (InputStream keystore = in) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(keystore, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new IOException("Keystore unusable: " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        int[] ports = new int[3];
        for (int i = 0; i < args.length && i < 3; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        CubeServerStub server = start(ports[0], ports[1], ports[2]);
        System.out.println("Cube server stand-in on 127.0.0.1");
        System.out.println("signaling port " + server.getSignalingPort());
        System.out.println("https port " + server.getHttpPort());
        System.out.println("licence port " + server.getLicensePort() + " (" + server.getLicenseUrl() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }
}
