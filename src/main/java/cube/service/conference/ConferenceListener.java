package cube.service.conference;

import cube.service.common.model.CubeError;
import cube.service.conference.model.Conference;
import cube.service.user.model.User;

import java.util.List;

/**
 * Conference events. Each is called on the main thread, for this client's own acks and for the
 * notifies the server pushes to the other members.
 */
public interface ConferenceListener {

    /**
     * A conference was created. Not called while this device is already in a conference.
     *
     * @param conference the new conference.
     * @param from       the creator, or null when the server names none.
     */
    void onConferenceCreated(Conference conference, User from);

    /**
     * A conference was destroyed.
     *
     * @param from who destroyed it.
     */
    void onConferenceDestroyed(Conference conference, User from);

    /**
     * Members were invited.
     *
     * @param from     the inviter.
     * @param invitees the members invited.
     */
    void onConferenceInvited(Conference conference, User from, List<User> invitees);

    /**
     * An invitee turned the invitation down.
     *
     * @param from         the inviter.
     * @param rejectMember the member who rejected.
     */
    void onConferenceRejectInvited(Conference conference, User from, User rejectMember);

    /**
     * An invitee accepted the invitation.
     *
     * @param from         the inviter.
     * @param joinedMember the member who accepted.
     */
    void onConferenceAcceptInvited(Conference conference, User from, User joinedMember);

    /**
     * A member joined. When it is this user, the conference media is started.
     *
     * @param joinedMember the member who joined, or null when the server names none.
     */
    void onConferenceJoined(Conference conference, User joinedMember);

    /**
     * Conference video was turned on or, when the media ends, off.
     */
    void onVideoEnabled(Conference conference, boolean videoEnabled);

    /**
     * Conference audio was turned on or, when the media ends, off.
     */
    void onAudioEnabled(Conference conference, boolean audioEnabled);

    /**
     * The conference changed: a member control or a server update.
     */
    void onConferenceUpdated(Conference conference);

    /**
     * A member quit. When it is this user, the local media was already torn down.
     *
     * @param quitMember the member who quit.
     */
    void onConferenceQuited(Conference conference, User quitMember);

    /**
     * A request or the conference media failed.
     *
     * @param conference the conference concerned, or null when unknown.
     */
    void onConferenceFailed(Conference conference, CubeError error);
}
