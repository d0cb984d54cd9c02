/*
 * Creation settings for a whiteboard: a group config built from a group type and a display name,
 * which is what the service's create call takes.
 */
package cube.service.whiteboard.model;

import cube.service.group.GroupType;
import cube.service.group.model.GroupConfig;

public class WhiteboardConfig extends GroupConfig {

    /**
      * @param type 群组类型。
      * @param displayName 白板名称。
      */
    public WhiteboardConfig(GroupType type, String displayName) {
        super(type, displayName);
    }
}
