/*
 * The sending end of a message: a Peer cube ID plus an optional display name, written as "from" in
 * message JSON.
 */
package cube.service.message.model;

import cube.core.Logger2;
import cube.service.call.model.Peer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息的发送者。
 */
public class Sender extends Peer {

    private static final long serialVersionUID = -9061254626600082309L;

    private String displayName;

    public Sender(String cubeId) {
        super(cubeId);
    }

    public Sender(String cubeId, String displayName) {
        super(cubeId);
        this.displayName = displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Same layout as Receiver's JSON: "name" and "displayName" each appear only when non-null.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            if (null != this.getCubeId()) {
                json.put("name", this.getCubeId());
            }
            if (null != this.displayName) {
                json.put("displayName", this.displayName);
            }
        } catch (JSONException e) {
            Logger2.error(e);
        }

        return json;
    }
}
