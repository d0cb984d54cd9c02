/*
 * Logs each call event at info level under one tag and passes nothing on to the session. register
 * and unregister add and remove this same instance on the call service taken from the engine
 * singleton. Events are logged only between these two calls, so they should be used as a pair.
 */
package cube.core;

import cube.service.CubeEngine;
import cube.service.call.CallExtListener;
import cube.service.call.model.CallSession;
import cube.service.common.model.CubeError;
import cube.service.user.model.User;

public class CallEventLogger implements CallExtListener
{
    /**
     * A shared tag so that all call events can be filtered together in the log.
     */
    private static final String TAG = "CallListenerRecord";

    public void register()
    {
        CubeEngine.getInstance().getCallService().addCallListener(this);
    }

    public void unregister()
    {
        CubeEngine.getInstance().getCallService().removeCallListener(this);
    }

    @Override
    public void onCallOther(CallSession session, User inviter)
    {
        // Only the user is logged here; the session is not used by any callback.
        Logger2.info(TAG, "onCallOther --> User:" + inviter);
    }

    @Override
    public void onCallConnectedOther(CallSession session, User user)
    {
        Logger2.info(TAG, "onCallConnectedOther --> User:" + user);
    }

    @Override
    public void onCallEndedOther(CallSession session, User user)
    {
        Logger2.info(TAG, "onCallEndedOther --> User:" + user);
    }

    @Override
    public void onCallFailed(CallSession session, CubeError error, User user)
    {
        // This is the one callback that also logs the error along with the user.
        Logger2.info(TAG, "onCallFailed --> User:" + user + " CubeError:" + error);
    }

    @Override
    public void onCall(CallSession session, User inviter)
    {
        Logger2.info(TAG, "onCall --> User:" + inviter);
    }

    @Override
    public void onNewCall(CallSession session, User inviter)
    {
        Logger2.info(TAG, "onNewCall --> User:" + inviter);
    }

    @Override
    public void onCallProgress(CallSession session, User user)
    {
        Logger2.info(TAG, "onCallProgress --> User:" + user);
    }

    @Override
    public void onCallRinging(CallSession session, User user)
    {
        Logger2.info(TAG, "onCallRinging --> User:" + user);
    }

    @Override
    public void onCallConnected(CallSession session, User user)
    {
        Logger2.info(TAG, "onCallConnected --> User:" + user);
    }

    @Override
    public void onCallEnded(CallSession session, User user)
    {
        Logger2.info(TAG, "onCallEnded --> User:" + user);
    }
}
