/*
 * Gives empty bodies for every SignalingListener and RTCListener callback, so a subclass overrides
 * only the signaling or RTC events it needs. It holds no state and calls nothing, so any event a
 * subclass does not override is dropped without effect.
 */
package cube.core;

import cube.impl.rtc.RTCListener;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeError;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 信令监听器适配器。
 *
 */
public abstract class SignalingAdapter implements SignalingListener, RTCListener {

    public SignalingAdapter() {
    }

    /**
     * Signaling callbacks pass the SignalingWorker that raised them, so a subclass can tell
     * several workers apart.
     */
    @Override
    public void onStarted(SignalingWorker worker) {

    }

    @Override
    public void onStopped(SignalingWorker worker) {

    }

    @Override
    public void onInvite(SignalingWorker worker, CallDirection direction, String peer, String sdp) {

    }

    @Override
    public void onRinging(SignalingWorker worker, String peer) {

    }

    @Override
    public void onInCall(SignalingWorker worker, CallDirection direction, String peer, String sdp) {

    }

    @Override
    public void onReverseCall(SignalingWorker worker, String peer, String sdp) {
    }

    @Override
    public void onAnotherCall(SignalingWorker simpleSignalingWorker, String peerNumber, String peerDisplayName, boolean bVideo) {

    }

    @Override
    public void onEnd(SignalingWorker worker, String peerNumber, CallAction callAction) {

    }

    @Override
    public void onProgress(SignalingWorker worker, String peer) {

    }

    @Override
    public void onSignalingFailed(SignalingWorker worker, String peerName, CubeError error) {

    }

    @Override
    public void onCandidate(SignalingWorker worker, String peerName, JSONObject jsonObject) {

    }

    @Override
    public void onMediaConsult(SignalingWorker worker, String peerName, RtcMediaService.MediaOperation mOperate) {

    }

    /**
     * From here on, the RTC callbacks take no worker argument, so their parameters alone do not
     * identify which connection raised them.
     */
    @Override
    public void onRtcOpened() {

    }

    @Override
    public void onRtcClosed() {

    }

    @Override
    public void onSdpOffer(String sdp) {

    }

    @Override
    public void onSdpAnswer(String sdp) {

    }

    @Override
    public void onCandidateCreated(JSONObject iceCandidates) {

    }

    @Override
    public void onCandidatesRemoved(List<JSONObject> jsonObject) {

    }

    @Override
    public void onCandidateCompleted() {

    }

    @Override
    public void onConnected() {

    }

    /**
     * This no-argument onDisconnected is a separate method from
     * ConnectionListener2.onDisconnected(List), which takes a server list.
     */
    @Override
    public void onDisconnected() {

    }

    @Override
    public void onRtcStatsReady(String kind, String streamId, Map<String, String> stats) {

    }

    @Override
    public void onRtcError(String errorText) {

    }

}
