/*
 * Holds per-user session data and answers questions about the current call. Account state and the
 * video flag sit in atomic holders, while cube id and display name are plain fields. Call and
 * conference values are not stored here; each getter reads them afresh through bz.a() or cg.a().
 * isCalled and getCallType first test isCalling, then use isConference to choose between
 * conference and peer-to-peer state.
 */
package cube.service;

import cube.core.bz;
import cube.core.cg;
import cube.service.account.AccountState;
import cube.service.call.CallDirection;
import cube.service.call.CallPeer;
import cube.service.call.CallState;
import cube.service.conference.Conference;
import cube.service.conference.ConferenceState;
import cube.utils.CubePreferences;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class Session {

    private AtomicReference<AccountState> accountState;

    private String cubeId;

    private String displayName;

    private AtomicBoolean videoEnabled = new AtomicBoolean(false);

    public Session() {
        this.accountState = new AtomicReference<>(AccountState.None);
    }

    public CallPeer getCallPeer() {
        return bz.a().b();
    }

    public String getCubeId() {
        return this.cubeId;
    }

    public AccountState getAccountState() {
        return this.accountState.get();
    }

    public ConferenceState getConferenceState() {
        return cg.a().c();
    }

    public CallState getCallState() {
        return bz.a().d();
    }

    public boolean getVideoEnabled() {
        return this.videoEnabled.get();
    }

    public CallDirection getCallDirection() {
        return bz.a().c();
    }

    /**
     * Ors the bz and cg results; cg is not consulted when bz already returns true.
     */
    public boolean isCalling() {
        return bz.a().e()
                || cg.a().h();
    }

    public boolean isCalled() {
        if (!isCalling()) {
            return false;
        }

        // Conference state wins here, so when isConference holds, the peer call state is never
        // examined.
        if (isConference()) {
            return getConferenceState() == ConferenceState.CALLED;
        }
        else {
            return getCallState() == CallState.CALLED;
        }
    }

    /**
     * Example: when isCalling is false the result is NONE even if isConference is true; when
     * calling and isConference is true it is CONFERENCE.
     */
    public CallType getCallType() {
        if (!isCalling()) {
            return CallType.NONE;
        }

        if (isConference()) {
            return CallType.CONFERENCE;
        }
        else {
            return CallType.P2P;
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public Conference getConference() {
        return cg.a().d();
    }

    public boolean isConference() {
        return cg.a().f();
    }

    public long getCallTime() {
        return bz.a().g();
    }

    public void setCubeId(String cubeId) {
        this.cubeId = cubeId;
    }

    public void setAccountState(AccountState state) {
        this.accountState.set(state);
    }

    public void setVideoEnabled(boolean enabled) {
        this.videoEnabled.set(enabled);
    }

    /**
     * Also writes the name to CubePreferences, so every change made through this setter is stored
     * there too.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;

        CubePreferences.updateDisplay(displayName);
    }

    @Override
    public String toString() {
        // The atomic holders are concatenated directly; their string forms print the current
        // value.
        return "Session{" +
                "accountState=" + accountState +
                ", cubeId='" + cubeId + '\'' +
                ", displayName='" + displayName +
                ", videoEnabled=" + videoEnabled +
                '}';
    }
}
