package cube;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import cube.core.ConnectionManager;
import cube.core.SpUtil;
import cube.impl.license.CubeLicense;
import cube.server.CubeServerStub;
import cube.service.CubeEngine;
import cube.service.common.model.CubeConfig;
import cube.service.user.UserState;
import cube.utils.GsonUtil;
import genie.api.Nucleus;
import genie.api.NucleusConfig;
import genie.api.Speakable;
import genie.api.TalkError;
import genie.api.TalkListener;
import genie.api.TalkService;
import genie.core.talk.Primitive;
import genie.core.talk.dialect.ActionDialect;
import genie.core.talk.dialect.DialectFactory;

/**
 * Test set-up shared by the job tests: the server stand-in in-process on free ports, the engine
 * started as the README's example starts it, and a login behind the licence check. Only tests
 * use this.
 */
public final class SdkHarness {

    public static final List<String> SERVICES = Arrays.asList("SignalingService", "MessageService",
            "InstructionService", "UserService", "ConferenceService", "LicenseService",
            "WhiteboardService", "ShareDesktopService", "GroupService", "SettingService");

    public final CubeServerStub server;

    public final CubeEngine engine = CubeEngine.getInstance();

    private SdkHarness(CubeServerStub server) {
        this.server = server;
    }

    /**
     * Starts the server stand-in and the engine. The SDK reaches the main API endpoints at
     * https://{host} with no port, so tests of those endpoints pass apiOn443.
     */
    public static SdkHarness start(boolean apiOn443) throws IOException {
        return start(apiOn443, false);
    }

    /**
     * As start(apiOn443), with the config's supportSip (conference media runs over SIP).
     */
    public static SdkHarness start(boolean apiOn443, boolean supportSip) throws IOException {
        SdkHarness harness = new SdkHarness(CubeServerStub.start(0, apiOn443 ? 443 : 0, 0));
        CubeConfig config = new CubeConfig();
        config.setSupportSip(supportSip);
        config.setAppId("test-app");
        config.setAppKey("test-key");
        config.setLicenseServer(harness.server.getLicenseUrl());
        harness.engine.setCubeConfig(config);
        harness.engine.startup(RuntimeEnvironment.getApplication());
        idle();
        return harness;
    }

    /**
     * The licence data a granted licence would carry: the stand-in's hosts and ports.
     */
    public CubeLicense license() {
        String https = "127.0.0.1:" + server.getHttpPort();
        String json = "{\"AppId\":\"test-app\",\"AppKey\":\"test-key\",\"BeginDate\":0,"
                + "\"EndDate\":" + Long.MAX_VALUE + ","
                + "\"CubeServer\":{\"IP\":\"127.0.0.1\",\"Host\":\"127.0.0.1\",\"TCPPort\":"
                + server.getSignalingPort() + ",\"HTTPPort\":" + server.getHttpPort() + "},"
                + "\"FileServer\":{\"IP\":\"127.0.0.1\",\"Host\":\"" + https + "\"},"
                + "\"StorageServer\":{\"IP\":\"127.0.0.1\",\"Host\":\"" + https + "\"},"
                + "\"ICEServers\":[]}";
        return GsonUtil.toBean(json, CubeLicense.class);
    }

    /**
     * Logs in behind the licence check: hands the engine the licence data, stores the credentials
     * as startLogin does, connects and sends the login action as UserServiceImpl does; the SDK's
     * own login-ack handling then makes the session logged in.
     */
    public void login(String cubeId, String displayName, String token) throws Exception {
        ((cube.core.CubeEngineImpl) engine).setLicense(license());
        cube.service.user.model.User user = new cube.service.user.model.User(cubeId);
        user.displayName = displayName;
        engine.getSession().user = user;
        SpUtil.saveCredentials(cubeId, displayName, token);
        if (cube.data.db.RoomDatabaseHelper.getInstance().isDBChanged(cubeId)) {
            // As startLogin does; here it also gives each test its own database file.
            cube.data.db.RoomDatabaseHelper.getInstance().updateDB();
        }
        ConnectionManager.getInstance().connect("127.0.0.1", server.getSignalingPort(), SERVICES, false);
        await("connected", () -> ConnectionManager.getInstance().isConnected("UserService"));

        JSONObject body = new JSONObject();
        body.put("cubeId", cubeId);
        body.put("displayName", displayName);
        body.put("token", token);
        body.put("version", cube.service.common.model.Version.getDescription());
        body.put("device", GsonUtil.toJSONObject(engine.getDeviceInfo()));
        // As startLogin does; the session outlives an engine run, so a stale LoginSucceed would end the wait early.
        engine.getSession().userState = UserState.LoginProgress;
        ConnectionManager.getInstance().send("UserService", "login", body);
        await("login", () -> engine.getSession().userState == UserState.LoginSucceed);
        loggedInAt = System.currentTimeMillis();
    }

