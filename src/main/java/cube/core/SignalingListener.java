package cube.core;

import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeError;

import org.json.JSONObject;

/**
 * Events of a SignalingWorker. peer is the Cube ID (Cube worker) or the number (SIP worker) of the
 * other party.
 */
public interface SignalingListener {

    void onStarted(SignalingWorker worker);

    void onStopped(SignalingWorker worker);

    /**
     * A call was placed (Outgoing, sdp is the local offer) or arrives (Incoming, sdp is the
     * peer's offer).
     */
    void onInvite(SignalingWorker worker, CallDirection direction, String peer, String sdp);

    void onRinging(SignalingWorker worker, String peer);

    void onProgress(SignalingWorker worker, String peer);

    /**
     * The call is established; sdp is the peer's answer for an outgoing call.
     */
    void onInCall(SignalingWorker worker, CallDirection direction, String peer, String sdp);

    void onEnd(SignalingWorker worker, String peer, CallAction action);

    void onSignalingFailed(SignalingWorker worker, String peer, CubeError error);

    /**
     * A remote ICE candidate arrived.
     */
    void onCandidate(SignalingWorker worker, String peer, JSONObject candidate);

    /**
     * The server asks this device to call peer back with sdp (reverse-call).
     */
    void onReverseCall(SignalingWorker worker, String peer, String sdp);

    /**
     * A call this device did not answer (no-answer).
     */
    void onAnotherCall(SignalingWorker worker, String caller, String displayName, boolean isVideo);

    /**
     * The peer, or this device, opened or closed a medium.
     */
    void onMediaConsult(SignalingWorker worker, String peer, RtcMediaService.MediaOperation operation);
}
