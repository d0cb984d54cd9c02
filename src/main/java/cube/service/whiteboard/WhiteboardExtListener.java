/*
 * Extends the whiteboard listener with events about whiteboards that other users act on: creation
 * and destruction with the acting user, invitations with the inviter and invitees, replies to
 * invitations, and joins or quits.
 */
package cube.service.whiteboard;

import cube.service.user.model.User;
import cube.service.whiteboard.model.Whiteboard;

import java.util.List;

public interface WhiteboardExtListener extends WhiteboardListener {

    void onWhiteboardCreatedOther(Whiteboard whiteboard, User fromUser);

    void onWhiteboardDestroyedOther(Whiteboard whiteboard, User fromUser);

    void onWhiteboardInvitedOther(Whiteboard whiteboard, User inviter, List<User> invitees);

    void onWhiteboardRejectInvitedOther(Whiteboard whiteboard, User inviter, User invitee);

    void onWhiteboardAcceptInvitedOther(Whiteboard whiteboard, User inviter, User invitee);

    void onWhiteboardJoinedOther(Whiteboard whiteboard, User other);

    void onWhiteboardQuitedOther(Whiteboard whiteboard, User other);
}
