/*
 * Connects the application's media API to the RTC engine singleton, the signaling agent and the
 * static clip recorders, and passes state changes on to the registered MediaListener instances.
 * start2 registers the service with SignalingAgent and RTCService, and stop removes both
 * registrations. onRtcOpened and onRtcClosed then create and release the audio router, the debug
 * overlay and the ResponderService registration around an RTC session. Call-time controls mostly
 * delegate to RTCService.getInstance(), while recording and picture methods delegate to
 * VoiceClipRecorder or VideoClipRecorder and notify listeners around those calls. Network
 * statistics arriving through onRtcStatsReady and onStatisticsUpdated are mapped to quality levels
 * and delivered on CallbackDispatcher, with mediaListeners and qualityCallback as the shared state
 * these paths read.
 */
package cube.core;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import cube.impl.license.CubeLicense;
import cube.impl.rtc.MediaCallback;
import cube.impl.rtc.RTCService;
import cube.service.CubeEngine;
import cube.service.call.model.CallSession;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.conference.model.ConferenceSession;
import cube.service.media.CubeMediaQuality;
import cube.service.media.MediaListener;
import cube.service.media.MediaQuality;
import cube.service.media.MediaRecordType;
import cube.service.media.MediaService;
import cube.service.media.TakePictureListener;
import cube.service.media.VideoRecordListener;
import cube.service.media.VoiceRecordListener;
import cube.service.message.model.VideoClipMessage;
import cube.service.message.model.VoiceClipMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 音视频呼叫的媒体服务。
 */
