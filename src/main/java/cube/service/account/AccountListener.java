package cube.service.account;

import cube.service.CubeError;
import cube.service.Session;

/**
 * 账号相关通知的监听器。
 */
public interface AccountListener {

    /**
     * 账号已登录时触发。
     *
     * @param session 会话信息。
     */
    void onLogin(Session session);

    /**
     * 账号已退出登录时触发。
     *
     * @param session 会话信息。
     */
    void onLogout(Session session);

    /**
     * 账号操作失败时触发。
     *
     * @param error 错误。
     */
    void onAccountFailed(CubeError error);
}
