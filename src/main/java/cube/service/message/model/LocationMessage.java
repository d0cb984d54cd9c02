/*
 * Holds a location message's coordinates and address as nullable values, and adds them to each of
 * the three JSON forms the base entity builds: content, reply source and the full message. All
 * three overrides let the superclass build its JSON first and then pass it through one shared
 * helper, so the three forms always carry the same location keys.
 */
package cube.service.message.model;

import cube.core.Logger2;
import cube.service.message.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location message: latitude, longitude and an address, written as "lat", "lng" and "address".
 */
public class LocationMessage extends MessageEntity {

    private static final long serialVersionUID = 4217937585245381370L;

    private Double lat;

    private Double lng;

    private String address;

    /**
     * The message type is always Location; only the serial number comes from the caller.
     */
    public LocationMessage(long serialNumber) {
        super(MessageType.Location, serialNumber);
    }

    public Double getLat() {
        return this.lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return this.lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public JSONObject toContentJSON() {
        return putLocation(super.toContentJSON());
    }

    @Override
    public JSONObject toReplySourceJSON() {
        return putLocation(super.toReplySourceJSON());
    }

    @Override
    public JSONObject toJSON() {
        return putLocation(super.toJSON());
    }

    /**
     * A null value leaves its key out, so a parsed message gets null back for it.
     */
    private JSONObject putLocation(JSONObject json) {
        // A NaN or infinite coordinate makes put throw; the error is logged and the JSON keeps
        // only the keys written before it.
        try {
            json.put("lat", this.lat);
            json.put("lng", this.lng);
            json.put("address", this.address);
        } catch (JSONException e) {
            Logger2.error(e);
        }
        return json;
    }
}
