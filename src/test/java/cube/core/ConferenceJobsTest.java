/*
 * Drives each conference operation through the engine's ConferenceService against the test server,
 * with Alice (1001) logged in and Bob (1002), and in one test Carol (1003), as peers that send and
 * receive raw signaling actions. A Recorder captures ConferenceListener callbacks by name; a test
 * triggers an operation, awaits the matching event, then checks what the peers received with
 * received(). Each test must call start first, since it picks the engine flags. tearDown resets
 * the process-wide session conference, SIP call session and signaling agent, so no test inherits
 * another's conference. query() turns the callback-based queries into blocking calls.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import cube.SdkHarness;
import cube.data.model.reponse.ConferenceData;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.conference.ConferenceListener;
import cube.service.conference.ConferenceService;
import cube.service.conference.model.Conference;
import cube.service.conference.model.ConferenceConfig;
import cube.service.group.GroupType;
import cube.service.group.model.Member;
import cube.service.user.model.User;

/**
 * The conference jobs: each through ConferenceService as the engine joins it, against
 * the server stand-in; the conference media runs over the SIP core and RTC engine stand-ins.
 * Alice (1001) is the engine's user, Bob (1002) a second party.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceJobsTest {

    /** What a ConferenceListener callback got. */
    static final class Event {
        final Conference conference;
        /**
         * second and third keep the callback's later arguments in order: the acting User for most
         * callbacks, the CubeError for failures, a Boolean for audio and video, and for invites
         * the invited list or the answering User as third.
         */
        final Object second;
        final Object third;

        Event(Conference conference, Object second, Object third) {
            this.conference = conference;
            this.second = second;
            this.third = third;
        }

        /**
         * Casts second to User, so it throws ClassCastException on failed, audio, video or updated
         * events.
         */
        String user() {
            return ((User) second).cubeId;
        }
    }

    /** Keeps the last call of each ConferenceListener callback by name. */
    static final class Recorder implements ConferenceListener {
        /**
         * A concurrent map because callbacks arrive on SDK threads while the test thread polls; a
         * second call of the same name overwrites an unconsumed first one.
         */
        final Map<String, Event> events = new ConcurrentHashMap<>();

        private void put(String name, Conference c, Object second, Object third) {
            events.put(name, new Event(c, second, third));
        }

        Event await(String name) {
            // Polls until the name is present, then removes the entry, so a later await of the
            // same name needs a fresh call; a call that arrived before the await is still picked
            // up.
            SdkHarness.await(name, () -> events.containsKey(name));
            return events.remove(name);
        }

        /**
         * Each callback is stored under the short name that await uses; "updated" carries only the
         * conference.
         */
        @Override public void onConferenceCreated(Conference c, User from) { put("created", c, from, null); }
        @Override public void onConferenceDestroyed(Conference c, User from) { put("destroyed", c, from, null); }
        @Override public void onConferenceInvited(Conference c, User from, List<User> l) { put("invited", c, from, l); }
        @Override public void onConferenceRejectInvited(Conference c, User from, User u) { put("rejected", c, from, u); }
        @Override public void onConferenceAcceptInvited(Conference c, User from, User u) { put("accepted", c, from, u); }
        @Override public void onConferenceJoined(Conference c, User u) { put("joined", c, u, null); }
        @Override public void onVideoEnabled(Conference c, boolean on) { put("video", c, on, null); }
        @Override public void onAudioEnabled(Conference c, boolean on) { put("audio", c, on, null); }
        @Override public void onConferenceUpdated(Conference c) { put("updated", c, null, null); }
        @Override public void onConferenceQuited(Conference c, User u) { put("quited", c, u, null); }
        @Override public void onConferenceFailed(Conference c, CubeError e) { put("failed", c, e, null); }
    }

    SdkHarness sdk;
    SdkHarness.Peer bob;
    ConferenceService service;
    final Recorder recorder = new Recorder();

    /**
     * The engine with Alice logged in and Bob as a peer. The signaling agent builds its SIP worker
     * only when it is first made under supportSip; the JVM runs several engines, so a fresh agent
     * is made for this one.
     */
    void start(boolean apiOn443, boolean supportSip) throws Exception {
        dropSignalingAgent();
        sdk = SdkHarness.start(apiOn443, supportSip);
        sdk.login("1001", "Alice", "token-1001");
        bob = sdk.peer("1002", "Bob", "token-1002");
        service = sdk.engine.getConferenceService();
        service.addConferenceListener(recorder);
    }

    static void dropSignalingAgent() throws Exception {
        // Sets the private static instance field to null by reflection, so the next engine start
        // makes a new agent, with its SIP worker if supportSip is on.
        Field instance = SignalingAgent.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // Null checks because start may not have run, or may have thrown before bob or sdk were
        // set.
        if (bob != null) {
            bob.close();
        }
        if (sdk != null) {
            sdk.stop();
            // The engine session and the SIP call are kept for the process; a test that stopped
            // halfway must not leave the next one in a conference.
            sdk.engine.getSession().conference = null;
            // The SIP call is a process singleton too; its session is cleared so later tests that
            // poll for it to become null start from null.
            SipCallImpl.getInstance().session = null;
        }
        // Done after stop so the next test's start finds no agent.
        dropSignalingAgent();
    }

    Conference create(GroupType type, String... invited) {
        ConferenceConfig config = new ConferenceConfig(type, "weekly");
        // With no names given, the members list is empty.
        config.members = Arrays.asList(invited);
        service.create(config);
        // Returns the conference from onConferenceCreated, which carries the server-assigned id
        // and founder.
        return recorder.await("created").conference;
    }

    /** Data of the n-th (from 1) action of that name the peer got. */
    static JSONObject received(SdkHarness.Peer peer, String action, int n) {
        // Waits until the peer has at least n messages with that action, then filters and skips
        // n-1 of them. For example, with received actions [x, y, x, x] and n = 3, the filtered
        // list is [x, x, x] and the third x is returned. The peer's list keeps growing through the
        // test, so n counts from the test's start.
        SdkHarness.await(action, () -> peer.received().stream().filter(r -> r.action.equals(action)).count() >= n);
        return peer.received().stream().filter(r -> r.action.equals(action)).skip(n - 1).findFirst().get().data;
    }

    /** Joins with SIP and waits for the media: in call, the SDK switches the conference audio on. */
    Conference joinWithMedia(Conference c) {
        service.join(c.conferenceId);
        Event joined = recorder.await("joined");
        assertEquals("1001", joined.user());
        // A voice conference reports its media through onAudioEnabled, a video conference through
        // onVideoEnabled; either must report true.
        Event media = recorder.await(c.type == GroupType.VOICE_CONFERENCE ? "audio" : "video");
        assertEquals(true, media.second);
        // The joined conference, not the created one, carries host, number and the member status
        // from the join answer.
        return joined.conference;
    }

    @Test
    public void createAndDestroyReachTheInvited() throws Exception {
        start(false, false);
        // Bob is invited at creation, so he receives both the create and destroy notifies.
        Conference c = create(GroupType.VOICE_CONFERENCE, "1002");
        assertEquals("1001", c.founder);
        assertEquals("1002", c.invites.get(0).cubeId);
        JSONObject notify = received(bob, "create-conference-notify", 1);
        assertEquals(c.conferenceId, notify.getJSONObject("conference").getString("conferenceId"));

        service.destroy(c.conferenceId);
        Event destroyed = recorder.await("destroyed");
        assertEquals(c.conferenceId, destroyed.conference.conferenceId);
        assertEquals("1001", destroyed.user());
        assertEquals(c.conferenceId, received(bob, "destroy-conference-notify", 1)
                .getJSONObject("conference").getString("conferenceId"));
    }

    @Test
    public void joinRegistersWithSipAndCallsTheConferenceNumber() throws Exception {
        start(false, true);
        Conference c = create(GroupType.VOICE_CONFERENCE);
        Conference joined = joinWithMedia(c);

        // The legacy SIP worker exists only because start passed supportSip true.
        SipSignalingManager sip = SignalingAgent.getInstance().getLegacyWorker();
        assertTrue(sip.isRegistered());
        assertTrue(sip.isInCall());
        // isDifferentServer false means the worker is registered with the conference's own host.
        assertFalse(sip.isDifferentServer(joined.host));
        // The SIP call session must have dialled the joined conference's number.
        assertEquals(joined.number, SipCallImpl.getInstance().session.conference.number);
        assertEquals("1001", joined.status.get("1001").sipName);
        assertNotNull(service.getRemoteView());
        assertEquals(joined.conferenceId, sdk.engine.getSession().conference.conference.conferenceId);
    }

    @Test
    public void quitEndsRtcAndSip() throws Exception {
        start(false, true);
        Conference c = joinWithMedia(create(GroupType.VOICE_CONFERENCE));

        service.quit(c.conferenceId);
        // By the time onConferenceQuited arrives the session's conference is already cleared; the
        // audio-off event follows, and the SIP session clears later, so it is polled.
        Event quited = recorder.await("quited");
        assertEquals("1001", quited.user());
        assertNull(sdk.engine.getSession().conference);
        Event ended = recorder.await("audio");
        assertEquals(false, ended.second);
        SdkHarness.await("SIP call ended", () -> SipCallImpl.getInstance().session == null);
        assertFalse(SignalingAgent.getInstance().getLegacyWorker().isInCall());
    }

    @Test
    public void quitFromMyOtherDeviceEndsSipHere() throws Exception {
        start(false, true);
        Conference c = joinWithMedia(create(GroupType.VOICE_CONFERENCE));
        // A second peer with Alice's own id and token acts as her other device; its quit must end
        // the SIP call on this engine and clear the session.
        SdkHarness.Peer other = sdk.peer("1001", "Alice", "token-1001");
        try {
            other.send("ConferenceService", "quit-conference", new JSONObject().put("conferenceId", c.conferenceId));
            SdkHarness.await("SIP call ended", () -> SipCallImpl.getInstance().session == null);
            assertNull(sdk.engine.getSession().conference);
        } finally {
            other.close();
        }
    }

    @Test
    public void inviteAcceptAndReject() throws Exception {
        start(false, false);
        SdkHarness.Peer carol = sdk.peer("1003", "Carol", "token-1003");
        try {
            Conference c = create(GroupType.VIDEO_CONFERENCE);
            service.inviteMembers(c.conferenceId, Arrays.asList("1002", "1003"));
            Event invited = recorder.await("invited");
            assertEquals("1001", invited.user());
            // third holds the invited list, here both names given to inviteMembers.
            assertEquals(2, ((List<?>) invited.third).size());
            received(bob, "invite-conference-member-notify", 1);

            // The same answer is sent by Bob and by Carol; cubeId 1001 shows up as the from user,
            // while the answering user, in third, follows the sender.
            JSONObject answer = new JSONObject().put("conferenceId", c.conferenceId).put("cubeId", "1001");
            bob.send("ConferenceService", "accept-conference-invite", answer);
            Event accepted = recorder.await("accepted");
            assertEquals("1001", accepted.user());
            assertEquals("1002", ((User) accepted.third).cubeId);

            carol.send("ConferenceService", "reject-conference-invite", answer);
            Event rejected = recorder.await("rejected");
            assertEquals("1003", ((User) rejected.third).cubeId);
            // After one accept and one reject, no invite is left pending.
            assertTrue(rejected.conference.invites.isEmpty());
        } finally {
            carol.close();
        }
    }

    @Test
    public void moderationUpdatesTheMemberState() throws Exception {
        start(false, false);
        Conference c = create(GroupType.VOICE_CONFERENCE, "1002");
        // Bob joins only over signaling, which makes him a member that the controls below can
        // target.
        bob.send("ConferenceService", "join-conference", new JSONObject().put("conferenceId", c.conferenceId));
        received(bob, "join-conference-ack", 1);
        String id = c.conferenceId;

        // expected[i] goes with controls[i]: the field checked in Bob's notify and its value after
        // that control. For i = 5, removePresenter must give presenter false after i = 4 set it
        // true.
        String[][] expected = {
                {"canSpeak", "false"}, {"canHear", "false"}, {"canWatch", "false"}, {"hasFloor", "true"},
                {"presenter", "true"}, {"presenter", "false"}, {"audioEnabled", "true"}, {"videoEnabled", "true"},
        };
        Runnable[] controls = {
                () -> service.setMemberMute(id, "1002", true),
                () -> service.setMemberDeaf(id, "1002", true),
                () -> service.setMemberWatch(id, "1002", false),
                () -> service.changeSpeaker(id, "1002"),
                () -> service.addPresenter(id, "1002"),
                () -> service.removePresenter(id, "1002"),
                () -> service.addControlAudio(id, "1002"),
                () -> service.addControlVideo(id, "1002"),
        };
        // Each control produces one "updated" event and one control-conference-notify, so control
        // i is checked against notify number i + 1.
        for (int i = 0; i < controls.length; i++) {
            controls[i].run();
            recorder.await("updated");
            JSONObject state = received(bob, "control-conference-notify", i + 1)
                    .getJSONObject("conference").getJSONObject("member").getJSONObject("1002");
            // The field name is the assertion message; String.valueOf turns the JSON boolean into
            // "true" or "false" to compare with the table.
            assertEquals(expected[i][0], expected[i][1], String.valueOf(state.get(expected[i][0])));
        }

        service.kickMember(id, "1002");
        // A kick arrives as an update, not a quit, and the updated member list no longer holds
        // Bob.
        Conference kicked = recorder.await("updated").conference;
        for (Member m : kicked.members) {
            assertFalse("1002".equals(m.cubeId));
        }
        // The kick is notify number controls.length + 1, that is 9, and flags Bob as kicked.
        assertTrue(received(bob, "control-conference-notify", controls.length + 1)
                .getJSONObject("conference").getJSONObject("member").getJSONObject("1002").getBoolean("kicked"));
    }

    @Test
    public void switchingConferenceMediaOn() throws Exception {
        start(false, true);
        Conference c = joinWithMedia(create(GroupType.VIDEO_CONFERENCE, "1002"));
        bob.send("ConferenceService", "join-conference", new JSONObject().put("conferenceId", c.conferenceId));
        received(bob, "join-conference-ack", 1);

        service.setVideoEnabled(c.conferenceId, true);
        Event video = recorder.await("video");
        assertEquals(true, video.second);
        JSONObject notify = received(bob, "call-conference-notify", 1);
        assertTrue(notify.getJSONObject("conference").getJSONObject("member").getJSONObject("1001")
                .getBoolean("videoEnabled"));

        // In a video conference, switching audio on is also reported through onVideoEnabled, and
        // Bob gets a second call-conference-notify.
        service.setAudioEnabled(c.conferenceId, true);
        assertEquals(true, recorder.await("video").second);
        received(bob, "call-conference-notify", 2);
    }

    @Test
    public void queryConferencesOverHttp() throws Exception {
        start(true, false);
        ConferenceConfig bound = new ConferenceConfig(GroupType.VOICE_CONFERENCE, "bound");
        // bindGroupId ties the voice conference to group g-77, which queryConferencesByGroupIds
        // filters on.
        bound.bindGroupId = "g-77";
        service.create(bound);
        Conference voice = recorder.await("created").conference;
        Conference video = create(GroupType.VIDEO_CONFERENCE);

        ConferenceData all = query(cb -> service.queryAllConferences(cb));
        // Two conferences were created in this test, and the query must return exactly those two.
        assertEquals(2, all.conferences.size());
        List<Conference> videos = query(cb -> service.queryConferences(Collections.singletonList(GroupType.VIDEO_CONFERENCE), cb));
        assertEquals(Collections.singletonList(video.conferenceId), Arrays.asList(videos.get(0).conferenceId));
        List<Conference> byGroup = query(cb -> service.queryConferencesByGroupIds(Collections.singletonList("g-77"), cb));
        assertEquals(voice.conferenceId, byGroup.get(0).conferenceId);
        assertEquals(1, byGroup.size());
        // For this query the callback's type is a single Conference, so T is inferred as
        // Conference.
        Conference byId = query(cb -> service.queryConferencesByConferenceIds(Collections.singletonList(video.conferenceId), cb));
        assertEquals(GroupType.VIDEO_CONFERENCE, byId.type);
    }

    /**
     * Lets a lambda hand the callback to any query method, so query() works for every result type.
     */
    interface Query<T> {
        void run(CubeCallback<T> callback);
    }

    /** Runs a query and waits for its callback (called off the main thread). */
    static <T> T query(Query<T> q) {
        // A success is wrapped in a one-element array so that a null result still ends the wait
        // and cannot be mistaken for a CubeError.
        AtomicReference<Object> result = new AtomicReference<>();
        q.run(new CubeCallback<T>() {
            @Override
            public void onSucceed(T data) {
                result.set(new Object[]{data});
            }

            @Override
            public void onFailed(CubeError error) {
                result.set(error);
            }
        });
        SdkHarness.await("query", () -> result.get() != null);
        // A failure becomes an AssertionError carrying the error, so the test fails at the query
        // and does not go on with missing data.
        if (result.get() instanceof CubeError) {
            throw new AssertionError("query failed: " + result.get());
        }
        @SuppressWarnings("unchecked")
        T data = (T) ((Object[]) result.get())[0];
        return data;
    }
}
