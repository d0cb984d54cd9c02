package cube.service.contact.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact entity with CubeCloud
 */
public class CubeContact {

    private String name;

    private String display;

    private String icon;

    private int top;

    private long timestamp;

    private long topTimestamp;

    private long sn;

    /**
     * Get contact's name.
     *
     * @return
     */
    public String getName() {
        return this.name;
    }

    /**
     * Get display name.
     *
     * @return
     */
    public String getDisplay() {
        return this.display;
    }

    /**
     * Get icon URI.
     *
     * @return
     */
    public String getIcon() {
        return this.icon;
    }

    /**
     * Get contact whether is marked to the front end.
     *
     * @return Return 1 means it is marked to the front end, otherwise it returns 0.
     */
    public int getTop() {
        return this.top;
    }

    /**
     * Get last updated timestamp.
     *
     * @return
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Get top timestamp of marker.
     *
     * @return
     */
    public long getTopTimestamp() {
        return this.topTimestamp;
    }

    /**
     * Get SN.
     *
     * @return
     */
    public long getSn() {
        return this.sn;
    }

    /**
     * Two contacts are equal when their names match. All other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CubeContact) {
            return ((CubeContact)obj).getName().equals(this.name);
        }
        else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        return this.name == null ? 0 : this.name.hashCode();
    }

    @Override
    public String toString() {
        return "CubeContact{" +
               "name='" + name + '\'' +
               ", display='" + display + '\'' +
               ", icon='" + icon + '\'' +
               ", top=" + top +
               ", timestamp=" + timestamp +
               ", topTimestamp=" + topTimestamp +
               ", sn=" + sn +
               '}';
    }

    /**
     * Reads only the "name", "top" and "topTimestamp" keys, and a missing key gives "", 0 or 0L.
     * Display, icon, timestamp and sn keep Java defaults (null or 0).
     */
    public static CubeContact convertJson2Entity(JSONObject contactJson) {
        CubeContact contact = new CubeContact();
        try {
            contact.name = contactJson.has("name") ? contactJson.getString("name") : "";
            contact.top = contactJson.has("top") ? contactJson.getInt("top") : 0;
            contact.topTimestamp = contactJson.has("topTimestamp") ? contactJson.getLong("topTimestamp") : 0L;
        } catch (JSONException e) {
            // A JSONException, such as a non-numeric "top", is printed and the partly filled
            // contact is still returned. Keys read before the failure keep their values.
            e.printStackTrace();
        }
        return contact;
    }
}
