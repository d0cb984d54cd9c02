package cube.service.group;

import cube.service.common.model.CubeError;
import cube.service.group.model.Group;
import cube.service.user.model.User;

import java.util.List;

/**
 * 群组事件监听器。
 */
public interface GroupListener {

    /**
     * 创建群组成功。
     */
    void onGroupCreated(Group group, User user);

    /**
     * 群组被解散。
     */
    void onGroupDestroyed(Group group, User user);

    /**
     * 退出群组。
     */
    void onGroupQuited(Group group, User user);

    /**
     * 群组信息更新。
     */
    void onGroupUpdated(Group group, User user);

    /**
     * 有成员加入。
     */
    void onMemberAdded(Group group, User user, List<User> members);

    /**
     * 有成员被移除。
     */
    void onMemberRemoved(Group group, User user, List<User> members);

    /**
     * 有成员被设置为管理员。
     */
    void onMasterAdded(Group group, User user, List<User> members);

    /**
     * 有成员被移除管理员权限。
     */
    void onMasterRemoved(Group group, User user, List<User> members);

    /**
     * 群组收到加群申请。
     */
    void onGroupApplied(Group group, User user, User receiver);

    /**
     * 申请加群成功。
     */
    void onGroupApplyJoined(Group group, User user, User receiver);

    /**
     * 拒绝加群申请。
     */
    void onGroupRejectApplied(Group group, User user, User receiver);

    /**
     * 邀请成员。
     */
    void onGroupInvited(Group group, User user, List<User> users);

    /**
     * 拒绝邀请。
     */
    void onGroupRejectInvited(Group group, User user, User receiver);

    /**
     * 接受邀请。
     */
    void onGroupInviteJoined(Group group, User user, User receiver);

    /**
     * 群组发生错误时回调，错误详情参考错误 {@link CubeError}。
     */
    void onGroupFailed(Group group, CubeError error);
}
