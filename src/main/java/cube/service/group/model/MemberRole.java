/*
 * Group member roles, each holding a lowercase string that matches its constant name.
 */
package cube.service.group.model;

import java.io.Serializable;

/**
 * 群组成员角色。
 */
public enum MemberRole implements Serializable {

    /**
     * 所有人。
     */
    OWNER("owner"),

    /**
     * 管理员。
     */
    MASTER("master"),

    /**
     * 群成员。
     */
    MEMBER("member"),

    /**
     * 受邀成员。
     */
    GUEST("guest");

    public String role;

    MemberRole(String role) {
        this.role = role;
    }
}
