/*
 * Holds the action names of conference signaling as string constants. Each value is the constant's
 * name in lowercase with hyphens instead of underscores, for example CREATE_CONFERENCE is
 * "create-conference". Thirteen operations (create, destroy, update, invite member, accept and
 * reject invite, apply to join, accept and reject an application, join, quit, control and call)
 * each come as a base request plus "-ack", "-sync" and "-notify" forms made by appending that
 * suffix to the base string. Try-reinvite has only the base and "-ack" forms.
 */
package cube.core;

/**
 * Extending ProtocolConstants makes the inherited constants reachable through this class name as
 * well. Each value must equal its base string plus the exact suffix, so "join-conference" pairs
 * with "join-conference-ack", "join-conference-sync" and "join-conference-notify"; editing one
 * value without the others breaks that pairing for any code that compares signal names.
 */
public class ConferenceSignals extends ProtocolConstants {

    //===================== 会议业务信令 ====================//
    /**
     * 创建会议
     */
    public static final String CREATE_CONFERENCE = "create-conference";
    /**
     * 确认创建会议
     */
    public static final String CREATE_CONFERENCE_ACK = "create-conference-ack";

    /**
     * 同步创建会议
     */
    public static final String CREATE_CONFERENCE_SYNC = "create-conference-sync";
    /**
     * 创建会议通知
     */
    public static final String CREATE_CONFERENCE_NOTIFY = "create-conference-notify";

    /**
     * 销毁会议群
     */
    public static final String DESTROY_CONFERENCE = "destroy-conference";
    /**
     * 销毁会议群确认
     */
    public static final String DESTROY_CONFERENCE_ACK = "destroy-conference-ack";
    /**
     * 同步销毁会议群
     */
    public static final String DESTROY_CONFERENCE_SYNC = "destroy-conference-sync";
    /**
     * 群销毁通知
     */
    public static final String DESTROY_CONFERENCE_NOTIFY = "destroy-conference-notify";

    /**
     * 更新会议
     */
    public static final String UPDATE_CONFERENCE = "update-conference";
    /**
     * 确认更新会议群
     */
    public static final String UPDATE_CONFERENCE_ACK = "update-conference-ack";
    /**
     * 同步更新会议群
     */
    public static final String UPDATE_CONFERENCE_SYNC = "update-conference-sync";
    /**
     * 更新会议群通知
     */
    public static final String UPDATE_CONFERENCE_NOTIFY = "update-conference-notify";

    /**
     * 邀请成员加入会议群
     */
    public static final String INVITE_CONFERENCE_MEMBER = "invite-conference-member";
    /**
     * 确认邀请成员加入会议群
     */
    public static final String INVITE_CONFERENCE_MEMBER_ACK = "invite-conference-member-ack";
    /**
     * 同步邀请成员加入会议群
     */
    public static final String INVITE_CONFERENCE_MEMBER_SYNC = "invite-conference-member-sync";
    /**
     * 邀请成员加入会议群通知
     */
    public static final String INVITE_CONFERENCE_MEMBER_NOTIFY = "invite-conference-member-notify";

    /**
     * 接受会议群邀请
     */
    public static final String ACCEPT_CONFERENCE_INVITE = "accept-conference-invite";
    /**
     * 确认接受会议群邀请
     */
    public static final String ACCEPT_CONFERENCE_INVITE_ACK = "accept-conference-invite-ack";
    /**
     * 同步接受会议群邀请
     */
    public static final String ACCEPT_CONFERENCE_INVITE_SYNC = "accept-conference-invite-sync";
    /**
     * 接受会议群邀请通知
     */
    public static final String ACCEPT_CONFERENCE_INVITE_NOTIFY = "accept-conference-invite-notify";

    /**
     * 拒绝会议群邀请
     */
    public static final String REJECT_CONFERENCE_INVITE = "reject-conference-invite";
    /**
     * 确认拒绝会议群邀请
     */
    public static final String REJECT_CONFERENCE_INVITE_ACK = "reject-conference-invite-ack";
    /**
     * 同步拒绝会议群邀请
     */
    public static final String REJECT_CONFERENCE_INVITE_SYNC = "reject-conference-invite-sync";
    /**
     * 拒绝会议群邀请通知
     */
    public static final String REJECT_CONFERENCE_INVITE_NOTIFY = "reject-conference-invite-notify";

