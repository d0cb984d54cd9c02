/*
 * Holds the state that every message type shares and turns it into JSON at several levels of
 * detail. toContentJSON gives just the type, for embedding a message inside another.
 * toReplySourceJSON gives the envelope of a quoted message, and toJSON gives the wire form with
 * flags and headers. toString gives the toJSON form plus local status, device and recall data.
 * Headers live in the attribute map inherited from Entity. The receiver decides the group ID, so
 * setReceiver and resetMessage recompute it. Direction is worked out once from the sender, the
 * current session and local device settings, then cached.
 */
package cube.service.message;

import android.text.TextUtils;

import cube.service.CubeEngine;
import cube.service.DeviceInfo;
import cube.service.group.Group;
import cube.utils.CubePreferences;
import cube.utils.TimeUtils;
import cube.utils.Utils;
import cube.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息对象。消息对象将在各个端之间传递，因此所有消息对象应具备基本的序列化。
 */
public abstract class MessageEntity extends Entity {

    private static final long serialVersionUID = -8332259669515428299L;

    /**
     * 消息类型。
     */
    private MessageType type;

    /**
     * Starts null; toString writes MessageStatus.None's value while it is unset.
     */
    private MessageStatus status;

    /**
     * 消息发送方。
     */
    private Sender sender;

    /**
     * 消息接收方。
     */
    private Receiver receiver;

    /**
     * 授权给此群组。如果携带此参数则认为是群组消息。
     */
    private String groupId;

    /**
     * 序列号。
     */
    private long serialNumber;

    /**
     * 是否为私密消息。
     */
    private boolean secret;

    /**
     * 是否为匿名消息。
     */
    private boolean anonymous;

    /**
     * 发送方发送时间戳。
     */
    private long sendTimestamp = 0L;

    /**
     * 接收方接收时间戳。
     */
    private long receiveTimestamp = 0L;

    /**
     * 撤回时间戳。
     */
    private long recallTimestamp = 0L;

    /**
     * 远程端（接收方）**已读或接收**的时间戳。
     */
    private long receiptTimestamp = 0L;

    /**
     * Written under time.update in every JSON form; it changes only through its setter.
     */
    private long updateTimestamp = 0L;

    /**
     * Starts equal to sendTimestamp and is reset with it in resetMessage, but setTimestamp changes
     * it on its own.
     */
    private long timestamp = 0L;

    /**
     * 是否为无痕迹消息。
     */
    private boolean traceless = false;

    /**
     * 是否已被撤回。
     */
    private boolean recalled = false;

    /**
     * 是否已被接收方（Receiver）阅读。
     */
    private boolean receipted = false;

    /**
     * 是否有效。
     */
    private boolean valid = true;

    /**
     * 是否已被设备拉取。
     */
    private boolean received = false;

    /**
     * Plain flag with a getter and setter; no serialization form writes it.
     */
    private boolean fired = false;

    /**
     * Written by toString under "pulledDevices", with name, version and platform for each entry,
     * and only when the list is non-empty.
     */
    private List<DeviceInfo> receivedDevices = new ArrayList<>();

    /**
     * Written by toString under "receiptedDevices", only when the list is non-empty.
     */
    private List<DeviceInfo> receiptedDevices = new ArrayList<>();

    /**
     * Defaults to a new DeviceInfo. toString writes it under "device" only once it has a name, and
     * isDeviceSendMessage compares its device ID with the local one.
     */
    private DeviceInfo fromDevice = new DeviceInfo();

    /**
     * None means not yet known; getDirection then computes Sent or Received and caches it.
     */
    private MessageDirection direction = MessageDirection.None;

    /**
     * Serialized under "sync" by toJSON only.
     */
    private SyncType syncType = SyncType.ALL;

    /**
     * Held for callers only; none of the JSON methods write it.
     */
    private Group group;

    /**
     * Serialized as the "tos" array when non-empty. It can become null through setOnlyReceivers,
     * and the accessors below handle that.
     */
    private List<String> onlyReceivers = new ArrayList<>();

    /**
     * When set, toString writes its code, desc and permission, plus the cube ID of its from field.
     */
    private RecallInfo recallInfo;

    /**
     * A serial number of zero or below is replaced by Utils.createSN(), so new TextMessage("hi")
     * gets a generated one. Its sender, receiver and group ID stay null.
     */
    public MessageEntity(MessageType type, long sn) {
        this.type = type;
        this.sendTimestamp = TimeUtils.currentTimeMillis();
        this.timestamp = this.sendTimestamp;
        this.serialNumber = sn;

        if (this.serialNumber <= 0L) {
            this.serialNumber = Utils.createSN();
        }
    }

