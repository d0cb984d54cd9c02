/*
 * Holds the handling states of a system notice, each tied to a fixed integer code for storage or
 * transfer.
 */
package cube.service.systemNotice.model;

/**
 * 系统通知状态
 */
public enum  SystemMessageStatus {
    //无
    None(0),

    //拒绝
    Rejected(1),

    //接受
    Accepted(2),

    //忽略
    Ignored(3),

    //过期
    Expired(4);

    public int type;

    SystemMessageStatus(int type) {
        this.type = type;
    }

    /**
     * Scans all constants by code; an unknown code such as 9 returns None, the same as a real 0.
     */
    static public SystemMessageStatus parse(int type) {
        for (SystemMessageStatus systemMessageStatus : SystemMessageStatus.values()) {
            if (systemMessageStatus.type == type)
                return systemMessageStatus;
        }
        return None;
    }
}