    /**
     * 申请加入会议群
     */
    public static final String APPLY_JOIN_CONFERENCE = "apply-join-conference";
    /**
     * 确认申请加入会议群
     */
    public static final String APPLY_JOIN_CONFERENCE_ACK = "apply-join-conference-ack";
    /**
     * 同步申请加入会议群
     */
    public static final String APPLY_JOIN_CONFERENCE_SYNC = "apply-join-conference-sync";
    /**
     * 申请加入会议群通知
     */
    public static final String APPLY_JOIN_CONFERENCE_NOTIFY = "apply-join-conference-notify";

    /**
     * 接受加入申请
     */
    public static final String ACCEPT_APPLY_CONFERENCE = "accept-apply-conference";
    /**
     * 确认接受加入申请
     */
    public static final String ACCEPT_APPLY_CONFERENCE_ACK = "accept-apply-conference-ack";
    /**
     * 同步接受加入申请
     */
    public static final String ACCEPT_APPLY_CONFERENCE_SYNC = "accept-apply-conference-sync";
    /**
     * 接受加入申请通知
     */
    public static final String ACCEPT_APPLY_CONFERENCE_NOTIFY = "accept-apply-conference-notify";

    /**
     * 否决加入申请
     */
    public static final String REJECT_APPLY_CONFERENCE = "reject-apply-conference";
    /**
     * 确认否决加入申请
     */
    public static final String REJECT_APPLY_CONFERENCE_ACK = "reject-apply-conference-ack";
    /**
     * 同步否决加入申请
     */
    public static final String REJECT_APPLY_CONFERENCE_SYNC = "reject-apply-conference-sync";
    /**
     * 否决加入申请通知
     */
    public static final String REJECT_APPLY_CONFERENCE_NOTIFY = "reject-apply-conference-notify";

    /**
     * 加入会议群
     */
    public static final String JOIN_CONFERENCE = "join-conference";
    /**
     * 确认加入会议群
     */
    public static final String JOIN_CONFERENCE_ACK = "join-conference-ack";
    /**
     * 同步加入会议群
     */
    public static final String JOIN_CONFERENCE_SYNC = "join-conference-sync";
    /**
     * 加入会议群通知
     */
    public static final String JOIN_CONFERENCE_NOTIFY = "join-conference-notify";

    /**
     * 退出会议群
     */
    public static final String QUIT_CONFERENCE = "quit-conference";
    /**
     * 确认退出会议群
     */
    public static final String QUIT_CONFERENCE_ACK = "quit-conference-ack";
    /**
     * 同步退出会议群
     */
    public static final String QUIT_CONFERENCE_SYNC = "quit-conference-sync";
    /**
     * 退出会议群通知
     */
    public static final String QUIT_CONFERENCE_NOTIFY = "quit-conference-notify";

    /**
     * 会议控制
     */
    public static final String CONTROL_CONFERENCE = "control-conference";
    /**
     * 确认会议控制
     */
    public static final String CONTROL_CONFERENCE_ACK = "control-conference-ack";
    /**
     * 同步会议控制
     */
    public static final String CONTROL_CONFERENCE_SYNC = "control-conference-sync";
    /**
     * 会议控制通知
     */
    public static final String CONTROL_CONFERENCE_NOTIFY = "control-conference-notify";

    /**
     * 呼叫会议
     */
    public static final String CALL_CONFERENCE = "call-conference";
    /**
     * 确认呼叫会议
     */
    public static final String CALL_CONFERENCE_ACK = "call-conference-ack";
    /**
     * 同步呼叫会议
     */
    public static final String CALL_CONFERENCE_SYNC = "call-conference-sync";
    /**
     * 呼叫会议通知
     */
    public static final String CALL_CONFERENCE_NOTIFY = "call-conference-notify";

    /**
     * 尝试重新邀请会议
     */
    public static final String TRY_REINVITE_CONFERENCE = "try-reinvite-conference";
    /**
     * 确认尝试重新邀请会议
     */
    public static final String TRY_REINVITE_CONFERENCE_ACK = "try-reinvite-conference-ack";
}
