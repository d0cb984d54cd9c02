/*
 * Plain holder of the parameters for creating a conference; all fields are public and can be set
 * one by one after the no-argument constructor.
 */
package cube.service.conference;

import java.util.List;

/**
 * 描述会议配置参数。
 */
public class ConferenceConfig {

    /**
     * 创始群组 ID 。
     */
    public String groupId;

    /**
     * 受邀用户 Cube ID 列表。
     */
    public List<String> cubeIds;

    /**
     * 会议类型。
     */
    public ConferenceType conferenceType;

    /**
     * 会议室最大接纳参与者人数。
     */
    public int maxMember;

    /**
     * 是否混流。
     */
    public boolean isMux;

    /**
     * 会议截止时间。
     */
    public long expired;

    /**
     * 如果群组已创建会议，是否强制重建会议。
     */
    public boolean force;

    /**
     * 会议号码。
     */
    public String number;

    /**
     * 扩展字段,第三方可做业务标记
     */
    public String custom;

    /**
     * Leaves references null, numbers 0 and flags false.
     */
    public ConferenceConfig() {
    }

    /**
     * The cubeIds list is stored as passed, not copied, so later changes by the caller show
     * through. Neither constructor sets custom.
     */
    public ConferenceConfig(String groupId, List<String> cubeIds, ConferenceType conferenceType,
                            int maxMember, boolean isMux, long expired, boolean force, String number) {
        this.groupId = groupId;
        this.cubeIds = cubeIds;
        this.conferenceType = conferenceType;
        this.maxMember = maxMember;
        this.isMux = isMux;
        this.expired = expired;
        this.force = force;
        this.number = number;
    }

    /**
     * Same as the eight-argument form, but leaves number null.
     */
    public ConferenceConfig(String groupId, List<String> cubeIds, ConferenceType conferenceType,
                            int maxMember, boolean isMux, long expired, boolean force) {
        this.groupId = groupId;
        this.cubeIds = cubeIds;
        this.conferenceType = conferenceType;
        this.maxMember = maxMember;
        this.isMux = isMux;
        this.expired = expired;
        this.force = force;
    }
}