    /**
     * Same timestamp and serial number rules as the other constructor. The receiver's cube ID also
     * sets groupId, so a receiver ID such as "g100" makes this a group message.
     */
    public MessageEntity(MessageType type, Receiver receiver, Sender sender, long sn) {
        this.type = type;
        this.receiver = receiver;
        this.sender = sender;
        this.sendTimestamp = TimeUtils.currentTimeMillis();
        this.timestamp = this.sendTimestamp;
        this.serialNumber = sn;
        if (this.serialNumber <= 0L) {
            this.serialNumber = Utils.createSN();
        }

        this.initGroupId(receiver);
    }

    /**
     * 设置消息头。
     */
    public void setHeader(String name, Object value) {
        // Headers are stored as entries of the inherited attribute map, so they appear under
        // "header" in the JSON forms.
        this.addAttribute(name, value);
    }

    /**
     * 获取指定键的消息头参数。
     */
    public String getHeader(String key) {
        return this.getAttributeAsString(key);
    }

    /**
     * 是否包含指定键的消息头参数。
     */
    public boolean hasHeader(String key) {
        // A null or empty key is never reported as present.
        if (TextUtils.isEmpty(key))
            return false;

        return this.getAttributes().containsKey(key);
    }

    public Map<String, Object> getHeaders() {
        // Returns a clone of the attribute map instead of the map itself. The clone includes any
        // "_body_" entry, which the JSON forms leave out.
        return (Map<String, Object>)this.attributes.clone();
    }

