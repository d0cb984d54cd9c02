/*
 * Callbacks for setting changes: notification, do-not-disturb and device-token updates, pin and
 * mute additions or removals that pass a map with the affected session ID, a finished sync with
 * its update time, and failures as a CubeError.
 */
package cube.service.setting;

import cube.service.common.model.CubeError;

import java.util.Map;

/**
 * 设置监听器。
 */
public interface SettingListener {

    public void onNotifyConfigUpdated(Setting.NotifyConfig config);

    public void onDisturbConfigUpdated(Setting.DisturbConfig config);

    public void onDeviceTokenUpdated(String newToken);

    public void onTopSessionAdded(Map<String, Long> topMap, String sessionId);

    public void onTopSessionRemoved(Map<String, Long> topMap, String sessionId);

    public void onMuteSessionAdded(Map<String, Long> muteMap, String sessionId);

    public void onMuteSessionRemoved(Map<String, Long> muteMap, String sessionId);

    public void onSettingSynced(Setting setting, long lastUpdateTime);

    public void onSettingFailed(CubeError error);

}
