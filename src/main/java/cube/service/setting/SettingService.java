package cube.service.setting;

/**
 * 设置服务接口。
 */
public interface SettingService {

    /**
     * 添加设置监听器。
     * @param listener
     */
    public void addSettingListener(SettingListener listener);

    /**
     * 移除设置监听器。
     * @param listener
     */
    public void removeSettingListener(SettingListener listener);

    /**
     * 更新通知偏好设置。
     * @param config
     */
    public void updateNotifyConfig(Setting.NotifyConfig config);

    /**
     * 更新免打扰偏好设置。
     * @param config
     */
    public void updateDisturbConfig(Setting.DisturbConfig config);

    /**
     * 更新注册调度的 Token 值。
     *
     * @param deviceToken
     */
    public void updateDeviceTokenConfig(String deviceToken);

    /**
     * 对指定会话进行置顶。
     *
     * @param sessionId
     */
    public void addTopSession(String sessionId);

    /**
     * 对指定会话取消置顶。
     *
     * @param sessionId
     */
    public void removeTopSession(String sessionId);

    /**
     * 对指定会话设置开启免打扰。
     *
     * @param sessionId
     */
    public void addMuteSession(String sessionId);

    /**
     * 对指定会话设置关闭免打扰。
     *
     * @param sessionId
     */
    public void removeMuteSession(String sessionId);

    /**
     * 获取设置偏好对象。
     *
     * @return
     */
    public Setting getSetting();

    /**
     * 从远端获取最新的设置数据并更新到本地。
     */
    public void syncSetting();
}
