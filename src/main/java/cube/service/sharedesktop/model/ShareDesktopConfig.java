/*
 * GroupConfig subtype for share desktops that adds nothing and only forwards type and displayName
 * to its parent.
 */
package cube.service.sharedesktop.model;

import cube.service.group.GroupType;
import cube.service.group.model.GroupConfig;

public class ShareDesktopConfig extends GroupConfig {
    public ShareDesktopConfig(GroupType type, String displayName) {
        super(type, displayName);
    }
}
