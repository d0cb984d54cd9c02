/*
 * Connects an RTC engine to call signaling: engine callbacks turn the local SDP and ICE candidates
 * into invite, reply and candidate messages through SignalingAgent, and signaling callbacks feed
 * the remote SDP and candidates back through abstract engine hooks that a subclass implements. The
 * initiator and asyncCandidate flags pick the path. An async caller sends the invite on the offer
 * and each candidate as it is created. A non-async caller stores candidates in ices and sends the
 * invite from onCandidateCompleted, while the callee replies on the answer. A callee buffers
 * remote candidates until onInCall replays them, and closing or an engine error empties that
 * buffer.
 */
package cube.impl.rtc;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import cube.core.RtcMediaService;
import cube.core.SignalingAgent;
import cube.core.SignalingListener;
import cube.core.SignalingWorker;
import cube.core.Logger2;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeConfig;
import cube.service.common.model.CubeError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * RTC service base.
 *
 */
public abstract class RTCService implements SignalingListener, RTCListener {

    private final static String TAG = "fldyrtcservice";

    /**
     * Volatile so that the double-checked lock in getInstance never hands another thread a
     * half-built object.
     */
    private volatile static RTCService instance;

    /**
     * Static and shared by every instance; getInstance puts the singleton in it once, alongside
     * what subclasses add through addListener.
     */
    protected static List<RTCListener> listeners = new ArrayList<>();

    /**
     * Builds the implementation by reflection on first use; if any of the three exceptions occurs
     * it is only logged, instance stays null and null is returned, so a later call tries again.
     */
    public static RTCService getInstance() {
        if (null == instance) {
            synchronized (RTCService.class) {
                if (null == instance) {
                    try {
                        // Class.newInstance needs a public no-argument constructor on the loaded
                        // class.
                        instance = (RTCService) Class.forName("cube.rtc.RTCServiceImpl").newInstance();
                    } catch (InstantiationException e) {
                        Logger2.log(e);
                    } catch (IllegalAccessException e) {
                        Logger2.log(e);
                    } catch (ClassNotFoundException e) {
                        Logger2.log(e);
                    }
                }

                // The contains check keeps the singleton from being registered twice.
                if (null != instance && !listeners.contains(instance)) {
                    listeners.add(instance);
                }
            }
        }
        return instance;
    }

    /**
     * Decides whether SDP callbacks send an invite or a reply, and whether incoming candidates are
     * buffered or applied at once.
     */
    protected boolean initiator = false;

    protected boolean isMux = false;

    protected String target = null;

    protected String videoType = VideoType.CAMERA.type;

    /**
     * True means candidates are sent one by one as they appear; false means the caller waits for
     * gathering to finish.
     */
    protected boolean asyncCandidate = true;

    protected boolean rtcIceDisabled = false;

    /**
     * Stays null until the first candidate arrives in non-async mode.
     */
    private List<JSONObject> ices = null;

    /**
     * Filled only on the callee side before isInCall is set.
     */
    private List<JSONObject> receiveCandidates = new ArrayList<>();

    protected String localSdp;

    protected String remoteSdp;

    protected boolean isInCall = false;

    protected int cameraId = 1;

    protected int videoW = 640;
    protected int videoH = 480;

    public abstract void addListener(RTCListener listener);
    public abstract void removeListener(RTCListener listener);
    public abstract void init(Context context);
    public abstract void open(String target, String videoType, boolean videoEnabled, boolean isMux, boolean initiator, CubeConfig conf);
    public abstract void close();
    public void setAsyncCandidate(boolean async) {
        this.asyncCandidate = async;
    }

    /**
     * Set whether ICE is disabled.
     */
    public void setIceDisabled(boolean disabled) {
        this.rtcIceDisabled = disabled;
    }

    public abstract void switchCamera();


    public abstract void changeCaptureFormat(int width, int height, int framerate);

    public abstract void setVideoEnabled(boolean b);
    public abstract boolean isVideoEnabled();
    public abstract void setAudioEnabled(boolean b);
    public abstract boolean isAudioEnabled();
    public abstract View getLocalView();
    public abstract View getRemoteView();
    public abstract void setLocalViewMirror(boolean mirror);
    public abstract void setRemoteViewMirror(boolean mirror);

    public abstract void setStatsReadyEnabled(boolean enabled, long interval);
    public abstract void addICEServer(String uri, int priority, String username, int tcpFamily, String password, String usernameCredential);
    public abstract void clearICEServer();

    /**
     * Set the remote SDP.
     */
    protected abstract void setRemoteDescription(String sdp);

    /**
     * Add ICE candidate to RTC engine.
     */
    protected abstract void addRemoteIceCandidate(JSONObject candidate);

    /**
     * Remove candidates from the RTC engine.
     */
    protected abstract void removeRemoteIceCandidates(List<JSONObject> candidates);

    /**
     * Return the local SDP.
     */
    protected abstract String getLocalSdp();

    /**
     * Return used video codec name if it can accessed.
     */
    public abstract String getVideoCodec();


    /**
     * Find the video preview size that best fits the requested size.
     */
    protected abstract Point findAdaptationVideoPreview(int predictionWidth, int predictionHeight, int credit);

