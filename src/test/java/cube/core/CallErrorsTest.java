/*
 * Each test starts the engine against the in-process server through SdkHarness and registers a
 * call listener before any login. The listener records onCallFailed error codes and the users of
 * onCall. A test triggers one failing call path through CallService and runs the main looper until
 * the expected code shows up in failures. The paths are: calling before login, calling during an
 * incoming call, calling an unknown user, and hanging up with no call. tearDown stops the harness
 * so the next test starts fresh.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cube.SdkHarness;
import cube.service.CubeEngine;
import cube.service.call.CallListener;
import cube.service.call.CallService;
import cube.service.call.model.CallSession;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.user.model.User;

/**
 * The failures 1:1 calls report through CallListener.onCallFailed.
 */
@RunWith(RobolectricTestRunner.class)
public class CallErrorsTest {

    /**
     * Copy-on-write lets the awaiting test thread read the list while listener callbacks add to
     * it.
     */
    final List<Integer> failures = new CopyOnWriteArrayList<>();

    /**
     * Shows that an incoming call has reached the engine, before the test tries a second call.
     */
    final List<String> calling = new CopyOnWriteArrayList<>();

    SdkHarness sdk;

    CallService calls;

    final CallListener listener = new CallListener() {
        @Override
        public void onCall(CallSession session, User user) {
            calling.add(user.cubeId);
        }

        @Override
        public void onNewCall(CallSession session, User user) {
        }

        @Override
        public void onCallRinging(CallSession session, User user) {
        }

        @Override
        public void onCallProgress(CallSession session, User user) {
        }

        @Override
        public void onCallConnected(CallSession session, User user) {
        }

        @Override
        public void onCallEnded(CallSession session, User user) {
        }

        @Override
        public void onCallFailed(CallSession session, CubeError error, User user) {
            failures.add(error.code);
        }
    };

    @Before
    public void setUp() throws Exception {
        // false keeps the main API endpoints off port 443; these tests only use signaling.
        sdk = SdkHarness.start(false);
        calls = CubeEngine.getInstance().getCallService();
        calls.addCallListener(listener);
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    void awaitFailure(int code) {
        SdkHarness.await("failure " + code, () -> failures.contains(code));
    }

    @Test
    public void callBeforeLoginIsUnRegister() {
        // The false return is immediate, but the failure code still arrives through the listener,
        // so the test waits for both.
        assertFalse(calls.makeCall("bob", false));
        awaitFailure(CubeErrorCode.UnRegister.code);
    }

    @Test
    public void callWhileInACallIsAlreadyInCalling() throws Exception {
        sdk.login("alice", "Alice", "token-a");
        SdkHarness.Peer bob = sdk.peer("bob", "Bob", "token-b");
        // An audio-only invite from bob puts alice into a call, so the next makeCall meets a busy
        // session.
        bob.send("SignalingService", "invite", new JSONObject().put("cubeId", "alice").put("sdp", CallJobsTest.sdp(false)));
        SdkHarness.await("incoming call", () -> calling.contains("bob"));

        assertFalse(calls.makeCall("carol", false));
        awaitFailure(CubeErrorCode.AlreadyInCalling.code);
        bob.close();
    }

    @Test
    public void callToAnUnknownUserFailsWithTheServerCode() throws Exception {
        sdk.login("alice", "Alice", "token-a");
        // true means the request was accepted locally; the 404 comes back from the server
        // afterwards.
        assertTrue(calls.makeCall("nobody", true));
        awaitFailure(404);
        // Exactly one failure: the server's rejection must not also be reported under a second
        // code.
        assertEquals(1, failures.size());
    }

    @Test
    public void terminateWithoutACallTimesOut() throws Exception {
        sdk.login("alice", "Alice", "token-a");
        // terminateCall returns true even with no matching call; the failure only comes when its
        // timer runs out.
        assertTrue(calls.terminateCall("bob"));
        // Nothing is sent for an unknown peer; the terminate timer is 10 s.
        awaitFailure(CubeErrorCode.TerminateTimeout.code);
    }
}
