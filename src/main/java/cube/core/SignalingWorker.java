package cube.core;

import org.json.JSONObject;

/**
 * A call signaling worker: the Cube worker (SignalingCallSession), the SIP worker
 * (SipSignalingManager) and SignalingAgent, which routes to one of them by mode. SignalingListener
 * callbacks name the worker that raised them.
 *
 * The three speak of the same operations under their own names (SignalingCallSession: sendAnswer,
 * SipSignalingManager: answer, SignalingAgent: sendReply, and so on). The names of one operation
 * form a group whose defaults call each other, so each group answers to every name as long as the
 * implementation overrides at least one name of it. Every implementation here does so for every
 * group.
 */
public interface SignalingWorker extends ConnectionListener3 {

    void stop();

    //========== start: start / startService ==========

    default boolean start() {
        return startService();
    }

    default boolean startService() {
        return start();
    }

    //========== in a call: isCalling / isInCall / isAvailable ==========

    default boolean isCalling() {
        return isInCall();
    }

    default boolean isInCall() {
        return isAvailable();
    }

    default boolean isAvailable() {
        return isCalling();
    }

    //========== signaling usable: isSignalingConnected / isCoreReady / isCubeAvailable ==========

    default boolean isSignalingConnected() {
        return isCoreReady();
    }

    default boolean isCoreReady() {
        return isCubeAvailable();
    }

    default boolean isCubeAvailable() {
        return isSignalingConnected();
    }

    //========== invite: sendInvite / invite ==========

    default boolean sendInvite(String peer, String sdp) {
        return invite(peer, sdp);
    }

    default boolean invite(String peer, String sdp) {
        return sendInvite(peer, sdp);
    }

    //========== answer: sendAnswer / answer / sendReply ==========

    default boolean sendAnswer(String peer, String sdp) {
        return answer(peer, sdp);
    }

    default boolean answer(String peer, String sdp) {
        return sendReply(peer, sdp);
    }

    default boolean sendReply(String peer, String sdp) {
        return sendAnswer(peer, sdp);
    }

    //========== terminate: sendTerminate / terminate / sendCancel, and endCall / reject ==========

    default boolean sendTerminate(String peer) {
        return terminate(peer);
    }

    default boolean terminate(String peer) {
        return sendCancel(peer);
    }

    default boolean sendCancel(String peer) {
        return sendTerminate(peer);
    }

    /**
     * Ends the call with peer, whatever its state (bye when established, cancel before).
     */
    default boolean endCall(String peer) {
        return sendTerminate(peer);
    }

    /**
     * Refuses the incoming call of peer.
     */
    default boolean reject(String peer) {
        return sendTerminate(peer);
    }

    //========== candidate: sendCandidate / sendJson ==========

    default boolean sendCandidate(String peer, JSONObject candidate) {
        return sendJson(peer, candidate);
    }

    default boolean sendJson(String peer, JSONObject json) {
        return sendCandidate(peer, json);
    }

    //========== media consult: sendMediaConsult / operateMedia / sendMedia ==========

    default boolean sendMediaConsult(String peer, RtcMediaService.MediaOperation operation) {
        return operateMedia(peer, operation);
    }

    default boolean operateMedia(String peer, RtcMediaService.MediaOperation operation) {
        return sendMedia(peer, operation);
    }

    default boolean sendMedia(String peer, RtcMediaService.MediaOperation operation) {
        return sendMediaConsult(peer, operation);
    }
}