    @Override
    public void onRtcOpened() {
        Logger2.log(TAG, "onRtcOpened");
    }

    @Override
    public void onRtcClosed() {
        receiveCandidates.clear();
        Logger2.log(TAG, "onRtcClosed");
    }

    @Override
    public void onSdpOffer(String sdp) {
        Logger2.log(TAG, "onSdpOffer:" + sdp);

        // Only the async caller invites here; a non-async caller invites from
        // onCandidateCompleted, and a callee ignores offers.
        if (asyncCandidate && initiator) {
            localSdp = sdp;
            SignalingAgent.getInstance().sendInvite(target, localSdp);
        }
    }

    @Override
    public void onSdpAnswer(String sdp) {
        Logger2.log(TAG, "onSdpAnswer:" + sdp);

        // The callee replies whether candidates are async or not.
        if (!initiator) {
            localSdp = sdp;
            SignalingAgent.getInstance().sendReply(target, localSdp);
        }
    }

    @Override
    public void onCandidateCreated(JSONObject candidate) {
        if (asyncCandidate) {
            SignalingAgent.getInstance().sendCandidate(target, candidate);
        }
        else {
            // Created lazily, so onCandidatesRemoved has to tolerate null.
            if (null == ices) {
                ices = new ArrayList<>();
            }
            ices.add(candidate);
        }
    }

    @Override
    public void onCandidatesRemoved(List<JSONObject> candidates) {
        if (null != ices) {
            ices.removeAll(candidates);
        }
    }

    @Override
    public void onRtcStatsReady(String type, String id, Map<String, String> states) {
        Logger2.log(TAG, "onRtcStatsReady:" + states.toString());
    }

    @Override
    public void onRtcError(String description) {
        // Emptied so candidates from a failed session are not replayed into the next call's
        // onInCall.
        receiveCandidates.clear();
        Logger2.log(TAG, "onRtcError:" + description);
    }

    @Override
    public void onConnected() {
        Logger2.log(TAG, "onIceConnected:");
    }

    @Override
    public void onCandidateCompleted() {
        // Non-async caller only: the SDP is re-read from the engine after gathering, not taken from
        // onSdpOffer. No invite is sent if it is null.
        if (!asyncCandidate && initiator) {
            localSdp = getLocalSdp();
            Logger2.log(TAG, "onCandidateCompleted:" + localSdp);

            if (null != this.localSdp) {
                SignalingAgent.getInstance().sendInvite(this.target, localSdp);
            }
        }
    }

    @Override
    public void onDisconnected() {
        Logger2.log(TAG, "onIceDisconnected:");
    }

    //==============================================================================================
    // Interface for SignalingListener
    //==============================================================================================

    @Override
    public void onStarted(SignalingWorker worker) {

    }

    @Override
    public void onStopped(SignalingWorker worker) {

    }

    @Override
    public void onInvite(SignalingWorker worker, CallDirection direction, String calleeNumber, String sdp) {
        // An incoming invite only stores the remote SDP here; an outgoing one is ignored.
        if (CallDirection.Incoming == direction) {
            this.remoteSdp = sdp;
        }
    }

    @Override
    public void onRinging(SignalingWorker worker, String calleeNumber) {
    }

    @Override
    public void onInCall(SignalingWorker worker, CallDirection direction, String calleeNumber, String sdp) {
        // Once set, onCandidate stops buffering and passes candidates straight to the engine.
        this.isInCall = true;
        this.remoteSdp = sdp;
        // Only the caller applies the SDP here, and it does so before the buffered candidates are
        // added, so the engine has a remote description first.
        if (CallDirection.Outgoing == direction) {
            setRemoteDescription(this.remoteSdp);
        }

        // Replays candidates the callee buffered before the call was set up; the list is not
        // cleared here.
        if (null != this.receiveCandidates) {
            for (JSONObject candidate : this.receiveCandidates) {
                addRemoteIceCandidate(candidate);
            }
        }
    }

    @Override
    public void onReverseCall(SignalingWorker worker, String calleeNumber, String sdp) {

    }

    @Override
    public void onAnotherCall(SignalingWorker worker, String caller, String displayName, boolean isVideo) {

    }

    @Override
    public void onEnd(SignalingWorker worker, String calleeNumber, CallAction action) {
        // The end of a call and a signaling failure both close the engine, which is expected to
        // lead to onRtcClosed and the buffer reset.
        this.close();
    }

    @Override
    public void onProgress(SignalingWorker worker, String calleeNumber) {

    }

    @Override
    public void onSignalingFailed(SignalingWorker worker, String calleeNumber, CubeError error) {
        this.close();
    }

    @Override
    public void onCandidate(SignalingWorker worker, String calleeNumber, JSONObject candidate) {
        // Callee buffers candidates until the call is established
        if (!initiator && !isInCall) {
            receiveCandidates.add(candidate);
        }
        else {
            // The caller applies candidates immediately, even before onInCall.
            addRemoteIceCandidate(candidate);
        }
    }

    @Override
    public void onMediaConsult(SignalingWorker worker, String calleeNumber, RtcMediaService.MediaOperation mOperate) {

    }
}
