/*
 * Lists the kinds of system notice, each with a fixed integer code.
 */
package cube.service.systemNotice.model;

/**
 * 系统通知类型
 */
public enum SystemMessageType {

    /**
     * Uses -1 so that it stays apart from the real kinds, which start at 0.
     */
    None(-1),

    //申请加群
    ApplyJoinGroup(0),

    //邀请入群
    InviteGroupMember(1),

    //新加群组
    AddGroup(2);


    public int type;

    SystemMessageType(int type) {
        this.type = type;
    }

    /**
     * Scans by code; an unmatched code such as 5 falls back to None.
     */
    static public SystemMessageType parse(int type) {
        for (SystemMessageType systemMessageType : SystemMessageType.values()) {
            if (systemMessageType.type == type) {
                return systemMessageType;
            }
        }
        return None;
    }
}
