/*
 * Converts between JSON message payloads and MessageEntity objects. convertToMessageEntity unwraps
 * optional "param" and "message" envelopes, reads "type" to choose a concrete message subclass and
 * fills its type-specific fields, then passes the object to parseCommon for sender, receiver,
 * header, group, timestamps, flags, status and device. Reply, rich-content and history messages
 * call convertToMessageEntity again for each nested message. convertToJSONObject goes the other
 * way but writes only the common fields (type, parties, sn, flags, group, times, sync), not the
 * type-specific content. getResponseState maps a JSON reply onto ResponseState through Gson.
 */
package cube.data.model.mapper;

import cube.core.DeviceInfoProvider;
import cube.core.Logger2;
import cube.data.model.common.ResponseState;
import cube.service.common.model.DeviceInfo;
import cube.service.group.model.Group;
import cube.service.message.FileMessageStatus;
import cube.service.message.MessageDirection;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;
import cube.service.message.model.CardMessage;
import cube.service.message.model.CustomMessage;
import cube.service.message.model.FileMessage;
import cube.service.message.model.HistoryMessage;
import cube.service.message.model.ImageMessage;
import cube.service.message.model.LocationMessage;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.ReceiptMessage;
import cube.service.message.model.Receiver;
import cube.service.message.model.ReplyMessage;
import cube.service.message.model.RichContentMessage;
import cube.service.message.model.Sender;
import cube.service.message.model.TextMessage;
import cube.service.message.model.UnKnownMessage;
import cube.service.message.model.VideoClipMessage;
import cube.service.message.model.VoiceClipMessage;
import cube.service.message.model.WhiteboardClipMessage;
import cube.service.message.model.WhiteboardFrameMessage;
import cube.utils.GsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息实体映射工具类
 */
public class MessageMapper {
    /**
     * Log tag used by both parsers when a JSONException is caught.
     */
    private static final String TAG = "MessageMapper";

