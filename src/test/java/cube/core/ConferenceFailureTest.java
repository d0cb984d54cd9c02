/*
 * Checks that refusals from the server reach the conference listener or the query callback with
 * the server's error code. setUp starts the engine with (true, false), logs Alice in, adds Bob as
 * a peer and registers a Recorder borrowed from ConferenceJobsTest on the conference service.
 * tearDown closes Bob, stops the engine, clears the session's conference and drops the signaling
 * agent singleton, so the next test builds its own. Each test causes one refused request and waits
 * for the matching "failed" event or callback.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import cube.SdkHarness;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.conference.ConferenceService;
import cube.service.conference.model.Conference;
import cube.service.group.GroupType;

/**
 * Refusals the conference jobs rest on: a refused ack reaches onConferenceFailed, with the
 * conference when the server names one, and a refused query reaches the callback's onFailed.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceFailureTest {

    SdkHarness sdk;
    SdkHarness.Peer bob;
    ConferenceService service;
    /**
     * The recorder keeps the last event per callback name, and await removes it, so each test
     * reads exactly the event its own request caused.
     */
    final ConferenceJobsTest.Recorder recorder = new ConferenceJobsTest.Recorder();

    @Before
    public void setUp() throws Exception {
        // Clearing the static agent first makes this engine build a new agent instead of reusing
        // one left by an earlier test in the same JVM.
        ConferenceJobsTest.dropSignalingAgent();
        sdk = SdkHarness.start(true, false);
        sdk.login("1001", "Alice", "token-1001");
        bob = sdk.peer("1002", "Bob", "token-1002");
        service = sdk.engine.getConferenceService();
        service.addConferenceListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        bob.close();
        sdk.stop();
        // The session outlives the engine run, so a conference left in it would carry into the
        // next test.
        sdk.engine.getSession().conference = null;
        ConferenceJobsTest.dropSignalingAgent();
    }

    @Test
    public void unknownConferenceIdReachesOnConferenceFailed() {
        service.join("no-such-conference");
        ConferenceJobsTest.Event failed = recorder.await("failed");
        // For an unknown id the server names no conference, so the listener receives null in place
        // of a Conference.
        assertNull(failed.conference);
        assertEquals(404, ((CubeError) failed.second).code);
        // A refused join must leave no conference in the session.
        assertNull(sdk.engine.getSession().conference);
    }

    @Test
    public void refusalNamesTheConference() throws Exception {
        JSONObject config = new JSONObject().put("type", "voice-conference").put("displayName", "Bob's");
        // Bob creates the conference, so Alice's destroy below is refused with 403, and the
        // failure event still carries the conference the server named.
        bob.send("ConferenceService", "create-conference", new JSONObject().put("conference", config));
        String id = bob.await("ConferenceService", "create-conference-ack").getJSONObject("conference")
                .getString("conferenceId");

        service.destroy(id);
        ConferenceJobsTest.Event failed = recorder.await("failed");
        assertEquals(id, failed.conference.conferenceId);
        assertEquals(403, ((CubeError) failed.second).code);
    }

    @Test
    public void refusedQueryReachesOnFailed() {
        // A token the server does not know (any more).
        SpUtil.saveCredentials("1001", "Alice", "stale-token");
        // onSucceed stores a 200 error as a marker, so an unexpected success also ends the wait
        // and then fails the 401 assertion instead of timing out.
        AtomicReference<CubeError> error = new AtomicReference<>();
        service.queryConferences(Collections.singletonList(GroupType.VOICE_CONFERENCE),
                new CubeCallback<java.util.List<Conference>>() {
                    @Override
                    public void onSucceed(java.util.List<Conference> data) {
                        error.set(new CubeError(200, "succeeded"));
                    }

                    @Override
                    public void onFailed(CubeError e) {
                        error.set(e);
                    }
                });
        // Polls until either callback has stored something.
        SdkHarness.await("query", () -> error.get() != null);
        assertEquals(401, error.get().code);
    }
}
