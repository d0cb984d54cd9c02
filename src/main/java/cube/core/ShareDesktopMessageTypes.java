/*
 * Holds the action strings for desktop-sharing messages. Most operations have a base request
 * string plus reply and push variants formed by appending "-ack", "-sync" or "-notify". Matching
 * is by exact string, so the values must stay as written.
 */
package cube.core;

/**
 * Extends ProtocolConstants, so the inherited static constants can also be reached through this
 * class's name.
 */
public class ShareDesktopMessageTypes extends ProtocolConstants {

    /**
     * Creation has ack and notify variants but no sync one.
     */
    public static final String CREATE_SD = "create-sd";
    public static final String CREATE_SD_ACK = "create-sd-ack";
    public static final String CREATE_SD_NOTIFY = "create-sd-notify";

    /**
     * 共享桌面
     */
    public static final String SHARE = "share";
    /**
     * Sharing has only an ack variant.
     */
    public static final String SHARE_ACK = "share-ack";
    /**
     * 参与桌面共享的参与方
     */
    public static final String JOIN_SD = "join-sd";
    /**
     * Join, quit, invite and destroy each have all three variants.
     */
    public static final String JOIN_SD_ACK = "join-sd-ack";
    public static final String JOIN_SD_SYNC = "join-sd-sync";
    public static final String JOIN_SD_NOTIFY = "join-sd-notify";

    /**
     * 退出桌面共享的参与方
     */
    public static final String QUIT_SD = "quit-sd";
    public static final String QUIT_SD_ACK = "quit-sd-ack";
    public static final String QUIT_SD_NOTIFY = "quit-sd-notify";
    public static final String QUIT_SD_SYNC = "quit-sd-sync";

    /**
     * Query has only a request and an ack.
     */
    public static final String QUERY_DESKTOP = "query-desktop";
    public static final String QUERY_DESKTOP_ACK = "query-desktop-ack";

    /**
     * 邀请好友加入桌面共享
     */
    public static final String INVITE_SD = "invite-sd";
    public static final String INVITE_SD_ACK = "invite-sd-ack";
    public static final String INVITE_SD_NOTIFY = "invite-sd-notify";
    public static final String INVITE_SD_SYNC = "invite-sd-sync";

    /**
     * 结束桌面共享会话
     */
    public static final String DESTROY_SD = "destroy-sd";
    public static final String DESTROY_SD_ACK = "destroy-sd-ack";
    public static final String DESTROY_SD_NOTIFY = "destroy-sd-notify";
    public static final String DESTROY_SD_SYNC = "destroy-sd-sync";

    //拒绝邀请
    public static final String REJECT_SD_INVITE = "reject-sd-invite";
    public static final String REJECT_SD_INVITE_ACK = "reject-sd-invite-ack";
    public static final String REJECT_SD_INVITE_SYNC = "reject-sd-invite-sync";
    public static final String REJECT_SD_INVITE_NOTIFY = "reject-sd-invite-notify";

    //接受邀请
    public static final String ACCEPT_SD_INVITE = "accept-sd-invite";
    public static final String ACCEPT_SD_INVITE_ACK = "accept-sd-invite-ack";
    public static final String ACCEPT_SD_INVITE_SYNC = "accept-sd-invite-sync";
    public static final String ACCEPT_SD_INVITE_NOTIFY = "accept-sd-invite-notify";

    //申请加入桌面共享
    public static final String APPLY_JOIN_SD = "apply-join-sd";
    public static final String APPLY_JOIN_SD_ACK = "apply-join-sd-ack";
    public static final String APPLY_JOIN_SD_SYNC = "apply-join-sd-sync";
    public static final String APPLY_JOIN_SD_NOTIFY = "apply-join-sd-notify";

    //拒绝申请
    public static final String REJECT_SD_JOIN_APPLY = "reject-sd-join-apply";
    public static final String REJECT_SD_APPLY_JOIN_ACK = "reject-sd-apply-join-ack";
    public static final String REJECT_SD_APPLY_JOIN_SYNC = "reject-sd-apply-join-sync";
    public static final String REJECT_SD_APPLY_JOIN_NOTIFY = "reject-sd-apply-join-notify";

    //接受申请
    public static final String ACCEPT_SD_APPLY_JOIN = "accept-sd-apply-join";
    public static final String ACCEPT_SD_APPLY_JOIN_ACK = "accept-sd-apply-join-ack";
    public static final String ACCEPT_SD_APPLY_JOIN_SYNC = "accept-sd-apply-join-sync";
    public static final String ACCEPT_SD_APPLY_JOIN_NOTIFY = "accept-sd-apply-join-notify";

    /**
     * A plain name with no "-ack", "-sync" or "-notify" variants.
     */
    public static final String PARAM = "param";
}
