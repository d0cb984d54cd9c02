/*
 * Drives UserService into its failure paths against the harness server and checks what the shared
 * UserEvents recorder heard. Each test calls start(), which boots the harness and registers the
 * recorder before any login so no callback is lost. It then provokes one failure: a login sent
 * with an unknown token, an update missing a field, queries for unknown ids, no active network, or
 * an unreachable licence URL. It asserts the error code, the session's userState and that no
 * success event was recorded. Query failures reach Failing callbacks that collect into a
 * thread-safe list the main thread polls.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cube.SdkHarness;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.CubeState;
import cube.service.common.model.CubeConfig;
import cube.service.common.model.CubeError;
import cube.service.common.model.DeviceInfo;
import cube.service.user.UserService;
import cube.service.user.UserState;
import cube.service.user.model.User;
import cube.utils.GsonUtil;

/**
 * The failures the login, profile and device jobs check: a refused login-ack,
 * a refused update, queries for unknown users and devices, no network, no licence server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserErrorsTest {

    /**
     * Set only in start(), and tearDown stops it without a null check, so every test must call
     * start() first.
     */
    private SdkHarness sdk;

    private SdkHarness.Peer peer;

    /**
     * JUnit builds a new test instance per test, so each test records into an empty recorder.
     */
    private final UserEvents events = new UserEvents();

    @After
    public void tearDown() {
        if (peer != null) {
            peer.close();
        }
        sdk.stop();
    }

    /**
     * The harness must start before getUserService is read, because the engine it returns is the
     * one the harness started.
     */
    private UserService start() throws Exception {
        sdk = SdkHarness.start(false);
        UserService users = CubeEngine.getInstance().getUserService();
        users.addUserListener(events);
        return users;
    }

    @Test
    public void loginAckWithAnotherTokenFailsTheLogin() throws Exception {
        start();
        // A second client for alice with the token the server holds; the engine below logs in with
        // a different one.
        peer = sdk.peer("alice", "Alice", "alice-token");
        // Behind the licence check as SdkHarness.login, with a token the server does not hold.
        ((CubeEngineImpl) CubeEngine.getInstance()).setLicense(sdk.license());
        SpUtil.saveCredentials("alice", "Alice", "stolen-token");
        ConnectionManager.getInstance().connect("127.0.0.1", sdk.server.getSignalingPort(), SdkHarness.SERVICES, false);
        // The login request below can only be sent once the UserService connection is up.
        SdkHarness.await("connected", () -> ConnectionManager.getInstance().isConnected("UserService"));
        JSONObject body = new JSONObject();
        body.put("cubeId", "alice");
        body.put("token", "stolen-token");
        body.put("device", GsonUtil.toJSONObject(CubeEngine.getInstance().getDeviceInfo()));
        ConnectionManager.getInstance().send("UserService", "login", body);

        // An empty descPart matches any desc, because every string, including String.valueOf(null)
        // as "null", contains "". Only the code 401 picks the event.
        events.awaitFailure(401, "");
        assertEquals(UserState.LoginFailed, CubeEngine.getInstance().getSession().userState);
        // The engine state changes after the failure callback, so it is polled rather than read
        // once.
        SdkHarness.await("PAUSE", () -> CubeEngine.getInstance().getCubeEngineState() == CubeState.PAUSE);
        assertFalse(events.names.contains("onLogin"));
    }

    @Test
    public void refusedUpdateIsReportedWithTheServersCode() throws Exception {
        UserService users = start();
        sdk.login("alice", "Alice", "alice-token");
        // A User built from the id alone has no displayName, which the server refuses with 400 and
        // the desc checked below.
        users.update(new User("alice"));

        Object[] failed = events.awaitFailure(400, "");
        assertEquals("user.displayName is required", ((CubeError) failed[0]).desc);
        // The second onUserFailed argument, the user, is null for a refused update.
        assertNull(failed[1]);
        assertFalse(events.names.contains("onUserUpdated"));
    }

    @Test
    public void queriesForUnknownUserAndDeviceFail() throws Exception {
        UserService users = start();
        sdk.login("alice", "Alice", "alice-token");
        List<CubeError> errors = new CopyOnWriteArrayList<>();
        users.queryOnlineDevice("nobody", new Failing<List<DeviceInfo>>(errors));
        // Waiting for the first error before sending the second query fixes their order in the
        // list, so index 0 is the list query and index 1 the by-id query.
        SdkHarness.await("query-device failure", () -> errors.size() == 1);
        users.queryOnlineDeviceById("no-such-device", new Failing<DeviceInfo>(errors));
        SdkHarness.await("query-device-by-id failure", () -> errors.size() == 2);
        assertEquals("QueryOnlineDevice error", errors.get(0).desc);
        assertEquals("processQueryOnlineDeviceByIdAck error", errors.get(1).desc);
    }

    @Test
    public void loginWithoutNetworkIsNetworkNotReachable() throws Exception {
        UserService users = start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric then reports no active network, so login fails with 1001 and the server is
        // never contacted.
        shadowOf(cm).setActiveNetworkInfo(null);
        users.login("alice", "alice-token", "Alice");

        events.awaitFailure(1001, "");
        assertEquals(UserState.LoginFailed, CubeEngine.getInstance().getSession().userState);
    }

    @Test
    public void loginWithTheLicenceServerDownFails() throws Exception {
        UserService users = start();
        int closed;
        // Binding port 0 takes a free port from the OS; closing the socket at once leaves that
        // port with no listener, so the licence request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        CubeConfig config = CubeEngine.getInstance().getCubeConfig();
        config.setLicenseServer("http://127.0.0.1:" + closed + "/license");
        CubeEngine.getInstance().setCubeConfig(config);
        users.login("alice", "alice-token", "Alice");

        // The transport failure's own message, naming the licence server.
        events.awaitFailure(0, "127.0.0.1:" + closed);
        assertFalse(events.names.contains("onLogin"));
    }

    /** Keeps each failure; a success fails the test. */
    static final class Failing<T> implements CubeCallback<T> {
        private final List<CubeError> errors;

        Failing(List<CubeError> errors) {
            this.errors = errors;
        }

        @Override
        public void onSucceed(T value) {
            // Any found user or device would mean the server knew an id these tests keep unknown.
            throw new AssertionError("query succeeded: " + value);
        }

        @Override
        public void onFailed(CubeError error) {
            // The list is the test's CopyOnWriteArrayList, so it can be added to from a network
            // thread while the main thread polls its size.
            errors.add(error);
        }
    }
}
