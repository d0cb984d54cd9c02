package cube.impl.signaling.sip;

import cube.service.common.model.CubeErrorCode;

/**
 * Outcome of a SIP registration started by SipSignalingManager.register.
 */
public interface SipRegistrationListener {

    void onSipRegistrationProcess();

    void onSipRegistrationSucceed();

    void onSipRegistrationFailed(CubeErrorCode error);
}
