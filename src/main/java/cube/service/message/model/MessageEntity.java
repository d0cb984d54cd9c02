/*
 * The abstract base for every message type. It holds the routing (sender, receiver, an optional
 * group ID and an optional list of only-receivers), state flags, several timestamps, a serial
 * number and per-device delivery lists. Headers live in the attribute map inherited from Entity.
 * Output comes in four layers that build on each other: toContentJSON gives the content only,
 * toReplySourceJSON the form quoted inside a reply, toJSON the full message with headers, and
 * toString that JSON plus local delivery state. The group ID and the direction are derived from
 * other fields rather than always set directly.
 */
package cube.service.message.model;

import android.text.TextUtils;

import cube.core.Clock;
import cube.core.DeviceInfoProvider;
import cube.core.Logger2;
import cube.core.SpUtil;
import cube.service.CubeEngine;
import cube.service.common.model.DeviceInfo;
import cube.service.group.model.Group;
import cube.service.message.MessageDirection;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息实体。
 */
public abstract class MessageEntity extends Entity {

    private static final long serialVersionUID = -8332259669515428299L;

    private MessageType type;

    private Sender sender;

    private Receiver receiver;

    private Group group;

    /**
     * 消息状态。
     */
    private MessageStatus status;

    /**
     * Zero means not yet received; the JSON writers turn any value of zero or less into -1.
     */
    private long receiveTimestamp;

    /**
     * 发送时间。
     */
    private long sendTimestamp = 0L;

    /**
     * 更新时间。
     */
    private long updateTimestamp;

    /**
     * 撤回时间。
     */
    private long recallTimestamp;

    /**
     * 消息回执时间。
     */
    private long receiptTimestamp;

    /**
     * 消息时间戳。
     */
    private long timestamp = 0L;

    /**
     * 消息流水号。
     */
    private long serialNumber;

    /**
     * Comes from the receiver's cube ID prefix in initGroupId or from setGroupId. A non-empty
     * value makes isGroupMessage true, and any non-null value makes toJSON send the message to the
     * group.
     */
    private String groupId;

    private boolean traceless;

    private boolean recalled;

    private boolean receipted;

    private boolean received;

    private boolean fired;

    private boolean secret;

    private boolean anonymous;

    /**
     * Starts true in both constructors; only setValid changes it.
     */
    private boolean valid;

    /**
     * 已接收该消息的设备列表。
     */
    private List<DeviceInfo> receivedDevices = new ArrayList<>();

    /**
     * Devices that returned a receipt; toString lists them under "receiptedDevices" with name,
     * version and platform.
     */
    private List<DeviceInfo> receiptedDevices = new ArrayList<>();

    /**
     * Its device ID decides isSendMessage for messages a user sends to themselves, and toString
     * emits it under "device" only when it has a name.
     */
    private DeviceInfo fromDevice = new DeviceInfo();

    /**
     * None means "not worked out yet"; getDirection replaces it on first use and keeps the result.
     */
    private MessageDirection direction = MessageDirection.None;

    /**
     * 同步方式。
     */
    private cube.service.message.SyncType syncType = cube.service.message.SyncType.ALL;

    /**
     * 仅发送给指定的接收者。
     */
    private List<String> onlyReceivers = new ArrayList<>();

    /**
     * Sets the send time and the message timestamp to the same Clock.now() value. Any serial
     * number of zero or less is replaced by a generated one, so new ReceiptMessage() gets a fresh
     * serial number. With no receiver the group ID stays null.
     */
    public MessageEntity(MessageType type, long serialNumber) {
        this.traceless = false;
        this.recalled = false;
        this.receipted = false;
        this.received = false;
        this.fired = false;
        this.valid = true;
        this.sendTimestamp = 0;
        this.timestamp = 0;
        this.secret = false;
        this.anonymous = false;
        this.receiveTimestamp = 0;
        this.groupId = null;
        this.recallTimestamp = 0;
        this.receivedDevices = new ArrayList<>();
        this.receiptedDevices = new ArrayList<>();
        this.fromDevice = new DeviceInfo();
        this.direction = MessageDirection.None;
        this.onlyReceivers = new ArrayList<>();
        this.syncType = cube.service.message.SyncType.ALL;

        this.type = type;
        // The timestamp starts equal to the send time, but setTimestamp can later move it on its
        // own.
        this.sendTimestamp = Clock.now();
        this.timestamp = this.sendTimestamp;
        this.serialNumber = serialNumber;

        // 序列号无效时生成新的序列号
        if (this.serialNumber <= 0) {
            this.serialNumber = DeviceInfoProvider.generateSerialNumber();
        }
    }

