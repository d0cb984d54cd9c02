/*
 * Message recipient: a Peer identified by a cube ID with an optional display name. It is
 * serialized into message JSON and cloned when a message's JSON retargets "to" at a group.
 */
package cube.service.message;

import cube.service.call.Peer;
import cube.utils.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息接收方。
 */
public class Receiver extends Peer {

    private static final long serialVersionUID = 2117016670654658923L;

    private String displayName;

    public Receiver(String cubeId) {
        super(cubeId);
    }

    public Receiver(String cubeId, String displayName) {
        super(cubeId);
        this.displayName = displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * The cube ID goes under "name" and the display name under "displayName", each left out when
     * null; JSON errors are logged.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            if (null != this.getCubeId())
                json.put("name", this.getCubeId());

            if (null != this.displayName)
                json.put("displayName", this.displayName);
        } catch (JSONException e) {
            LogUtil.e(e);
        }

        return json;
    }

    /**
     * On CloneNotSupportedException it prints the stack trace and returns null.
     */
    public Receiver getClone() {
        Receiver receiver = null;
        try {
            receiver = (Receiver) this.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return receiver;
    }

}
