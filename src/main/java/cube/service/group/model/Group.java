/*
 * Serializable group record, mostly filled by Gson from JSON. It holds identity, lifetime,
 * ownership, openness, type, and four member lists split by role. groupId is accepted from either
 * a groupId or a name key. The constructor sets only type and displayName. Every other field keeps
 * its default of 0, false or null until deserialization or the caller sets it.
 */
package cube.service.group.model;

import com.google.gson.annotations.SerializedName;

import cube.service.group.GroupType;

import java.io.Serializable;
import java.util.List;

/**
 * 群组实体。记录群组实体详情。<br/><br/>
 * <p>
 * 支持的群组类型：<br/>
 * <li>{@link GroupType#NORMAL}: 普通群组。
 * <li>{@link GroupType#VOICE_CALL}: 语音呼叫群组。
 * <li>{@link GroupType#VIDEO_CALL}: 视频呼叫群组。
 * <li>{@link GroupType#VOICE_CONFERENCE}: 语音会议。
 * <li>{@link GroupType#VIDEO_CONFERENCE}: 视频会议。
 */
public class Group implements Serializable {

    /**
     * 群组创建时间戳。
     */
    public long created;

    /**
     * 群组有效期。
     */
    public long expired;

    /**
     * 群组最大用户数。
     */
    public long maxNumber;

    /**
     * 群组标识，群组的唯一标识。
     */
    @SerializedName(value = "groupId", alternate = {"name"})
    public String groupId;

    /**
     * 群组名称，群组的展示名。
     */
    public String displayName;

    /**
     * 群组头像。
     */
    public String avatar;

    /**
     * 群组创建者，不可变更。
     */
    public String founder;

    /**
     * 群组所有人或管理员。
     */
    public String owner;

    /**
     * 绑定业务模块 ID。
     */
    public String bindGroupId;

    /**
     * 该群组是否是开放的，开放的群组支持加群请求，反之不支持。
     */
    @SerializedName("open")
    public boolean isOpen;

    /**
     * 群组类型。
     */
    public GroupType type;


    //成员
    public List<Member> masters;
    /**
     * Any of these lists is null when the JSON omits it.
     */
    public List<Member> members;
    public List<Member> invites;
    public List<Member> guests;

    public Group(GroupType type, String displayName) {
        this.type = type;
        this.displayName = displayName;
    }

    /**
     * 获取群组成员列表。
     */
    public List<Member> getMembers() {
        // Returns the list itself, not a copy, so changes made through it change this group, and
        // the result may be null.
        return members;
    }

    @Override
    public String toString() {
        // The lists print through their elements' own toString, so members appear in the Member
        // format, and null fields print as null.
        return "Group{" +
                "created=" + created +
                ", expired=" + expired +
                ", maxNumber=" + maxNumber +
                ", groupId='" + groupId + '\'' +
                ", displayName='" + displayName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", founder='" + founder + '\'' +
                ", owner='" + owner + '\'' +
                ", bindGroupId='" + bindGroupId + '\'' +
                ", isOpen=" + isOpen +
                ", type=" + type +
                ", masters=" + masters +
                ", members=" + members +
                ", invites=" + invites +
                ", guests=" + guests +
                '}';
    }
}