    /**
     * The same set-up as the first constructor, followed by deriving the group ID from the
     * receiver. A null receiver or sender is accepted, as the two-argument ReplyMessage
     * constructor does.
     */
    public MessageEntity(MessageType type, Receiver receiver, Sender sender, long serialNumber) {
        this.traceless = false;
        this.recalled = false;
        this.receipted = false;
        this.received = false;
        this.fired = false;
        this.valid = true;
        this.sendTimestamp = 0;
        this.timestamp = 0;
        this.secret = false;
        this.anonymous = false;
        this.receiveTimestamp = 0;
        this.groupId = null;
        this.recallTimestamp = 0;
        this.receivedDevices = new ArrayList<>();
        this.receiptedDevices = new ArrayList<>();
        this.fromDevice = new DeviceInfo();
        this.direction = MessageDirection.None;
        this.onlyReceivers = new ArrayList<>();
        this.syncType = cube.service.message.SyncType.ALL;

        this.type = type;
        this.receiver = receiver;
        this.sender = sender;
        this.sendTimestamp = Clock.now();
        this.timestamp = this.sendTimestamp;
        this.serialNumber = serialNumber;

        // 序列号无效时生成新的序列号
        if (this.serialNumber <= 0) {
            this.serialNumber = DeviceInfoProvider.generateSerialNumber();
        }

        // 初始化群组 ID
        this.initGroupId(receiver);
    }

    /**
     * Headers share storage with the inherited attributes, so anything set here shows up in
     * toJSON's "header" object. The one exception is the key "_body_", which toJSON skips.
     */
    public void setHeader(String key, Object value) {
        this.addAttribute(key, value);
    }

    public String getHeader(String key) {
        return this.getAttributeAsString(key);
    }

    /**
     * A null or empty key returns false without looking in the attribute map.
     */
    public boolean hasHeader(String key) {
        if (TextUtils.isEmpty(key))
            return false;

        return this.getAttributes().containsKey(key);
    }

    /**
     * 获取所有 Header 属性。
     *
     * @return 返回属性列表。
     */
    public Map<String, Object> getHeaders() {
        return (Map<String, Object>) this.attributes.clone();
    }

    public MessageType getType() {
        return type;
    }