public class RtcMediaService extends BaseService
        implements AudioRouter.AudioRouteListener, ResponderListener,
        ResponseListener , MediaCallback , MediaService {
    /**
     * The type of media operation.
     */
    public enum MediaOperation {
        /**
         * onMediaConsult compares only media_type and media_operate. media_ver and media_status
         * travel with the constant, for example when setVideoEnabled passes OPEN_VIDEO or
         * CLOSE_VIDEO to SignalingAgent.sendMedia.
         */
        OPEN_VIDEO(1, "video", "open", 1001),
        CLOSE_VIDEO(1, "video", "close", 1000),
        OPEN_VOICE(1, "voice", "open", 2001),
        CLOSE_VOICE(1, "voice", "close", 2000);

        public int media_ver;
        public String media_type;
        public String media_operate;
        public int media_status;

        /**
         * 基础构造函数。
         *
         * @param media_ver 媒体版本。
         * @param type      媒体类型。
         * @param operate   媒体操作。
         * @param status    媒体状态。
         */
        MediaOperation(int media_ver, String type, String operate, int status) {
            this.media_ver = media_ver;
            this.media_type = type;
            this.media_operate = operate;
            this.media_status = status;
        }
    }

    private static final String TAG = "fldyrtcmedia";

    /**
     * 许可证。
     */
    private CubeLicense license = null;
    /**
     * Created lazily by initAudioManager after RTC opens and set back to null by
     * releaseAudioManager. While it is null, getAudioDevice reports EARPIECE and setAudioDevice
     * does nothing.
     */
    private AudioRouter audioRouter;
    /**
     * 上下文。
     */
    private Context context = null;
    /**
     * 图像叠加上面的调试信息。
     */
    private DebugOverlay debugOverlay;

    /**
     * Set by getMediaQuality(callback) and cleared in onRtcClosed. onConnected turns on stats
     * polling only if this is set, and onRtcStatsReady reports each RTT-based quality level to it.
     */
    private CubeCallback<CubeMediaQuality> qualityCallback;

    /**
     * 媒体状态监听器列表。
     */
    private List<MediaListener> mediaListeners = new ArrayList<>();

    /**
     * Only stores the context; nothing is registered with the signaling agent or the RTC engine
     * until start2 is called.
     */
    public RtcMediaService(Context context) {
        this.context = context;
        Logger2.info(TAG, "MediaService:new");
    }

    @Override
    public void updateLicense(CubeLicense license) {
        this.license = license;
    }

    /*将media监听加入*/
    @Override
    public void start2(){
        Logger2.info(TAG, "MediaService:new");
        // Registers this instance with the signaling agent and the RTC engine so that their
        // callbacks reach it; stop removes both registrations in the same order.
        SignalingAgent.getInstance().addCubeListener(this);
        RTCService.getInstance().addListener(this);
    }

    @Override
    public void stop(){
        SignalingAgent.getInstance().removeCubeListener(this);
        RTCService.getInstance().removeListener(this);
    }

    /**
     * 打开本地视频。
     */
    @Override
    public void openLocalVideo() {
        // The camera state lives in RTCService, and no signaling message is sent here, unlike
        // setVideoEnabled, which also informs the callee or the conference.
        RTCService.getInstance().setVideoEnabled(true);
    }

    /**
     * 关闭本地视频。
     */
    @Override
    public void closeLocalVideo() {
        RTCService.getInstance().setVideoEnabled(false);
    }

    /**
     * 本地视频是否已经关闭。
     *
     * @return 如果本地视频已经关闭返回 {@code true} ，否则，返回 {@code false}。
     */
    @Override
    public boolean isLocalVideoClosed() {
        // Derived from the engine on every call, so it always reflects RTCService's current video
        // flag rather than a cached value.
        return !RTCService.getInstance().isVideoEnabled();
    }

    /**
     * 切换摄像头。
     */
    @Override
    public void switchCamera() {
        // Switching is skipped while local video is off, so a closed camera is never toggled.
        if (isLocalVideoClosed()) {
            return;
        }

        // The switch runs later on CallbackDispatcher, so this method returns before the camera
        // has actually changed.
        CallbackDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                RTCService.getInstance().switchCamera();
            }
        });
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        RTCService.getInstance().changeCaptureFormat(width, height, framerate);
    }

    /**
     * 获取通话期间使用的视频编解码器名称。
     *
     * @return 返回通话期间使用的视频编解码器名称。
     */
    @Override
    public String getVideoCodec() {
        return RTCService.getInstance().getVideoCodec();
    }

    /**
     * 获取通话期间使用的音频编解码器名称。
     *
     * @return 返回通话期间使用的音频编解码器名称。
     */
    @Override
    public String getAudioCodec() {
        // Read from the engine configuration rather than from RTCService, unlike getVideoCodec.
        return CubeEngine.getInstance().getCubeConfig().getAudioCodec();
    }

    private void initAudioManager() {
        // The null check means repeated calls start only one router; a second onRtcOpened before a
        // release keeps the existing router.
        if (null == audioRouter) {
            this.audioRouter = AudioRouter.create(context);
            Logger2.debug(TAG, "Starting the audio manager...");
            // The device listener only logs changes. this is passed as the second argument, which
            // the class satisfies as AudioRouter.AudioRouteListener, so wired and Bluetooth route
            // events arrive in onAudioRouteChanged.
            audioRouter.start(new AudioRouter.AudioDeviceListener() {
                @Override
                public void onAudioDeviceChanged(AudioRouter.AudioDevice speaker, Set<AudioRouter.AudioDevice> devices) {
                    onAudioDevicesChanged(speaker, devices);
                }
            }, this);
        }
    }

    private void onAudioDevicesChanged(AudioRouter.AudioDevice selected, Set<AudioRouter.AudioDevice> devices) {
        Logger2.debug(TAG, "onAudioManagerDevicesChanged: " + devices + ", selected: " + selected);
    }

    private void releaseAudioManager() {
        // Stop and reset happen inside a dispatched task, and the null check makes a second
        // release do nothing.
        CallbackDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if (null != audioRouter) {
                            audioRouter.stop();
                            audioRouter = null;
                        }
                    }
        });
    }

    /**
     * The device choice is applied asynchronously, so isSpeakerEnabled can still report the old
     * device right after setSpeakerEnabled returns. If no router exists when the task runs, the
     * request is dropped.
     */
    private void setAudioDevice(final AudioRouter.AudioDevice device) {
        CallbackDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                if (audioRouter != null) {
                    Logger2.info(TAG,"===>rtpAudioManager:"+device);
                    audioRouter.selectAudioDevice(device);
                    if (mediaListeners.size() > 0) {
                        for (int index = 0; index < mediaListeners.size(); index++) {
                            if (isSpeakerEnabled()) { }
                        }
                    }
                }
            }
        });
    }

    private AudioRouter.AudioDevice getAudioDevice() {
        // Before the router exists, or after it is released, the earpiece is reported, so
        // isSpeakerEnabled returns false.
        if (audioRouter == null) {
            return AudioRouter.AudioDevice.EARPIECE;
        }
        else {
            return audioRouter.getSelectedDevice();
        }
    }

    /**
     * 添加媒体状态监听器。
     *
     * @param l 指定 {@link MediaListener} 接口的监听器实例。
     * @return 如果添加成功返回 {@code true} ，否则，返回 {@code false} 。
     */
    @Override
    public boolean addMediaListener(MediaListener l) {
        // Duplicates are rejected through contains, which uses equals. Each successful add also
        // calls ResponderService.addListener(this) again.
        if (!mediaListeners.contains(l)) {
            ResponderService.getInstance().addListener(this);
            return mediaListeners.add(l);
        }
        return false;
    }

    /**
     * 移除指定的媒体状态监听器对象。
     *
     * @param l 指定要移除的监听器对象。
     * @return 如果移除成功返回 {@code true} ，否则，返回 {@code false} 。
     */
    @Override
    public boolean removeMediaListener(MediaListener l) {
        // The field is initialised at construction and never reassigned in this class, so the
        // result is that of List.remove: false when l was not registered.
        if (mediaListeners != null) {
            return mediaListeners.remove(l);
        }
        return false;
    }

    /**
     * 启动语音片段录制。
     *
     * @param l 指定录音过程中的卷噪监听器。
     * @return 如果开始成功录音返回 {@code true} ，失败则返回 {@code false} 。
     */
    @Override
    public boolean startVoiceClipRecording(VoiceRecordListener l) {
        // Without mounted external storage, no listener is notified and false is returned.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return false;
        }

        // Listeners receive onRecordStarted and the current VoiceClipRecorder.volume before the
        // recorder starts. They are therefore notified even when VoiceClipRecorder.start then
        // returns false.
        if (mediaListeners.size() > 0) {
            for (int i = 0; i < mediaListeners.size(); ++i) {
                mediaListeners.get(i).onRecordStarted(MediaRecordType.Audio, 0);
                mediaListeners.get(i).onRecordVolumeChange(MediaRecordType.Audio, (int) VoiceClipRecorder.volume);
            }
        }

        return VoiceClipRecorder.start(context, l);
    }

    /**
     * 停止语音录制。
     *
     * @return 成功则返回 {@link VoiceClipMessage} 实例，失败则返回 {@code null} 。
     */
    @Override
    public VoiceClipMessage stopVoiceClipRecording() {
        // A null message from the recorder is reported to every listener as VoiceClipTooShort. A
        // non-null message makes listeners receive the recorder's clipFile and clipDuration, read
        // after stop. The message itself is returned either way.
        VoiceClipMessage m = VoiceClipRecorder.stop();
        if (mediaListeners.size() > 0) {
            if (null != m) {
                for (int i = 0; i < mediaListeners.size(); ++i) {
                    mediaListeners.get(i).onRecordStopped(MediaRecordType.Audio, VoiceClipRecorder.clipFile, VoiceClipRecorder.clipDuration, 0);
                }
            } else {
                for (int i = 0; i < mediaListeners.size(); ++i) {
                    mediaListeners.get(i).onMediaFailed(new CubeError(CubeErrorCode.VoiceClipTooShort.code, "voice too short"));
                }
            }
        }
        return m;
    }

    /**
     * 根据指定的语音文件路径加载音频文件数据。
     *
     * @param path 指定语音文件路径。
     * @return 返回构建好的语音消息 {@link VoiceClipMessage} 实例。
     */
    public VoiceClipMessage loadVoiceClip(String path) {
        return VoiceClipRecorder.load(path);
    }

    /**
     * 丢弃语音录制。
     */
    @Override
    public void discardVoiceClipRecording() {
        // Listeners are notified before the recorder discards its data, which is the reverse of
        // the order in discardRecording.
        if (mediaListeners.size() > 0) {
            for (int i = 0; i < mediaListeners.size(); ++i) {
                mediaListeners.get(i).onRecordDiscarded(MediaRecordType.Audio);
            }
        }
        VoiceClipRecorder.discard();
    }

    /**
     * 获取视频片段录制时的视频组件。使用该组件渲染摄像头采集的画面。
     *
     * @return 返回视频渲染组件。
     */
    @Override
    public View getVideoClipView() {
        // Camera 0 is the default used by the no-argument form.
        return getVideoClipView(0);
    }

    /**
     * 获取视频片段录制时的视频组件。使用该组件渲染摄像头采集的画面。
     *
     * @param camera 指定使用的摄像头。
     * @return 返回视频渲染组件。
     */
    @Override
    public View getVideoClipView(int camera) {
        return VideoClipRecorder.createView(context, camera);
    }

    /**
     * 切换摄像头。
     *
     * @param camera 指定摄像头标识。
     * @return 如果切换成功返回 {@code true} ，否则返回 {@code false} 。
     */
    @Override
    public boolean switchVideoClipCamera(int camera) {
        return VideoClipRecorder.switchCamera(camera);
    }

    /**
     * 设置闪光模式。
     *
     * @param flashType 指定闪光模式。
     * @return 如果设置成功返回 {@code true} ，否则返回 {@code false} 。
     */
    @Override
    public boolean setFlashMode(String flashType) {
        return VideoClipRecorder.setFlashMode(flashType);
    }

    /**
     * 开始录制视频片段。
     *
     * @param l 指定视频录制状态监听器。
     * @return 如果开始录制返回 {@code true}。
     */
    @Override
    public boolean startVideoClipRecording(VideoRecordListener l) {
        // Listeners hear onRecordStarted only when the recorder reports a successful start, unlike
        // the voice path, which notifies them first.
        boolean ret = VideoClipRecorder.start(l);
        if (mediaListeners.size() > 0 && ret) {
            for (int i = 0; i < mediaListeners.size(); ++i) {
                mediaListeners.get(i).onRecordStarted(MediaRecordType.Video, 0);
            }
        }
        return ret;
    }

    /**
     * 停止视频录制。
     *
     * @return 返回构建好的 {@link VideoClipMessage} 实例，或者 {@code null} 值。
     */
    @Override
    public VideoClipMessage stopVideoClipRecording() {
        // No listener is notified here, unlike stopRecording, which wraps the same recorder call.
        return VideoClipRecorder.stop();
    }

    /**
     * 加载视频片段数据。
     *
     * @param videoFileName 指定要加载的视频片段文件。
     * @return 返回视频片段消息体。
     */
    public VideoClipMessage loadVideoClip(String videoFileName) {
        return VideoClipRecorder.load(videoFileName);
    }

    /**
     * 丢弃已经录制的视频文件资源。
     */
    @Override
    public void discardVideoClipRecording() {
        VideoClipRecorder.discard();
    }

    /**
     * 开启拍照模式。
     *
     * @param l 指定拍照行为监听器。
     * @return 返回开启是否成功。
     */
    @Override
    public boolean takePicture(TakePictureListener l) {
        // On success, listeners receive VideoClipRecorder.capturedPicture as it stands right after
        // takePicture returns.
        boolean ret = VideoClipRecorder.takePicture(l);
        if (mediaListeners.size() > 0 && ret) {
            for (int i = 0; i < mediaListeners.size(); ++i) {
                mediaListeners.get(i).onTakeCapturePicture(MediaRecordType.Video, VideoClipRecorder.capturedPicture);
            }
        }
        return ret;
    }

    /**
     * 获取当前 RTP 数据传输的媒体质量。
     *
     * @return 返回 RTP 数据传输的媒体质量。
     */
    @Override
    public MediaQuality getMediaQuality() {
        // Computed on demand from ResponderService's current delay and loss figures;
        // computeMediaQuality holds the thresholds.
        return computeMediaQuality(ResponderService.getInstance().getMinDelay(),
                ResponderService.getInstance().getMaxDelay(),
                ResponderService.getInstance().getPacketLossRate());
    }

    @Override
    public void getMediaQuality(CubeCallback<CubeMediaQuality> callback) {
        // Only stores the callback; a later call replaces an earlier one. Results come through
        // onRtcStatsReady, and stats are enabled only if the callback is set before onConnected
        // runs.
        qualityCallback = callback;
    }

    @Override
    public void onConnected() {
        if (null != qualityCallback) {
            // Asks the engine for stats every 5 * 1000 = 5000 ms, and only when a quality callback
            // is waiting.
            RTCService.getInstance().setStatsReadyEnabled(true, 5 * 1000L);
        }
    }

    @Override
    public void onRtcStatsReady(String type, String id, Map<String, String> states) {
        try {
            // Only reports of type "ssrc" are used; any other type returns without calling the
            // callback.
            if (TextUtils.equals(type, "ssrc")) {
                // While video is on, audio stream reports are skipped, so the non-audio streams'
                // RTT drives the result.
                if (isVideoEnabled() && TextUtils.equals(states.get("mediaType"), "audio")) {
                    return;
                }
                String rtt_text = states.get("googRtt");
                // A missing or non-numeric googRtt makes Integer.valueOf throw, and the catch
                // below turns that into onFailed.
                Integer rtt = Integer.valueOf(rtt_text);
                Logger2.info("onRtcStatsReady-----: " + rtt + " --- type: " + type + " --- id: " + id + " \nstates: " + states.toString());

                int minGoodVal = 40;
                int minPoorVal = 80;
                int minBadVal = 120;

                final CubeMediaQuality quality;
                // RTT bands: up to 40 is PERFECT, 41 to 80 is GOOD, 81 to 120 is NORMAL, and
                // anything above 120 is BAD. For example, an RTT of 95 fails the first two tests
                // and gives NORMAL.
                if (rtt <= minGoodVal) {
                    quality = CubeMediaQuality.PERFECT;
                } else if (rtt > minGoodVal && rtt <= minPoorVal) {
                    quality = CubeMediaQuality.GOOD;
                } else if (rtt > minPoorVal && rtt <= minBadVal) {
                    quality = CubeMediaQuality.NORMAL;
                } else {
                    quality = CubeMediaQuality.BAD;
                }

                // Copied into a local so the dispatched task uses the callback present now, even
                // if onRtcClosed clears the field before the task runs.
                final CubeCallback<CubeMediaQuality> callback = qualityCallback;
                if (null != callback) {
                    CallbackDispatcher.dispatch(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucceed(quality);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any exception in the parsing above, including a null states map, is logged and
            // reported as a failure with code 0, but only if a callback is set.
            Logger2.error(TAG, e.toString());
            final CubeCallback<CubeMediaQuality> callback = qualityCallback;
            if (null != callback) {
                CallbackDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(new CubeError(0, "获取媒体质量失败"));
                    }
                });
            }

        }
    }

    /**
     * 切换摄像头。
     *
     * @param cameraId 指定要使用的摄像头标识。
     */
    @Override
    public void switchRecordingCamera(final int cameraId) {
        // Does nothing while local video is off. Otherwise the switch is queued and listeners are
        // told at once with cameraId, before the switch has run. RTCService.switchCamera takes no
        // camera argument, so cameraId reaches only the listeners.
        if (isLocalVideoClosed()) {
            return;
        }

        CallbackDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        RTCService.getInstance().switchCamera();
                    }
        });

        if (mediaListeners.size() > 0) {
            for (int i = 0; i < mediaListeners.size(); ++i) {
                mediaListeners.get(i).onCameraSwitched(MediaRecordType.Video, cameraId);
            }
        }
    }

    /**
     * 开始录制语音留言或视频留言。
     *
     * @param type 指定录制的媒体格式类型。也就是录制的消息类型。
     * @return 如果成功开启录制返回 {@code true} ，否则返回 {@code false} 表示录制无法启动。
     */
    @Override
    public boolean startRecording(MediaRecordType type) {
        // Both voice and video recordings go through VideoClipRecorder here, selected by type, and
        // listeners hear about it only on success.
        boolean ret = VideoClipRecorder.start(type);

        if (mediaListeners.size() > 0 && ret) {
            for (int i = 0; i < mediaListeners.size(); ++i) {
                mediaListeners.get(i).onRecordStarted(type, 0);
            }
        }

        return ret;
    }

    /**
     * 停止录制视频或语音。
     */
    @Override
    public void stopRecording() {
        // Results are reported to listeners as Video type with VideoClipRecorder's clip fields. A
        // null message is reported as VideoClipTooShort, and nothing is returned to the caller.
        VideoClipMessage msg = VideoClipRecorder.stop();

        if (mediaListeners.size() > 0) {
            if (null != msg) {
                for (int i = 0; i < mediaListeners.size(); ++i) {
                    mediaListeners.get(i).onRecordStopped(MediaRecordType.Video, VideoClipRecorder.clipFile, VideoClipRecorder.clipDuration, 0);
                }
            }
            else {
                for (int i = 0; i < mediaListeners.size(); ++i) {
                    mediaListeners.get(i).onMediaFailed(new CubeError(CubeErrorCode.VideoClipTooShort.code, "video too short"));
                }
            }
        }
    }

    /**
     * 丢弃已经录制的视频或语音资源。
     */
    @Override
    public void discardRecording() {
        // The recorder discards first and listeners are notified afterwards.
        VideoClipRecorder.discard();

        if (mediaListeners.size() > 0) {
            for (int i = 0; i < mediaListeners.size(); ++i) {
                mediaListeners.get(i).onRecordDiscarded(MediaRecordType.Video);
            }
        }
    }

    /**
     * 获取录制视频的视图对象。
     *
     * @param cameraId 指定要使用的摄像头标识。
     * @return 返回录制时区视图对象。
     */
    @Override
    public View getVideoRecordingView(int cameraId) {
        return VideoClipRecorder.createView(context, cameraId);
    }

    /**
     * 获取录制视频的视图对象。
     *
     * @return 返回录制时区视图对象。
     */
    @Override
    public View getVideoRecordingView() {
        return VideoClipRecorder.createView(context);
    }

    /**
     * 捕获一张当前画面的照片。
     *
     * @param type 指定录制的媒体格式类型。
     * @return 如果拍照成功返回 {@code true} 。
     */
    @Override
    public boolean takeCapturePicture(MediaRecordType type) {
        // On success, listeners receive the picture held in VideoClipRecorder.capturedPicture
        // after the capture.
        boolean ret = VideoClipRecorder.capturePicture();

        if (mediaListeners.size() > 0 && ret) {
            for (int i = 0; i < mediaListeners.size(); ++i) {
                mediaListeners.get(i).onTakeCapturePicture(MediaRecordType.Video, VideoClipRecorder.capturedPicture);
            }
        }

        return ret;
    }

    /**
     * Invoked when RTC is opened.
     */
    @Override
    public void onRtcOpened() {
        Logger2.info(TAG, "onRtcOpened");

        // The overlay exists only when both the overlay switch and the engine debug flag are on;
        // onRtcClosed checks the same two conditions before releasing it.
        if (DebugOverlay.isEnabled() && CubeEngine.getInstance().getCubeConfig().isDebug()) {
            debugOverlay = new DebugOverlay(context);
            debugOverlay.show();
        }

        // Registering with ResponderService for the session lets its delay and statistics
        // callbacks reach this service; onRtcClosed removes the registration.
        ResponderService.getInstance().addListener(this);

        // Router creation runs on CallbackDispatcher rather than on the RTC callback's thread.
        CallbackDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                initAudioManager();
            }
        });
    }

    /**
     * Invoked when RTC is closed.
     */
    @Override
    public void onRtcClosed() {
        Logger2.info(TAG, "onRtcClosed");

        if (DebugOverlay.isEnabled() && CubeEngine.getInstance().getCubeConfig().isDebug()) {
            debugOverlay.hide();
            debugOverlay.release();
            debugOverlay = null;
        }

        // Clearing the callback ends quality reporting for the closed session, so a new
        // getMediaQuality(callback) call is needed before the next connection.
        qualityCallback = null;
        ResponderService.getInstance().removeListener(this);

        CallbackDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                releaseAudioManager();
            }
        });
    }

    @Override
    public void onMediaConsult(SignalingWorker caller, final String calleeNumber, final MediaOperation mediaOperation) {
        Logger2.info(TAG,"onMediaConsult:"+mediaOperation);
        // Operations are matched by their media_type and media_operate strings rather than by enum
        // identity. Only the two video operations are handled; voice operations are logged and
        // otherwise ignored.
        if (MediaOperation.CLOSE_VIDEO.media_type.equals(mediaOperation.media_type) && MediaOperation.CLOSE_VIDEO.media_operate.equals(mediaOperation.media_operate)) {
            if(mediaListeners !=null) {
                CallbackDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        // The request toggles local video through RTCService directly, without
                        // sending any signaling, and then calls onVideoClose on each listener, all
                        // on the dispatcher.
                        RTCService.getInstance().setVideoEnabled(false);
                        if (mediaListeners != null && mediaListeners.size() > 0) {
                            for (MediaListener listener : mediaListeners) {
                                listener.onVideoClose();
                            }
                        }
                    }
                });
            }
        }else if (MediaOperation.OPEN_VIDEO.media_type.equals(mediaOperation.media_type) && MediaOperation.OPEN_VIDEO.media_operate.equals(mediaOperation.media_operate)) {
            if(mediaListeners !=null){
                CallbackDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.info(TAG,"====走到了这里吗？setVideoEnabled:");
                        RTCService.getInstance().setVideoEnabled(true);
                        if (mediaListeners != null && mediaListeners.size() > 0) {
                            for (MediaListener listener : mediaListeners) {
                                listener.onVideoOpen();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 本地视频是否可用。
     *
     * @return 如果本地视频可用返回 {@code true} 。
     */
    @Override
    public boolean isVideoEnabled() {
        // Reads the engine flag directly; isLocalVideoClosed returns its negation.
        return RTCService.getInstance().isVideoEnabled();
    }

    /**
     * 设置本地视频开关
     * @param enable 是否开启
     */
    @Override
    public void setVideoEnabled(boolean enable) {
        Logger2.debug("===切换第一步===");
        // One-to-one calls with video enabled take the first branch and target the callee's
        // cubeId. Everything else, including audio-only calls, falls through to the conference
        // branch.
        if (!CubeEngine.getInstance().getSession().isConference() && CubeEngine.getInstance().getSession().call != null && CubeEngine.getInstance().getSession().call.videoEnabled) {
            CallSession c = CubeEngine.getInstance().getSession().call;
            // A missing callee or an empty cubeId returns before local video changes, so no
            // half-applied switch happens.
            if (null == c || null == c.getCallee()) {
                return;
            }

            if (TextUtils.isEmpty(c.getCallee().cubeId)) {
                return;
            }

            // Local video changes first, then OPEN_VIDEO or CLOSE_VIDEO, chosen by enable, is sent
            // to the callee.
            RTCService.getInstance().setVideoEnabled(enable);
            Logger2.debug("===切换发送指令===");
            SignalingAgent.getInstance().sendMedia(c.getCallee().cubeId, enable?MediaOperation.OPEN_VIDEO:MediaOperation.CLOSE_VIDEO);
        }else {
            //会议视频
            ConferenceSession session = SipCallImpl.getInstance().session;
            // Without a conference session, a conference or a conferenceId, nothing changes.
            // Otherwise local video is toggled and the operation is sent to the conference id.
            if (null == session || null == session.getConference()) {
                return;
            }
            if (TextUtils.isEmpty(session.getConference().conferenceId)) {
                return;
            }
            RTCService.getInstance().setVideoEnabled(enable);
            Logger2.debug("===会议切换发送指令===");
            SignalingAgent.getInstance().sendMedia(session.getConference().conferenceId, enable?MediaOperation.OPEN_VIDEO:MediaOperation.CLOSE_VIDEO);
        }
    }

    /**
     * 指定禁用通话静音/启用通话静音
     *
     * @return 返回当前是否启用音频。
     */
    @Override
    public boolean isAudioEnabled() {
        return RTCService.getInstance().isAudioEnabled();
    }

    /**
     * 指定禁用通话静音/启用通话静音
     */
    @Override
    public void setAudioEnabled(boolean enable) {
        // Only the local engine flag changes; no signaling is sent, unlike setVideoEnabled.
        RTCService.getInstance().setAudioEnabled(enable);
    }

    /**
     * 指定是否启动外音播放。
     *
     * @return 返回是否开启了外音播放。
     */
    @Override
    public boolean isSpeakerEnabled() {
        // True only when the router's selected device is the speakerphone; with no router this
        // returns false.
        return AudioRouter.AudioDevice.SPEAKER_PHONE == getAudioDevice();
    }

    /**
     * 设置是否启动外音播放。
     */
    @Override
    public void setSpeakerEnabled(boolean enable) {
        // Disabling the speaker always selects the earpiece, never a wired or Bluetooth device.
        if (enable) {
            setAudioDevice(AudioRouter.AudioDevice.SPEAKER_PHONE);
        }
        else {
            setAudioDevice(AudioRouter.AudioDevice.EARPIECE);
        }
    }

    @Override
    public void onRemoteVideoFPS(final int width, final int height, final int curfps, final int avgfps) {
        // The size check is made on the caller's thread, while the loop runs later on the
        // dispatcher and reads the list again at that time.
        if (mediaListeners.size() > 0) {
            CallbackDispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    for (int index = 0; index < mediaListeners.size(); ++index) {
                        mediaListeners.get(index).onRemoteVideoFPS(RtcMediaService.this, width, height, curfps, avgfps);
                    }
                }
            });
        }
    }

    @Override
    public void onFrameRateWarning(final int curfps, final int avgfps, final int lowfps) {
        if (mediaListeners.size() > 0) {
            CallbackDispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    for (int index = 0; index < mediaListeners.size(); ++index) {
                        mediaListeners.get(index).onFrameRateWarning(RtcMediaService.this, curfps, avgfps, lowfps);
                    }
                }
            });
        }
    }

    @Override
    public void onFrameRateRecovering(final int curfps, final int avgfps, final int lowfps) {
        if (mediaListeners.size() > 0) {
            CallbackDispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    for (int index = 0; index < mediaListeners.size(); ++index) {
                        mediaListeners.get(index).onFrameRateWarning(RtcMediaService.this, curfps, avgfps, lowfps);
                    }
                }
            });
        }
    }

    @Override
    public void onDelayUpdated(long self, long peer) {
        // Delay values are only logged here; listener quality comes from onStatisticsUpdated.
        Logger2.info(TAG, "self:" + self + " peer:" + peer);
    }

    @Override
    public void onStatisticsUpdated(final long self, final long peer, final float lossRate) {
        // Unlike the other listener events, this dispatches even when there are no listeners and
        // computes the quality inside the task.
        CallbackDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                MediaQuality quality = computeMediaQuality(self, peer, lossRate);
                for (int index = 0; index < mediaListeners.size(); ++index) {
                    mediaListeners.get(index).onMediaQuality(quality);
                }
            }
        });
    }

    /**
     * Loss rate decides first: above zero, a rate up to DEFAULT_LOSS_THRESHOLD is Good, up to
     * MAX_LOSS_THRESHOLD is Normal, and above it is Poor. For example, a rate equal to
     * MAX_LOSS_THRESHOLD gives Normal. With zero or negative loss, ResponderService.getMaxDelay()
     * is compared with MIN_INTERVAL and MAX_INTERVAL instead of the self and peer values passed
     * in.
     */
    private MediaQuality computeMediaQuality(long self, long peer, float lossRate) {
        MediaQuality quality = MediaQuality.Unknown;
        if (lossRate > 0) {
            if (lossRate <= ResponderService.DEFAULT_LOSS_THRESHOLD) {
                quality = MediaQuality.Good;
            }
            else if (lossRate <= ResponderService.MAX_LOSS_THRESHOLD) {
                quality = MediaQuality.Normal;
            }
            if (lossRate > ResponderService.MAX_LOSS_THRESHOLD) {
                quality = MediaQuality.Poor;
            }
        }
        else {
            if (ResponderService.getInstance().getMaxDelay() < ResponderService.MIN_INTERVAL) {
                quality = MediaQuality.Good;
            }
            else if (ResponderService.getInstance().getMaxDelay() < ResponderService.MAX_INTERVAL) {
                quality = MediaQuality.Normal;
            }
            else {
                quality = MediaQuality.Poor;
            }
        }
        return quality;
    }

    @Override
    public void onAudioRouteChanged(final boolean wired, final boolean bluetooth) {
        // Forwards the router's wired and Bluetooth flags to each listener's onSpeakerChange on
        // the dispatcher, and only when at least one listener exists.
        if (mediaListeners.size() > 0) {
            CallbackDispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    for (int index = 0; index < mediaListeners.size(); ++index) {
                        mediaListeners.get(index).onSpeakerChange(wired, bluetooth);
                    }
                }
            });
        }
    }
}
