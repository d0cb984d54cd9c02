/*
 * Base for the conference media engine: a single process-wide instance, loaded by class name, that
 * receives signaling events. The loaded subclass implements the calls for audio and video
 * enabling, views, camera switching, screen capture and closing. call stores the engine context
 * and event sink, decodes the token JSON into room parameters and hands them to connectToRoom.
 * destroy closes everything and then cancels the shared reconnect timeout. RTC lifecycle listeners
 * live in a static list shared by every instance.
 */
package cube.impl.sfu;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cube.impl.rtc.RTCListener;
import cube.impl.rtc.RTCParameter;
import cube.service.CubeEngine;
import cube.utils.CubePreferences;
import cube.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class LicodeStreamService implements LicodeSignalingService.SignalingEvents {

    /**
     * volatile so the double-checked lock in getInstance publishes a fully constructed instance to
     * other threads.
     */
    private static volatile LicodeStreamService instance;

    protected int mCameraId = 1;

    protected LicodeSignalingService mSocketIoClient;

    protected boolean iceEnable = false;

    protected RTCParameter mRTCParameter;

    protected Context mContext;

    protected StreamEvents mEvents;

    //连接生命周期相关的监听
    protected static List<RTCListener> listeners = new ArrayList<>();

    /**
     * If the class cannot be loaded or instantiated, the error is logged, instance stays null and
     * null is returned. The next call tries again.
     */
    public static LicodeStreamService getInstance() {
        if (instance == null) {
            synchronized (LicodeStreamService.class) {
                if (instance == null) {
                    try {
                        Class<?> clazz = Class.forName("cube.sfu.LicodeStream");
                        instance = (LicodeStreamService) clazz.newInstance();
                    } catch (Exception ex) {
                        LogUtil.e(ex);
                    }
                }
            }
        }
        return instance;
    }

    public void call(String conferenceId, String decodeToken, boolean videoEnabled, boolean audioEnabled, StreamEvents streamEvents) {
        mContext = CubeEngine.getInstance().getContext();
        mEvents = streamEvents;
        // createParameters returns null when the token is not valid JSON, and that null is passed
        // on to connectToRoom.
        this.connectToRoom(createParameters(decodeToken, conferenceId, videoEnabled, audioEnabled));
    }


    /**
     * 解析得到Json参数
     */
    private LicodeSignalingService.RoomConnectionParameters createParameters(String jsonParams, String conferenceId,
                                                                             boolean videoEnabled, boolean audioEnabled) {
        try {
            //解析token
            JSONObject object = new JSONObject(jsonParams);
            String host = object.optString("host");
            String tokeId = object.optString("tokenId");
            String signature = object.optString("signature");
            boolean secure = object.optBoolean("secure");
            if (secure) {
                if (!host.startsWith("https://")) {
                    host = "https://" + host;
                }
            } else {
                if (!host.startsWith("http://")) {
                    host = "http://" + host;
                }
            }
            String cubeId = CubePreferences.getCubeId();

            // The undecoded JSON string itself becomes the token field.
            LicodeSignalingService.RoomConnectionParameters connectionParameters = new LicodeSignalingService.RoomConnectionParameters(
                    jsonParams, host, tokeId, secure, signature, cubeId, conferenceId, videoEnabled, audioEnabled);
            return connectionParameters;
        } catch (Exception e) {
            LogUtil.e("Message:" + e.getMessage(), e);
            return null;
        }
    }


    protected abstract void connectToRoom(LicodeSignalingService.RoomConnectionParameters connectionParameters);


    /**
     * 设置是否可以收发声音
     */
    public abstract void setAudioEnabled(String streamId, boolean isLocal, boolean enable);

    /**
     * 设置是否可以更改视频
     */
    public abstract void setVideoEnabled(String streamId, boolean isLocal, boolean enable);

    public abstract List<View> getSurfaceView(String streamId);

    public abstract boolean isAudioEnabled(String streamId);

    public abstract boolean isVideoEnabled(String streamId);

    //反转镜头
    public abstract void switchCamera();

    public abstract void startVideoSource();

    public abstract void stopVideoSource();

    public abstract void close(IStreamDescription remoteStream);

    public abstract void close();

    /**
     * Closing comes first. Then the reconnect timeout task is cancelled and RestartManager's
     * restart flags are cleared.
     */
    public void destroy() {
        close();

        //销毁掉任务
        RestartManager.getInstance().releaseReconnectTimeoutTask();
    }

    public abstract void setIceEnable(boolean enable);

    /**
     * 设置共享桌面录屏的mediaProjectionIntent
     */
    public abstract void setMediaProjectionIntent(Intent intent);

    /**
     * 添加Webrtc相关的回调监听
     */
    public void addListener(RTCListener rtcListener) {
        // Duplicates, judged by equals, are ignored, so a listener is stored at most once.
        if (!listeners.contains(rtcListener)) {
            listeners.add(rtcListener);
        }
    }

    public void removeListener(RTCListener rtcListener) {
        listeners.remove(rtcListener);
    }

}
