package cube.core;

/**
 * 群组操作协议。
 *
 */
public final class GroupProtocol extends ProtocolConstants {

    /**
     * 创建群组。
     */
    public static final String createGroup = "create-group";

    /**
     * 创建群组应答。
     */
    public static final String createGroupAck = "create-group-ack";

    /**
     * 其他端创建群组。
     */
    public static final String createGroupSync = "create-group-sync";

    /**
     * 群组创建。
     */
    public static final String createGroupNotify = "create-group-notify";

    /**
     * 退出群组。
     */
    public static final String quitGroup = "quit-group";

    /**
     * 退出群组应答。
     */
    public static final String quitGroupAck = "quit-group-ack";

    /**
     * 其他端退出群组。
     */
    public static final String quitGroupSync = "quit-group-sync";

    /**
     * 群组退出。
     */
    public static final String quitGroupNotify = "quit-group-notify";

    /**
     * 解散群组。
     */
    public static final String destroyGroup = "destroy-group";

    /**
     * 解散群组应答。
     */
    public static final String destroyGroupAck = "destroy-group-ack";

    /**
     * 其他端解散群组。
     */
    public static final String destroyGroupSync = "destroy-group-sync";

    /**
     * 群组解散。
     */
    public static final String destroyGroupNotify = "destroy-group-notify";

    /**
     * 添加群组成员。
     */
    public static final String addGroupMember = "add-group-member";

    /**
     * 添加群组成员应答。
     */
    public static final String addGroupMemberAck = "add-group-member-ack";

    /**
     * 其他端添加群组成员。
     */
    public static final String addGroupMemberSync = "add-group-member-sync";

    /**
     * 群组添加成员通知。
     */
    public static final String addGroupMemberNotify = "add-group-member-notify";

    /**
     * 移除群组成员。
     */
    public static final String removeGroupMember = "remove-group-member";

    /**
     * 移除群组成员应答。
     */
    public static final String removeGroupMemberAck = "remove-group-member-ack";

    /**
     * 其他端移除群组成员。
     */
    public static final String removeGroupMemberSync = "remove-group-member-sync";

    /**
     * 群组移除成员通知。
     */
    public static final String removeGroupMemberNotify = "remove-group-member-notify";

    /**
     * 添加群主。
     */
    public static final String addGroupMaster = "add-group-master";

    /**
     * 添加群主应答。
     */
    public static final String addGroupMasterAck = "add-group-master-ack";

    /**
     * 其他端添加群主。
     */
    public static final String addGroupMasterSync = "add-group-master-sync";

    /**
     * 群主添加通知。
     */
    public static final String addGroupMasterNotify = "add-group-master-notify";

    /**
     * 移除群主。
     */
    public static final String removeGroupMaster = "remove-group-master";

    /**
     * 移除群主应答。
     */
    public static final String removeGroupMasterAck = "remove-group-master-ack";

    /**
     * 其他端移除群主。
     */
    public static final String removeGroupMasterSync = "remove-group-master-sync";

    /**
     * 群主移除通知。
     */
    public static final String removeGroupMasterNotify = "remove-group-master-notify";

    /**
     * 更新群组信息。
     */
    public static final String updateGroup = "update-group";

    /**
     * 更新群组信息应答。
     */
    public static final String updateGroupAck = "update-group-ack";

    /**
     * 其他端更新群组信息。
     */
    public static final String updateGroupSync = "update-group-sync";

    /**
     * 群组信息更新。
     */
    public static final String updateGroupNotify = "update-group-notify";

    /**
     * 邀请群组成员。
     */
    public static final String inviteGroupMember = "invite-group-member";

    /**
     * 邀请群组成员应答。
     */
    public static final String inviteGroupMemberAck = "invite-group-member-ack";

    /**
     * 其他端邀请群组成员。
     */
    public static final String inviteGroupMemberSync = "invite-group-member-sync";

    /**
     * 群邀请通知。
     */
    public static final String inviteGroupMemberNotify = "invite-group-member-notify";

    /**
     * 拒绝群组邀请。
     */
    public static final String rejectGroupInvite = "reject-group-invite";

    /**
     * 拒绝群组邀请应答。
     */
    public static final String rejectGroupInviteAck = "reject-group-invite-ack";

    /**
     * 其他端拒绝群组邀请。
     */
    public static final String rejectGroupInviteSync = "reject-group-invite-sync";

    /**
     * 群邀请拒绝通知。
     */
    public static final String rejectGroupInviteNotify = "reject-group-invite-notify";

    /**
     * 接受群组邀请。
     */
    public static final String acceptGroupInvite = "accept-group-invite";

    /**
     * 接受群组邀请应答。
     */
    public static final String acceptGroupInviteAck = "accept-group-invite-ack";

    /**
     * 其他端接受群组邀请。
     */
    public static final String acceptGroupInviteSync = "accept-group-invite-sync";

    /**
     * 群邀请接受通知。
     */
    public static final String acceptGroupInviteNotify = "accept-group-invite-notify";

    /**
     * 申请加入群组。
     */
    public static final String applyJoinGroup = "apply-join-group";

    /**
     * 申请加入群组应答。
     */
    public static final String applyJoinGroupAck = "apply-join-group-ack";

    /**
     * 其他端申请加入群组。
     */
    public static final String applyJoinGroupSync = "apply-join-group-sync";

    /**
     * 申请加入群组通知。
     */
    public static final String applyJoinGroupNotify = "apply-join-group-notify";

    /**
     * 接受群组申请。
     */
    public static final String acceptApplyGroup = "accept-apply-group";

    /**
     * 接受群组申请应答。
     */
    public static final String acceptApplyGroupAck = "accept-apply-group-ack";

    /**
     * 其他端接受群组申请。
     */
    public static final String acceptApplyGroupSync = "accept-apply-group-sync";

    /**
     * 群组申请接受通知。
     */
    public static final String acceptApplyGroupNotify = "accept-apply-group-notify";

    /**
     * 拒绝群组申请。
     */
    public static final String rejectApplyGroup = "reject-apply-group";

    /**
     * 拒绝群组申请应答。
     */
    public static final String rejectApplyGroupAck = "reject-apply-group-ack";

    /**
     * 其他端拒绝群组申请。
     */
    public static final String rejectApplyGroupSync = "reject-apply-group-sync";

    /**
     * 群组申请拒绝通知。
     */
    public static final String rejectApplyGroupNotify = "reject-apply-group-notify";
}
