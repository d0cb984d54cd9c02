package cube.service.conference;

import android.view.View;

import cube.data.model.reponse.ConferenceData;
import cube.service.common.CubeCallback;
import cube.service.conference.model.Conference;
import cube.service.conference.model.ConferenceConfig;
import cube.service.group.GroupType;

import java.util.List;

/**
 * 会议服务。 Requests go to the server's ConferenceService; their outcomes arrive through
 * ConferenceListener. Joining starts the conference media over SIP and RTC.
 */
public interface ConferenceService {

    /**
     * 添加会议事件监听器。
     */
    void addConferenceListener(ConferenceListener listener);

    /**
     * 移除会议事件监听器。
     */
    void removeConferenceListener(ConferenceListener listener);

    /**
     * Creates a conference; the result comes as onConferenceCreated.
     */
    void create(ConferenceConfig config);

    /**
     * Destroys a conference; the result comes as onConferenceDestroyed.
     */
    void destroy(String conferenceId);

    /**
     * Joins a conference; onConferenceJoined follows and the conference media starts.
     */
    void join(String conferenceId);

    /**
     * Quits a conference and ends its media; the result comes as onConferenceQuited.
     */
    void quit(String conferenceId);

    /**
     * Invites members, given by cubeId.
     */
    void inviteMembers(String conferenceId, List<String> members);

    /**
     * Rejects an invitation for the member cubeId.
     */
    void rejectInvite(String conferenceId, String cubeId);

    /**
     * Accepts an invitation for the member cubeId.
     */
    void acceptInvite(String conferenceId, String cubeId);

    /**
     * Turns conference audio on or off; the result comes as onAudioEnabled.
     */
    void setAudioEnabled(String conferenceId, boolean enable);

    /**
     * Turns conference video on; the result comes as onVideoEnabled.
     */
    void setVideoEnabled(String conferenceId, boolean enable);

    /**
     * Gives the member audio in the conference.
     */
    void addControlAudio(String conferenceId, String cubeId);

    /**
     * Gives the member video in the conference.
     */
    void addControlVideo(String conferenceId, String cubeId);

    /**
     * Makes the member a presenter.
     */
    void addPresenter(String conferenceId, String cubeId);

    /**
     * Takes the presenter role from the member.
     */
    void removePresenter(String conferenceId, String cubeId);

    /**
     * Gives the floor to the member.
     */
    void changeSpeaker(String conferenceId, String cubeId);

    /**
     * Stops or lets the member hear the conference.
     */
    void setMemberDeaf(String conferenceId, String cubeId, boolean deaf);

    /**
     * Mutes or unmutes the member.
     */
    void setMemberMute(String conferenceId, String cubeId, boolean mute);

    /**
     * Lets the member send video, or stops it.
     */
    void setMemberWatch(String conferenceId, String cubeId, boolean watch);

    /**
     * Removes the member from the conference.
     */
    void kickMember(String conferenceId, String cubeId);

    /**
     * Whether the JSON text is a conference.
     */
    boolean isConference(String strJson);

    /**
     * Reads a conference from JSON text.
     */
    Conference parse(String strJson);

    /**
     * Address of a member's captured camera image.
     */
    String getCapturedCameraImages(String conferenceId, String cubeId, boolean quality);

    /**
     * Local video view of the conference media, or null while none runs.
     */
    View getLocalView();

    /**
     * Remote video view of the conference media, or null while none runs.
     */
    View getRemoteView();

    /**
     * Whether this user is the one the conference concerns.
     */
    boolean isSelf(Conference conference);

    /**
     * Queries all conferences of this user. The callback runs off the main thread.
     */
    void queryAllConferences(CubeCallback<ConferenceData> callback);

    /**
     * Queries conferences by id and returns the first match, or null when none matches.
     */
    void queryConferencesByConferenceIds(List<String> conferenceIds, CubeCallback<Conference> callback);

    /**
     * Queries conferences of the given types; null when none matches.
     */
    void queryConferences(List<GroupType> conferenceTypes, CubeCallback<List<Conference>> callback);

    /**
     * Queries conferences bound to the given groups; null when none matches.
     */
    void queryConferencesByGroupIds(List<String> groupIds, CubeCallback<List<Conference>> callback);
}
