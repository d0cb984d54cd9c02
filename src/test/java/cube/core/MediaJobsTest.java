/*
 * Checks in-call media controls during a connected video call. setUp logs alice in, creates peer
 * bob, and registers a media listener and a quality callback. It then places a call to bob and
 * plays bob's side of signaling by hand: it waits for invite-notify, sends an answer and a
 * candidate, and polls until the session's call is InCall. The tests toggle video and exchange
 * consult messages, and they change audio, speaker, camera and capture format. They read the
 * results back from AudioManager, or from RTCService fields by reflection, and poll a shared
 * events list that the listener and the callback both append to.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cube.SdkHarness;
import cube.impl.rtc.RTCService;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.media.CubeMediaQuality;
import cube.service.media.MediaListener;
import cube.service.media.MediaQuality;
import cube.service.media.MediaRecordType;
import cube.service.media.MediaService;

/**
 * In-call media controls during a connected video call from the engine (alice) to a second party
 * (bob), with the RTC stand-in as the media engine.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /**
     * Copy-on-write list, because SDK threads append to it while the test thread polls it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    SdkHarness sdk;

    SdkHarness.Peer bob;

    MediaService media;

    /**
     * Only onVideoOpen and onVideoClose record anything; the other callbacks are required by the
     * interface and ignored.
     */
    final MediaListener listener = new MediaListener() {
        @Override
        public void onRecordStarted(MediaRecordType type, int code) {
        }

        @Override
        public void onRecordVolumeChange(MediaRecordType type, int volume) {
        }

        @Override
        public void onRecordStopped(MediaRecordType type, File file, int duration, int code) {
        }

        @Override
        public void onRecordDiscarded(MediaRecordType type) {
        }

        @Override
        public void onTakeCapturePicture(MediaRecordType type, File picture) {
        }

        @Override
        public void onCameraSwitched(MediaRecordType type, int cameraId) {
        }

        @Override
        public void onVideoOpen() {
            events.add("videoOpen");
        }

        @Override
        public void onVideoClose() {
            events.add("videoClose");
        }

        @Override
        public void onRemoteVideoFPS(MediaService service, int width, int height, int currentFps, int averageFps) {
        }

        @Override
        public void onFrameRateWarning(MediaService service, int currentFps, int averageFps, int lowFps) {
        }

        @Override
        public void onMediaQuality(MediaQuality quality) {
        }

        @Override
        public void onSpeakerChange(boolean wired, boolean bluetooth) {
        }

        @Override
        public void onMediaFailed(CubeError error) {
        }
    };

    /**
     * Each quality report is appended as "quality:" plus the value, so a test can wait for a
     * specific level such as PERFECT.
     */
    final CubeCallback<CubeMediaQuality> qualityCallback = new CubeCallback<CubeMediaQuality>() {
        @Override
        public void onSucceed(CubeMediaQuality quality) {
            events.add("quality:" + quality);
        }

        @Override
        public void onFailed(CubeError error) {
            events.add("qualityFailed");
        }
    };

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        sdk.login("alice", "Alice", "token-a");
        bob = sdk.peer("bob", "Bob", "token-b");
        media = CubeEngine.getInstance().getMediaService();
        media.addMediaListener(listener);
        // Registered before the call is placed, so the reports that start once the call is
        // connected reach this callback.
        media.getMediaQuality(qualityCallback);

        // makeCall returns true when the call was started. Bob's invite-notify must arrive before
        // his answer is sent.
        assertTrue(CubeEngine.getInstance().getCallService().makeCall("bob", true));
        bob.await("SignalingService", "invite-notify");
        // Bob's answer and ICE candidate are built with the CallJobsTest helpers. The answer's SDP
        // uses the same true flag that was passed to makeCall.
        bob.send("SignalingService", "answer", new JSONObject().put("cubeId", "alice").put("sdp", CallJobsTest.sdp(true)));
        bob.send("SignalingService", "candidate", new JSONObject().put("cubeId", "alice").put("candidate", CallJobsTest.candidate()));
        // The session's call is checked for null first, because it may not exist yet when polling
        // begins.
        SdkHarness.await("in call", () -> null != CubeEngine.getInstance().getSession().call
                && cube.service.call.CallState.InCall == CubeEngine.getInstance().getSession().call.state);
    }

    @After
    public void tearDown() {
        // Teardown runs in reverse order of setUp: listener, then peer, then harness.
        media.removeMediaListener(listener);
        bob.close();
        sdk.stop();
    }

    @Test
    public void videoOffTellsPeerAndPeerConsultTurnsVideoOn() throws Exception {
        // Turning video off sends bob a consult-notify whose consult object names media "video"
        // and operation "close". The local flag reads false without waiting.
        media.setVideoEnabled(false);
        JSONObject consult = bob.await("SignalingService", "consult-notify").getJSONObject("consult");
        assertEquals("video", consult.getString("media"));
        assertEquals("close", consult.getString("operation"));
        assertFalse(media.isVideoEnabled());

        // Bob's consult asks to open video. Alice applies it asynchronously and fires onVideoOpen,
        // so the test waits for that event before checking isVideoEnabled.
        bob.send("SignalingService", "consult", new JSONObject().put("cubeId", "alice").put("consult",
                new JSONObject().put("version", 1).put("media", "video").put("operation", "open")));
        SdkHarness.await("onVideoOpen", () -> events.contains("videoOpen"));
        assertTrue(media.isVideoEnabled());
    }

    @Test
    public void muteSpeakerCameraAndCaptureFormatReachTheEngines() throws Exception {
        media.setAudioEnabled(false);
        assertFalse(media.isAudioEnabled());

        // The speaker change is applied asynchronously, so the test polls isSpeakerEnabled. It
        // then checks that the platform AudioManager also has the speakerphone on.
        media.setSpeakerEnabled(true);
        SdkHarness.await("speaker", () -> media.isSpeakerEnabled());
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());

        // The camera id is captured before switching, and the test waits only for it to change. No
        // particular target id is assumed.
        int camera = rtcField("cameraId");
        media.switchCamera();
        SdkHarness.await("camera switched", () -> rtcField("cameraId") != camera);

        // The capture format reaches RTCService at once, so width and height can be read without
        // waiting.
        media.changeCaptureFormat(1280, 720, 15);
        assertEquals(1280, rtcField("videoW"));
        assertEquals(720, rtcField("videoH"));
    }

    @Test
    public void mediaQualityComesFromRtcStatistics() {
        // The stand-in reports statistics every 5 s once connected; its round trip is local.
        SdkHarness.await("quality", () -> events.contains("quality:" + CubeMediaQuality.PERFECT));
    }

    /** A setting the media service handed to the RTC engine. */
    static int rtcField(String name) {
        // Reads a private int field of the RTCService singleton by reflection. A missing or
        // inaccessible field is rethrown as an AssertionError, so the test fails with the cause
        // attached.
        try {
            Field field = RTCService.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(RTCService.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
