package cube.service.media;

import android.view.View;

import cube.service.common.CubeCallback;
import cube.service.message.model.VideoClipMessage;
import cube.service.message.model.VoiceClipMessage;

/**
 * Media of calls and conferences (video, audio, speaker, camera, quality) and the recording of
 * voice and video messages. Obtained from CubeEngine.getMediaService().
 */
public interface MediaService {

    boolean addMediaListener(MediaListener listener);

    boolean removeMediaListener(MediaListener listener);

    //========== In-call media ==========

    void openLocalVideo();

    void closeLocalVideo();

    boolean isLocalVideoClosed();

    /**
     * Turns the local video on or off and tells the peer.
     */
    void setVideoEnabled(boolean enable);

    boolean isVideoEnabled();

    /**
     * Mutes (false) or unmutes (true) the microphone.
     */
    void setAudioEnabled(boolean enable);

    boolean isAudioEnabled();

    void setSpeakerEnabled(boolean enable);

    boolean isSpeakerEnabled();

    void switchCamera();

    void changeCaptureFormat(int width, int height, int framerate);

    String getVideoCodec();

    String getAudioCodec();

    MediaQuality getMediaQuality();

    /**
     * Asks for the call quality; callback receives it every 5 s once the call is connected.
     */
    void getMediaQuality(CubeCallback<CubeMediaQuality> callback);

    //========== Voice clips ==========

    boolean startVoiceClipRecording(VoiceRecordListener listener);

    VoiceClipMessage stopVoiceClipRecording();

    void discardVoiceClipRecording();

    //========== Video clips and pictures ==========

    View getVideoClipView();

    View getVideoClipView(int camera);

    boolean switchVideoClipCamera(int camera);

    boolean setFlashMode(String flashType);

    boolean startVideoClipRecording(VideoRecordListener listener);

    VideoClipMessage stopVideoClipRecording();

    void discardVideoClipRecording();

    boolean takePicture(TakePictureListener listener);

    //========== Voice or video messages ==========

    boolean startRecording(MediaRecordType type);

    void stopRecording();

    void discardRecording();

    View getVideoRecordingView();

    View getVideoRecordingView(int cameraId);

    void switchRecordingCamera(int cameraId);

    boolean takeCapturePicture(MediaRecordType type);
}
