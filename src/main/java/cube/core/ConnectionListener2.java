/*
 * Callbacks a service registers with ConnectionManager under its service key; ContactManager and
 * InstructionManager dispatch on the action string in onMessage and leave the other callbacks
 * empty.
 */
package cube.core;

import genie.api.TalkError;

import java.util.List;

import org.json.JSONObject;

/**
 * 连接服务监听器。
 *
 */
public interface ConnectionListener2 {

    void onMessage(String service, String action, JSONObject param, JSONObject data);

    void onNotify(String service, String action, JSONObject param, JSONObject data);

    void onSync(String service, String action, JSONObject param, JSONObject data);

    void onDisconnected(List<String> servers);

    /**
     * 请求错误
     **/
    void onError(String type, TalkError error);
}
