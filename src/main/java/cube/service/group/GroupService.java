package cube.service.group;

import cube.service.common.CubeCallback;
import cube.service.group.model.Group;
import cube.service.group.model.GroupConfig;
import cube.service.group.model.QueryGroup;

import java.util.List;

/**
 * 群组服务，为群组相关操作提供服务。
 * <p>
 * 您应该通过事件监听器来监控群组事件，更多请参考
 * {@link GroupService#addGroupListener} 方法。
 */
public interface GroupService {

    /**
     * 添加群组事件监听器。
     *
     * @param listener 待添加的群组监听器。
     */
    void addGroupListener(GroupListener listener);

    /**
     * 移除群组事件监听器。
     *
     * @param listener 待移除的群组监听器。
     */
    void removeGroupListener(GroupListener listener);

    /**
     * 创建群组。
     *
     * @param config 群组配置。
     */
    void create(GroupConfig config);

    /**
     * 销毁群组。
     *
     * @param groupId 群组标识。
     */
    void destroy(String groupId);

    /**
     * 退出群组。
     *
     * @param groupId 群组标识。
     */
    void quit(String groupId);

    /**
     * 直接添加成员到群组。
     *
     * @param groupId 群组标识。
     * @param members 成员列表。
     */
    void addMembers(String groupId, List<String> members);

    /**
     * 直接从群组中移除成员。
     *
     * @param groupId 群组标识。
     * @param members 成员列表。
     */
    void removeMembers(String groupId, List<String> members);

    /**
     * 将用户设置成为群组的管理员。
     *
     * @param groupId 群组标识。
     * @param members 用户标识列表。
     */
    void addMaster(String groupId, List<String> members);

    /**
     * 从群组管理员列表移除用户。
     *
     * @param groupId 群组标识。
     * @param masters 管理员列表。
     */
    void removeMaster(String groupId, List<String> masters);

    /**
     * 邀请成员，等待对方同意。
     *
     * @param groupId   群组标识。
     * @param invitedId 被邀请人标识。
     */
    void inviteMembers(String groupId, List<String> invitedId);

    /**
     * 拒绝加群邀请。
     *
     * @param groupId   群组标识。
     * @param invitedId 邀请人标识。
     */
    void rejectInvite(String groupId, String invitedId);

    /**
     * 接受加群邀请。
     *
     * @param groupId   群组标识。
     * @param invitedId 邀请人标识。
     */
    void acceptInvite(String groupId, String invitedId);

    /**
     * 申请加群。
     *
     * @param groupId 群组标识。
     */
    void applyJoin(String groupId);

    /**
     * 拒绝用户的加群申请。
     *
     * @param groupId   群组标识。
     * @param appliedId 申请者标识。
     */
    void rejectApply(String groupId, String appliedId);

    /**
     * 接受用户的加群申请。
     *
     * @param groupId   群组标识。
     * @param appliedId 申请者标识。
     */
    void acceptApply(String groupId, String appliedId);

    /**
     * 获取群组列表。
     *
     * @param from     起始位置。
     * @param size     读取个数。
     * @param callback 结果回调。
     */
    void queryGroups(int from, int size, CubeCallback<QueryGroup> callback);


    /**
     * 查询群组的详情。
     *
     * @param groupId  群组标识。
     * @param callback 结果回调。
     */
    void queryGroupDetails(String groupId, CubeCallback<Group> callback);

    /**
     * 更新群组信息，群信息必须拥有 groupId 字段。
     *
     * @param groupInfo 群信息。
     */
    void update(Group groupInfo);

    /**
     * 群组标识是否属于群组。
     *
     * @param groupId 群组标识。
     * @return 如果是群组返回 {@code true}，否则返回 {@code false}。
     */
    boolean isGroup(String groupId);

    /**
     * 将字符串转换为群组。
     *
     * @param jsonString 包含群组信息的 JSON 字符串。
     * @return 返回对应的群组实例。
     */
    Group parse(String jsonString);
}
