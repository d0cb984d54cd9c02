package cube.service.whiteboard;

import cube.service.common.model.CubeError;
import cube.service.user.model.User;
import cube.service.whiteboard.model.Whiteboard;

import java.util.List;

/**
 * 白板事件监听器。Acks of this client's own requests and notifies from other parties both arrive
 * here, on the main thread; syncs from this user's other devices go to WhiteboardExtListener.
 */
public interface WhiteboardListener {

    /**
     * 白板已创建。
     *
     * @param whiteboard 白板。
     * @param from       创建者，可能为 null 。
     */
    void onWhiteboardCreated(Whiteboard whiteboard, User from);

    /**
     * 白板已销毁。
     *
     * @param whiteboard 白板。
     * @param from       销毁者。
     */
    void onWhiteboardDestroyed(Whiteboard whiteboard, User from);

    /**
     * 有成员加入白板。
     *
     * @param whiteboard 白板。
     * @param user       加入的成员。
     */
    void onWhiteboardJoined(Whiteboard whiteboard, User user);

    /**
     * 有成员退出白板。
     *
     * @param whiteboard 白板。
     * @param from       退出的成员。
     */
    void onWhiteboardQuited(Whiteboard whiteboard, User from);

    /**
     * 邀请成员加入白板。
     *
     * @param whiteboard 白板。
     * @param from       邀请方。
     * @param invitees   被邀请的成员，每个只含 cubeId 。
     */
    void onWhiteboardInvited(Whiteboard whiteboard, User from, List<User> invitees);

    /**
     * 被邀请方接受了邀请。
     *
     * @param whiteboard 白板。
     * @param from       data 中 "from" 的用户。
     * @param user       data 中 "user" 的用户。
     */
    void onWhiteboardAcceptInvited(Whiteboard whiteboard, User from, User user);

    /**
     * 被邀请方拒绝了邀请。
     *
     * @param whiteboard 白板。
     * @param from       data 中 "from" 的用户。
     * @param user       data 中 "user" 的用户。
     */
    void onWhiteboardRejectInvited(Whiteboard whiteboard, User from, User user);

    /**
     * 白板操作失败。
     *
     * @param whiteboard 相关的白板，应答中没有白板时为 null 。
     * @param error      错误信息。
     */
    void onWhiteboardFailed(Whiteboard whiteboard, CubeError error);
}
