package cube.impl.rtc;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Events of the RTC engine (RTCService): session descriptions, ICE candidates, connection state
 * and statistics. Registered through RTCService.addListener.
 */
public interface RTCListener {

    /**
     * open() set up a peer connection.
     */
    void onRtcOpened();

    /**
     * close() released the peer connection.
     */
    void onRtcClosed();

    /**
     * The local offer was created (caller side).
     */
    void onSdpOffer(String sdp);

    /**
     * The local answer was created (callee side).
     */
    void onSdpAnswer(String sdp);

    /**
     * A local ICE candidate was gathered: {sdpMid, sdpMLineIndex, candidate}.
     */
    void onCandidateCreated(JSONObject candidate);

    void onCandidatesRemoved(List<JSONObject> candidates);

    /**
     * Candidate gathering is complete; the local description now holds every candidate.
     */
    void onCandidateCompleted();

    /**
     * ICE connected.
     */
    void onConnected();

    /**
     * ICE disconnected.
     */
    void onDisconnected();

    /**
     * One statistics report (type, id, values), sent periodically after setStatsReadyEnabled.
     */
    void onRtcStatsReady(String type, String id, Map<String, String> stats);

    void onRtcError(String description);
}
