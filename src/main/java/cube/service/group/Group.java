package cube.service.group;

import cube.service.conference.Conference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 组。
 */
public class Group implements Serializable {

    /**
     * The fixed serial version keeps previously serialized groups readable while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -2046028498702677348L;

    /*** 组 ID。*/
    private String groupId;

    /*** 组昵称。*/
    private String displayName;

    /*** 组创建者。*/
    private String founder;

    /*** 组创建时间。*/
    private long createdTime;

    /*** 当前的组管理员。*/
    private ArrayList<String> masters;

    /*** 当前的组成员。 */
    private ArrayList<String> members;

    /*** 当前组的嘉宾。 */
    private ArrayList<String> guests;

    /*** 会绑定一条会议。 */
    private Conference conference;

    /*** 是否是公开组。 */
    private boolean isOpen = false;

    /**
     * Attachments are keyed by type, so adding a second attachment of the same type replaces the
     * first.
     */
    private HashMap<String, GroupAttachment> attachments = new HashMap<>();

    /**
     * This short form leaves founder and the three lists null and createdTime 0. Callers of
     * getMasters, getMembers and getGuests must handle null.
     */
    public Group(String groupId, String displayName) {
        this.groupId = groupId;
        this.displayName = displayName;
    }

    public Group(String groupId, String displayName, String founder, long createdTime,
                 ArrayList<String> masters, ArrayList<String> members,
                 ArrayList<String> guests, boolean isOpen) {
        this.groupId = groupId;
        this.displayName = displayName;
        this.founder = founder;
        this.createdTime = createdTime;
        // The lists are stored by reference, not copied, so later changes made by the caller show
        // through this group.
        this.masters = masters;
        this.members = members;
        this.guests = guests;
        this.isOpen = isOpen;
    }

    /**
     * Get group's ID.
     *
     * @return
     */
    public String getGroupId() {
        return this.groupId;
    }

    /**
     * Get display name of group.
     *
     * @return Returns the display name of group.
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Get identifier of the group owner.
     *
     * @return Returns the identifier of the group founder.
     */
    public String getFounder() {
        return this.founder;
    }

    /**
     * Get the create time of group.
     *
     * @return
     */
    public long getCreatedTime() {
        return this.createdTime;
    }

    /**
     * 获取当前的组管理员
     *
     * @return
     */
    public List<String> getMasters() {
        return masters;
    }

    /**
     * 设置 masters。
     *
     * @param masters
     */
    public void setMasters(ArrayList<String> masters) {
        this.masters = masters;
    }

    /**
     * 获取当前组成员。
     *
     * @return
     */
    public List<String> getMembers() {
        return members;
    }

    /**
     * 设置 members。
     *
     * @param members
     */
    public void setMembers(ArrayList<String> members) {
        this.members = members;
    }

    /**
     * 获取当前组的嘉宾。
     *
     * @return
     */
    public ArrayList<String> getGuests() {
        return guests;
    }

    /**
     * 设置 guests。
     *
     * @param guests
     */
    public void setGuests(ArrayList<String> guests) {
        this.guests = guests;
    }

    /**
     * 设置当前组绑定的会议。
     *
     * @param conference
     */
    public void setConference(Conference conference) {
        this.conference = conference;
    }

    /**
     * 获取当前绑定的会议。
     *
     * @return
     */
    public Conference getConference() {
        return this.conference;
    }

    /**
     * 当前组是否是公开组。
     *
     * @return
     */
    public boolean isOpen() {
        return isOpen;
    }

    /**
     * 设置当前组是否是公开的。
     *
     * @param open
     */
    public void setOpen(boolean open) {
        isOpen = open;
    }

    /**
     * 获取组的附加属性。
     *
     * @param type 扩展属性的 ID。
     * @return
     */
    public GroupAttachment getAttachment(String type) {
        // Returns null when no attachment of that type has been added.
        return this.attachments.get(type);
    }

    /**
     * 添加组中的附加属性。
     *
     * @param groupAttachment
     */
    public void addAttachment(GroupAttachment groupAttachment) {
        // getType() is the key. A null type is accepted by HashMap and occupies a single slot.
        this.attachments.put(groupAttachment.getType(), groupAttachment);
    }
}
