/*
 * Each test starts the engine, logs alice in, connects bob as a second party over his own
 * connection, and registers both a call listener and an RTC probe. The listener turns each
 * callback into a string such as "ringing:bob" in events, which awaitEvent polls while running the
 * main looper. A test drives one side with actions bob sends to SignalingService and the other
 * through CallService. It then checks what bob received, which events fired and what the probe
 * saw. tearDown removes the probe and closes bob before stopping the harness, because RTCService
 * is reached through a shared instance.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cube.SdkHarness;
import cube.impl.rtc.RTCService;
import cube.service.CubeEngine;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.call.CallListener;
import cube.service.call.CallService;
import cube.service.call.model.CallSession;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.user.model.User;

/**
 * 1:1 calls between the engine (alice) and a second party (bob) through the server stand-in, with
 * the RTC stand-in making the SDP and candidates.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    /** An SDP as a peer's engine writes it: audio, plus video when asked. */
    static String sdp(boolean video) {
        // Lines end in CRLF as SDP requires. The audio section uses mid 0 with opus on payload
        // type 111.
        String s = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=rtpmap:111 opus/48000/2\r\n";
        // Video is a second section, mid 1, VP8 on payload type 96. Tests tell a video SDP from an
        // audio one by looking for "m=video".
        return video ? s + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=rtpmap:96 VP8/90000\r\n" : s;
    }

    /**
     * sdpMid "0" and line index 0 point at the audio section that sdp() always writes first.
     */
    static JSONObject candidate() throws Exception {
        return new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host generation 0");
    }

    /** What the call listener heard, as "event:user". */
    final List<String> events = new CopyOnWriteArrayList<>();

    final List<CallSession> ended = new CopyOnWriteArrayList<>();

    /**
     * Whole errors are kept so a test can read the code of the first failure in the order it
     * arrived.
     */
    final List<CubeError> failures = new CopyOnWriteArrayList<>();

    SdkHarness sdk;

    SdkHarness.Peer bob;

    CallService calls;

    final CallListener listener = new CallListener() {
        @Override
        public void onCall(CallSession session, User user) {
            events.add("call:" + user.cubeId);
        }

        @Override
        public void onNewCall(CallSession session, User user) {
            events.add("newCall:" + user.cubeId);
        }

        @Override
        public void onCallRinging(CallSession session, User user) {
            // Uses the session's callee, not the user argument, so an outgoing call to bob records
            // "ringing:bob".
            events.add("ringing:" + session.callee.cubeId);
        }

        @Override
        public void onCallProgress(CallSession session, User user) {
            events.add("progress");
        }

        @Override
        public void onCallConnected(CallSession session, User user) {
            events.add("connected:" + user.cubeId);
        }

        @Override
        public void onCallEnded(CallSession session, User user) {
            ended.add(session);
            // The session's action tells how the call ended, e.g. BYE_ACK after a local hang-up or
            // CANCEL when bob withdraws, and tests match on it.
            events.add("ended:" + session.action);
        }

        @Override
        public void onCallFailed(CallSession session, CubeError error, User user) {
            failures.add(error);
            events.add("failed:" + error.code);
        }
    };

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        sdk.login("alice", "Alice", "token-a");
        bob = sdk.peer("bob", "Bob", "token-b");
        calls = CubeEngine.getInstance().getCallService();
        calls.addCallListener(listener);
        // Added after login, so the probe only records RTC events of the test's own call.
        RTCService.getInstance().addListener(rtc);
    }

    @After
    public void tearDown() {
        RTCService.getInstance().removeListener(rtc);
        // bob is still null if setUp failed before the peer connected.
        if (null != bob) {
            bob.close();
        }
        sdk.stop();
    }

    /**
     * Needs an exact string match, and it fails after SdkHarness.await's 15 s.
     */
    void awaitEvent(String event) {
        SdkHarness.await(event, () -> events.contains(event));
    }

    /** Records what the RTC stand-in reports to its listeners. */
    static final class RtcProbe extends CallListenerAdapter {
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        public void onConnected() {
            seen.add("connected");
        }

        @Override
        public void onRtcClosed() {
            seen.add("closed");
        }

        @Override
        public void onInvite(SignalingWorker w, CallDirection d, String c, String s) {
        }

        @Override
        public void onRinging(SignalingWorker w, String c) {
        }

        @Override
        public void onInCall(SignalingWorker w, CallDirection d, String c, String s) {
        }

        @Override
        public void onEnd(SignalingWorker w, String c, CallAction a) {
        }

        @Override
        public void onProgress(SignalingWorker w, String c) {
        }

        @Override
        public void onSignalingFailed(SignalingWorker w, String c, CubeError e) {
        }
    }

    /**
     * Its seen list is what the tests poll for "connected" and "closed".
     */
    final RtcProbe rtc = new RtcProbe();

    /** bob calls alice with video and alice answers. */
    void connectIncoming() throws Exception {
        bob.send("SignalingService", "invite", new JSONObject().put("cubeId", "alice").put("sdp", sdp(true)));
        awaitEvent("call:bob");
        // Answering only after "call:bob" makes sure the engine already holds the incoming session
        // for bob.
        assertTrue(calls.answerCall("bob"));
        awaitEvent("connected:bob");
    }

    @Test
    public void makeCallRingsConnectsAndRelaysCandidates() throws Exception {
        assertTrue(calls.makeCall("bob", true));

        // bob's invite-notify carries alice as the caller and her SDP; the video check confirms
        // makeCall's true flag asked for video.
        JSONObject invite = bob.await("SignalingService", "invite-notify");
        assertEquals("alice", invite.getJSONObject("user").getString("cubeId"));
        assertTrue(invite.getString("sdp").contains("m=video"));
        awaitEvent("call:alice");
        awaitEvent("ringing:bob");
        // A candidate reaches bob before he answers, so alice's candidates are relayed during
        // ringing.
        JSONObject fromAlice = bob.await("SignalingService", "candidate-notify");
        assertTrue(fromAlice.getJSONObject("candidate").getString("candidate").startsWith("candidate:"));

        bob.send("SignalingService", "answer", new JSONObject().put("cubeId", "alice").put("sdp", sdp(true)));
        awaitEvent("connected:alice");
        bob.send("SignalingService", "candidate", new JSONObject().put("cubeId", "alice").put("candidate", candidate()));
        // bob's candidate, sent after the answer, has to take the RTC side to connected.
        SdkHarness.await("RTC connected", () -> rtc.seen.contains("connected"));
    }

    @Test
    public void receiveAndAnswerCall() throws Exception {
        connectIncoming();

        // Answering makes the engine send its own answer SDP, which bob receives as answer-notify.
        JSONObject answer = bob.await("SignalingService", "answer-notify");
        assertEquals("alice", answer.getJSONObject("user").getString("cubeId"));
        assertTrue(answer.getString("sdp").startsWith("v=0"));
        assertTrue(answer.getString("sdp").contains("m=video"));
    }

    @Test
    public void unansweredIncomingCallTimesOut() throws Exception {
        bob.send("SignalingService", "invite", new JSONObject().put("cubeId", "alice").put("sdp", sdp(false)));
        awaitEvent("call:bob");
        // The ring timer is 50 s.
        long end = System.currentTimeMillis() + 60000;
        while (!events.contains("failed:" + CubeErrorCode.AnswerTimeout.code) && System.currentTimeMillis() < end) {
            SdkHarness.idle();
            Thread.sleep(100);
        }
        assertEquals(CubeErrorCode.AnswerTimeout.code, failures.get(0).code);
    }

    @Test
    public void hangUpEndsBothSidesAndClosesRtc() throws Exception {
        connectIncoming();

        // Hanging up a connected call reaches bob as bye-notify and ends here with BYE_ACK.
        assertTrue(calls.terminateCall("bob"));
        assertEquals("alice", bob.await("SignalingService", "bye-notify").getJSONObject("user").getString("cubeId"));
        awaitEvent("ended:" + CallAction.BYE_ACK);
        SdkHarness.await("RTC closed", () -> rtc.seen.contains("closed"));
    }

    @Test
    public void rejectIncomingCall() throws Exception {
        bob.send("SignalingService", "invite", new JSONObject().put("cubeId", "alice").put("sdp", sdp(true)));
        awaitEvent("call:bob");

        // The same terminateCall on a call that is still ringing sends a cancel instead, and the
        // call ends with CANCEL_ACK.
        assertTrue(calls.terminateCall("bob"));
        assertEquals("alice", bob.await("SignalingService", "cancel-notify").getJSONObject("user").getString("cubeId"));
        awaitEvent("ended:" + CallAction.CANCEL_ACK);
    }

    @Test
    public void callAnsweredOnMyOtherDeviceLeavesThisOneFree() throws Exception {
        // A second connection logged in as alice stands for her other device and also receives the
        // invite.
        SdkHarness.Peer otherDevice = sdk.peer("alice", "Alice", "token-a");
        bob.send("SignalingService", "invite", new JSONObject().put("cubeId", "alice").put("sdp", sdp(false)));
        awaitEvent("call:bob");
        otherDevice.await("SignalingService", "invite-notify");
        // The other device answers bob's call, so this engine ends its ringing session with
        // ANSWER_BY_OTHER.
        otherDevice.send("SignalingService", "answer", new JSONObject().put("cubeId", "bob").put("sdp", sdp(false)));
        awaitEvent("ended:" + CallAction.ANSWER_BY_OTHER);
        // A busy signaling session would refuse conference joins on this device.
        SdkHarness.await("signaling idle", () -> !SignalingAgent.getInstance().getCubeWorker().isBusy());
        otherDevice.close();
    }

    @Test
    public void makeCallWithoutIceServersFromLogin() throws Exception {
        // Removing the ICE servers stored at login checks that an outgoing call still invites and
        // rings without them.
        RuntimeEnvironment.getApplication().getSharedPreferences("cube_engine_preferences", Context.MODE_PRIVATE)
                .edit().remove("server_ice").commit();
        assertTrue(calls.makeCall("bob", false));
        assertEquals("alice", bob.await("SignalingService", "invite-notify").getJSONObject("user").getString("cubeId"));
        awaitEvent("ringing:bob");
    }

    @Test
    public void peerCancelsOutgoingCall() throws Exception {
        assertTrue(calls.makeCall("bob", false));
        awaitEvent("ringing:bob");

        // bob withdraws while the call rings; the engine ends it with CANCEL and closes the RTC
        // side.
        bob.send("SignalingService", "cancel", new JSONObject().put("cubeId", "alice"));
        awaitEvent("ended:" + CallAction.CANCEL);
        SdkHarness.await("RTC closed", () -> rtc.seen.contains("closed"));
    }
}
