package cube.service.media;

import java.io.File;

import cube.service.common.model.CubeError;

/**
 * Events of the media service: recordings, in-call video switches, quality and audio routes.
 */
public interface MediaListener {

    /**
     * A recording started. code is 0 when the recorder reports no problem.
     */
    void onRecordStarted(MediaRecordType type, int code);

    /**
     * The input volume of an audio recording, in decibels.
     */
    void onRecordVolumeChange(MediaRecordType type, int volume);

    /**
     * A recording stopped and was kept in file, duration seconds long. code is 0 when the recorder
     * reports no problem.
     */
    void onRecordStopped(MediaRecordType type, File file, int duration, int code);

    /**
     * A recording was discarded.
     */
    void onRecordDiscarded(MediaRecordType type);

    /**
     * A picture was taken from the camera and saved in picture.
     */
    void onTakeCapturePicture(MediaRecordType type, File picture);

    /**
     * The recording camera changed to cameraId.
     */
    void onCameraSwitched(MediaRecordType type, int cameraId);

    /**
     * The peer opened its video.
     */
    void onVideoOpen();

    /**
     * The peer closed its video.
     */
    void onVideoClose();

    /**
     * Size and frame rates of the peer's video.
     */
    void onRemoteVideoFPS(MediaService service, int width, int height, int currentFps, int averageFps);

    /**
     * The peer's video frame rate is low.
     */
    void onFrameRateWarning(MediaService service, int currentFps, int averageFps, int lowFps);

    void onMediaQuality(MediaQuality quality);

    /**
     * A wired headset or a bluetooth headset was plugged or unplugged.
     */
    void onSpeakerChange(boolean wired, boolean bluetooth);

    void onMediaFailed(CubeError error);
}
