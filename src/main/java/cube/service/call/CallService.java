package cube.service.call;

import android.view.View;

/**
 * One-to-one audio/video calls. Obtained from CubeEngine.getCallService().
 */
public interface CallService {

    void addCallListener(CallListener listener);

    void removeCallListener(CallListener listener);

    /**
     * Calls callee. Returns false when the call cannot be placed; the reason goes to
     * CallListener.onCallFailed.
     */
    boolean makeCall(String callee, boolean enableVideo);

    /**
     * Answers the incoming call of caller.
     */
    boolean answerCall(String caller);

    /**
     * Hangs up, cancels or rejects the call with peer.
     */
    boolean terminateCall(String peer);

    /**
     * The view that shows the local camera.
     */
    View getLocalView();

    /**
     * The view that shows the peer's video.
     */
    View getRemoteView();
}
