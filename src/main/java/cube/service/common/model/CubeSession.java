package cube.service.common.model;

import cube.service.call.model.CallSession;
import cube.service.common.CubeState;
import cube.service.conference.model.ConferenceSession;
import cube.service.user.UserState;
import cube.service.user.model.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 当前会话：登录的用户、用户状态与引擎状态。
 */
public class CubeSession {

    public User user;

    public UserState userState;

    public CubeState state = CubeState.STOP;

    public User getUser() {
        return user;
    }

    /**
     * The current one-to-one call, or null.
     */
    public CallSession call;

    /**
     * One-to-one call sessions, keyed by the peer's Cube ID.
     */
    public Map<String, CallSession> callSessions = new ConcurrentHashMap<>();

    /**
     * Whether this device is in a one-to-one call or a conference.
     */
    public boolean isCalling() {
        return call != null || isConference();
    }

    /**
     * Forgets the current call and conference, as at logout once they were ended.
     */
    public void clearCall() {
        call = null;
        conference = null;
    }

    /**
     * The conference this device has joined and runs media for, or null.
     */
    public ConferenceSession conference;

    /**
     * Conference media sessions, keyed by the conference's SIP number.
     */
    public Map<String, ConferenceSession> conferences = new ConcurrentHashMap<>();

    /**
     * Whether this device is in a conference.
     */
    public boolean isConference() {
        return conference != null;
    }
}
