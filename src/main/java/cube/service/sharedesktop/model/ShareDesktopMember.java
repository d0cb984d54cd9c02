/*
 * Member subtype for share desktops, built from a cube ID alone.
 */
package cube.service.sharedesktop.model;

import cube.service.group.model.Member;

public class ShareDesktopMember extends Member {
    public ShareDesktopMember(String cubeId) {
        super(cubeId);
    }
}
