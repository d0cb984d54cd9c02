/*
 * A group that represents a whiteboard meeting. It adds an id field and the list of slides loaded
 * into it, and every other field comes from Group.
 */
package cube.service.whiteboard.model;

import cube.service.group.GroupType;
import cube.service.group.model.Group;

import java.util.List;

public class Whiteboard extends Group {

    /**
      * 白板编号
      */
    public String whiteboardId = this.groupId;

    /**
      * 白板加载的文件列表
      */
    public List<WhiteboardSlide> whiteboardSlides;


    /**
      * 白板的构造函数。
      *
      * @param type 群组类型。
      * @param displayName 白板名称。
      */
    public Whiteboard(GroupType type, String displayName) {
        // Once this super call returns, the field initializer copies groupId into whiteboardId.
        // This is a one-time copy, so later changes to groupId do not update whiteboardId.
        super(type, displayName);
    }

    @Override
    public String toString() {
        // Prints whiteboardId and groupId side by side, so any difference between the copied id
        // and the group id shows up here.
        return "Whiteboard{" +
                "whiteboardId='" + whiteboardId + '\'' +
                ", members=" + members +
                ", invites=" + invites +
                ", whiteboardSlides=" + whiteboardSlides +
                ", created=" + created +
                ", expired=" + expired +
                ", maxNumber=" + maxNumber +
                ", groupId='" + groupId + '\'' +
                ", displayName='" + displayName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", founder='" + founder + '\'' +
                ", owner='" + owner + '\'' +
                ", bindGroupId='" + bindGroupId + '\'' +
                ", isOpen=" + isOpen +
                ", type=" + type +
                ", masters=" + masters +
                ", guests=" + guests +
                '}';
    }
}
