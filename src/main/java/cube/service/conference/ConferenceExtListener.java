package cube.service.conference;

import cube.service.conference.model.Conference;
import cube.service.user.model.User;

import java.util.List;

/**
 * Adds the Other variants of the ConferenceListener events: the same change made by another
 * device of this user (the server's -sync pushes). Only listeners of this type receive them.
 */
public interface ConferenceExtListener extends ConferenceListener {

    void onConferenceCreatedOther(Conference conference, User from);

    void onConferenceDestroyedOther(Conference conference, User from);

    void onConferenceInvitedOther(Conference conference, User from, List<User> invitees);

    void onConferenceRejectInvitedOther(Conference conference, User from, User rejectMember);

    void onConferenceAcceptInvitedOther(Conference conference, User from, User joinedMember);

    void onConferenceJoinedOther(Conference conference, User joinedMember);

    void onConferenceQuitedOther(Conference conference, User quitMember);
}
