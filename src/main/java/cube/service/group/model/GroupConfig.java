/*
 * Input for creating a group. Masters, members and invites are plain identifier strings rather
 * than Member objects. isOpen starts as true, so a config allows join requests unless the caller
 * turns it off.
 */
package cube.service.group.model;

import cube.service.group.GroupType;

import java.io.Serializable;
import java.util.List;

/**
 * 群组配置，创建群组时使用。
 */
public class GroupConfig implements Serializable {

    /**
     * 过期时间。
     */
    public long expired;

    /**
     * 群组包含的最大成员数。
     */
    public long maxNumber;

    /**
     * 绑定业务模块 ID。
     */
    public String bindGroupId;

    /**
     * 群组名称。
     */
    public String displayName;

    /**
     * 群组类型。
     */
    public GroupType type;

    /**
     * 群组的管理列表。
     */
    public List<String> masters;

    /**
     * 群组的成员列表。
     */
    public List<String> members;

    /**
     * 群组的邀请列表。
     */
    public List<String> invites;

    /**
     * 该群组是否是开放的，开放的群组支持加群请求，反之不支持。
     */
    public boolean isOpen = true;

    /**
     * Sets only type and displayName. expired and maxNumber stay 0 and the three lists stay null
     * unless assigned.
     */
    public GroupConfig(GroupType type, String displayName) {
        this.type = type;
        this.displayName = displayName;
    }
}
