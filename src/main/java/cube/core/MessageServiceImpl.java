/*
 * Sends, receives and tracks chat messages over a persistent connection and keeps each message's
 * record in the local Room database. An outgoing message gets its sender filled in and is checked.
 * It is then saved and either handed to fileSender for upload or put on a queue, which one
 * background worker drains by pushing each message to the server. Each pushed message is tracked
 * by serial number until onMessage delivers its push-ack, at which point the server copy is merged
 * with the stored record, saved, reflected in the recent session and reported to listeners on the
 * main thread. While anything is tracked, a timeout checker fails messages older than
 * messageTimeout. start2 must run before sending, because it creates fileSender and registers for
 * connection callbacks; stop drops every queue, map and listener.
 */
package cube.core;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import cube.data.db.RoomDatabaseFactory;
import cube.data.model.common.ResponseState;
import cube.data.model.db.ApiLog;
import cube.data.model.db.Message;
import cube.data.model.db.RecentSession;
import cube.data.model.mapper.MessageMapper;
import cube.data.repository.CubeRepository;
import cube.data.sync.SyncDataTask;
import cube.data.sync.SyncDataType;
import cube.data.sync.SyncMessageTcp;
import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.message.FileMessageStatus;
import cube.service.message.MessageDirection;
import cube.service.message.MessageListener;
import cube.service.message.MessageOperate;
import cube.service.message.MessageService;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;
import cube.service.message.SessionType;
import cube.service.message.model.CardMessage;
import cube.service.message.model.CustomMessage;
import cube.service.message.model.FileMessage;
import cube.service.message.model.HistoryMessage;
import cube.service.message.model.HistoryMessageQuery;
import cube.service.message.model.ImageMessage;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.ReceiptMessage;
import cube.service.message.model.Sender;
import cube.service.message.model.TextMessage;
import cube.service.message.model.VideoClipMessage;
import cube.utils.GsonUtil;

import genie.api.TalkError;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as the connection listener that receives message actions, as the engine module
 * with a start/stop lifecycle, and as the public message service.
 */
