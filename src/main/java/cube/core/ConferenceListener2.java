/*
 * Declares callbacks through which conference progress reaches a listener; every callback receives
 * the affected ConferenceSession, and the error callback also carries the CubeError that occurred.
 */
package cube.core;

import cube.service.common.model.CubeError;
import cube.service.conference.model.ConferenceSession;

public interface ConferenceListener2 {
    void onConferenceCreated2(ConferenceSession session);

    void onConferenceJoined2(ConferenceSession session);

    void onConferenceLeft(ConferenceSession session);

    void onParticipantJoined(ConferenceSession session);

    void onConferenceConnected(ConferenceSession session);

    void onConferenceEnded(ConferenceSession session);

    void onConferenceError(ConferenceSession session, CubeError error);
}