    /**
     * Static and synchronized, so all callers share the class lock; the nested calls for reply,
     * rich-content and history messages re-enter that lock on the same thread. Returns null when
     * any JSONException is raised here or in parseCommon.
     */
    public static synchronized MessageEntity convertToMessageEntity(JSONObject message) {
        JSONObject data = message;
        try {
            // The envelopes are unwrapped in a fixed order, "param" then "message", so
            // {"param":{"message":{...}}}, {"message":{...}} and a bare message object all reach
            // the same fields; data is reassigned so the catch block logs the innermost object
            // reached.
            data = data.has("param") ? data.getJSONObject("param") : data;
            data = data.has("message") ? data.getJSONObject("message") : data;
            // A missing "sn" gives serial number 0.
            long sn = data.has("sn") ? data.getLong("sn") : 0L;
            MessageType type;
            if (data.has("type")) {
                type = MessageType.parse(data.getString("type"));
            } else {
                // Without a type the result is an UnKnownMessage built with no serial number and
                // never passed to parseCommon, so sender, receiver, times and flags keep whatever
                // the constructor sets.
                return new UnKnownMessage();
            }
            if (type == MessageType.Text) {
                // Fallback text used only when the payload has no "content" key.
                String content = "不支持的消息类型，请在其他终端查看！";
                if (data.has("content")) {
                    content = data.getString("content");
                }

                TextMessage textMessage = new TextMessage(sn);
                textMessage.setContent(content);

                parseCommon(textMessage, data);
                return textMessage;
            } else if (type == MessageType.Custom) {
                CustomMessage customMessage = new CustomMessage(sn);
                if (data.has("body")) {
                    customMessage.setBody(data.getString("body"));
                }

                // A missing "expires" is stored as 0.
                int expires = 0;
                if (data.has("expires")) {
                    expires = data.getInt("expires");
                }
                customMessage.setExpires(expires);

                parseCommon(customMessage, data);
                return customMessage;
            } else if (type == MessageType.Card) {
                String title = null;
                if (data.has("title")) {
                    title = data.getString("title");
                }

                String content = null;
                if (data.has("content")) {
                    content = data.getString("content");
                }

                String icon = null;
                if (data.has("icon")) {
                    icon = data.getString("icon");
                }

                JSONObject card = null;
                if (data.has("cardContent")) {
                    card = data.getJSONObject("cardContent");
                }

                // "cardContents" holds a list of cards, while "cardContent" holds a single card;
                // both keys are optional.
                JSONArray cards = null;
                if (data.has("cardContents")) {
                    cards = data.getJSONArray("cardContents");
                }

                List<CardMessage.CardContent> cardContents = new ArrayList<>();
                if (cards != null) {
                    for (int i = 0; i < cards.length(); ++i) {
                        CardMessage.CardContent cardContent = parseCardContent(cards.getJSONObject(i));
                        // parseCardContent returns null for an entry whose fields fail to read,
                        // and such entries are dropped instead of being added.
                        if (cardContent != null) {
                            cardContents.add(cardContent);
                        }
                    }
                }

                // The single card is only a fallback. With two valid array entries plus a
                // "cardContent", the list keeps the two entries and the single card is ignored;
                // with no usable array entries it becomes the only item.
                if (card != null) {
                    CardMessage.CardContent cardContent = parseCardContent(card);
                    if (cardContents.size() == 0) {
                        cardContents.add(cardContent);
                    }
                }

                CardMessage cardMessage = new CardMessage(sn);
                cardMessage.setCardContents(cardContents);
                cardMessage.setTitle(title);
                cardMessage.setContent(content);
                cardMessage.setIcon(icon);
                parseCommon(cardMessage, data);
                return cardMessage;
            } else if (DeviceInfoProvider.isFileMessageType(type)) {

                String url = null;
                String filePath = null;

                // Created up front but only returned for file types that have no dedicated
                // subclass below.
                FileMessage fileMessage = new FileMessage(sn);
                FileMessage contentMessage = null;
                FileMessageStatus fs = FileMessageStatus.None;
                // -1 marks "processed" as absent, so setProcessed is called only for values of 0
                // or more.
                long processed = -1;

                if (data.has("file")) {
                    JSONObject fileObj = data.getJSONObject("file");

                    // A missing fileStatus is parsed as code 0.
                    fs = FileMessageStatus.parse(fileObj.has("fileStatus") ? fileObj.getInt("fileStatus") : 0);

                    if (fileObj.has("processed")) {
                        processed = fileObj.getLong("processed");
                    }

                    String fileName = null;
                    if (fileObj.has("name")) {
                        fileName = fileObj.getString("name");
                    }
                    long fileSize = 0;
                    if (fileObj.has("size")) {
                        fileSize = fileObj.getLong("size");
                    }
                    long fileLastModified = 0;
                    if (fileObj.has("modified")) {
                        fileLastModified = fileObj.getLong("modified");
                    }
                    String fileMD5 = null;
                    if (fileObj.has("md5")) {
                        fileMD5 = fileObj.getString("md5");
                    }
                    String fileKey = null;
                    if (fileObj.has("key")) {
                        fileKey = fileObj.getString("key");
                    }
                    if (fileObj.has("filePath")) {
                        filePath = fileObj.getString("filePath");
                    }
                    String thumbPath = null;
                    if (fileObj.has("thumbPath")) {
                        thumbPath = fileObj.getString("thumbPath");
                    }
                    if (fileObj.has("url")) {
                        url = fileObj.getString("url");
                    }

                    if (type == MessageType.Image) {
                        String thumbUrl = null;
                        if (fileObj.has("thumbUrl")) {
                            thumbUrl = fileObj.getString("thumbUrl");
                        }
                        int width = 0;
                        if (fileObj.has("width")) {
                            width = fileObj.getInt("width");
                        }
                        int height = 0;
                        if (fileObj.has("height")) {
                            height = fileObj.getInt("height");
                        }
                        ImageMessage image = new ImageMessage(sn);
                        image.setWidth(width);
                        image.setHeight(height);
                        // presetInfo receives the five descriptive fields in a fixed order: name,
                        // size, modified time, MD5, key.
                        image.presetInfo(fileName, fileSize, fileLastModified, fileMD5, fileKey);
                        image.setThumbUrl(thumbUrl);
                        // The thumbnail file is attached only if the path exists on local storage;
                        // when it does not, thumbUrl is still set and the thumbnail file stays
                        // unset.
                        if (null != thumbPath) {
                            File thumbFile = new File(thumbPath);
                            if(thumbFile.exists()) {
                                image.setThumbFile(thumbFile);
                            }
                        }
                        contentMessage = image;
                    } else if (type == MessageType.VoiceClip) {
                        int duration = 0;
                        if (fileObj.has("duration")) {
                            duration = fileObj.getInt("duration");
                        }
                        VoiceClipMessage voice = new VoiceClipMessage(sn);
                        voice.setDuration(duration);
                        voice.presetInfo(fileName, fileSize, fileLastModified, fileMD5, fileKey);
                        contentMessage = voice;
                    } else if (type == MessageType.VideoClip) {
                        String thumbUrl = null;
                        if (fileObj.has("thumbUrl")) {
                            thumbUrl = fileObj.getString("thumbUrl");
                        }
                        int duration = 0;
                        if (fileObj.has("duration")) {
                            duration = fileObj.getInt("duration");
                        }
                        int width = 0;
                        if (fileObj.has("width")) {
                            width = fileObj.getInt("width");
                        }
                        int height = 0;
                        if (fileObj.has("height")) {
                            height = fileObj.getInt("height");
                        }
                        VideoClipMessage video = new VideoClipMessage(sn);
                        video.setDuration(duration);
                        video.setWidth(width);
                        video.setHeight(height);
                        video.presetInfo(fileName, fileSize, fileLastModified, fileMD5, fileKey);
                        video.setThumbUrl(thumbUrl);
                        // Same local-existence check as for images: a stale thumbPath is ignored.
                        if (null != thumbPath) {
                            File thumbFile = new File(thumbPath);
                            if(thumbFile.exists()) {
                                video.setThumbFile(thumbFile);
                            }
                        }
                        contentMessage = video;
                    } else if (type == MessageType.Whiteboard) {
                        WhiteboardFrameMessage whiteboard = new WhiteboardFrameMessage(sn);
                        whiteboard.presetInfo(fileName, fileSize, fileLastModified, fileMD5, fileKey);
                        contentMessage = whiteboard;
                    } else if (type == MessageType.WhiteboardClip) {
                        WhiteboardClipMessage whiteboardClip = new WhiteboardClipMessage(sn);
                        whiteboardClip.presetInfo(fileName, fileSize, fileLastModified, fileMD5, fileKey);
                        contentMessage = whiteboardClip;
                    } else {
                        // Generic file types reuse the FileMessage created above and get the same
                        // preset fields.
                        contentMessage = fileMessage;
                        contentMessage.presetInfo(fileName, fileSize, fileLastModified, fileMD5, fileKey);
                    }
                } else {
                    // Without a "file" object the subclass is created bare: url and filePath stay
                    // null, fs stays None and processed stays -1, so only the status is set below.
                    if (type == MessageType.Image) {
                        contentMessage = new ImageMessage(sn);
                    } else if (type == MessageType.VoiceClip) {
                        contentMessage = new VoiceClipMessage(sn);
                    } else if (type == MessageType.VideoClip) {
                        contentMessage = new VideoClipMessage(sn);
                    } else if (type == MessageType.Whiteboard) {
                        contentMessage = new WhiteboardFrameMessage(sn);
                    } else if (type == MessageType.WhiteboardClip) {
                        contentMessage = new WhiteboardClipMessage(sn);
                    } else {
                        contentMessage = fileMessage;
                    }
                }

                // These settings apply to whichever subclass was chosen, so url, status, progress
                // and local file are handled once for every file type.
                contentMessage.setUrl(url);
                contentMessage.setFileStatus(fs);
                if (processed >= 0) {
                    contentMessage.setProcessed(processed);
                }
                // The local file is attached only when it exists; a path to a deleted file leaves
                // the file unset.
                if (null != filePath) {
                    File f = new File(filePath);
                    if (f.exists())
                        contentMessage.setFile(f);
                }

                parseCommon(contentMessage, data);
                return contentMessage;
            } else if (type == MessageType.Reply) {
                // A missing "source" or "reply" becomes an empty object. Traced through
                // convertToMessageEntity, {} has no "param", "message" or "type" key, so it yields
                // a bare UnKnownMessage rather than null.
                JSONObject sourceMessage = new JSONObject();
                if (data.has("source")) {
                    sourceMessage = data.getJSONObject("source");
                }

                JSONObject replyMessage = new JSONObject();
                if (data.has("reply")) {
                    replyMessage = data.getJSONObject("reply");
                }

                // Each nested call catches its own JSONException and returns null, so a broken
                // source or reply ends up as a null member of the ReplyMessage instead of aborting
                // the outer parse.
                MessageEntity source = convertToMessageEntity(sourceMessage);
                MessageEntity reply = convertToMessageEntity(replyMessage);

                ReplyMessage replyEntity = new ReplyMessage(sn);
                replyEntity.setReply(reply);
                replyEntity.setSource(source);
                parseCommon(replyEntity, data);
                return replyEntity;
            } else if (type == MessageType.RichContent) {
                JSONArray contents = new JSONArray();
                if (data.has("contents")) {
                    contents = data.getJSONArray("contents");
                }
                List<MessageEntity> contentList = new ArrayList<>();
                // Items are converted in array order, and a null returned for an item that failed
                // to parse is still added, so list positions match the JSON array.
                for (int i = 0; i < contents.length(); ++i) {
                    MessageEntity item = convertToMessageEntity(contents.getJSONObject(i));
                    contentList.add(item);
                }
                RichContentMessage richContentMessage = new RichContentMessage(contentList, sn);
                parseCommon(richContentMessage, data);
                return richContentMessage;
            } else if (type == MessageType.Location) {
                // Boxed Double keeps an absent coordinate as null rather than 0.0, which would be
                // a real location.
                Double lat = null;
                if (data.has("lat")) {
                    lat = data.getDouble("lat");
                }
                Double lng = null;
                if (data.has("lng")) {
                    lng = data.getDouble("lng");
                }
                String address = null;
                if (data.has("address")) {
                    address = data.getString("address");
                }

                LocationMessage locationMessage = new LocationMessage(sn);
                locationMessage.setLat(lat);
                locationMessage.setLng(lng);
                locationMessage.setAddress(address);
                parseCommon(locationMessage, data);
                return locationMessage;
            } else if (type == MessageType.History) {
                JSONArray histories = new JSONArray();
                if (data.has("histories")) {
                    histories = data.getJSONArray("histories");
                }

                List<MessageEntity> historyList = new ArrayList<>();
                // Same per-item recursion as rich content: order is preserved and failed items
                // stay in the list as null.
                for (int i = 0; i < histories.length(); ++i) {
                    MessageEntity item = convertToMessageEntity(histories.getJSONObject(i));
                    historyList.add(item);
                }

                HistoryMessage historyMessage = new HistoryMessage(historyList, sn);
                parseCommon(historyMessage, data);
                return historyMessage;
            } else if (type == MessageType.Receipt) {

                // Receipts carry no body of their own; only the common fields from parseCommon are
                // filled.
                ReceiptMessage receiptMessage = new ReceiptMessage(sn);
                parseCommon(receiptMessage, data);
                return receiptMessage;
            } else {
                // Types that match no branch above still keep their sn and common fields.
                UnKnownMessage unknownMessage = new UnKnownMessage(sn);
                parseCommon(unknownMessage, data);
                return unknownMessage;
            }
        } catch (JSONException e) {
            // The log shows the innermost object reached before the failure; the method then falls
            // through and returns null.
            Logger2.error(TAG, e.getMessage() + "data=" + data);
        }

        return null;
    }

