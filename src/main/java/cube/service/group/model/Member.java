/*
 * A User extended with a per-group alias, join and invite timestamps, a role and a device, created
 * from just a cube identifier.
 */
package cube.service.group.model;

import cube.service.user.model.User;

/**
 * 群组成员。
 */
public class Member extends User {

    /**
     * 在群中的别名或者昵称。
     */
    public String remarkName;

    /**
     * 加入群组的时间戳。
     */
    public long joinTime;

    /**
     * 受邀时间。
     */
    public long inviteTime;

    /**
     * 群组中的角色。
     */
    public MemberRole role;

    /**
     * 加入群组的设备号。
     */
    public String deviceId;

    /**
     * cubeId is inherited from User. The other fields keep their defaults, with role null, until
     * set.
     */
    public Member(String cubeId) {
        this.cubeId = cubeId;
    }

    @Override
    public String toString() {
        return "Member{" +
                "remarkName='" + remarkName + '\'' +
                ", joinTime=" + joinTime +
                ", inviteTime=" + inviteTime +
                ", role=" + role +
                ", deviceId='" + deviceId + '\'' +
                "cubeId=" + cubeId +
                '}';
    }
}
