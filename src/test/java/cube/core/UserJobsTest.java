/*
 * Exercises the user jobs with alice already logged in. setUp starts the harness, registers a
 * UserEvents recorder and runs the harness login before each test, so every test begins from an
 * accepted login and can await its events. Tests then drive logout, a profile update, device
 * queries and another device of alice coming and going. They check the recorded events, the engine
 * state, the credentials kept by SpUtil and the messages peers receive. Query results reach
 * Callback objects that store them in AtomicReferences for the main thread to poll. tearDown
 * closes any open peer and stops the harness.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cube.SdkHarness;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.CubeState;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeSession;
import cube.service.common.model.DeviceInfo;
import cube.service.user.UserService;
import cube.service.user.UserState;
import cube.service.user.model.User;

/**
 * Login, logout, profile and devices: alice is the engine's user, logged in
 * behind the licence check; peers are other clients of the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

    private SdkHarness sdk;

    private SdkHarness.Peer peer;

    private final UserEvents events = new UserEvents();

    /**
     * The listener is added before login so the onLogin of this login is recorded and can be
     * awaited by the tests.
     */
    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        users().addUserListener(events);
        sdk.login("alice", "Alice", "alice-token");
    }

    @After
    public void tearDown() {
        if (peer != null) {
            peer.close();
        }
        sdk.stop();
    }

    /**
     * Read from the engine on each call, not cached, so it always belongs to the engine the
     * current harness started.
     */
    static UserService users() {
        return CubeEngine.getInstance().getUserService();
    }

    @Test
    public void loginAckMakesTheSessionLoggedIn() {
        Object[] login = events.await("onLogin");
        CubeSession session = (CubeSession) login[0];
        // The callback hands over the engine's own session object, not a copy, so its userState is
        // the live one.
        assertSame(CubeEngine.getInstance().getSession(), session);
        assertEquals("alice", ((User) login[1]).cubeId);
        assertEquals("Alice", ((User) login[1]).displayName);
        assertEquals(UserState.LoginSucceed, session.userState);
        SdkHarness.await("READY", () -> CubeEngine.getInstance().getCubeEngineState() == CubeState.READY);
        assertEquals("alice", SpUtil.getCubeId());
        assertEquals("alice-token", SpUtil.getCubeToken());
        // The ICE server list is stored as JSON text; the login ack here carries an empty array.
        assertEquals("[]", SpUtil.getServerIce());
    }

    @Test
    public void logoutClearsCredentialsAndDisconnects() {
        users().logout();
        Object[] logout = events.await("onLogout");
        assertEquals(UserState.None, ((CubeSession) logout[0]).userState);
        // The engine state is already PAUSE when onLogout runs, so it is read directly, while the
        // credentials are only cleared once the server's logout ack arrives and are polled.
        assertEquals(CubeState.PAUSE, CubeEngine.getInstance().getCubeEngineState());
        SdkHarness.await("logout-ack", () -> !SpUtil.hasCredentials());
        SdkHarness.await("disconnect", () -> !ConnectionManager.getInstance().isConnected("UserService"));
        // Ending its own connection is no failure.
        SdkHarness.idle();
        // idle lets any queued callback run first, so a late onUserFailed from the disconnect
        // would be seen here.
        assertFalse(events.names.contains("onUserFailed"));
        assertEquals(UserState.None, CubeEngine.getInstance().getSession().userState);
    }

    @Test
    public void theServersHeartbeatAfterLoginIsAnswered() throws Exception {
        // The server sends a heartbeat after login; the engine's answer is kept per cube id as
        // JSON text and carries code 200.
        SdkHarness.await("chb-ack", () -> sdk.server.getHeartbeatAck("alice") != null);
        assertEquals(200, new JSONObject(sdk.server.getHeartbeatAck("alice")).getInt("code"));
    }

    @Test
    public void updateReturnsTheServersCopyAndSyncsMyOtherDevice() throws Exception {
        // The peer is a second device of alice, so it is the one that should receive the
        // update-sync.
        peer = sdk.peer("alice", "Alice", "alice-token");
        User me = new User("alice");
        me.displayName = "Alice Liddell";
        users().update(me);

        // The user in onUserUpdated is the copy the server sent back, carrying the new
        // displayName.
        User updated = (User) events.await("onUserUpdated")[0];
        assertEquals("alice", updated.cubeId);
        assertEquals("Alice Liddell", updated.displayName);
        JSONObject sync = peer.await("UserService", "update-sync");
        assertEquals("Alice Liddell", sync.getString("displayName"));
    }

    @Test
    public void queryOnlineDevicesOfAUserAndOneDeviceById() throws Exception {
        peer = sdk.peer("bob", "Bob", "bob-token");
        AtomicReference<List<DeviceInfo>> list = new AtomicReference<>();
        users().queryOnlineDevice("bob", new Callback<>(list));
        SdkHarness.await("query-device", () -> list.get() != null);
        // bob has only the peer's device online; its id and the "Test" platform come from the
        // harness peer.
        assertEquals(1, list.get().size());
        assertEquals("peer-bob", list.get().get(0).getDeviceId());
        assertEquals("bob", list.get().get(0).getCubeId());

        AtomicReference<DeviceInfo> one = new AtomicReference<>();
        users().queryOnlineDeviceById("peer-bob", new Callback<>(one));
        SdkHarness.await("query-device-by-id", () -> one.get() != null);
        assertEquals("peer-bob", one.get().getDeviceId());
        assertEquals("Test", one.get().getPlatform());
    }

    @Test
    public void myOtherDeviceGoingOnlineAndOfflineIsHeard() throws Exception {
        // Read before the peer connects, to check later that this engine's device is the one left
        // online.
        String mine = CubeEngine.getInstance().getDeviceInfo().getDeviceId();
        peer = sdk.peer("alice", "Alice", "alice-token");
        Object[] online = events.await("onDeviceOnline");
        assertEquals("peer-alice", ((DeviceInfo) online[0]).getDeviceId());
        assertEquals("alice", ((DeviceInfo) online[0]).getCubeId());
        // Two devices: this engine and the new peer, both logged in as alice.
        assertEquals(2, ((List<?>) online[1]).size());

        peer.close();
        // Cleared so tearDown does not close the peer a second time.
        peer = null;
        Object[] offline = events.await("onDeviceOffline");
        assertEquals("peer-alice", ((DeviceInfo) offline[0]).getDeviceId());
        List<?> left = (List<?>) offline[1];
        assertEquals(1, left.size());
        assertEquals(mine, ((DeviceInfo) left.get(0)).getDeviceId());
    }

    /** Keeps the result; a failure fails the test. */
    static final class Callback<T> implements CubeCallback<T> {
        private final AtomicReference<T> result;

        Callback(AtomicReference<T> result) {
            this.result = result;
        }

        @Override
        public void onSucceed(T value) {
            // The AtomicReference lets the main thread read a value set on a network thread; a
            // null success value would leave the test's wait unfinished.
            result.set(value);
        }

        @Override
        public void onFailed(CubeError error) {
            // The code and desc go into the message so a failing query shows the server's reason.
            throw new AssertionError("callback failed: " + error.code + " " + error.desc);
        }
    }
}
