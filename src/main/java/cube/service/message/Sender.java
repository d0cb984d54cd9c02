/*
 * Message sender: a Peer with a cube ID and an optional display name, written to JSON the same way
 * as Receiver.
 */
package cube.service.message;

import cube.service.call.Peer;
import cube.utils.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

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

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Writes "name" from the cube ID and "displayName", each only when non-null; JSON errors are
     * logged and the partial object is returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            if (null != this.getCubeId())
                json.put("name", this.getCubeId());

            if (null != displayName)
                json.put("displayName", this.displayName);
        } catch (JSONException e) {
            LogUtil.e(e);
        }

        return json;
    }

}
