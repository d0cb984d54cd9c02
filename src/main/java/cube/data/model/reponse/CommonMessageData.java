/*
 * Plain holder for one message record's metadata: its serial number, type, direction, sender,
 * receivers, group, device, status flags and timing. Every field is public and set directly, and
 * valid starts as true until a caller changes it.
 */
package cube.data.model.reponse;

import cube.service.common.model.DeviceInfo;
import cube.service.user.model.User;

import java.util.List;

public class CommonMessageData {
    public boolean valid = true;
    public long sn;
    public String type;
    public String direction;
    public HeaderBean header;
    public boolean secret;
    public boolean traceless;
    public boolean anonymous;
    public boolean pulled;
    public int status;
    public boolean receipted;
    public long recall;
    public String group;
    public User from;
    public DeviceInfo device;
    public User to;
    public List<String> tos;
    public TimeBean time;


    /**
     * HeaderBean declares no fields, so an instance of it holds no header values.
     */
    public static class HeaderBean {
    }

    /**
     * TimeBean groups four long time values; nothing in this class fixes their unit.
     */
    public static class TimeBean {
        public long timestamp;
        public long send;
        public long receive;
        public long update;
    }
}
