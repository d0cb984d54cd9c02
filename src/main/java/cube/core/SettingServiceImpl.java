/*
 * Sends settings changes as JSON requests through the ConnectionManager under the service name
 * "SettingService", and turns the server's replies into SettingListener callbacks. Each request
 * action has an "-ack" reply, and several also have a "-sync" push. onMessage routes both kinds to
 * handlers, which decode the body and post listener calls through CallbackDispatcher. Ack handlers
 * act only when the header code is 200 and otherwise report a CubeError via handleFailure; sync
 * handlers skip the code check. start2 must run before replies arrive, since it registers this
 * object with the ConnectionManager; stop clears the listeners and unregisters.
 */
package cube.core;

import android.content.Context;

import cube.impl.license.CubeLicense;
import cube.service.common.model.CubeError;
import cube.service.setting.Setting;
import cube.service.setting.SettingListener;
import cube.service.setting.SettingService;
import cube.service.setting.model.MuteSetting;
import cube.service.setting.model.SettingData;
import cube.service.setting.model.TopSetting;
import cube.utils.GsonUtil;

import genie.api.TalkError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 功能设置服务单元。
 */
public class SettingServiceImpl implements ConnectionListener2, EngineModule, SettingService {

    /**
     * Log tag for every exception this class catches and logs.
     */
    public final static String TAG = "fldySetting";

    /**
     * Copy-on-write, so the dispatcher thread can iterate it in posted callbacks while listeners
     * are added or removed concurrently.
     */
    public List<SettingListener> listeners;

    /**
     * The context argument is not kept.
     */
    public SettingServiceImpl(Context context) {
        this.listeners = new CopyOnWriteArrayList<>();

        Logger2.debug("SettingService:new");
    }

    /**
     * Registers under the same "SettingService" name that the requests below use, so their replies
     * are routed back to onMessage.
     */
    @Override
    public void start2() {
        ConnectionManager.getInstance().addConnectionListener("SettingService", this);
    }

    /**
     * Clearing first means callbacks already posted, which read the list when they run, reach no
     * listener.
     */
    @Override
    public void stop() {
        this.listeners.clear();

        ConnectionManager.getInstance().removeConnectionListener("SettingService", this);
    }

    /**
     * Licence updates have no effect on this service.
     */
    @Override
    public void updateLicense(CubeLicense license) {
        // Nothing
    }

