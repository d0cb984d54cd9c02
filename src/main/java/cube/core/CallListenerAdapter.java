/*
 * Abstract base that implements both the signaling and the RTC listener interfaces so that
 * subclasses override only what they need. Every RTC callback and the optional signaling callbacks
 * are empty no-ops. onInvite, onEnd, onRinging, onProgress, onInCall and onSignalingFailed are
 * declared abstract, so each concrete subclass must implement these six.
 */
package cube.core;

import cube.impl.rtc.RTCListener;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeError;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class CallListenerAdapter implements SignalingListener, RTCListener {
    // RTCListener implement
    @Override
    public void onRtcOpened() {

    }

    /**
     * Like the other RTC callbacks, this does nothing unless a subclass overrides it.
     */
    @Override
    public void onRtcClosed() {

    }

    @Override
    public void onSdpOffer(String local) {

    }

    @Override
    public void onSdpAnswer(String local) {

    }

    @Override
    public void onCandidateCreated(JSONObject candidate) {

    }

    @Override
    public void onCandidatesRemoved(List<JSONObject> candidates) {

    }

    @Override
    public void onCandidateCompleted() {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Statistics are dropped by default; a subclass that wants them must override this.
     */
    @Override
    public void onRtcStatsReady(String pcId, String statsId, Map<String, String> statsMap) {

    }

    @Override
    public void onRtcError(String s) {

    }

    // SignalingListener

    @Override
    public abstract void onInvite(SignalingWorker w, CallDirection direction, final String from, final String sdp);

    /**
     * Ending a call is required handling, which is why it stays abstract while the optional
     * callbacks get empty bodies.
     */
    @Override
    public abstract void onEnd(SignalingWorker w, final String from, CallAction reason);

    /**
     * An incoming call that arrives while a call is already in progress is ignored by default.
     */
    @Override
    public void onAnotherCall(SignalingWorker w, final String from, final String displayName, final boolean isVideo)
    {
    }

    @Override
    public void onCandidate(SignalingWorker w, final String from, JSONObject candidate)
    {
    }

    @Override
    public abstract void onRinging(SignalingWorker w, String to);

    @Override
    public abstract void onProgress(SignalingWorker w, String responder);

    @Override
    public abstract void onInCall(SignalingWorker w, CallDirection direction, final String from, final String sdp);

    @Override
    public abstract void onSignalingFailed(SignalingWorker w, String peerId, CubeError e);

    @Override
    public void onStarted(SignalingWorker w) {
    }

    @Override
    public void onStopped(SignalingWorker w) {
    }

    /**
     * Media consultation requests are ignored unless this is overridden.
     */
    @Override
    public void onMediaConsult(SignalingWorker w, String from, RtcMediaService.MediaOperation mOperate) {

    }

    /**
     * A reverse call with its SDP offer is dropped by default.
     */
    @Override
    public void onReverseCall(SignalingWorker w, String from, String sdpOffer) {

    }
}
