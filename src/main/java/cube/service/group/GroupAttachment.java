/*
 * Typed attachment that can wrap another; Group.addAttachment keys its map by getType, so an
 * attachment of an existing type replaces the earlier one.
 */
package cube.service.group;

import java.io.Serializable;

public class GroupAttachment implements Serializable {

    private String type;

    private GroupAttachment attachment;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public GroupAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(GroupAttachment attachment) {
        this.attachment = attachment;
    }
}
