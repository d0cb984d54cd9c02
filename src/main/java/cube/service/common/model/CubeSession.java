package cube.service.common.model;

import cube.service.common.CubeState;
import cube.service.user.UserState;
import cube.service.user.model.User;

/**
 * 当前会话：登录的用户、用户状态与引擎状态。
 */
public class CubeSession {

    public User user;

    public UserState userState;

    public CubeState state = CubeState.STOP;

    public User getUser() {
        return user;
    }
}