    public MessageStatus getStatus() {
        return this.status;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public void setSender(String cubeId) {
        this.sender = new Sender(cubeId);
    }

    /**
     * Stores the caller's list itself, and null is allowed. getOnlyReceivers then returns a new
     * empty list without storing it, and addOnlyReceiver creates the list on first use.
     */
    public void setOnlyReceivers(List<String> onlyReceivers) {
        this.onlyReceivers = onlyReceivers;
    }

    public List<String> getOnlyReceivers() {
        return this.onlyReceivers != null ? this.onlyReceivers : new ArrayList<>();
    }

    /**
     * There is no duplicate check, so adding the same ID twice puts it twice in the "tos" array.
     */
    public void addOnlyReceiver(String cubeId) {
        if (null != this.onlyReceivers) {
            this.onlyReceivers.add(cubeId);
        }
        else {
            this.onlyReceivers = new ArrayList<>();
            this.onlyReceivers.add(cubeId);
        }
    }

    /**
     * 设置消息的接收方。
     * @param receiver 指定 {@link Receiver} 实例。
     */
    public void setReceiver(Receiver receiver) {
        // Changing the receiver re-derives the group ID. A receiver that is not a group only
        // leaves the old group ID in place and does not clear it.
        this.receiver = receiver;
        this.initGroupId(receiver);
    }

    /**
     * A null cube ID leaves the receiver and the group ID unchanged.
     */
    public void setReceiver(String cubeId) {
        if (null != cubeId) {
            this.setReceiver(new Receiver(cubeId));
        }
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
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getRecallTimestamp() {
        return this.recallTimestamp;
    }

    public void setRecallTimestamp(long timestamp) {
        this.recallTimestamp = timestamp;
    }

    public long getReceiptTimestamp() {
        return this.receiptTimestamp;
    }

    public void setReceiptTimestamp(long timestamp) {
        this.receiptTimestamp = timestamp;
    }

    public long getReceiveTimestamp() {
        return this.receiveTimestamp;
    }

    public long getUpdateTimestamp() {
        return this.updateTimestamp;
    }

    public void setUpdateTimestamp(long timestamp) {
        this.updateTimestamp = timestamp;
    }

    public boolean isRecalled() {
        return this.recalled;
    }

    public void setRecalled(boolean recalled) {
        this.recalled = recalled;
    }

    public boolean isValid() {
        return this.valid;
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
        return this.traceless;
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

    public cube.service.message.SyncType getSyncType() {
        return this.syncType;
    }

    public void setSyncType(cube.service.message.SyncType syncType) {
        this.syncType = syncType;
    }

    /**
     * Looks only at groupId, not at the Group object, so a message with a group ID but no Group
     * still counts as a group message.
     */
    public boolean isGroupMessage() {
        if (null == this.groupId || "".equals(this.groupId))
            return false;

        return true;
    }

    public void setSendTimestamp(long time) {
        this.sendTimestamp = time;
    }

    public void setReceiveTimestamp(long time) {
        this.receiveTimestamp = time;
    }

    /**
     * Null is ignored, so once a group ID is set this setter cannot bring it back to null.
     */
    public void setGroupId(String groupId) {
        if (null == groupId)
            return;

        this.groupId = groupId;
    }

    public Group getGroup() {
        return this.group;
    }

    public void setGroup(Group group) {
        if (null == group)
            return;

        this.group = group;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public long getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Unlike the constructors this takes any value, including zero or less. Because equals
     * compares serial numbers, it also changes which messages this one is equal to.
     */
    public void resetSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * 导出消息内容的 JSON 对象。
     */
    public JSONObject toContentJSON() {
        // The base content is just the type. Subclasses add their payload, and ReplyMessage uses
        // this for the reply body and RichContentMessage for each part.
        JSONObject json = new JSONObject();
        try {
            json.put("type", this.type.type);
        } catch (JSONException e) {
            Logger2.error(e);
        }
        return json;
    }

    /**
     * The form used when this message is quoted as a reply source. It carries type, routing,
     * serial number and times, but not secret, traceless, anonymous, sync or headers. Unlike
     * toJSON, "to" stays the receiver's own JSON, and "group" is written only when a Group object
     * is set.
     */
    public JSONObject toReplySourceJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", this.type.type);
            json.put("from", null != this.sender ? this.sender.toJSON() : new JSONObject());
            json.put("to", null != this.receiver ? this.receiver.toJSON() : new JSONObject());
            // "tos" is written only for a non-empty list, so an empty list and null produce the
            // same JSON.
            if (null != this.onlyReceivers && !this.onlyReceivers.isEmpty()) {
                JSONArray tos = new JSONArray();
                for (int i = 0; i < this.onlyReceivers.size(); ++i) {
                    tos.put(this.onlyReceivers.get(i));
                }
                json.put("tos", tos);
            }
            if (null != this.group) {
                // 如果是群组消息再添加该字段
                json.put("group", this.groupId);
            }
            json.put("sn", this.serialNumber);

            // 时间信息
            JSONObject timeJson = new JSONObject();
            timeJson.put("send", this.sendTimestamp);
            // An unreceived message (receive time 0) is written as -1, while a receive time of 42
            // is written as 42.
            timeJson.put("receive", (this.receiveTimestamp > 0) ? this.receiveTimestamp : -1);
            timeJson.put("timestamp", this.timestamp);
            timeJson.put("update", this.updateTimestamp);
            json.put("time", timeJson);
        } catch (JSONException e) {
            Logger2.error(e);
        }
        return json;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", this.type.type);
            json.put("from", null != this.sender ? this.sender.toJSON() : new JSONObject());
            json.put("to", null != this.receiver ? this.receiver.toJSON() : new JSONObject());
            if (null != this.onlyReceivers && !this.onlyReceivers.isEmpty()) {
                JSONArray tos = new JSONArray();
                for (int i = 0; i < this.onlyReceivers.size(); ++i) {
                    tos.put(this.onlyReceivers.get(i));
                }
                json.put("tos", tos);
            }
            json.put("sn", this.serialNumber);
            json.put("secret", this.secret);

            // Without a receiver a new one is made from the group ID. "to" is rewritten on a clone
            // with the group ID, so this entity's receiver keeps its own ID.
            if (null != this.groupId) {
                // 如果是群组消息再添加该字段
                json.put("group", this.groupId);
                // 消息的接收方为群组 ID
                Receiver r = (null != this.receiver) ? this.receiver.getClone() : new Receiver(this.groupId);
                r.setCubeId(this.groupId);

                json.put("to", r.toJSON());
            }

            json.put("traceless", this.traceless);
            json.put("anonymous", this.anonymous);

            // 时间信息
            JSONObject timeJson = new JSONObject();
            timeJson.put("send", this.sendTimestamp);
            timeJson.put("receive", (this.receiveTimestamp > 0) ? this.receiveTimestamp : -1);
            timeJson.put("timestamp", this.timestamp);
            timeJson.put("update", this.updateTimestamp);
            json.put("time", timeJson);

            // The sync value is the string of the message-package SyncType, not the model enum of
            // the same name.
            json.put("sync", this.syncType.type);

            // Header
            JSONObject headerJson = new JSONObject();
            // Copies every attribute except "_body_" into "header". Non-string values are passed
            // to JSONObject as they are.
            Iterator<Map.Entry<String, Object>> iter = this.getAttributes().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();

                String key = entry.getKey();

                // 去掉 BODY 属性
                if (key.equals("_body_"))
                    continue;

                if (entry.getValue() instanceof String) {
                    headerJson.put(key, (String)entry.getValue());
                }
                else {
                    headerJson.put(key, entry.getValue());
                }
            }

            json.put("header", headerJson);
        } catch (JSONException e) {
            Logger2.error(e);
        }

        return json;
    }

