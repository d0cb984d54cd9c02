/*
 * Whiteboard command message: the target whiteboard id, the sending user and an untyped command
 * body.
 */
package cube.data.model.reponse;

import cube.service.user.model.User;

public class VGCommand {
    public String whiteboardId;
    public User from;
    /**
     * Typed Object, so the command body's form is not fixed here.
     */
    public Object command;

    @Override
    public String toString() {
        return "VGCommand{" +
                "whiteboardId='" + whiteboardId + '\'' +
                ", from=" + from +
                ", command=" + command +
                '}';
    }
}
