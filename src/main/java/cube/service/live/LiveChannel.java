/*
 * Mutable holder for a live channel's record: the owning group ID, channel ID, name, description,
 * creation value, founder and current live URL. It is filled through the no-argument constructor
 * and setters and printed by toString.
 */
package cube.service.live;

public class LiveChannel {
    /**
     *  组ID
     */
    private String groupId;
    /**
     * 直播通道ID
     */
    private String channelId;
    /**
     * 直播通道名称
     */
    private String channelName;
    /**
     * 直播通道详情
     */
    private String channelDescribe;
    /**
     * 创建日期
     */
    private long created;
    /**
     * 创始成员
     */
    private String founder;
    /**
     * 当前直播通道URL
     */
    private String liveUrl;

    /**
     * Leaves every field unset: strings stay null and created stays 0 until the setters run.
     */
    public LiveChannel() {

    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Links the channel to a group only by ID; nothing here checks that the group exists.
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelDescribe() {
        return channelDescribe;
    }

    public void setChannelDescribe(String channelDescribe) {
        this.channelDescribe = channelDescribe;
    }

    public long getCreated() {
        return created;
    }

    /**
     * Stores the value as given; no unit or range is checked.
     */
    public void setCreated(long created) {
        this.created = created;
    }

    public String getFounder() {
        return founder;
    }

    public void setFounder(String founder) {
        this.founder = founder;
    }

    public String getLiveUrl() {
        return liveUrl;
    }

    /**
     * Replaces the URL with no format check; null is accepted.
     */
    public void setLiveUrl(String liveUrl) {
        this.liveUrl = liveUrl;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so an unset one prints as 'null'; created is
        // printed unquoted.
        return "LiveChannel{" +
                "groupId='" + groupId + '\'' +
                ", channelId='" + channelId + '\'' +
                ", channelName='" + channelName + '\'' +
                ", channelDescribe='" + channelDescribe + '\'' +
                ", created=" + created +
                ", founder='" + founder + '\'' +
                ", liveUrl='" + liveUrl + '\'' +
                '}';
    }
}