public class MessageServiceImpl
        implements ConnectionListener2, EngineModule, MessageService {

    /**
     * Also passed as the module name on every ConnectionManager.send call, so server replies come
     * back to onMessage under this name.
     */
    private static final String LOG_TAG = "MessageService";

    /**
     * A plain list that the posted main-thread runnables iterate; addMessageListener keeps it free
     * of null and duplicate entries.
     */
    @VisibleForTesting
    public List<MessageListener> listeners;
    /**
     * Receives each state change through attach in setState; a change made while it is null is not
     * reported later.
     */
    private CallbackBinder engineCallback;
    /**
     * Starts as NORMAL; setState reports only real transitions, so setting the same state twice
     * calls attach once.
     */
    private MessageState state = MessageState.NORMAL;

    /**
     * FIFO of messages waiting to be pushed; only SendWorker removes entries, and stop clears it.
     */
    private ConcurrentLinkedQueue<MessageEntity> messageQueue;
    /**
     * Set while a SendWorker is scheduled or draining, so enqueueMessage does not start a second
     * worker while one is running.
     */
    private boolean sending;
    /**
     * Serial number to entity for every pushed message still awaiting its ack.
     * resendMessageInternal skips serial numbers found here, and TimeoutChecker keeps running
     * while it is non-empty. Entries leave on a successful ack, an error ack, a rejected send, an
     * upload completion or a timeout.
     */
    private ConcurrentHashMap<Long, MessageEntity> sendingMessages;
    /**
     * 待发送消息
     */
    private ConcurrentHashMap<Long, MessageEntity> pendingMessages;

    /**
     * Time of the last timeout scan. trackSending resets it when it starts a checker, so the first
     * scan comes at least timeoutCheckInterval after the first tracked push.
     */
    private long lastTimeoutCheck = 0;
    /**
     * Set while a TimeoutChecker is scheduled or running, so trackSending starts at most one at a
     * time.
     */
    private boolean checkingTimeout = false;
    /**
     * 5000 ms: the minimum gap between two checkTimeouts passes.
     */
    private long timeoutCheckInterval = 5 * 1000;
    /**
     * 180000 ms (three minutes). It is static and public, so it is shared by all instances. It is
     * both the failure threshold in checkTimeouts and the age cutoff in queryPendingMessages.
     */
    public static long messageTimeout = 3 * 60 * 1000;

    /**
     * Created in start2 and nulled in stop; the upload path of sendMessage and both branches of
     * acceptMessage call it, so they depend on start2 having run.
     */
    @VisibleForTesting
    public FileSender fileSender;

    /**
     * Registered in start2 and unregistered in stop, in step with this service's lifecycle.
     */
    private MessageLogListener sessionHelper;

    /**
     * Only allocates the collections; no connection listener, file sender or engine callback
     * exists until start2.
     */
    public MessageServiceImpl(Context context) {
        listeners = new ArrayList<>();
        sendingMessages = new ConcurrentHashMap<>();
        pendingMessages = new ConcurrentHashMap<>();

        messageQueue = new ConcurrentLinkedQueue<>();

        sessionHelper = new MessageLogListener();
        Logger2.debug(LOG_TAG, "MessageService:new");
    }

    @Override
    public void updateLicense(CubeLicense license) {
        // The license is forwarded to the FileTransferManager singleton and is not kept here.
        FileTransferManager.getInstance().setLicense(license);
    }

    @Override
    public void start2() {
        // Order matters: fileSender is created before this service registers for connection
        // messages. The engine callback is set after the START transition, so attach sees START
        // only if a callback was already set.
        sessionHelper.register();
        fileSender = new DefaultFileSender();
        setState(MessageState.START);
        ConnectionManager.getInstance().addConnectionListener("MessageService", this);
        setEngineCallback((CallbackBinder) CubeEngine.getInstance());
    }

    @Override
    public void stop() {
        // Queued and tracked messages are discarded, not failed. Listeners are cleared first, so
        // no one is told about them.
        fileSender = null;
        listeners.clear();
        messageQueue.clear();
        pendingMessages.clear();
        sendingMessages.clear();
        engineCallback = null;

        sessionHelper.unregister();
        setState(MessageState.STOP);
        ConnectionManager.getInstance().removeConnectionListener("MessageService", this);
    }

    public List<MessageListener> getListeners() {
        // Returns the live list, not a copy; changes made through it affect who gets notified.
        return listeners;
    }

    @Override
    public void addMessageListener(MessageListener listener) {
        // contains uses equals, so an equal listener added twice is kept once; null is ignored.
        if ((null != listener) && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        // A null argument is ignored; removing a listener that is not registered has no effect.
        if (null != listener) {
            listeners.remove(listener);
        }
    }

    public void setEngineCallback(CallbackBinder engineCallback) {
        // start2 sets this to the CubeEngine singleton; setState uses it to report lifecycle
        // changes.
        this.engineCallback = engineCallback;
    }

    /**
     * 重发消息，数据库中原始sn 不变
     *
     * @param sn 消息序列号
     */
    @Override
    public void reSendMessage(final long sn) {
        // Resending reads the stored record, so the work runs on the pool and the caller returns
        // at once.
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                resendMessageInternal(sn);
            }
        });
    }

    /**
     * An IllegalArgumentException for a non-positive sn is thrown on the pool thread, not to the
     * caller of reSendMessage.
     */
    private void resendMessageInternal(long sn) {
        Logger2.debug(LOG_TAG, "reSendMessage:" + sn);
        if (sn <= 0)
            throw new IllegalArgumentException("sn must be greater than 0!");

        // A message already awaiting its ack is not pushed again; this prevents two copies with
        // the same serial number from being in flight.
        if (sendingMessages.containsKey(sn)) {
            Logger2.debug(LOG_TAG, "message is sending. sn:" + sn);
            return;
        }

        Message message = queryMessage(sn);
        if (message != null && message.getMessageEntity() != null) {
            MessageEntity messageEntity = message.getMessageEntity();
            // A fresh send time makes checkTimeouts measure the three-minute limit from this
            // resend, not from the first attempt.
            messageEntity.setSendTimestamp(Clock.now());

            // 重新发送
            sendMessage(messageEntity);
        } else {
            // Reached when the record or its entity is missing. Listeners get MessageNotExist with
            // a null entity when there is no record at all.
            sendingMessages.remove(sn);
            notifySendFailed(message != null ? message.getMessageEntity() : null,
                    CubeErrorCode.MessageNotExist.code, "MessageNotExist");
        }
    }

    /**
     * Listeners are checked on the calling thread; if the list is empty, nothing is posted.
     * Otherwise every listener receives onMessageFailed on the main thread with a new CubeError
     * built from the code and text.
     */
    private void notifySendFailed(final MessageEntity entity, final int code,
                                  final String desc) {
        if (!listeners.isEmpty()) {
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener listener : listeners) {
                        listener.onMessageFailed(entity, new CubeError(code, desc));
                    }
                }
            });
        }
    }


    /**
     * 实际发送消息方法
     *
     * @param message 消息对象
     */
    @Override
    public void sendMessage(MessageEntity message) {

        // A null message fails at once on the caller's thread, before any switch to the pool.
        if (null == message) {
            throw new NullPointerException("message is null");
        }
        // The record must be stored before the push (the ack looks it up by sn), and Room refuses
        // the main thread, so a send from the main thread goes on from the pool.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final MessageEntity m = message;
            ThreadPool.execute2(new Runnable() {
                @Override
                public void run() {
                    sendMessage(m);
                }
            });
            return;
        }
        // This must run before the receiver check so that even rejected messages carry a sender.
        fillSender(message);

        // Status and direction are set before validation; the rejection branches below overwrite
        // the status where they fail.
        message.setStatus(MessageStatus.Sending);
        message.setDirection(MessageDirection.Sent);

        // A message without a receiver is marked Failed and reported, but it is never saved or
        // pushed.
        if (null == message.getReceiver()) {
            message.setStatus(MessageStatus.Failed);
            sendingMessages.remove(message.getSerialNumber());
            notifySendFailed(message, CubeErrorCode.NoReceiver.code, "NoReceiver");
            return;
        }
        // For a file message there are four outcomes. A non-empty URL means the file is already
        // uploaded and the message is pushed as-is. A missing local file fails with ContentError.
        // An oversized file fails with OutOfLimit. Otherwise the status becomes Uploading.
        boolean isFileMsg = (message instanceof FileMessage);
        boolean sendDirectly = false;
        if (isFileMsg) {
            FileMessage fileMessage = (FileMessage) message;
            if (!TextUtils.isEmpty(fileMessage.getUrl())) {
                sendDirectly = true;

            } else if (null == fileMessage.getFile() || !fileMessage.getFile().exists()) {
                fileMessage.setFileStatus(FileMessageStatus.Failed);
                sendingMessages.remove(message.getSerialNumber());
                notifySendFailed(message, CubeErrorCode.ContentError.code, CubeErrorCode.ContentError.message);
                return;
            } else {
                // 100 MB
                int maxAttsSize = 104857600;
                File file = fileMessage.getFile();
                if (file != null && file.exists()) {
                    if (file.length() > maxAttsSize) {
                        fileMessage.setFileStatus(FileMessageStatus.Failed);
                        sendingMessages.remove(message.getSerialNumber());
                        notifySendFailed(message, CubeErrorCode.OutOfLimit.code, CubeErrorCode.OutOfLimit.message);
                        return;
                    }
                }
                fileMessage.setFileStatus(FileMessageStatus.Uploading);
            }
        }

        // saveMessage ignores a message whose serial number is not positive; such a message still
        // continues below without a stored record.
        saveMessage(message);

        // A file without a URL goes to fileSender for upload instead of the queue, so no push
        // happens here for it.
        if (isFileMsg && !sendDirectly) {
            fileSender.upload((FileMessage) message);// 先上传文件
        } else {
            enqueueMessage(message);
        }
    }

    /**
     * When the message is not anonymous, the sender is always replaced with the local cube id and
     * display name. An anonymous message keeps a preset sender only if that sender has a non-empty
     * cube id; for example, an anonymous message whose sender has an empty id still gets the local
     * identity.
     */
    private void fillSender(MessageEntity message) {
        String localCubeId = SpUtil.getCubeId();
        String localDisplayName = SpUtil.getDisplayName();
        if (message.getSender() == null || TextUtils.isEmpty(message.getSender().getCubeId())) {
            message.setSender(new Sender(localCubeId, localDisplayName));
        }
        if (!message.isAnonymous()) {
            message.setSender(new Sender(localCubeId, localDisplayName));
        }
    }


    /**
     * Looking up the listed records touches the database, so the work runs on the pool.
     */
    @Override
    public void sendHistoryMessage(final List<String> to, final List<Long> sns) {
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                sendHistoryMessageInternal(to, sns);
            }
        });
    }

    /**
     * Each receiver gets its own HistoryMessage wrapping the same list of entities. Serial numbers
     * without a record are skipped; a record with a null entity still adds null. An empty or null
     * receiver list reports failure code 0 with a null entity.
     */
    private void sendHistoryMessageInternal(List<String> to, List<Long> sns) {
        if (to != null && !to.isEmpty()) {
            List<MessageEntity> messages = new ArrayList<>();
            for (Long sn : sns) {
                Message message = queryMessage(sn);
                if (message != null)
                    messages.add(message.getMessageEntity());
            }
            // The sender id comes from the engine session user, not from SpUtil as in fillSender.
            String from = CubeEngine.getInstance().getSession().user.cubeId;
            for (String r : to) {
                HistoryMessage message = new HistoryMessage(messages, r, from);
                message.setSendTimestamp(Clock.now());
                // Each wrapper goes through the full sendMessage path, so it is saved and pushed
                // like any other message.
                sendMessage(message);
            }
        } else {
            notifySendFailed(null, 0, "param is error");
        }
    }

    /**
     * Only sends a "recall" request carrying the serial number; the result comes back as
     * recall-ack through onMessage, and no local record changes here.
     */
    @Override
    public void recallMessage(final long sn) {
        Logger2.debug(LOG_TAG, "recallMessage:" + sn);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sn", sn);
        } catch (Exception ex) {
            Logger2.error(LOG_TAG, ex.getMessage());
        }
        ConnectionManager.getInstance().send(LOG_TAG, "recall", jsonObject);
    }

    /**
     * Looking up the record needs the database, so the pause runs on the pool.
     */
    @Override
    public void pauseMessage(final long sn) {
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                pauseTransferInternal(sn);
            }
        });
    }

    /**
     * Only file messages are affected. A received message pauses its download and a sent one its
     * upload; other types and unknown serial numbers are ignored silently.
     */
    private void pauseTransferInternal(long sn) {
        Message message = queryMessage(sn);
        MessageEntity messageEntity =
                message != null ? message.getMessageEntity() : null;
        if (messageEntity == null) return;
        if (messageEntity instanceof FileMessage) {
            if (messageEntity.getDirection() == MessageDirection.Received) {
                FileMessageDispatcher.getInstance().pauseDownload((FileMessage) messageEntity);
            } else {
                FileMessageDispatcher.getInstance().pauseUpload((FileMessage) messageEntity);
            }
        }
    }


    /**
     * Mirrors pauseMessage; runs on the pool because of the record lookup.
     */
    @Override
    public void resumeMessage(final long sn) {
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                resumeTransferInternal(sn);
            }
        });
    }

    /**
     * Same dispatch as pauseTransferInternal: received messages resume their download, sent ones
     * their upload, and everything else is ignored.
     */
    private void resumeTransferInternal(long sn) {
        Message message = queryMessage(sn);
        MessageEntity messageEntity =
                message != null ? message.getMessageEntity() : null;
        if (messageEntity == null) return;
        if (messageEntity instanceof FileMessage) {
            if (messageEntity.getDirection() == MessageDirection.Received) {
                FileMessageDispatcher.getInstance().resumeDownload((FileMessage) messageEntity);
            } else {
                FileMessageDispatcher.getInstance().resumeUpload((FileMessage) messageEntity);
            }
        }
    }

    @Override
    public void syncMessages() {
        // Starts an offline sync over TCP; its acks come back as message-sync-ack and
        // message-pull-ack in onMessage.
        syncOfflineMessages(SyncDataType.Tcp);
    }

    /**
     * The start of the sync window is the last logged response time, but never earlier than one
     * week ago. For example, a last response ten days old, or none at all (0), becomes now −
     * 604800000 ms; a response two days old is used as-is.
     */
    private void syncOfflineMessages(SyncDataType dataType) {
        ApiLog apiLog = RoomDatabaseFactory.getApiLogDao().queryApiLog("offline_message");
        long lastTimestamp = apiLog != null ? apiLog.lastResponseTimestamp : 0;
        long now = System.currentTimeMillis();
        // 604800000 fits in an int, so this int multiplication does not overflow before it is
        // widened to long.
        long oneWeek = 7 * 24 * 60 * 60 * 1000;
        long one_week = now - oneWeek;
        if (lastTimestamp < one_week) {
            lastTimestamp = one_week;
        }
        SyncDataTask.getInstance().start("offline_message", lastTimestamp, now, dataType, true);
    }

    /**
     * An empty chat id or a null callback returns silently without calling the callback; otherwise
     * the query and its result are handled by CubeRepository.
     */
    @Override
    public void queryHistoryMessage(String chatId, long sinceTimestamp, long untilTimestamp,
                                    int offset, int count, CubeCallback<HistoryMessageQuery> cubeCallback) {
        if (TextUtils.isEmpty(chatId) || cubeCallback == null) return;
        CubeRepository.getInstance().queryHistoryMessage(chatId, sinceTimestamp, untilTimestamp, offset, count, cubeCallback);
    }

    /**
     * Runs on the pool because cancelling needs the stored record.
     */
    @Override
    public void cancelMessage(final long sn) {
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                cancelTransferInternal(sn);
            }
        });
    }

    /**
     * A received file cancels its download and a sent file its upload; for a non-file message only
     * a warning is logged, and an unknown serial number does nothing.
     */
    private void cancelTransferInternal(long sn) {
        Message message = queryMessage(sn);
        MessageEntity messageEntity =
                message != null ? message.getMessageEntity() : null;
        if (messageEntity != null) {
            if (messageEntity instanceof FileMessage) {
                if (messageEntity.getDirection() == MessageDirection.Received) {
                    FileMessageDispatcher.getInstance().cancelDownload((FileMessage) messageEntity);
                } else {
                    FileMessageDispatcher.getInstance().cancelUpload((FileMessage) messageEntity);
                }
            } else {
                Logger2.warn("非文件消息不能取消");
            }
        }
    }


    /**
     * Deleting touches the file system and the database, so it runs on the pool.
     */
    @Override
    public void deleteMessage(final long sn) {
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                deleteMessageInternal(sn);
            }
        });
    }

    /**
     * Order: the local file for a file message is deleted, then the record, then a "delete"
     * request goes to the server. The request is sent even when no local record existed; a
     * non-positive sn stops everything.
     */
    private void deleteMessageInternal(long sn) {
        if (sn <= 0) return;
        Message message = queryMessage(sn);
        MessageEntity messageEntity =
                message != null ? message.getMessageEntity() : null;
        if (messageEntity != null) {
            if (messageEntity instanceof FileMessage) {
                FileMessage fileMessage = (FileMessage) messageEntity;
                if (fileMessage.getFile() != null) {
                    fileMessage.getFile().delete();
                }
            }
        }
        deleteMessageRecord(sn);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sn", sn);
        } catch (JSONException e) {
            Logger2.error(LOG_TAG, "delete:" + e.getMessage());
        }
        ConnectionManager.getInstance().send(LOG_TAG, "delete", jsonObject);
    }


    /**
     * The action names the server event. Both push-sync and push-notify are treated as incoming
     * messages, and both recall-sync and recall-notify as recalls from elsewhere. Unknown actions
     * are dropped.
     */
    @Override
    public void onMessage(String to, String action, JSONObject data, JSONObject notice) {
        switch (action) {
            case "push-sync":
            case "push-notify":
                processPushReceive(data, notice);
                break;

            case "push-ack":
                processPushAck(data, notice);
                break;

            case "recall-ack":
                processRecallAck(data, notice);
                break;

            case "recall-sync":
            case "recall-notify":
                notifyRecalledMessage(notice);
                break;

            case "delete-ack":
                processDeleteAck(data, notice);
                break;

            case "message-sync-ack":
                processSyncAck(data, notice);
                break;

            case "message-pull-ack":
                processPullAck(data, notice);
                break;
        }
    }

    @Override
    public void onNotify(String to, String code, JSONObject data, JSONObject notice) {

    }

    @Override
    public void onSync(String topic, String online, JSONObject data, JSONObject notice) {

    }

    /**
     * No handler runs on disconnect, so tracked messages stay tracked and fail only through the
     * timeout checker.
     */
    @Override
    public void onDisconnected(List<String> sessionTopics) {

    }

    @Override
    public void onError(String action, TalkError e) {

    }


    /**
     * Only logs the ack; the local record was already removed in deleteMessageInternal, and
     * listeners get no callback.
     */
    private void processDeleteAck(JSONObject data, JSONObject notice) {
        Logger2.debug(LOG_TAG, "processDeleteAck:" + notice.toString());
    }


    /**
     * Code 200 applies the recall locally and notifies listeners. Any other code is reported as a
     * send failure with a null entity. Exceptions are logged and swallowed.
     */
    private void processRecallAck(JSONObject data, JSONObject notice) {
        try {
            ResponseState responseState = MessageMapper.getResponseState(data);
            Logger2.error(LOG_TAG, "processRecallAck:" + responseState.code);
            if (responseState.code == 200) {
                notifyRecalledMessage(notice);
            } else {
                notifySendFailed(null, responseState.code, responseState.desc);
            }
        } catch (Exception ex) {
            Logger2.error(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * Code 200 completes the send. Code 401 copies the tracked message into pendingMessages but
     * leaves it in sendingMessages, so it can still time out. Any other code marks the stored
     * message Failed, untracks it, saves it and reports the code.
     */
    private void processPushAck(JSONObject data, JSONObject notice) {
        try {
            ResponseState responseState = MessageMapper.getResponseState(data);
            if (responseState.code == 200) {
                notifySentMessage(notice);
                return;
            }
            if (responseState.code == 401) {
                long sn = 0;
                // An ack without a notice cannot be matched to a message, so nothing is recorded.
                if (null == notice) return;//未知消息，直接返回不处理;
                // Without an "sn" field, sn stays 0 and the guard below skips it.
                if (notice.has("sn")) sn = notice.getLong("sn");
                MessageEntity message = sendingMessages.get(sn);
                if (sn > 0 && message != null) {
                    pendingMessages.put(sn, message);
                }
                return;
            }

            Logger2.error(LOG_TAG, "processPushAck" + responseState.code + " " + data.toString());
            String desc = "error";
            if (data.has("desc")) {
                desc = data.getString("desc");
            }
            if (null == notice) return;
            // The notice holds the server's copy; merging onto the stored record keeps local
            // content such as files and text.
            MessageEntity messageEntity = MessageMapper.convertToMessageEntity(notice);
            Message message = queryMessage(messageEntity.getSerialNumber());

            if (message != null) {
                MessageEntity m = mergeMessage(message.getMessageEntity(), messageEntity);
                m.setStatus(MessageStatus.Failed);
                sendingMessages.remove(m.getSerialNumber());
                saveMessage(m);
                notifySendFailed(m, responseState.code, responseState.desc);
            }

        } catch (JSONException e) {
            Logger2.error(LOG_TAG, e.getMessage());
        }
    }

    /**
     * The entity is saved as Succeed and Received, except receipt messages, which are not stored.
     * Receipts still update the recent session and reach onMessageReceived.
     */
    private void processPushReceive(JSONObject data, JSONObject notice) {
        final MessageEntity entity = MessageMapper
                .convertToMessageEntity(notice);
        if (entity == null) {
            Logger2.error(LOG_TAG, "Message Null");
            return;
        }
        // A file already in the local cache makes the message Succeed at once. Otherwise it is
        // marked Downloading, but no download starts here; acceptMessage starts it.
        fillFileFromCache(entity);
        if (DeviceInfoProvider.isFileMessage(entity)) {
            FileMessage fileMessage = (FileMessage) entity;
            File file = fileMessage.getFile();
            if (file != null && file.exists()) {
                fileMessage.setFileStatus(FileMessageStatus.Succeed);
            } else {
                fileMessage.setFileStatus(FileMessageStatus.Downloading);
            }
        }
        entity.setStatus(MessageStatus.Succeed);
        entity.setDirection(MessageDirection.Received);

        if (entity instanceof ReceiptMessage) {
            Logger2.debug(LOG_TAG, "接收到回执消息通知！");
        } else {
            saveMessage(entity);
        }

        //更新最近会话  消息面板显示最近会话列表 未读数等必须在子线程，数据库操作在子线程，回调在主线程
        updateRecentSession(entity);

        // Listeners are read on the main thread by index, so a listener added before the post runs
        // is also called.
        if (!listeners.isEmpty()) {
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onMessageReceived(entity);
                    }
                }
            });
        }
    }

    /**
     * On success the notice is passed to SyncMessageTcp. On failure the sync is marked failed and
     * ended, and listeners hear of it as a send failure with a null entity.
     */
    private void processSyncAck(JSONObject data, JSONObject notice) {
        ResponseState responseState = GsonUtil.toBean(data, ResponseState.class);
        if (responseState.code == 200) {
            SyncMessageTcp.getInstance().messageSyncAck(notice);
        } else {
            Logger2.error("processMessageSyncAck failed:" + responseState);
            SyncMessageTcp.getInstance().syncFailed(responseState.desc);
            SyncMessageTcp.getInstance().syncEnd();
            notifySendFailed(null, responseState.code, responseState.desc);
        }
    }

    /**
     * Same handling as processSyncAck, for the pull step of a sync.
     */
    private void processPullAck(JSONObject data, JSONObject notice) {
        ResponseState responseState = GsonUtil.toBean(data, ResponseState.class);
        if (responseState.code == 200) {
            SyncMessageTcp.getInstance().messagePullAck(notice);
        } else {
            Logger2.error("processMessagePullAck failed:" + responseState);
            SyncMessageTcp.getInstance().syncFailed(responseState.desc);
            SyncMessageTcp.getInstance().syncEnd();
            notifySendFailed(null, responseState.code, responseState.desc);
        }
    }


    /**
     * The server echo is merged onto the stored record. Non-file messages become Succeed here;
     * file messages keep their status until notifyUploadCompleted sets Succeed after the listeners
     * are posted. Without a stored record, the method returns and the message stays tracked.
     */
    private void notifySentMessage(JSONObject notice) {
        Logger2.debug(LOG_TAG, "notifyOnSendMessage - > " + notice);
        MessageEntity messageEntity = MessageMapper.convertToMessageEntity(notice);

        // 需要处理：messageEntity 与 原始数据合并！
        final Message message = queryMessage(messageEntity.getSerialNumber());
        if (message == null) {
            Logger2.error(LOG_TAG, "notifyOnSentMessage null");
            return;
        }
        MessageEntity local = message.getMessageEntity();
        MessageEntity m = mergeMessage(local, messageEntity);
        if (!DeviceInfoProvider.isFileMessage(m)) {
            m.setStatus(MessageStatus.Succeed);
        }
        fillFileFromCache(m);
        // A sent receipt marks every message of its conversation since the receipt time as
        // receipted, then deletes the receipt record. If no such messages are found, the method
        // returns before untracking or notifying.
        if (local instanceof ReceiptMessage) {
            ReceiptMessage receiptMessage = (ReceiptMessage) local;
            List<Message> unReceiptedMessages = null;
            // Group receipts look up by group id and one-to-one receipts by the receiver's cube
            // id.
            if (receiptMessage.isGroupMessage()) {
                unReceiptedMessages = queryMessagesSince(receiptMessage.getGroupId(),
                        receiptMessage.getTimestamp());
            } else {
                unReceiptedMessages = queryMessagesSince(receiptMessage.getReceiver().getCubeId(),
                        receiptMessage.getTimestamp());
            }
            if (unReceiptedMessages == null || unReceiptedMessages.size() == 0) {
                Logger2.debug("未查询到需要更新已读回执的消息 ---");
                return;
            }
            for (Message msg : unReceiptedMessages) {
                msg.receipted = true; //更新已读回执
            }
            saveMessageRecords(unReceiptedMessages);
            deleteMessageRecord(message.sn);//从回执队列里删除
        } else {

            saveMessage(m);
        }
        //更新最近会话
        updateRecentSession(m);
        final MessageEntity _m = m;
        // Both maps are cleared for this serial number, so the timeout checker and
        // resendFailedMessages no longer see it.
        pendingMessages.remove(_m.getSerialNumber());
        sendingMessages.remove(_m.getSerialNumber());

        if (listeners.size() > 0) {
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onMessageSent(_m);
                    }
                }
            });
        }
        // For file messages, the ack also ends the upload: notifyUploadCompleted saves the final
        // file state and sends its own callback after onMessageSent.
        if (DeviceInfoProvider.isFileMessage(_m)) {
            notifyUploadCompleted((FileMessage) _m);
        }
    }

    /**
     * The session id is the group id for group messages, the receiver for sent messages and the
     * sender for received ones. A receipt only recomputes the unread count of an existing session.
     * Any other message, or a receipt with no session yet, replaces the session when none exists
     * or the message is newer; for example, a session at 1000 ignores a message stamped 900.
     */
    private void updateRecentSession(MessageEntity m) {
        String sessionId = m.isGroupMessage() ? m.getGroupId() :
                (m.isSendMessage() ? m.getReceiver().getCubeId() : m.getSender().getCubeId());
        //更新最近会话
        RecentSession recentSession = RoomDatabaseFactory.getRecentSessionDao().queryRecentSession(sessionId);
        if (recentSession != null && m instanceof ReceiptMessage) {
            recentSession.unreadCount = RoomDatabaseFactory.getMessageDao().queryUnreadNumber(sessionId, SpUtil.getCubeId(), false);
            RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(recentSession);
            ((RecentSessionServiceImpl) CubeEngine.getInstance().getRecentSessionService()).notifyRecentSessionChanged(Collections.singletonList(recentSession));

        } else if (recentSession == null || recentSession.time < m.getTimestamp()) {
            RecentSession newSession = new RecentSession(m, m.isGroupMessage() ? SessionType.Group : SessionType.P2P);
            // A receipted message gives zero unread; otherwise the count is read from the message
            // table.
            newSession.unreadCount = m.isReceipted() ? 0 : RoomDatabaseFactory.getMessageDao().queryUnreadNumber(sessionId, SpUtil.getCubeId(), false);
            // Rebuilding the session would lose pinning and extension data, so both are carried
            // over from the old row.
            if (recentSession != null) {  //保留置顶
                newSession.topTime = recentSession.topTime;
                newSession.extension = recentSession.extension;
            }
            RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(newSession);
            ((RecentSessionServiceImpl) CubeEngine.getInstance().getRecentSessionService()).notifyRecentSessionChanged(Collections.singletonList(newSession));
        }
    }

    /**
     * processed is set to the full file size, so progress reads complete before the status becomes
     * Succeed and the record is saved again.
     */
    private void notifyUploadCompleted(final FileMessage entity) {
        sendingMessages.remove(entity.getSerialNumber());
        entity.setProcessed(entity.getFileSize());
        entity.setFileStatus(FileMessageStatus.Succeed);
        saveMessage(entity);
        if (!listeners.isEmpty()) {
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener listener : listeners) {
                        listener.onMessageUploadCompleted(entity);
                    }
                }
            });
        }
    }

    /**
     * The recall notice is merged with any stored copy, marked recalled with the notice's "recall"
     * time (0 if absent), saved as Succeed and posted to onMessageRecalled. The failure branch is
     * reached only when the merge yields null, and then it reports RecallError with a null entity.
     */
    private void notifyRecalledMessage(JSONObject notice) {
        MessageEntity messageEntity = MessageMapper.convertToMessageEntity(notice);
        Message existMessage = queryMessage(messageEntity.getSerialNumber());// 需要处理：messageEntity 与 原始数据合并！

        final MessageEntity m = mergeMessage(
                existMessage != null ? existMessage.getMessageEntity() : null, messageEntity);

        if (m != null) {
            fillFileFromCache(m);
            try {
                m.setRecallTimestamp(notice.has("recall") ? notice.getLong("recall") : 0);
                m.setRecalled(true);
            } catch (JSONException e) {
                Logger2.error(LOG_TAG, e.getMessage());
            }
            m.setStatus(MessageStatus.Succeed);
            saveMessage(m);

            if (listeners.size() > 0) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < listeners.size(); ++i) {
                            listeners.get(i).onMessageRecalled(m);
                        }
                    }
                });
            }
        } else {
            if (listeners.size() > 0) {
                notifySendFailed(m, CubeErrorCode.RecallError.code, "RecallError");
            }
            Logger2.error(LOG_TAG, "notifyOnRecalledMessage :" + m);
        }
    }


    /**
     * Runs only when the message has no usable local file. A cached file is attached only if its
     * length equals the declared size; for example, a 1024-byte cache entry for a 2048-byte
     * message is ignored.
     */
    private void fillFileFromCache(MessageEntity message) {
        if (DeviceInfoProvider.isFileMessage(message)) {
            FileMessage fileMessage = (FileMessage) message;
            if (fileMessage.getFile() == null || !fileMessage.getFile().exists()) {
                File file = MediaFileUtils.findMessageFile(fileMessage.getType(),
                        fileMessage.getFileName());
                if (file != null && file.exists() && file.length() == fileMessage.getFileSize()) {
                    fileMessage.setFile(file);
                }
            }
        }
    }

    /**
     * Returns null for null input or malformed JSON (logged at debug level). A successfully parsed
     * file message also gets its cached file attached.
     */
    @Override
    public MessageEntity parseMessage(String json) {
        if (json != null) {
            try {
                MessageEntity msg = MessageMapper.convertToMessageEntity(new JSONObject(json));
                if (msg != null) {
                    fillFileFromCache(msg);
                }
                return msg;
            } catch (JSONException e) {
                Logger2.debug(LOG_TAG, "parseMessage error:" + e.getMessage() + " parseMessage:" + json);
            }
        }
        return null;
    }


    /**
     * If one side is null, the other is returned. If the types differ, the remote copy wins
     * outright. Otherwise the server copy is the base and local content is laid over it, per type.
     * Types not handled below return the local copy unchanged, without the remote serial number or
     * timestamp.
     */
    private MessageEntity mergeMessage(MessageEntity locals, MessageEntity remote) {
        if (locals == null || remote == null) {
            return locals == null ? remote : locals;
        }
        if (locals.getType() != remote.getType()) {
            return remote;
        }
        MessageType type = locals.getType();
        if (type == MessageType.Text) {
            TextMessage localText = (TextMessage) locals;
            TextMessage remoteText = (TextMessage) remote;
            remoteText.setContent(localText.getContent());
            return remoteText;
        } else if (type == MessageType.Custom) {
            try {
                CustomMessage rCustom = (CustomMessage) remote;
                JSONObject localJSON = locals.toJSON();
                JSONObject lHeader = localJSON.has("header") ? localJSON.getJSONObject("header") : null;
                // With no local header, an empty iterator makes the loop a no-op.
                Iterator it = lHeader != null ? lHeader.keys() : new HashMap<>().keySet().iterator();
                while (it.hasNext()){
                    String key = it.next().toString();
                    rCustom.setHeader(key, lHeader.getString(key));
                }
                if (localJSON.has("body")) {
                    rCustom.setBody(localJSON.getString("body"));
                }
                // A local copy without "expires" sets 0, overwriting whatever the remote copy had.
                rCustom.setExpires(localJSON.has("expires") ? localJSON.getInt("expires") : 0);
                return rCustom;
            } catch (JSONException e) {
                Logger2.error(LOG_TAG, "" + e.getMessage());
                // If the JSON copy fails, the local message is returned with the server's serial
                // number and timestamp instead.
                locals.resetSerialNumber(remote.getSerialNumber());
                locals.setTimestamp(remote.getTimestamp());
                return locals;
            }
        } else if (DeviceInfoProvider.isFileType(type)) {
            FileMessage rFile = (FileMessage) remote;
            FileMessage lFile = (FileMessage) locals;
            // Name, size, modified time and MD5 always come from the local copy; the key comes
            // from the server when it sent one, otherwise from the local copy.
            if (!TextUtils.isEmpty(rFile.getKey())) {
                rFile.presetInfo(lFile.getFileName(), lFile.getFileSize(), lFile.getFileLastModified(),
                        lFile.getMd5(), rFile.getKey());
            } else {
                rFile.presetInfo(lFile.getFileName(), lFile.getFileSize(), lFile.getFileLastModified(),
                        lFile.getMd5(), lFile.getKey());
            }
            if (lFile.getFile() != null && lFile.getFile().exists()) {
                rFile.setFile(lFile.getFile());
            }
            if (rFile instanceof ImageMessage) {
                if (((ImageMessage) lFile).getThumbFile() != null
                        && ((ImageMessage) lFile).getThumbFile().exists()) {
                    ((ImageMessage) rFile).setThumbFile(((ImageMessage) lFile).getThumbFile());
                }
                int width = ((ImageMessage) lFile).getWidth();
                int height = ((ImageMessage) lFile).getHeight();
                // Dimensions are copied only when both are positive, so a local 0×0 leaves the
                // server's values in place.
                if (width > 0 && height > 0) {
                    ((ImageMessage) rFile).setWidth(width);
                    ((ImageMessage) rFile).setHeight(height);
                }
                if (((ImageMessage) rFile).getThumbUrl() == null) {
                    ((ImageMessage) rFile).setThumbUrl(((ImageMessage) lFile).getThumbUrl());
                }
            }
            if (rFile instanceof VideoClipMessage) {
                if (((VideoClipMessage) lFile).getThumbFile() != null
                        && ((VideoClipMessage) lFile).getThumbFile().exists()) {
                    ((VideoClipMessage) rFile).setThumbFile(((VideoClipMessage) lFile).getThumbFile());
                }
                int width = ((VideoClipMessage) lFile).getWidth();
                int height = ((VideoClipMessage) lFile).getHeight();
                if (width > 0 && height > 0) {
                    ((VideoClipMessage) rFile).setWidth(width);
                    ((VideoClipMessage) rFile).setHeight(height);
                }
                if (((VideoClipMessage) rFile).getThumbUrl() == null) {
                    ((VideoClipMessage) rFile).setThumbUrl(((VideoClipMessage) lFile).getThumbUrl());
                }
            }
            // The server URL is kept if present; only a null one is filled from the local copy.
            if (rFile.getUrl() == null) {
                rFile.setUrl(lFile.getUrl());
            }
            return rFile;
        } else if (type == MessageType.Card) {
            CardMessage rCard = (CardMessage) remote;
            CardMessage lCard = (CardMessage) locals;
            rCard.setTitle(lCard.getTitle());
            rCard.setContent(lCard.getContent());
            rCard.setIcon(lCard.getIcon());
            rCard.setCardContents(lCard.getCardContents());
            return rCard;
        }
        // Reached for message types that have no merge rule above.
        return locals;
    }

    /**
     * Image and video messages check the thumbnail URL when in thumbnail mode and the full URL
     * otherwise; other file types check the URL. The result is true when the chosen URL is null or
     * empty.
     */
    private boolean needsUrlDownload(FileMessage fileMessage) {
        boolean need = false;

        if (fileMessage.getType() == MessageType.Image) {
            ImageMessage image = (ImageMessage) fileMessage;
            if (image.isThumb()) {
                need = TextUtils.isEmpty(image.getThumbUrl());
            } else {
                need = TextUtils.isEmpty(image.getUrl());
            }
        } else if (fileMessage.getType() == MessageType.VideoClip) {
            VideoClipMessage video = (VideoClipMessage) fileMessage;
            if (video.isThumb()) {
                need = TextUtils.isEmpty(video.getThumbUrl());
            } else {
                need = TextUtils.isEmpty(video.getUrl());
            }
        } else {
            need = TextUtils.isEmpty(fileMessage.getUrl());
        }

        return need;
    }

    /**
     * Equal states are skipped, so attach is never called twice for the same state.
     */
    private void setState(MessageState state) {
        if (this.state != state) {
            this.state = state;
            if (null != engineCallback) {
                engineCallback.attach(this.state);
            }
        }
    }

    /**
     * Returns true once the write is accepted, not when it finishes; on the main thread the write
     * runs later on the pool. Null messages and non-positive serial numbers return false and are
     * not written.
     */
    @Override
    public boolean saveMessage(final MessageEntity message) {
        if (message == null || message.getSerialNumber() <= 0)
            return false;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPool.execute2(new Runnable() {
                @Override
                public void run() {
                    saveMessageRecord(new Message(message, message.getStatus().status));
                }
            });
        } else {
            saveMessageRecord(new Message(message, message.getStatus().status));
        }
        return true;
    }

    /**
     * Returns false only for a negative sn; 0 and positive values return true before the lookup
     * runs on the pool. A missing record then does nothing.
     */
    @Override
    public boolean acceptMessage(final long sn, final MessageOperate operate) {
        Logger2.debug(LOG_TAG, "acceptMessage:" + sn);
        if (sn < 0) {
            return false;
        }
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                Message message = queryMessage(sn);
                if (message == null || message.getMessageEntity() == null) {
                    return;
                }
                MessageEntity messageEntity = message.getMessageEntity();
                // A thumbnail download needs three things: the operation must match the message
                // type (video or image thumbnail), and the entity's string form must contain
                // "thumb". Otherwise an entity whose string form contains "url" gets a full
                // download.
                if (((operate == MessageOperate.VideoThumbnail)
                        && (messageEntity instanceof VideoClipMessage)
                        || (operate == MessageOperate.ImageThumbnail)
                        && (messageEntity instanceof ImageMessage))
                        && messageEntity.toString().contains("thumb")) {
                    Logger2.debug(LOG_TAG, "acceptMessage local go:thumb =>" + message.toString());
                    if (messageEntity instanceof ImageMessage)
                        ((ImageMessage) messageEntity).setThumb(true);
                    else if (messageEntity instanceof VideoClipMessage)
                        ((VideoClipMessage) messageEntity).setThumb(true);
                    ((FileMessage) messageEntity).setFileStatus(FileMessageStatus.Downloading);
                    fileSender.download((FileMessage) messageEntity); //thumb

                } else if (messageEntity.toString().contains("url")) {
                    ((FileMessage) messageEntity).setFileStatus(FileMessageStatus.Downloading);
                    fileSender.download((FileMessage) messageEntity); //url
                    Logger2.debug(LOG_TAG, "acceptMessage local go:url =>" + message.toString());
                }
            }
        });
        return true;
    }


    /**
     * The message is offered before the flag check, so a worker that is already draining can still
     * pick it up. The flag is checked again under the lock so that two callers do not both start a
     * worker.
     */
    public void enqueueMessage(MessageEntity message) {
        messageQueue.offer(message);

        if (!sending) {
            synchronized (this) {
                if (!sending) {
                    sending = true;
                    ThreadPool.execute2(new SendWorker());
                }
            }
        }
    }

    public void enqueueFileMessage(FileMessage fileMessage) {
        // Takes the same queue path as enqueueMessage; file messages get no extra handling here.
        enqueueMessage(fileMessage);
    }


    /**
     * Pushes queued messages one at a time in FIFO order until the queue is empty, then clears the
     * flag so the next enqueue starts a new worker.
     */
    class SendWorker implements Runnable {
        @Override
        public void run() {
            sending = true;

            while (!messageQueue.isEmpty()) {
                MessageEntity message = messageQueue.poll();
                pushToServer(message);
            }

            sending = false;
        }
    }


    /**
     * The whole entity is sent as {"message": …} under the "push" action. If toJSON fails, an
     * empty object is sent. The message then joins pendingMessages if absent and is tracked for
     * the timeout.
     */
    private void pushToServer(MessageEntity message) {
        Logger2.debug(LOG_TAG, "message:" + message.toJSON());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", message.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ConnectionManager.getInstance().send(LOG_TAG, "push", jsonObject);

        if (!pendingMessages.containsKey(message.getSerialNumber())) {
            pendingMessages.put(message.getSerialNumber(), message);
        }

        trackSending(message.getSerialNumber(), message);
        Logger2.debug(LOG_TAG, "sendMessage:success");
    }


    /**
     * Records the message as awaiting its ack and starts a TimeoutChecker if none is running,
     * using the same double check under the lock as enqueueMessage.
     */
    public void trackSending(long sn, MessageEntity message) {
        sendingMessages.put(sn, message);

        if (!checkingTimeout) {
            synchronized (this) {
                if (!checkingTimeout) {
                    checkingTimeout = true;
                    lastTimeoutCheck = System.currentTimeMillis();
                    ThreadPool.execute2(new TimeoutChecker());
                }
            }
        }
    }


    /**
     * Keeps running while any message is tracked and calls checkTimeouts whenever more than
     * timeoutCheckInterval has passed since the last pass. It stops once sendingMessages is empty,
     * and trackSending starts a new one on the next push.
     */
    class TimeoutChecker implements Runnable {

        @Override
        public void run() {
            checkingTimeout = true;

            while (sendingMessages.size() > 0) {
                long current = System.currentTimeMillis();
                if ((current - lastTimeoutCheck > timeoutCheckInterval)) {
                    lastTimeoutCheck = current;

                    checkTimeouts();
                }
            }

            checkingTimeout = false;
        }
    }

    /**
     * A message fails only when strictly more than messageTimeout has passed since its send
     * timestamp. Sent at t, it fails at the first pass after t + 180000; at exactly t + 180000 it
     * stays tracked. The failure is saved and removed from both maps, and MessageTimeout is
     * posted.
     */
    private void checkTimeouts() {
        for (Iterator<ConcurrentHashMap.Entry<Long, MessageEntity>> it =
             sendingMessages.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, MessageEntity> p = it.next();
            Logger2.debug("checkMessageIsTimeOut:---");
            final MessageEntity entity = p.getValue();
            if (Clock.now() - entity.getSendTimestamp() > messageTimeout) {

                entity.setStatus(MessageStatus.Failed);
                saveMessage(entity);

                it.remove();
                pendingMessages.remove(entity.getSerialNumber());

                untrackSending(entity.getSerialNumber());

                // 发送超时通知
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < listeners.size(); ++i) {
                            listeners.get(i).onMessageFailed(entity,
                                    new CubeError(CubeErrorCode.MessageTimeout.code, CubeErrorCode.MessageTimeout.message));
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs only when automatic resend is enabled in the engine config. The send timestamps are not
     * refreshed, so a message first sent two minutes ago fails at the first check after its third
     * minute even if this re-push has not been acked.
     */
    public void resendFailedMessages() {
        Logger2.debug(LOG_TAG, "autoSendFailedMessage==>");
        if (!CubeEngine.getInstance().getCubeConfig().isAutoSendFailedMsg()) {
            return;
        }
        // 查询待发送消息
        String cubeId = CubeEngine.getInstance().getSession().user.cubeId != null ?
                CubeEngine.getInstance().getSession().user.cubeId : SpUtil.getCubeId();
        // Only records still marked Sending and newer than now − messageTimeout come back, so
        // older ones are not retried.
        List<Message> msgs = queryPendingMessages(cubeId);
        if (msgs != null && msgs.size() > 0) {
            // The in-memory pending map is replaced only when the query finds something; otherwise
            // the entries gathered from 401 acks are resent.
            pendingMessages.clear();
            for (Message msg : msgs) {
                MessageEntity entity = msg.getMessageEntity();
                if (entity != null) {
                    pendingMessages.put(entity.getSerialNumber(), entity);
                }
            }
        }
        // 将消息由待发=》发送
        if (pendingMessages.size() > 0) {
            Logger2.debug(LOG_TAG, "autoSendFailedMessage:");
            // ConcurrentHashMap allows removal during this iteration; each entry is queued and
            // then dropped from pending, and pushToServer adds it back when it is pushed.
            for (Map.Entry<Long, MessageEntity> p : pendingMessages.entrySet()) {
                enqueueMessage(p.getValue());
                pendingMessages.remove(p.getKey());
            }
        }
    }

    public void untrackSending(long sn) {
        // Only sendingMessages is touched; pendingMessages keeps any entry for this sn.
        sendingMessages.remove(sn);
    }

    private Message queryMessage(long sn) {
        // Callers treat a null result as "no record for this serial number".
        return RoomDatabaseFactory.getMessageDao().queryMessage(sn);
    }

    private List<Message> queryMessages(List<Long> sns) {
        return RoomDatabaseFactory.getMessageDao().queryMessages(sns);
    }

    private List<Message> queryMessagesSince(String cubeId, long timestamp) {
        return RoomDatabaseFactory.getMessageDao().queryMessages(cubeId, timestamp, false);
    }

    private List<Message> queryPendingMessages(String cubeId) {
        // Selects records in the Sending state whose time falls within the last messageTimeout,
        // for the given cube id.
        return RoomDatabaseFactory.getMessageDao()
                .queryMessages(cubeId, MessageStatus.Sending.status, Clock.now() - messageTimeout);
    }

    private void deleteMessageRecord(long messageSN) {
        RoomDatabaseFactory.getMessageDao().delete(messageSN);
    }

    private void saveMessageRecord(Message message) {
        RoomDatabaseFactory.getMessageDao().saveOrUpdate(message);
    }

    private void saveMessageRecords(List<Message> messages) {
        RoomDatabaseFactory.getMessageDao().saveOrUpdate(messages);
    }

}
