package cube.service.sharedesktop.model;

import cube.service.user.model.User;

/**
 * Data of invite-sd-ack, -sync and -notify: the share desktop and the invited user.
 */
public class InviteMenbersToShareDesketTop {
    private ShareDesktop sd;
    private User user;

    public ShareDesktop getSd() {
        return sd;
    }

    public User getUser() {
        return user;
    }
}
