/*
 * Signaling channel contract: started with an Android Context and stopped, it reports working and
 * calling status and sends invites, answers, terminations, candidates, negotiations, modifications
 * and media consultations to a peer, each send returning a boolean.
 */
package cube.impl.signaling;

import android.content.Context;

import cube.core.dl;
import cube.core.i;

import org.json.JSONObject;

public interface SignalingWorker extends i {

    boolean start(Context context);

    void stop();

    boolean isCalling();

    boolean isWorking();

    boolean sendInvite(String peer, String channelId);

    boolean sendAnswer(String peer, String answer);

    boolean sendTerminate(String peer);

    boolean sendTerminate(String peer, int ts, String channelId);

    boolean sendCandidate(String peer, JSONObject jsonObject);

    boolean sendNegotiate(String peer, String type, String sdp, String channelId);

    boolean sendModify(String peer, String iceJsonString);

    boolean sendMediaConsult(String peer, dl mediaConsult);

}