    /**
     * Null and already-registered listeners are ignored, so each listener is notified at most once
     * per event.
     */
    @Override
    public void addSettingListener(SettingListener listener) {
        if (null != listener && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * A null argument is ignored.
     */
    @Override
    public void removeSettingListener(SettingListener listener) {
        if (null != listener) {
            this.listeners.remove(listener);
        }
    }

    /**
     * A null config throws inside the try, is logged, and the request still goes out with an empty
     * body. The reply arrives as "update-notify-config-ack", and other clients' changes as
     * "update-notify-config-sync".
     */
    @Override
    public void updateNotifyConfig(final Setting.NotifyConfig config) {
        JSONObject body = new JSONObject();
        try {
            body.put("isAlerts", config.isAlerts);
            body.put("isDetails", config.isDetails);
            body.put("isSound", config.isSound);
            body.put("isVibrate", config.isVibrate);
            body.put("updateTime", config.updateTime);
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send("SettingService", "update-notify-config", body);
    }

    /**
     * Works like updateNotifyConfig, with the four disturb fields and the "update-disturb-config"
     * action.
     */
    @Override
    public void updateDisturbConfig(final Setting.DisturbConfig config) {
        JSONObject body = new JSONObject();
        try {
            body.put("isNotDisturb", config.isNotDisturb);
            body.put("startTime", config.startTime);
            body.put("endTime", config.endTime);
            body.put("updateTime", config.updateTime);
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send("SettingService", "update-disturb-config", body);
    }

    /**
     * With org.json, putting a null token leaves the key out, and handleDeviceTokenAck then
     * reports an empty string.
     */
    @Override
    public void updateDeviceTokenConfig(String deviceToken) {
        JSONObject body = new JSONObject();
        try {
            body.put("deviceToken", deviceToken);
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send("SettingService", "update-device-token", body);
    }

    /**
     * Top and untop send the same "top" body and differ only in action name.
     */
    @Override
    public void addTopSession(String sessionId) {
        JSONObject body = new JSONObject();
        try {
            body.put("top", sessionId);
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send("SettingService", "add-top", body);
    }

    @Override
    public void removeTopSession(String sessionId) {
        JSONObject body = new JSONObject();
        try {
            body.put("top", sessionId);
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send("SettingService", "remove-top", body);
    }

    /**
     * Mute and unmute send the same "mute" body and differ only in action name.
     */
    @Override
    public void addMuteSession(String sessionId) {
        JSONObject body = new JSONObject();
        try {
            body.put("mute", sessionId);
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send("SettingService", "add-mute", body);
    }

    @Override
    public void removeMuteSession(String sessionId) {
        JSONObject body = new JSONObject();
        try {
            body.put("mute", sessionId);
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send("SettingService", "remove-mute", body);
    }

    /**
     * Reads the locally stored setting without any request; the result may be null, as syncSetting
     * allows for.
     */
    @Override
    public Setting getSetting() {
        return SpUtil.getSetting();
    }

    /**
     * Sends the local updateTime, or 0 when nothing is stored, and the reply is handled in
     * handleSyncSettingAck.
     */
    @Override
    public void syncSetting() {
        JSONObject body = new JSONObject();
        try {
            Setting setting = SpUtil.getSetting();
            long updateTime = 0;
            if (setting != null) {
                updateTime = setting.updateTime;
            }
            body.put("updateTime", updateTime);
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send("SettingService", "sync-setting", body);
    }

    @Override
    public void onMessage(String serviceName, String action, JSONObject header, JSONObject body) {
        // Actions not listed here, including any other "-notify" strings, fall through and are
        // dropped.
        switch (action) {
            case "update-notify-config-ack":
                this.handleNotifyConfigAck(header, body);
                break;
            case "update-notify-config-sync":
                this.handleNotifyConfigSync(header, body);
                break;
            case "update-disturb-config-ack":
                this.handleDisturbConfigAck(header, body);
                break;
            case "update-disturb-config-sync":
                this.handleDisturbConfigSync(header, body);
                break;
            case "update-device-token-ack":
                this.handleDeviceTokenAck(header, body);
                break;
            case "add-top-ack":
                this.handleAddTopAck(header, body);
                break;
            case "add-top-sync":
                this.handleAddTopSync(header, body);
                break;
            case "remove-top-ack":
                this.handleRemoveTopAck(header, body);
                break;
            case "remove-top-sync":
                this.handleRemoveTopSync(header, body);
                break;
            case "add-mute-ack":
                this.handleAddMuteAck(header, body);
                break;
            case "add-mute-sync":
                this.handleAddMuteSync(header, body);
                break;
            case "remove-mute-ack":
                this.handleRemoveMuteAck(header, body);
                break;
            case "remove-mute-sync":
                this.handleRemoveMuteSync(header, body);
                break;
            case "sync-setting-ack":
                this.handleSyncSettingAck(header, body);
                break;
        }
    }

    /**
     * These connection callbacks take no action here; all settings traffic arrives through
     * onMessage.
     */
    @Override
    public void onNotify(String serviceName, String action, JSONObject header, JSONObject body) {

    }

    @Override
    public void onSync(String serviceName, String action, JSONObject header, JSONObject body) {

    }

    @Override
    public void onDisconnected(List<String> kickedServiceNames) {

    }

    @Override
    public void onError(String serviceName, TalkError talkError) {

    }

    /**
     * 处理通知设置更新应答消息。
     */
    private void handleNotifyConfigAck(JSONObject header, JSONObject body) {
        try {
            // A missing or non-numeric code throws, and the catch logs it, so neither a listener
            // update nor a failure callback is posted.
            int code = header.getInt("code");
            if (code == 200) {
                // Converts the reply body to a NotifyConfig; listeners receive whatever the server
                // echoed, not the config that was sent.
                final Setting.NotifyConfig config = GsonUtil.toBean(body, Setting.NotifyConfig.class);

                // Posting is skipped when there are no listeners; with listeners, they run on the
                // dispatcher, not the network thread.
                if (!this.listeners.isEmpty()) {
                    CallbackDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            for (SettingListener listener : listeners) {
                                listener.onNotifyConfigUpdated(config);
                            }
                        }
                    });
                }
            } else {
                handleFailure(header);
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }

    /**
     * 处理通知设置更新广播消息。
     */
    private void handleNotifyConfigSync(JSONObject header, JSONObject body) {
        try {
            // Pushes carry no status code, so the body is trusted as the new config and sent to
            // the same callback as the ack.
            final Setting.NotifyConfig config = GsonUtil.toBean(body, Setting.NotifyConfig.class);

            if (!this.listeners.isEmpty()) {
                CallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SettingListener listener : listeners) {
                            listener.onNotifyConfigUpdated(config);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }

    /**
     * 处理勿扰设置更新应答消息。
     */
    private void handleDisturbConfigAck(JSONObject header, JSONObject body) {
        try {
            // Same flow as the notify ack, decoding a DisturbConfig.
            int code = header.getInt("code");
            if (code == 200) {
                final Setting.DisturbConfig config = GsonUtil.toBean(body, Setting.DisturbConfig.class);

                if (!this.listeners.isEmpty()) {
                    CallbackDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            for (SettingListener listener : listeners) {
                                listener.onDisturbConfigUpdated(config);
                            }
                        }
                    });
                }
            } else {
                handleFailure(header);
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }

    /**
     * 处理勿扰设置更新广播消息。
     */
    private void handleDisturbConfigSync(JSONObject header, JSONObject body) {
        try {
            final Setting.DisturbConfig config = GsonUtil.toBean(body, Setting.DisturbConfig.class);

            if (!this.listeners.isEmpty()) {
                CallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SettingListener listener : listeners) {
                            listener.onDisturbConfigUpdated(config);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }

    /**
     * 处理设备 Token 更新应答消息。
     */
    private void handleDeviceTokenAck(JSONObject header, JSONObject body) {
        try {
            int code = header.getInt("code");
            if (code == 200) {
                // Absent token gives "" rather than null, so listeners never receive null here.
                final String deviceToken = body.has("deviceToken") ? body.optString("deviceToken") : "";

                if (!this.listeners.isEmpty()) {
                    CallbackDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            for (SettingListener listener : listeners) {
                                listener.onDeviceTokenUpdated(deviceToken);
                            }
                        }
                    });
                }
            } else {
                handleFailure(header);
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }

    /**
     * 处理添加聊天窗置顶应答消息。
     */
    private void handleAddTopAck(JSONObject header, JSONObject body) {
        try {
            int code = header.getInt("code");
            if (code == 200) {
                // Listeners get both the top map and the single session id from the reply.
                final TopSetting topSetting = GsonUtil.toBean(body, TopSetting.class);

                if (!this.listeners.isEmpty()) {
                    CallbackDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            for (SettingListener listener : listeners) {
                                listener.onTopSessionAdded(topSetting.topMap, topSetting.top);
                            }
                        }
                    });
                }
            } else {
                handleFailure(header);
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }

    /**
     * 处理添加聊天窗置顶广播消息。
     */
    private void handleAddTopSync(JSONObject header, JSONObject body) {
        try {
            // Pushed top additions use the same callback as the ack, so listeners cannot tell
            // their own change from one made elsewhere.
            final TopSetting topSetting = GsonUtil.toBean(body, TopSetting.class);

            if (!this.listeners.isEmpty()) {
                CallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SettingListener listener : listeners) {
                            listener.onTopSessionAdded(topSetting.topMap, topSetting.top);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }

    /**
     * 处理移除聊天窗置顶应答消息。
     */
    private void handleRemoveTopAck(JSONObject header, JSONObject body) {
        try {
            int code = header.getInt("code");
            if (code == 200) {
                // Removal reuses TopSetting and its fields, and differs from the add path only in
                // the callback.
                final TopSetting topSetting = GsonUtil.toBean(body, TopSetting.class);

                if (!this.listeners.isEmpty()) {
                    CallbackDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            for (SettingListener listener : listeners) {
                                listener.onTopSessionRemoved(topSetting.topMap, topSetting.top);
                            }
                        }
                    });
                }
            } else {
                handleFailure(header);
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }

    }

    /**
     * 处理移除聊天窗置顶广播消息。
     */
    private void handleRemoveTopSync(JSONObject header, JSONObject body) {
        try {
            // Same as handleAddTopSync, but reports a removal.
            final TopSetting topSetting = GsonUtil.toBean(body, TopSetting.class);

            if (!this.listeners.isEmpty()) {
                CallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SettingListener listener : listeners) {
                            listener.onTopSessionRemoved(topSetting.topMap, topSetting.top);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }

    /**
     * 处理添加聊天窗禁音应答消息。
     */
    private void handleAddMuteAck(JSONObject header, JSONObject body) {
        try {
            int code = header.getInt("code");
            if (code == 200) {
                // Listeners get both the mute map and the single session id from the reply.
                final MuteSetting muteSetting = GsonUtil.toBean(body, MuteSetting.class);

                if (!this.listeners.isEmpty()) {
                    CallbackDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            for (SettingListener listener : listeners) {
                                listener.onMuteSessionAdded(muteSetting.muteMap, muteSetting.mute);
                            }
                        }
                    });
                }
            } else {
                handleFailure(header);
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }

    /**
     * 处理添加聊天窗禁音广播消息。
     */
    private void handleAddMuteSync(JSONObject header, JSONObject body) {
        try {
            // Pushed mute additions share the ack's callback.
            final MuteSetting muteSetting = GsonUtil.toBean(body, MuteSetting.class);

            if (!this.listeners.isEmpty()) {
                CallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SettingListener listener : listeners) {
                            listener.onMuteSessionAdded(muteSetting.muteMap, muteSetting.mute);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }

    /**
     * 处理移除聊天窗禁音应答消息。
     */
    private void handleRemoveMuteAck(JSONObject header, JSONObject body) {
        try {
            int code = header.getInt("code");
            if (code == 200) {
                // Mirror of handleAddMuteAck, reporting a removal.
                final MuteSetting muteSetting = GsonUtil.toBean(body, MuteSetting.class);

                if (!this.listeners.isEmpty()) {
                    CallbackDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            for (SettingListener listener : listeners) {
                                listener.onMuteSessionRemoved(muteSetting.muteMap, muteSetting.mute);
                            }
                        }
                    });
                }
            } else {
                handleFailure(header);
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }

    /**
     * 处理移除聊天窗禁音广播消息。
     */
    private void handleRemoveMuteSync(JSONObject header, JSONObject body) {
        try {
            // Same as handleAddMuteSync, but reports a removal.
            final MuteSetting muteSetting = GsonUtil.toBean(body, MuteSetting.class);

            if (!this.listeners.isEmpty()) {
                CallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SettingListener listener : listeners) {
                            listener.onMuteSessionRemoved(muteSetting.muteMap, muteSetting.mute);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }

    /**
     * 处理同步设置应答消息。
     */
    private void handleSyncSettingAck(JSONObject header, JSONObject body) {
        try {
            int code = header.getInt("code");
            if (code == 200) {
                SettingData data = GsonUtil.toBean(body, SettingData.class);
                Setting setting = data.setting;
                // A null setting in the reply falls back to local storage; a non-null one
                // overwrites local storage before listeners hear of it.
                if( null == setting ) {
                    Logger2.debug(TAG, "服务器没有最新设置，获取本地设置信息-----");
                    setting = SpUtil.getSetting();
                } else {
                    SpUtil.setSetting(setting);
                }
                final Setting finalSetting = setting;
                // Unlike the other handlers, this posts without checking for listeners; an empty
                // list simply runs no callbacks.
                CallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SettingListener listener : listeners) {
                            // data.updateTime is read when the task runs, and it comes from the
                            // reply even when the setting came from local storage.
                            listener.onSettingSynced(finalSetting, data.updateTime);
                        }
                    }
                });
            } else {
                handleFailure(header);
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }

    /**
     * 处理操作失败情况。
     */
    private void handleFailure(JSONObject header) {
        try {
            final int code = header.getInt("code");
            // A missing "desc" throws, and the catch logs it, so listeners get no failure callback
            // for such a reply.
            final String desc = header.getString("desc");

            if (!this.listeners.isEmpty()) {
                CallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SettingListener listener : listeners) {
                            listener.onSettingFailed(new CubeError(code, desc));
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(TAG, e);
        }
    }
}