    /**
     * Returns null for a null input or when reading any field throws; each of name, desc, icon and
     * url is optional and stays null when absent.
     */
    private static CardMessage.CardContent parseCardContent(JSONObject cardObj) {
        CardMessage.CardContent cardContent = null;
        if (null != cardObj) {
            try {
                String name = null;
                if (cardObj.has("name")) {
                    name = cardObj.getString("name");
                }
                String desc = null;
                if (cardObj.has("desc")) {
                    desc = cardObj.getString("desc");
                }
                String icon = null;
                if (cardObj.has("icon")) {
                    icon = cardObj.getString("icon");
                }
                String url = null;
                if (cardObj.has("url")) {
                    url = cardObj.getString("url");
                }
                cardContent = new CardMessage.CardContent(name, desc, icon, url);
            } catch (JSONException e) {
                Logger2.error(TAG, e.getMessage() + "card data=" + cardObj);
            }
        }
        return cardContent;
    }


    /**
     * 从JSONObject对象中解析公共消息数据。
     *
     * @param data 包含服务器上传的公共字段数据的JSON对象。
     * @throws JSONException 如果JSON数据解析出现异常则抛出该异常。
     */
    private static MessageEntity parseCommon(MessageEntity entity, JSONObject data) throws JSONException {
        // Fills the given entity in place and returns the same instance. Any JSONException here
        // propagates to convertToMessageEntity, so one malformed common field makes the whole
        // message parse return null. A missing "from" or "to" becomes an empty object, giving a
        // Sender or Receiver with null names.
        JSONObject from = new JSONObject();
        if (data.has("from")) {
            from = data.getJSONObject("from");
        }

        JSONObject to = new JSONObject();
        if (data.has("to")) {
            to = data.getJSONObject("to");
        }

        JSONArray tos = null;
        if (data.has("tos")) {
            tos = data.getJSONArray("tos");
        }
        // Each "tos" element is read as a string in order; when the key is absent the list is
        // empty rather than null.
        List<String> onlyReceivers = new ArrayList<>();
        if (null != tos) {
            for (int i = 0; i < tos.length(); ++i) {
                onlyReceivers.add(tos.getString(i));
            }
        }

        JSONObject header = null;
        if (data.has("header")) {
            header = data.getJSONObject("header");
        }

        // With no header an empty iterator is used, so the copy loop further down runs zero times
        // and never dereferences the null header.
        Iterator iterator = null;
        if (null != header) {
            iterator = header.keys();
        } else {
            iterator = new HashMap<String, String>().keySet().iterator();
        }

        String fromName = null;
        if (from.has("name")) {
            fromName = from.getString("name");
        }

        String fromDisplayName = null;
        if (from.has("displayName")) {
            fromDisplayName = from.getString("displayName");
        }

        String toName = null;
        if (to.has("name")) {
            toName = to.getString("name");
        }

        String toDisplayName = null;
        if (to.has("displayName")) {
            toDisplayName = to.getString("displayName");
        }

        Sender sender = new Sender(fromName, fromDisplayName);
        Receiver receiver = new Receiver(toName, toDisplayName);

        String groupId = null;
        if (data.has("group")) {
            groupId = data.getString("group");
        }

        Group group = null;

        // "group" may be a plain id string or a nested object; when its string form is wrapped in
        // braces it is re-read as an object, mapped to Group through Gson, and the id taken from
        // that Group. Example: "group":"g1001" gives groupId "g1001" and group null.
        if (null != groupId && groupId.startsWith("{") && groupId.endsWith("}")) {
            group = GsonUtil.toBean(data.getJSONObject("group"), Group.class);
            groupId = group.groupId;
        }

        JSONObject time = new JSONObject();
        if (data.has("time")) {
            time = data.getJSONObject("time");
        }

        // Each time field defaults to 0 independently, so a partial "time" object is accepted.
        long sendTimestamp = time.has("send") ? time.getLong("send") : 0;
        long receiveTimestamp = time.has("receive") ? time.getLong("receive") : 0;
        long timestamp = time.has("timestamp") ? time.getLong("timestamp") : 0;
        long updateTimestamp = time.has("update") ? time.getLong("update") : 0;

        // The recall time sits at the top level of the message, not inside "time".
        long recallTimestamp = data.has("recall") ? data.getLong("recall") : 0;

        // "valid" defaults to true; every other boolean flag below defaults to false.
        boolean valid = true;
        if (data.has("valid")) {
            valid = data.getBoolean("valid");
        }

        boolean pulled = false;
        if (data.has("pulled")) {
            pulled = data.getBoolean("pulled");
        }

        boolean secret = false;
        if (data.has("secret")) {
            secret = data.getBoolean("secret");
        }

        boolean traceless = false;
        if (data.has("traceless")) {
            traceless = data.getBoolean("traceless");
        }

        boolean anonymous = false;
        if (data.has("anonymous")) {
            anonymous = data.getBoolean("anonymous");
        }

        boolean receipted = false;
        if (data.has("receipted")) {
            receipted = data.getBoolean("receipted");
        }

        MessageDirection direction = MessageDirection.None;
        if (data.has("direction")) {
            // The value must be the exact name of a MessageDirection constant; valueOf throws
            // IllegalArgumentException otherwise, and that exception is not a JSONException.
            direction = MessageDirection.valueOf(data.getString("direction"));
        }

        // A missing status is parsed as code 0.
        MessageStatus ms = MessageStatus.parse(data.has("status") ? data.getInt("status") : 0);

        // Received devices are not read from the payload; the entity gets an empty list here.
        List<DeviceInfo> receivedDevices = new ArrayList<>();

        // A default DeviceInfo is used when "device" is absent, so the entity's sending device is
        // set to a non-null object in both cases.
        DeviceInfo deviceInfo = new DeviceInfo();
        if (data.has("device")) {
            JSONObject device = data.getJSONObject("device");
            // 解析设备信息
            String name = device.has("name") ? device.getString("name") : null;
            String version = device.has("version") ? device.getString("version") : null;
            String platform = device.has("platform") ? device.getString("platform") : null;
            String deviceId = device.has("deviceId") ? device.getString("deviceId") : null;
            deviceInfo.setName(name);
            deviceInfo.setVersion(version);
            deviceInfo.setPlatform(platform);
            deviceInfo.setDeviceId(deviceId);
        }

        entity.setReceiver(receiver);
        entity.setSender(sender);
        entity.setOnlyReceivers(onlyReceivers);


        // Copies every header key with its value read as a string, in the order the JSON object's
        // key iterator yields them.
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            String value = header.getString(key);
            entity.setHeader(key, value);
        }