    private long loggedInAt;

    public void stop() {
        // The sync that login schedules a second later must not outlive this engine: one cut off by
        // the shutdown leaves the SDK's sync thread dead (or its sync flag set) for later tests. Not
        // yet due, it is cancelled as logout cancels it; else it runs to its end first.
        if (System.currentTimeMillis() < loggedInAt + 800) {
            // ThreadPool keeps its tasks in a plain HashMap, which SDK threads may change meanwhile.
            for (int tries = 0; ; tries++) {
                try {
                    cube.core.ThreadPool.cancelAll();
                    break;
                } catch (java.util.ConcurrentModificationException e) {
                    if (tries == 20) {
                        throw e;
                    }
                }
            }
            loggedInAt = 0;
        }
        long settled = loggedInAt + 1500;
        while (engine.isStarted() && loggedInAt > 0 && System.currentTimeMillis() < settled + 5000
                && (System.currentTimeMillis() < settled || engine.getCubeEngineState() == cube.service.common.CubeState.BUSY)) {
            idle();
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
        }
        if (engine.isStarted()) {
            engine.shutdown();
        }
        idle();
        // The session outlives the engine in this process; the next test starts as a new process.
        engine.getSession().userState = null;
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; fails after 15 s.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public Peer peer(String cubeId, String displayName, String token) throws Exception {
        return new Peer(server.getSignalingPort(), cubeId, displayName, token);
    }

    /**
     * A second party: another client of the stand-in over its own genie connection, logged in as
     * another user. It keeps every action the server sends it.
     */
    public static final class Peer implements TalkListener {

        public final String cubeId;

        private final Nucleus nucleus = Nucleus.createNucleus(new NucleusConfig());

        private final TalkService talk = nucleus.getTalkService();

        private final List<Received> received = new CopyOnWriteArrayList<>();

        Peer(int port, String cubeId, String displayName, String token) throws Exception {
            this.cubeId = cubeId;
            talk.addListener(this);
            if (!talk.call("127.0.0.1", port, SERVICES, true)) {
                throw new AssertionError("peer could not connect");
            }
            JSONObject device = new JSONObject();
            device.put("name", "peer");
            device.put("platform", "Test");
            device.put("deviceId", "peer-" + cubeId);
            JSONObject body = new JSONObject();
            body.put("cubeId", cubeId);
            body.put("displayName", displayName);
            body.put("token", token);
            body.put("device", device);
            send("UserService", "login", body);
            await("UserService", "login-ack");
        }

        public void send(String service, String action, JSONObject param) {
            ActionDialect dialect = new ActionDialect(action);
            dialect.addParam("param", param);
            talk.speak(service, dialect);
        }

        /**
         * The data of the first action of that name the server sent, waiting up to 15 s.
         */
        public JSONObject await(String service, String action) {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                for (Received r : received) {
                    if (r.service.equals(service) && r.action.equals(action)) {
                        return r.data;
                    }
                }
                SdkHarness.idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            throw new AssertionError("peer " + cubeId + " got no " + service + "/" + action);
        }

        public List<Received> received() {
            return received;
        }

        public void close() {
            nucleus.destroy();
        }

        @Override
        public void onListened(Speakable speakable, String service, Primitive primitive) {
            ActionDialect dialect = DialectFactory.getInstance().createActionDialect(primitive);
            JSONObject data = dialect.containsParam("data") ? dialect.getParamAsJson("data") : new JSONObject();
            JSONObject state = dialect.containsParam("state") ? dialect.getParamAsJson("state") : new JSONObject();
            received.add(new Received(service, dialect.getName(), state, data));
        }

        @Override
        public void onSpoke(Speakable speakable, String service, Primitive primitive) {
        }

        @Override
        public void onSpeakAck(Speakable speakable, String service, Primitive primitive) {
        }

        @Override
        public void onSpeakTimeout(Speakable speakable, String service, Primitive primitive) {
        }

        @Override
        public void onContacted(Speakable speakable, List<String> services) {
        }

        @Override
        public void onQuitted(Speakable speakable, List<String> services) {
        }

        @Override
        public void onFailed(Speakable speakable, List<String> services, TalkError error) {
        }
    }

    public static final class Received {
        public final String service;
        public final String action;
        public final JSONObject state;
        public final JSONObject data;

        Received(String service, String action, JSONObject state, JSONObject data) {
            this.service = service;
            this.action = action;
            this.state = state;
            this.data = data;
        }
    }
}
