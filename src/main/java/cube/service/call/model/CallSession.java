package cube.service.call.model;

import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.call.CallState;
import cube.service.user.model.User;

/**
 * One one-to-one call: its parties, direction, state, media and times. CubeSession.call holds the
 * current one, CubeSession.callSessions all of them by peer Cube ID.
 */
public class CallSession {

    public User caller;

    public User callee;

    public CallState state = CallState.None;

    public CallDirection direction = CallDirection.None;

    /**
     * True when this device placed the call.
     */
    public boolean initiated;

    public boolean videoEnabled;

    /**
     * When the call was established, in milliseconds; 0 before.
     */
    public long startTime;

    /**
     * When the call ended, in milliseconds; 0 before.
     */
    public long endTime;

    /**
     * Why the call ended; null while it lasts.
     */
    public CallAction action;

    public User getCallee() {
        return callee;
    }

    public void setCaller(User caller) {
        this.caller = caller;
    }

    public void setCallee(User callee) {
        this.callee = callee;
    }

    public void setState(CallState state) {
        this.state = state;
    }

    public void setCallDirection(CallDirection direction) {
        this.direction = direction;
    }

    public void setInitiated(boolean initiated) {
        this.initiated = initiated;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setAction(CallAction action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "CallSession{caller=" + caller + ", callee=" + callee + ", state=" + state
                + ", direction=" + direction + ", videoEnabled=" + videoEnabled + ", action=" + action + "}";
    }
}
