/*
 * The receiving end of a message, carrying a cube ID from Peer and an optional display name. Its
 * JSON form is used for "to" in the entity JSON. getClone gives MessageEntity.toJSON a copy whose
 * cube ID it can replace with the group ID.
 */
package cube.service.message.model;

import cube.core.Logger2;
import cube.service.call.model.Peer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息的接收者。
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

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Each key is written only when its value is non-null, so a receiver with neither value
     * produces an empty object.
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

    /**
     * Returns null when clone throws CloneNotSupportedException; the stack trace is printed and
     * not logged.
     */
    public Receiver getClone() {
        Receiver result = null;
        try {
            result = (Receiver)this.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;
    }
}
