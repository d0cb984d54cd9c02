/*
 * Records voice clips, video clips and pictures through MediaService on a Robolectric host. setUp
 * marks external storage as mounted and registers a listener that logs started, stopped, picture
 * and failed events into a shared list. openPreview registers a back camera with a 480p profile
 * and raises the preview surface's callbacks, which makes the video recorder open its camera. It
 * then feeds that camera one preview frame. The tests check file locations against SpUtil's paths,
 * clip durations, progress and volume callbacks, too-short failures, and refusal when storage is
 * removed.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cube.SdkHarness;
import cube.service.CubeEngine;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.media.MediaListener;
import cube.service.media.MediaQuality;
import cube.service.media.MediaRecordType;
import cube.service.media.MediaService;
import cube.service.message.model.VideoClipMessage;
import cube.service.message.model.VoiceClipMessage;

/**
 * Voice clips, video clips and pictures for messages. Robolectric has no microphone or camera: the
 * test gives the host a mounted storage, one back camera with a 480p recording profile and one
 * preview frame. Robolectric's MediaRecorder writes no file, so a clip's message names a file the
 * host never fills, and its YuvImage encodes nothing, so the picture file is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRecordingTest {

    /**
     * Copy-on-write list, because recorder callbacks may arrive off the test thread.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    SdkHarness sdk;

    MediaService media;

    final MediaListener listener = new MediaListener() {
        @Override
        public void onRecordStarted(MediaRecordType type, int code) {
            events.add("started:" + type);
        }

        @Override
        public void onRecordVolumeChange(MediaRecordType type, int volume) {
        }

        @Override
        public void onRecordStopped(MediaRecordType type, File file, int duration, int code) {
            // The entry carries the file name and duration, so a test can match the exact file and
            // length that the returned message reports.
            events.add("stopped:" + type + ":" + file.getName() + ":" + duration);
        }

        @Override
        public void onRecordDiscarded(MediaRecordType type) {
        }

        @Override
        public void onTakeCapturePicture(MediaRecordType type, File picture) {
            events.add("picture:" + picture.getName());
        }

        @Override
        public void onCameraSwitched(MediaRecordType type, int cameraId) {
        }

        @Override
        public void onVideoOpen() {
        }

        @Override
        public void onVideoClose() {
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
            events.add("failed:" + error.code);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Set before the harness starts, because voice recording refuses to start unless storage
        // is mounted. voiceClipNeedsMountedStorage later switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sdk = SdkHarness.start(false);
        media = CubeEngine.getInstance().getMediaService();
        media.addMediaListener(listener);
    }

    @After
    public void tearDown() {
        media.removeMediaListener(listener);
        sdk.stop();
    }

    /** The host gets a back camera; the preview view's surface comes up and the camera sends a frame. */
    SurfaceView openPreview() throws Exception {
        // Camera 0 is registered as back-facing, and the recording profile below is added for the
        // same camera id 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // A 480p profile: MPEG-4 container, H.264 video at 1000000 bit/s, 30 fps and 640x480, plus
        // AAC audio at 64000 bit/s, one channel and 44100 Hz.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                1000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 64000, 1, 44100));

        // Cast to SurfaceView so Robolectric's shadow can supply the fake surface holder.
        SurfaceView view = (SurfaceView) media.getVideoClipView(0);
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Robolectric never creates the surface itself, so each callback registered on the holder
        // is sent surfaceCreated by hand. The assertion below shows this is what opens the
        // recorder's camera.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // VideoClipRecorder holds its camera in a static field, so it is read with get(null).
        Field field = VideoClipRecorder.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(null);
        assertNotNull("camera opened", camera);
        // A buffer of 640*480*3/2 = 460800 bytes, the size of one YUV 4:2:0 frame at 640x480,
        // delivered as a single preview frame.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        return view;
    }

    @Test
    public void recordVoiceClip() throws Exception {
        // One-element arrays, so the lambdas can write results the test reads afterwards.
        final int[] volumes = {0};
        assertTrue(media.startVoiceClipRecording(volume -> volumes[0]++));
        assertTrue(events.contains("started:" + MediaRecordType.Audio));
        // After about 1.2 s of recording, the assertions below expect a reported duration of 2.
        Thread.sleep(1200);

        VoiceClipMessage message = media.stopVoiceClipRecording();
        assertNotNull(message);
        assertEquals(new File(SpUtil.getVoicePath()), message.getFile().getParentFile());
        assertTrue(message.getFile().getName().endsWith(".m4a"));
        assertEquals(2, message.getDuration());
        assertTrue(events.contains("stopped:" + MediaRecordType.Audio + ":" + message.getFile().getName() + ":2"));
        // The volume callback must have fired at least once while recording.
        assertTrue(volumes[0] > 0);
    }

    @Test
    public void recordVideoClipAndTakePicture() throws Exception {
        openPreview();
        final File[] taken = {null};
        // takePicture has already delivered the file to its callback when it returns, because
        // taken[0] is read immediately afterwards.
        assertTrue(media.takePicture(picture -> taken[0] = picture));
        assertTrue(taken[0].isFile());
        assertEquals(new File(SpUtil.getImagePath()), taken[0].getParentFile());
        assertTrue(events.contains("picture:" + taken[0].getName()));

        final int[] progress = {0};
        // The progress callback receives whole seconds. After about 1.2 s its last value is 1,
        // while the message reports a duration of 2.
        assertTrue(media.startVideoClipRecording(seconds -> progress[0] = seconds));
        assertTrue(events.contains("started:" + MediaRecordType.Video));
        Thread.sleep(1200);
        VideoClipMessage message = media.stopVideoClipRecording();
        assertNotNull(message);
        assertEquals(new File(SpUtil.getVideoPath()), message.getFile().getParentFile());
        assertEquals(2, message.getDuration());
        assertEquals(1, progress[0]);
    }

    @Test
    public void tooShortClipsFail() throws Exception {
        // A null progress callback is accepted. Stopping at once returns null and reports
        // VoiceClipTooShort to the listener.
        assertTrue(media.startVoiceClipRecording(null));
        assertNull(media.stopVoiceClipRecording());
        assertTrue(events.contains("failed:" + CubeErrorCode.VoiceClipTooShort.code));

        openPreview();
        // The type-based startRecording and stopRecording also reach the video recorder, which
        // needs the preview opened first. Stopping at once reports VideoClipTooShort.
        assertTrue(media.startRecording(MediaRecordType.Video));
        media.stopRecording();
        assertTrue(events.contains("failed:" + CubeErrorCode.VideoClipTooShort.code));
    }

    @Test
    public void voiceClipNeedsMountedStorage() {
        // Overrides the mounted state from setUp. Start returns false, and no started event is
        // raised.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(media.startVoiceClipRecording(null));
        assertFalse(events.contains("started:" + MediaRecordType.Audio));
    }
}