        // An empty group id counts as no group, leaving both groupId and group unset on the
        // entity.
        if (null != groupId && !"".equals(groupId)) {
            entity.setGroupId(groupId);
            entity.setGroup(group);
        }

        // 设置发送时间戳
        entity.setSendTimestamp(sendTimestamp);
        // 设置接收时间戳
        entity.setReceiveTimestamp(receiveTimestamp);
        // 设置更新时间戳
        entity.setUpdateTimestamp(updateTimestamp);
        entity.setRecallTimestamp(recallTimestamp);

        // 撤回
        if (recallTimestamp > 0) {
            // Only a positive recall time sets the flag; 0 or a negative value leaves the entity's
            // recalled state as it was.
            entity.setRecalled(true);
        }

        // 设置时间戳
        entity.setTimestamp(timestamp);
        // The payload's "pulled" flag is what sets the received state.
        entity.setReceived(pulled);
        entity.setValid(valid);
        entity.setTraceless(traceless);
        entity.setSecret(secret);
        entity.setAnonymous(anonymous);

        entity.setReceivedDevices(receivedDevices);
        entity.setStatus(ms);
        entity.setFromDevice(deviceInfo);
        entity.setReceipted(receipted);
        entity.setDirection(direction);

        return entity;
    }

    /**
     * Serializes only the common envelope; a null entity throws IllegalArgumentException, while a
     * JSONException is logged and the partly filled object is still returned.
     */
    public static JSONObject convertToJSONObject(final MessageEntity messageEntity) {
        if (null == messageEntity) {
            throw new IllegalArgumentException("message can not be null");
        }

        JSONObject data = new JSONObject();

        try {
            data.put("type", messageEntity.getType().type);
            // A missing sender or receiver is written as an empty object so "from" and "to" are
            // always present.
            data.put("from", null != messageEntity.getSender() ? messageEntity.getSender().toJSON() : new JSONObject());
            data.put("to", null != messageEntity.getReceiver() ? messageEntity.getReceiver().toJSON() : new JSONObject());

            // "tos" is written only when non-empty; parsing treats its absence as an empty list,
            // so both cases read back the same.
            if (null != messageEntity.getOnlyReceivers() && messageEntity.getOnlyReceivers().size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < messageEntity.getOnlyReceivers().size(); ++i) {
                    jsonArray.put(messageEntity.getOnlyReceivers().get(i));
                }
                data.put("tos", jsonArray);
            }

            // 设置消息序列号
            data.put("sn", messageEntity.getSerialNumber());
            // 设置是否为秘密消息
            data.put("secret", messageEntity.isSecret());

            // For group messages the group id is written as "group" and also set as the cubeId of
            // the receiver from getClone, or of a new empty Receiver, which then replaces the "to"
            // written above.
            if (null != messageEntity.getGroupId()) {
                data.put("group", messageEntity.getGroupId());
                Receiver receiver = null != messageEntity.getReceiver() ? messageEntity.getReceiver().getClone() : new Receiver(null, null);
                receiver.setCubeId(messageEntity.getGroupId());
                data.put("to", receiver.toJSON());
            }

            data.put("traceless", messageEntity.isTraceless());
            data.put("anonymous", messageEntity.isAnonymous());

            JSONObject json = new JSONObject();
            json.put("send", messageEntity.getSendTimestamp());
            // A receive time of 0 or less is written as -1; for example 0 becomes -1, which
            // parseCommon reads back as -1 rather than 0.
            json.put("receive", messageEntity.getReceiveTimestamp() > 0 ? messageEntity.getReceiveTimestamp() : -1);
            json.put("timestamp", messageEntity.getTimestamp());
            json.put("update", messageEntity.getUpdateTimestamp());

            data.put("time", json);

            // Sync type is written as its type code.
            data.put("sync", messageEntity.getSyncType().type);

        } catch (JSONException e) {
            // Logged without a tag; the caller receives whatever keys were added before the
            // failure.
            Logger2.error(e);
        }

        return data;
    }

    /**
     * A null input gives a default ResponseState instead of null, so callers can read it without a
     * null check.
     */
    public static ResponseState getResponseState(JSONObject json) {
        if (null != json) {
            return GsonUtil.toBean(json, ResponseState.class);
        } else {
            return new ResponseState();
        }
    }

}
