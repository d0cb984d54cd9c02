/*
 * Merges the signaling listener and the RTC listener into one abstract base, so a call handler
 * overrides only the events it needs. Media callbacks and the secondary signaling callbacks
 * (start, stop, reverse call, another call, candidate, media consult) have empty bodies, so an
 * event a subclass ignores is dropped silently. Invite, ringing, in-call, end, progress and
 * signaling failure are redeclared abstract, so every concrete subclass must handle the core call
 * lifecycle.
 */
package cube.core;

import cube.impl.rtc.RTCListener;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeError;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class RtcCallAdapter implements SignalingListener, RTCListener {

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

    @Override
    public void onRtcStatsReady(String type, String id, Map<String, String> statsMap) {

    }

    /**
     * Empty by default, so RTC errors go unreported unless a subclass overrides this, as
     * SipCallImpl does.
     */
    @Override
    public void onRtcError(String description) {

    }

    @Override
    public void onStarted(SignalingWorker worker) {

    }

    @Override
    public void onStopped(SignalingWorker worker) {

    }

    /**
     * Redeclaring an inherited method as abstract takes away any default and makes subclasses
     * implement it.
     */
    @Override
    public abstract void onInvite(SignalingWorker worker, CallDirection direction, String calleeId, String sdp);

    @Override
    public abstract void onRinging(SignalingWorker worker, String calleeId);

    @Override
    public abstract void onInCall(SignalingWorker worker, CallDirection direction, String calleeId, String sdp);

    @Override
    public void onReverseCall(SignalingWorker worker, String calleeNumber, String sdp) {

    }

    @Override
    public void onAnotherCall(SignalingWorker worker, String caller,String displayname,boolean isVideo){

    }

    @Override
    public abstract void onEnd(SignalingWorker worker, String calleeId, CallAction fromWhere);

    @Override
    public abstract void onProgress(SignalingWorker worker, String calleeId);

    @Override
    public abstract void onSignalingFailed(SignalingWorker worker, String calleeId, CubeError error);

    @Override
    public void onCandidate(SignalingWorker worker, String calleeId, JSONObject candidate) {

    }

    @Override
    public void onMediaConsult(SignalingWorker worker, String calleeId, RtcMediaService.MediaOperation mediaOperation) {

    }

}
