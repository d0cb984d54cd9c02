// Stand-in for the Cube server (which can't be had), written for this project: SettingService.
// Each user's settings (notify, do-not-disturb, device token, pinned and muted sessions) are kept,
// stamped with the server time of their last change, and echoed to the user's other devices.
package cube.server;

import com.google.gson.JsonObject;

import java.util.Map;

import static cube.server.Store.obj;
import static cube.server.Store.str;

final class Settings implements TalkServer.Handler {

    private final Store store;

    Settings(Store store) {
        this.store = store;
    }

    @Override
    public void handle(TalkServer.Request r) {
        Store.SettingRec s = store.setting(r.me());
        long now = Store.now();
        switch (r.action) {
            case "update-notify-config":
                s.notify = obj("isAlerts", Store.bool(r.param, "isAlerts", true), "isDetails", Store.bool(r.param, "isDetails", true),
                        "isSound", Store.bool(r.param, "isSound", true), "isVibrate", Store.bool(r.param, "isVibrate", true),
                        "updateTime", now);
                s.updateTime = now;
                r.ok(s.notify);
                r.sync(s.notify);
                break;
            case "update-disturb-config":
                s.disturb = obj("isNotDisturb", Store.bool(r.param, "isNotDisturb", false),
                        "startTime", str(r.param, "startTime"), "endTime", str(r.param, "endTime"), "updateTime", now);
                s.updateTime = now;
                r.ok(s.disturb);
                r.sync(s.disturb);
                break;
            case "update-device-token":
                s.deviceToken = str(r.param, "deviceToken");
                s.updateTime = now;
                r.ok(obj("deviceToken", s.deviceToken));
                break;
            case "add-top":
            case "remove-top":
                change(r, s, "top", s.topMap, now);
                break;
            case "add-mute":
            case "remove-mute":
                change(r, s, "mute", s.muteMap, now);
                break;
            case "sync-setting": {
                // The setting goes back only when it changed after the client's copy.
                boolean newer = s.updateTime > Store.lng(r.param, "updateTime", 0);
                r.ok(obj("setting", newer ? s.toJson() : null, "updateTime", s.updateTime));
                break;
            }
            default:
                TalkServer.unknown(r);
        }
    }

    private void change(TalkServer.Request r, Store.SettingRec s, String key, Map<String, Long> map, long now) {
        String sessionId = str(r.param, key);
        if (sessionId == null || sessionId.isEmpty()) {
            r.fail(400, key + " is required", null);
            return;
        }
        if (r.action.startsWith("add")) {
            map.put(sessionId, now);
        } else if (map.remove(sessionId) == null) {
            r.fail(404, sessionId + " is not a " + key + " session", null);
            return;
        }
        s.updateTime = now;
        JsonObject data = obj(key, sessionId, key + "Map", Store.longMap(map));
        r.ok(data);
        r.sync(data);
    }
}