    public MessageType getType() {
        return this.type;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public void setSender(String sender) {
        this.sender = new Sender(sender);
    }

    public void setOnlyReceivers(List<String> onlyReceivers) {
        this.onlyReceivers = onlyReceivers;
    }

    public List<String> getOnlyReceivers() {
        // When the list is null, a fresh empty list is returned on each call and not stored, so
        // adding to it does not change this message.
        if(this.onlyReceivers != null) {
            return this.onlyReceivers;
        } else {
            return new ArrayList<>();
        }
    }


    public void addOnlyReceiver(String receiver) {
        // Creates the list lazily when setOnlyReceivers left it null.
        if (this.onlyReceivers != null) {
            this.onlyReceivers.add(receiver);
        } else {
            this.onlyReceivers = new ArrayList<>();
            this.onlyReceivers.add(receiver);
        }
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;

        // Always recomputes groupId from the new receiver. A group ID set earlier with setGroupId
        // is replaced, or cleared when the new ID does not start with "g" or "c", so call
        // setGroupId afterwards to keep it.
        this.initGroupId(receiver);
    }

    public void setReceiver(String receiver) {
        // A null ID is ignored, leaving both the receiver and the group ID unchanged.
        if (null != receiver)
            this.setReceiver(new Receiver(receiver));
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public Sender getSender() {
        return this.sender;
    }

    public Receiver getReceiver() {
        return this.receiver;
    }

    public long getSendTimestamp() {
        return this.sendTimestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getRecallTimestamp() {
        return this.recallTimestamp;
    }

    public void setRecallTimestamp(long recallTimestamp) {
        this.recallTimestamp = recallTimestamp;
    }

    public long getReceiptTimestamp() {
        return receiptTimestamp;
    }

    public void setReceiptTimestamp(long receipted) {
        this.receiptTimestamp = receipted;
    }

    public long getReceiveTimestamp() {
        return this.receiveTimestamp;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public boolean isRecalled() {
        return this.recalled;
    }

    public void setRecalled(boolean isRecalled) {
        this.recalled = isRecalled;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isReceipted() {
        return this.receipted;
    }

    public void setReceipted(boolean receipted) {
        this.receipted = receipted;
    }

    public boolean isReceived() {
        return this.received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public boolean isFired() {
        return this.fired;
    }

    public void setFired(boolean fired) {
        this.fired = fired;
    }

    public boolean isTraceless() {
        return traceless;
    }

    public void setTraceless(boolean traceless) {
        this.traceless = traceless;
    }

    public boolean isSecret() {
        return this.secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public boolean isAnonymous() {
        return this.anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public SyncType getSyncType() {
        return syncType;
    }

    public void setSyncType(SyncType syncType) {
        this.syncType = syncType;
    }

    public boolean isGroupMessage() {
        // A message counts as a group message when groupId is non-null and non-empty; the value
        // comes from the receiver or from setGroupId.
        if (null != this.groupId && !"".equals(this.groupId)) {
            return true;
        }
        return false;
    }

    public void setSendTimestamp(long sendTimestamp) {
        this.sendTimestamp = sendTimestamp;
    }

    public void setReceiveTimestamp(long receiveTimestamp) {
        this.receiveTimestamp = receiveTimestamp;
    }

    public void setGroupId(String groupId) {
        // Null is ignored, so the group ID can only be cleared through setReceiver.
        if (null != groupId) {
            this.groupId = groupId;
        }
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public long getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Unlike the constructors, this takes the value as given, even zero or negative.
     */
    public void resetSerialNumber(long sn) {
        this.serialNumber = sn;
    }

    /**
     * Readies the message to be sent again. It sets fresh send and general timestamps, a new
     * receiver (and so a recomputed group ID) and sender, and a new serial number when sn is zero
     * or below. Status, flags and headers are kept.
     */
    public void resetMessage(String cellId, String ownerTag, long sn) {
        this.sendTimestamp = TimeUtils.currentTimeMillis();
        this.timestamp = this.sendTimestamp;
        this.setReceiver(cellId);
        this.setSender(ownerTag);
        if (sn <= 0L) {
            this.serialNumber = Utils.createSN();
        }
        else {
            this.serialNumber = sn;
        }
    }

    public RecallInfo getRecallInfo() {
        return recallInfo;
    }

    public void setRecallInfo(RecallInfo recallInfo) {
        this.recallInfo = recallInfo;
    }

    public JSONObject toContentJSON() {
        // Holds only the type; subclasses add their own content fields, and rich-content and reply
        // messages embed these objects.
        JSONObject content = new JSONObject();
        try {
            content.put("type", this.type.type);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        return content;
    }

    public JSONObject toReplySourceJSON() {
        // Builds the envelope of a message quoted in a reply: type, peers, "tos", group, serial
        // number, times and headers. It has none of toJSON's secret, traceless, anonymous or sync
        // fields, and "to" is the stored receiver even for group messages.
        JSONObject source = new JSONObject();
        try {
            source.put("type", this.type.type);
            source.put("from", (null != this.sender) ? this.sender.toJSON() : new JSONObject());
            source.put("to", (null != this.receiver) ? this.receiver.toJSON() : new JSONObject());
            if(this.onlyReceivers != null && !this.onlyReceivers.isEmpty()) {
                JSONArray array = new JSONArray();
                for(int i=0;i<this.onlyReceivers.size();i++) {
                    array.put(this.onlyReceivers.get(i));
                }
                source.put("tos", array);
            }
            source.put("group", (null != this.groupId) ? this.groupId : "");
            source.put("sn", this.serialNumber);

            JSONObject timeJson = new JSONObject();
            timeJson.put("send", this.sendTimestamp);
            // A receive time of zero or below is written as -1.
            timeJson.put("receive", (this.receiveTimestamp > 0) ? this.receiveTimestamp : -1);
            timeJson.put("timestamp", this.timestamp);
            timeJson.put("update", this.updateTimestamp);
            source.put("time", timeJson);

            // Unlike toJSON, the header object is left out entirely when there are no attributes.
            if (null != this.getAttributes() && !this.getAttributes().isEmpty()) {
                JSONObject headerJson = new JSONObject();
                for (Map.Entry<String, Object> e : this.getAttributes().entrySet()) {
                    String key = e.getKey();
                    // The "_body_" attribute is skipped so it never shows up among the headers.
                    if (key.equals("_body_")) {
                        continue;
                    }

                    if (e.getValue() instanceof String) {
                        headerJson.put(key, (String) e.getValue());
                    }
                    else {
                        headerJson.put(key, e.getValue());
                    }
                }

                source.put("header", headerJson);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        return source;
    }

    @Override
    public JSONObject toJSON() {
        // Any exception below is logged and the partly built object is returned, so callers always
        // get an object back.
        JSONObject object = new JSONObject();
        try {
            object.put("type", this.type.type);
            object.put("from", (null != this.sender) ? this.sender.toJSON() : new JSONObject());
            object.put("to", (null != this.receiver) ? this.receiver.toJSON() : new JSONObject());
            if(this.onlyReceivers != null && !this.onlyReceivers.isEmpty()) {
                JSONArray array = new JSONArray();
                for(int i=0;i<this.onlyReceivers.size();i++) {
                    array.put(this.onlyReceivers.get(i));
                }
                object.put("tos", array);
            }
            object.put("group", (null != this.groupId) ? this.groupId : "");
            object.put("sn", this.serialNumber);
            object.put("secret", this.secret);

            // For group messages "to" is overwritten with a clone of the receiver, or a new
            // Receiver when none is set, whose cube ID is the group ID. Cloning leaves the stored
            // receiver unchanged.
            if (null != this.groupId) {
                Receiver receiver = (null != this.receiver) ? this.receiver.getClone() : new Receiver(this.groupId);
                receiver.setCubeId(this.groupId);
                object.put("to", receiver.toJSON());
            }

            object.put("traceless", this.traceless);
            object.put("anonymous", this.anonymous);

            JSONObject timeJson = new JSONObject();
            timeJson.put("send", this.sendTimestamp);
            timeJson.put("receive", (this.receiveTimestamp > 0) ? this.receiveTimestamp : -1);
            timeJson.put("timestamp", this.timestamp);
            timeJson.put("update", this.updateTimestamp);
            object.put("time", timeJson);

            object.put("sync", this.syncType.type);

            // The header is always written here, as an empty object when there are no attributes;
            // "_body_" is skipped.
            JSONObject headerJson = new JSONObject();
            for (Map.Entry<String, Object> e : this.getAttributes().entrySet()) {
                String key = e.getKey();
                if (key.equals("_body_")) {
                    continue;
                }

                if (e.getValue() instanceof String) {
                    headerJson.put(key, (String)e.getValue());
                }
                else {
                    headerJson.put(key, e.getValue());
                }
            }
            object.put("header", headerJson);

        } catch (Exception e) {
            LogUtil.e(e);
        }

        return object;
    }

    @Override
    public String toString() {
        // Starts from toJSON, so fields that subclasses add in toJSON are included too, then adds
        // local state that the wire form leaves out.
        JSONObject object = this.toJSON();
        try {
            object.put("status", status != null ? status.status: MessageStatus.None.status);
            object.put("pulled", this.received);

            JSONObject timeJson = object.getJSONObject("time");

            // A recall time of zero or below is written as -1, as with the receive time.
            object.put("recall", (this.recallTimestamp > 0) ? this.recallTimestamp : -1);
            object.put("time", timeJson);

            object.put("recalled", this.recalled);
            object.put("valid", this.valid);

            object.put("receipted", this.receipted);

            // Calling getDirection here can compute and cache the direction as a side effect.
            object.put("direction", this.getDirection());

            if(this.receivedDevices.size() > 0) {
                JSONArray pulledDevices = new JSONArray();
                for (int i = 0; i < this.receivedDevices.size(); i++) {
                    JSONObject receiptDevice = new JSONObject();
                    receiptDevice.put("name", this.receivedDevices.get(i).getName());
                    receiptDevice.put("version", this.receivedDevices.get(i).getVersion());
                    receiptDevice.put("platform", this.receivedDevices.get(i).getPlatform());
                    pulledDevices.put(receiptDevice);
                }
                object.put("pulledDevices", pulledDevices);
            }
            if(this.receiptedDevices.size() > 0) {
                JSONArray receiptedDevices = new JSONArray();
                for (int i = 0; i < this.receiptedDevices.size(); i++) {
                    JSONObject receiptDevice = new JSONObject();
                    receiptDevice.put("name", this.receiptedDevices.get(i).getName());
                    receiptDevice.put("version", this.receiptedDevices.get(i).getVersion());
                    receiptDevice.put("platform", this.receiptedDevices.get(i).getPlatform());
                    receiptedDevices.put(receiptDevice);
                }
                object.put("receiptedDevices", receiptedDevices);
            }

            // Written only when fromDevice has a name; unlike the device lists, this entry also
            // carries the device ID.
            if(this.fromDevice != null && this.fromDevice.getName() != null) {
                JSONObject device = new JSONObject();
                device.put("name", this.fromDevice.getName());
                device.put("version", this.fromDevice.getVersion());
                device.put("platform", this.fromDevice.getPlatform());
                device.put("deviceId", this.fromDevice.getDeviceId());

                object.put("device", device);
            }

            if (null != this.recallInfo) {
                JSONObject recallInfoJson = new JSONObject();
                recallInfoJson.put("code", this.recallInfo.code);
                recallInfoJson.put("desc", this.recallInfo.desc);
                recallInfoJson.put("permission", this.recallInfo.permission);

                if (null != this.recallInfo.from) {
                    JSONObject fromJson = new JSONObject();
                    fromJson.put("cubeId", this.recallInfo.from.cubeId);
                    recallInfoJson.put("from", fromJson);
                }

                object.put("recallInfo", recallInfoJson);
            }

        } catch (Exception e) {
            LogUtil.e(e);
        }

        return object.toString();
    }

    public boolean isDeviceSendMessage() {

        // Decides whether this device sent the message, by cases: the sender differs from the
        // receiver, the sender equals the receiver, or there is no sender cube ID.
        String senderCubeId = (null != this.sender) ? this.sender.getCubeId() : null;
        String receiverCubeId = (null != this.receiver) ? this.receiver.getCubeId() : null;
        // Sent to another peer: it counts as sent when the sender is the session's cube ID,
        // falling back to the stored preference when the session has none. Sender "u1", receiver
        // "u2" and session "u1" give true.
        if (null != senderCubeId && !senderCubeId.equals(receiverCubeId)) {
           String selfCubeId = CubeEngine.getInstance().getSession().getCubeId();
            if (null == selfCubeId) {
                selfCubeId = CubePreferences.getCubeId();
            }
            return senderCubeId.equals(selfCubeId);
        }

        // Sender equals receiver: it counts only when the local device ID is non-empty and equals
        // fromDevice's ID, so a fromDevice with another ID gives false.
        if (null != senderCubeId && senderCubeId.equals(receiverCubeId)) {
            String deviceId = CubePreferences.getDeviceId();
            return (!"".equals(deviceId) && deviceId.equals((null != this.fromDevice ? this.fromDevice.getDeviceId() : null)));
        }

        // A missing sender cube ID is treated as sent.
        return true;
    }

    /**
     * Same as isDeviceSendMessage without the device check: a message whose sender equals its
     * receiver, or that has no sender, counts as sent.
     */
    public boolean isSendMessage() {
        String senderCubeId = (null != this.sender) ? this.sender.getCubeId() : null;
        String receiverCubeId = (null != this.receiver) ? this.receiver.getCubeId() : null;
        if (null != senderCubeId && !senderCubeId.equals(receiverCubeId)) {
            String selfCubeId = CubeEngine.getInstance().getSession().getCubeId();
            if (null == selfCubeId) {
                selfCubeId = CubePreferences.getCubeId();
            }
            return senderCubeId.equals(selfCubeId);
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (obj instanceof MessageEntity) {
            MessageEntity other = (MessageEntity) obj;

            // Equal when serial number and send timestamp both match; type, content and peers are
            // ignored. A text and an image message with sn 7 and the same send time compare equal.
            return (other.getSerialNumber() == this.serialNumber
                    && other.getSendTimestamp() == this.getSendTimestamp());
        }

        return false;
    }

    /**
     * Sets groupId to the receiver's cube ID when it starts with "g" or "c", and to null
     * otherwise. "g100" gives group ID "g100", while "u100" clears it.
     */
    private void initGroupId(Receiver receiver) {
        if (null != receiver
                && null != receiver.getCubeId()
                && ((receiver.getCubeId().startsWith("g")) || receiver.getCubeId().startsWith("c"))) {
            this.groupId = receiver.getCubeId();
        }
        else {
            this.groupId = null;
        }
    }

    @Deprecated
    public List<DeviceInfo> ReceivedDevices() {
        // Returns the live list that toString writes as "pulledDevices".
        return receivedDevices;
    }

    @Deprecated
    public void setReceivedDevices(List<DeviceInfo> receivedDevices) {
        this.receivedDevices = receivedDevices;
    }

    public List<DeviceInfo> getReceiptedDevices() {
        return receiptedDevices;
    }

    public void setReceiptedDevices(List<DeviceInfo> receiptedDevices) {
        this.receiptedDevices = receiptedDevices;
    }
    public void addReceiptedDevice(DeviceInfo device) {
        // Adds the device only when the list is non-null, so after setReceiptedDevices(null) the
        // device is not recorded.
        if(this.receiptedDevices != null && !"".equals(this.receiptedDevices)) {
            this.receiptedDevices.add(device);
        }
    }

    public DeviceInfo getFromDevice() {
        return fromDevice;
    }

    public void setFromDevice(DeviceInfo fromDevice) {
        this.fromDevice = fromDevice;
    }

    public MessageDirection getDirection() {
        // Computed on the first call while still None, then cached. Later changes to sender,
        // receiver or session are not reflected until setDirection(MessageDirection.None) is
        // called.
        if (this.direction == MessageDirection.None) {
            this.direction = this.isSendMessage() ? MessageDirection.Sent : MessageDirection.Received;
        }
        return direction;
    }

    public void setDirection(MessageDirection direction) {
        this.direction = direction;
    }
}
