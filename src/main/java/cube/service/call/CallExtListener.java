package cube.service.call;

import cube.service.call.model.CallSession;
import cube.service.user.model.User;

/**
 * CallListener with the events that concern another device of the same user.
 */
public interface CallExtListener extends CallListener {

    /**
     * Another device of this user placed or received a call.
     */
    void onCallOther(CallSession session, User user);

    /**
     * Another device of this user connected a call.
     */
    void onCallConnectedOther(CallSession session, User user);

    /**
     * A call on another device of this user ended.
     */
    void onCallEndedOther(CallSession session, User user);
}
