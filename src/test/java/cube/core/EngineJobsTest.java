/*
 * Checks behaviour of the engine itself: configuration, device info and state changes from start
 * through login and logout; a login through the public UserService that the licence server
 * refuses; and sleep and wakeup sent when the app goes to the background and returns. UserEvents
 * records engine and user callbacks, and Acks records the server's answers on UserService.
 * tearDown removes both listeners and stops the engine, so the singleton engine and connection
 * manager carry no listener into the next test.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cube.SdkHarness;
import cube.impl.license.LicenseService;
import cube.service.CubeEngine;
import cube.service.common.CubeState;
import cube.service.common.model.CubeError;
import cube.service.common.model.DeviceInfo;
import cube.service.user.UserState;
import genie.api.TalkError;

/**
 * The engine's own jobs, sleep and wakeup among them, and the licence gate:
 * configuration, state changes, the public login that the licence stand-in refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    private SdkHarness sdk;

    private final UserEvents events = new UserEvents();

    private final Acks acks = new Acks();

    @After
    public void tearDown() {
        CubeEngine.getInstance().removeCubeEngineListener(events);
        if (sdk != null) {
            sdk.stop();
        }
        ConnectionManager.getInstance().removeConnectionListener("UserService", acks);
    }

    @Test
    public void configStateSessionAndDeviceInfoFollowTheEngine() throws Exception {
        CubeEngine engine = CubeEngine.getInstance();
        engine.addCubeEngineListener(events);
        // Read before start because the engine singleton keeps its state across runs, and the
        // expected list depends on it.
        CubeState before = engine.getCubeEngineState();
        sdk = SdkHarness.start(false);
        engine.setDebug(true);

        assertEquals(CubeState.START, engine.getCubeEngineState());
        assertEquals("test-app", engine.getCubeConfig().getAppId());
        assertEquals(sdk.server.getLicenseUrl(), SpUtil.getLicenseServer());
        assertTrue(SpUtil.isDebug());
        DeviceInfo device = engine.getDeviceInfo();
        assertEquals("Android", device.getPlatform());
        assertFalse(device.getDeviceId().isEmpty());

        sdk.login("alice", "Alice", "alice-token");
        assertEquals("alice", engine.getSession().user.cubeId);
        SdkHarness.await("READY", () -> engine.getSession().state == CubeState.READY);
        engine.getUserService().logout();
        // Runs pending work so the logout's state change is recorded before the assertions.
        SdkHarness.idle();

        List<CubeState> expected = new ArrayList<>();
        if (before != CubeState.START) {
            // The state is kept across engine runs, so START is a change only after another state.
            expected.add(CubeState.START);
        }
        // After login comes READY and after logout PAUSE; if an earlier test left PAUSE, the list
        // is [START, READY, PAUSE].
        expected.addAll(Arrays.asList(CubeState.READY, CubeState.PAUSE));
        assertEquals(expected, events.states);
        assertEquals(CubeState.PAUSE, engine.getSession().state);
    }

    @Test
    public void publicLoginIsRefusedByTheLicenceServer() throws Exception {
        sdk = SdkHarness.start(false);
        CubeEngine.getInstance().getUserService().addUserListener(events);
        // The public login goes through the licence check, unlike sdk.login; its arguments are id,
        // token, name, not id, name, token.
        CubeEngine.getInstance().getUserService().login("alice", "alice-token", "Alice");

        // awaitFailure returns the failure callback's arguments; the first is the CubeError with
        // code 403.
        CubeError error = (CubeError) events.awaitFailure(403, "")[0];
        assertTrue(error.desc, error.desc.startsWith("Licence refused: app test-app"));
        assertFalse(LicenseService.getInstance().isLicensed());
        assertEquals(UserState.LoginFailed, CubeEngine.getInstance().getSession().userState);
        // A refused licence must not end in onLogin.
        assertFalse(events.names.contains("onLogin"));
    }

    @Test
    public void backgroundAndForegroundSendSleepAndWakeup() throws Exception {
        sdk = SdkHarness.start(false);
        // Added before login so every UserService answer of this test is recorded.
        ConnectionManager.getInstance().addConnectionListener("UserService", acks);
        sdk.login("alice", "Alice", "alice-token");

        // setup creates, starts and resumes an activity; stopping it sends the app to the
        // background.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.stop();
        SdkHarness.await("sleep-ack", () -> acks.actions.contains("sleep-ack"));
        // The wakeup must come after this sleep, so lastIndexOf must exceed slept; a wakeup-ack
        // sent before the sleep does not count.
        int slept = acks.actions.indexOf("sleep-ack");
        activity.start();
        SdkHarness.await("wakeup-ack", () -> acks.actions.lastIndexOf("wakeup-ack") > slept);

        JSONObject sleep = acks.data.get(slept);
        assertEquals("alice", sleep.getString("name"));
        assertTrue(sleep.getBoolean("sleeping"));
        assertFalse(acks.data.get(acks.actions.lastIndexOf("wakeup-ack")).getBoolean("sleeping"));
    }

    /** What the server answers on UserService. */
    static final class Acks implements ConnectionListener2 {
        final List<String> actions = new CopyOnWriteArrayList<>();
        final List<JSONObject> data = new CopyOnWriteArrayList<>();

        @Override
        public void onMessage(String service, String action, JSONObject param, JSONObject data) {
            // data is appended before the action, so once the poll sees an action its data is
            // already at the same index.
            this.data.add(data);
            actions.add(action);
        }

        @Override
        public void onNotify(String service, String action, JSONObject param, JSONObject data) {
        }

        @Override
        public void onSync(String service, String action, JSONObject param, JSONObject data) {
        }

        @Override
        public void onDisconnected(List<String> servers) {
        }

        @Override
        public void onError(String type, TalkError error) {
        }
    }
}
