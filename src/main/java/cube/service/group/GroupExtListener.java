package cube.service.group;

import cube.service.group.model.Group;
import cube.service.user.model.User;

import java.util.List;

/**
 * 群组事件监听器子类。
 */
public interface GroupExtListener extends GroupListener {
    /**
     * 群组被其他设备创建。
     */
    void onGroupCreatedOther(Group group, User user);

    /**
     * 群组被其他设备解散。
     */
    void onGroupDestroyedOther(Group group, User user);

    /**
     * 其他设备邀请成员。
     */
    void onGroupInvitedOther(Group group, User user, List<User> users);

    /**
     * 其他设备拒绝邀请。
     */
    void onGroupRejectInvitedOther(Group group, User user, User receiver);

    /**
     * 其他设备接受邀请。
     */
    void onGroupInviteJoinedOther(Group group, User user, User receiver);
}