    @Override
    public String toString() {
        JSONObject json = toJSON();
        try {
            json.put("status", status.status);
            // "pulled" reports the received flag.
            json.put("pulled", received);

            JSONObject timeJson = json.getJSONObject("time");
            json.put("recall", (recallTimestamp > 0) ? recallTimestamp : -1);
            json.put("time", timeJson);
            json.put("recalled", recalled);
            json.put("valid", valid);

            json.put("receipted", receipted);

            // 消息方向
            json.put("direction", this.getDirection());

            // Devices are written with name, version and platform only; the device ID is left out,
            // unlike "device" below.
            if (receivedDevices.size() > 0) {
                JSONArray devices = new JSONArray();
                for (int i = 0; i < this.receivedDevices.size(); ++i) {
                    JSONObject deviceInfo = new JSONObject();
                    deviceInfo.put("name", this.receivedDevices.get(i).getName());
                    deviceInfo.put("version", this.receivedDevices.get(i).getVersion());
                    deviceInfo.put("platform", this.receivedDevices.get(i).getPlatform());
                    devices.put(deviceInfo);
                }
                json.put("pulledDevices", devices);
            }

            if (receiptedDevices.size() > 0) {
                JSONArray devices = new JSONArray();
                for (int i = 0; i < this.receiptedDevices.size(); ++i) {
                    JSONObject deviceInfo = new JSONObject();
                    deviceInfo.put("name", this.receiptedDevices.get(i).getName());
                    deviceInfo.put("version", this.receiptedDevices.get(i).getVersion());
                    deviceInfo.put("platform", this.receiptedDevices.get(i).getPlatform());
                    devices.put(deviceInfo);
                }
                json.put("receiptedDevices", devices);
            }

            if (null != this.fromDevice && null != this.fromDevice.getName()) {
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("name", this.fromDevice.getName());
                deviceInfo.put("version", this.fromDevice.getVersion());
                deviceInfo.put("platform", this.fromDevice.getPlatform());
                deviceInfo.put("deviceId", this.fromDevice.getDeviceId());
                json.put("device", deviceInfo);
            }
        } catch (JSONException e) {
            Logger2.error(e);
        }

        return json.toString();
    }

