/*
 * Writes each conference event it receives to the debug log and does nothing else. addListener and
 * removeListener attach this object to, and detach it from, the engine's conference service, so
 * events are logged only between those two calls.
 */
package cube.core;

import cube.service.CubeEngine;
import cube.service.common.model.CubeError;
import cube.service.conference.ConferenceExtListener;
import cube.service.conference.model.Conference;
import cube.service.user.model.User;

import java.util.List;

/**
 * Every callback only logs. String concatenation calls toString on the conference, users and
 * error, and prints "null" for missing values.
 */
public class ConferenceLogListener implements ConferenceExtListener {
    private static final String TAG = "ConferenceListenerRecord";

    /**
     * Registering with the conference service makes every later conference event reach the methods
     * below.
     */
    public void addListener() {
        CubeEngine.getInstance().getConferenceService().addConferenceListener(this);
    }

    /**
     * After removal no further events are logged; calling it without a prior addListener just asks
     * the service to remove an absent listener.
     */
    public void removeListener() {
        CubeEngine.getInstance().getConferenceService().removeConferenceListener(this);
    }

    @Override
    public void onConferenceCreated(Conference conference, User user) {
        Logger2.debug(TAG, "onConferenceCreated --> conference:" + conference + " User:" + user);
    }

    @Override
    public void onConferenceDestroyed(Conference conference, User user) {
        Logger2.debug(TAG, "onConferenceDestroyed --> conference:" + conference + " User:" + user);
    }

    /**
     * Only the conference and the first user are written; the list argument is not logged.
     */
    @Override
    public void onConferenceInvited(Conference conference, User user, List<User> list) {
        Logger2.debug(TAG, "onConferenceInvited --> conference:" + conference + " User:" + user);
    }

    /**
     * The second user argument is not logged, only the conference and the first user.
     */
    @Override
    public void onConferenceRejectInvited(Conference conference, User user, User user1) {
        Logger2.debug(TAG, "onConferenceRejectInvited --> conference:" + conference + " User:" + user);
    }

    @Override
    public void onConferenceAcceptInvited(Conference conference, User user, User user1) {
        Logger2.debug(TAG, "onConferenceAcceptInvited --> conference:" + conference + " User:" + user);
    }

    @Override
    public void onConferenceJoined(Conference conference, User user) {
        Logger2.debug(TAG, "onConferenceJoined --> conference:" + conference + " User:" + user);
    }

    @Override
    public void onVideoEnabled(Conference conference, boolean videoEnabled) {
        Logger2.debug(TAG, "onVideoEnabled --> conference:" + conference + " videoEnabled:" + videoEnabled);
    }

    @Override
    public void onAudioEnabled(Conference conference, boolean audioEnabled) {
        Logger2.debug(TAG, "onAudioEnabled --> conference:" + conference + " audioEnabled:" + audioEnabled);
    }

    @Override
    public void onConferenceUpdated(Conference conference) {
        Logger2.debug(TAG, "onConferenceUpdated --> conference:" + conference);
    }

    @Override
    public void onConferenceQuited(Conference conference, User user) {
        Logger2.debug(TAG, "onConferenceQuited --> conference:" + conference + " quitMember:" + user);
    }

    @Override
    public void onConferenceFailed(Conference conference, CubeError cubeError) {
        Logger2.debug(TAG, "onConferenceFailed --> conference:" + conference + " error:" + cubeError);
    }

    @Override
    public void onConferenceCreatedOther(Conference conference, User user) {
        Logger2.debug(TAG, "onConferenceCreatedOther --> conference:" + conference + " User:" + user);
    }

    @Override
    public void onConferenceDestroyedOther(Conference conference, User user) {
        Logger2.debug(TAG, "onConferenceDestroyedOther --> conference:" + conference + " User:" + user);
    }

    @Override
    public void onConferenceInvitedOther(Conference conference, User user, List<User> list) {
        Logger2.debug(TAG, "onConferenceInvitedOther --> conference:" + conference + " User:" + user);
    }

    /**
     * Only the conference and from are logged; rejectMember is left out, as joinedMember is in the
     * accept variant below.
     */
    @Override
    public void onConferenceRejectInvitedOther(Conference conference, User from, User rejectMember) {
        Logger2.debug(TAG, "onConferenceRejectInvitedOther --> conference:" + conference + " User:" + from);
    }

    @Override
    public void onConferenceAcceptInvitedOther(Conference conference, User from, User joinedMember) {
        Logger2.debug(TAG, "onConferenceAcceptInvitedOther --> conference:" + conference + " User:" + from);
    }

    @Override
    public void onConferenceJoinedOther(Conference conference, User user) {
        Logger2.debug(TAG, "onConferenceJoinedOther --> conference:" + conference + " joinedMember:" + user);
    }

    @Override
    public void onConferenceQuitedOther(Conference conference, User user) {
        Logger2.debug(TAG, "onConferenceQuitedOther --> conference:" + conference + " quitMember:" + user);
    }
}
