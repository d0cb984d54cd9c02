package cube.service.sharedesktop.model;

import cube.service.user.model.User;

/**
 * Data of the join, quit and create messages of a share desktop: the desktop and the user who
 * acted.
 */
public class JoinShareDesketopData {
    private ShareDesktop sd;
    private User from;

    public ShareDesktop getSd() {
        return sd;
    }

    public User getFrom() {
        return from;
    }
}