    /**
     * If sender and receiver differ, the message counts as sent when the sender is the current
     * user. A message to oneself counts as sent only when this device's stored ID matches
     * fromDevice's ID. A null sender counts as sent.
     */
    public boolean isSendMessage() {
        String senderCubeId = (null != this.sender) ? this.sender.getCubeId() : null;
        String receiverCubeId = (null != this.receiver) ? this.receiver.getCubeId() : null;

        if (null != senderCubeId && !senderCubeId.equals(receiverCubeId)) {
            // The session's user ID is preferred, and the stored cube ID is the fallback when the
            // session has none.
            String sid = CubeEngine.getInstance().getSession().user.cubeId;
            if (null == sid) {
                sid = SpUtil.getCubeId();
            }
            return senderCubeId.equals(sid);
        }
        else if (null != senderCubeId && senderCubeId.equals(receiverCubeId)) {
            String deviceId = SpUtil.getDeviceId();
            // An empty local device ID means the device cannot be matched, so the self-message
            // counts as received.
            if (!"".equals(deviceId)) {
                String sendDeviceId = (null != this.fromDevice) ? this.fromDevice.getDeviceId() : null;
                if (deviceId.equals(sendDeviceId)) {
                    return true;
                }
                else {
                    return false;
                }
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object other) {
        if (null == other) {
            return false;
        }

        if (other instanceof MessageEntity) {
            MessageEntity me = (MessageEntity)other;
            if (me.getSerialNumber() == this.serialNumber && me.getSendTimestamp() == this.getSendTimestamp()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 初始化群组 ID 。
     */
    private void initGroupId(Receiver receiver) {
        // A receiver ID starting with "g" or "c" becomes the group ID. "g100" sets groupId to
        // "g100", while "u5" leaves it as it was.
        if (null != receiver && null != receiver.getCubeId()) {
            if (receiver.getCubeId().startsWith("g") || receiver.getCubeId().startsWith("c")) {
                this.groupId = receiver.getCubeId();
            }
        }
    }

    @Deprecated
    public List<DeviceInfo> ReceivedDevices() {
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

    /**
     * A null list makes this a no-op, unlike addOnlyReceiver, which creates its list.
     */
    public void addReceiptedDevice(DeviceInfo device) {
        if (null != receiptedDevices && !"".equals(receiptedDevices)) {
            this.receiptedDevices.add(device);
        }
    }

    public DeviceInfo getFromDevice() {
        return fromDevice;
    }

    public void setFromDevice(DeviceInfo fromDevice) {
        this.fromDevice = fromDevice;
    }

    /**
     * Works out the direction once and caches it. For example, a sent message stays Sent even if
     * the sender is changed later, unless setDirection sets it again.
     */
    public MessageDirection getDirection() {
        if (this.direction == MessageDirection.None) {
            this.direction = this.isSendMessage() ? MessageDirection.Sent : MessageDirection.Received;
        }

        return this.direction;
    }

    public void setDirection(MessageDirection direction) {
        this.direction = direction;
    }
}
