/*
 * Synchronizes message history for a time window between the server and the local Room database,
 * and keeps all of its state in one shared instance. syncMessage starts a run and sends
 * MESSAGE_SYNC requests for pages of serial-number (sn) snapshots. messageSyncAck gathers those
 * pages and, on the last one, compares the server sns with local rows, deletes local extras and
 * sends MESSAGE_PULL requests in batches. messagePullAck stores each pulled batch, refreshes
 * recent sessions and tells listeners. When every planned batch has finished, or a pull reply
 * fails, syncEnd resets the counters and clears isSyncing.
 */
package cube.data.sync;

import android.text.TextUtils;

import cube.core.CollectionUtil;
import cube.core.ConnectionManager;
import cube.core.CubeEngineImpl;
import cube.core.ListPartitioner;
import cube.core.ListUtils;
import cube.core.Logger2;
import cube.core.MainThreadExecutor;
import cube.core.MessageCommands;
import cube.core.MessageServiceImpl;
import cube.core.NetworkUtils;
import cube.core.RecentSessionServiceImpl;
import cube.core.SpUtil;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.Message;
import cube.data.model.db.RecentSession;
import cube.data.model.mapper.MessageMapper;
import cube.service.CubeEngine;
import cube.service.common.CubeState;
import cube.service.common.model.CubeError;
import cube.service.message.MessageListener;
import cube.service.message.MessageStatus;
import cube.service.message.SessionType;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.MessagePullData;
import cube.service.message.model.MessageSyncData;
import cube.service.message.model.ReceiptMessage;
import cube.utils.GsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步消息模块
 */
public class SyncMessageTcp {
    private final static String TAG = SyncMessageTcp.class.getSimpleName();
    /**
     * The single instance that every caller uses; the paging, counting and isSyncing fields below
     * belong to it, so only one sync runs at a time.
     */
    private static SyncMessageTcp instance = new SyncMessageTcp();
    // 数据缓存 暂时放在内存
    private List<MessageSyncData.SnsEntity> sns = new ArrayList<>();//用snapshot推送 顺序

    // 数据来源拉取消息数量 等于 sns列表
    private int mSnCount = 1000;
    // 网路请求 一个pull接口拉取消息的数量
    private int mMessageCount = 480;
    /**
     * Page index for sn requests; it starts at 1, goes up by one after each full page and is set
     * back to 1 by syncEnd.
     */
    private int mOffset = 1;  // 页码
    /**
     * since and until are kept so that follow-up sn pages and the local database query use the
     * same window as the first request.
     */
    private long mSince = 0;
    private long mUntil = 0;
    /**
     * Set to the number of pull batches before any pull is sent, so pull replies can be counted
     * against it.
     */
    private int mPlanPullNum = 0;//计划拉取数量
    /**
     * Goes up once for each batch whose final reply page has arrived; the run ends when it reaches
     * mPlanPullNum.
     */
    private int mActualPullNum = 0;//实际拉取数量
    /**
     * Set by syncMessage and cleared only at the end of syncEnd; while it is true, new syncMessage
     * calls return without doing anything.
     */
    private boolean isSyncing = false;


    private SyncMessageTcp() {

    }

    public static SyncMessageTcp getInstance() {
        return instance;
    }

    /**
     * Returns without a trace when the network is down and logs and returns when a sync is already
     * running; otherwise it stores the window, marks the engine BUSY, tells listeners the sync has
     * begun and requests the first sn page.
     */
    public void syncMessage(String chartId, long since, long until) {
        if (!NetworkUtils
                .isNetworkAvailable(CubeEngine.getInstance().getContext())) {
            return;
        }
        if (isSyncing) {// 正在同步中,不再重复同步
            Logger2.error("isSyncing");
            return;
        }
        mSince = since;
        mUntil = until;
        isSyncing = true;
        Logger2.info(TAG, "开始");
        ((CubeEngineImpl) CubeEngine.getInstance()).setState(CubeState.BUSY);
        startSync();
        // mOffset is 1 here, from its initial value or from the last syncEnd; chartId is sent only
        // in this first request, because follow-up pages pass null.
        messageSync(chartId, since, until, mOffset, mSnCount);
    }

    /**
     * 请求sn列表
     */
    private void messageSync(String chartId, long since, long until, int offset, int count) {
        Logger2.info(TAG, "messageSync");
        // An empty chartId is left out of the payload; a JSONException is logged, and the payload
        // is still sent with whatever fields were added.
        JSONObject data = new JSONObject();
        try {
            if (!TextUtils.isEmpty(chartId)) {
                data.put("chartId", chartId);
            }
            data.put("since", since);
            data.put("until", until);
            data.put("offset", offset);
            data.put("count", count);
        } catch (JSONException e) {
            Logger2.error(e);
        }
        ConnectionManager.getInstance().send("MessageService", MessageCommands.MESSAGE_SYNC, data);
    }

    /**
     * 收到 MessageSyncAck 回调 通过sns 去通过message-pull拉取消息 接收message-pull list
     */
    public void messageSyncAck(JSONObject data) {
        Logger2.info(TAG, "messageSyncAck");
        // sns from every reply page are added to the shared list, which is cleared only in
        // syncEnd.
        MessageSyncData m = GsonUtil.toBean(data, MessageSyncData.class);
        sns.addAll(m.sns);

        // A reply can arrive in several pages; work continues only when the last page has arrived.
        if (m.pageCurrent != m.pageTotal) // 未到最后一页,等待后续分页
            return;

        // A page holding exactly mSnCount entries means more may follow, so the next offset is
        // requested; for example, 1000 entries ask for offset 2, while 999 entries start the local
        // comparison.
        if (m.page.count == mSnCount) { // 等于snCount 继续同步 分页拉取sns
            mOffset++;
            messageSync(null, mSince, mUntil, mOffset, mSnCount);
        } else { //不足snCount条为最后一页 开始进行同步本地消息
            Logger2.info(TAG, "对 sns排序1");
            // Sorts newest first; the long difference is mapped to 1, 0 or -1 instead of being
            // cast to int, so large gaps cannot overflow the result.
            Collections.sort(sns, new Comparator<MessageSyncData.SnsEntity>() {
                @Override
                public int compare(MessageSyncData.SnsEntity o1, MessageSyncData.SnsEntity o2) {
                    long time = o2.timestamp - o1.timestamp; // 降序
                    return time > 0 ? 1 : ((time == 0) ? 0 : -1);
                }
            });
            Logger2.info(TAG, "对 sns排序2");
            // Local rows for the same window, returned as sn/timestamp entries so they can be
            // compared directly with the server list.
            List<MessageSyncData.SnsEntity> localMessages = RoomDatabaseFactory.getMessageDao().queryMessagesForTcp(mSince, mUntil);
            // Sns去重
            List<MessageSyncData.SnsEntity> removeSnsArray = new ArrayList<MessageSyncData.SnsEntity>();
            Map<Long, MessageSyncData.SnsEntity> map = new HashMap<>();

            if (CollectionUtil.isNotEmpty(sns)) {
                // 去重
                Logger2.info(TAG, "对 sns去重1");
                // When an sn repeats, the entry with the later timestamp is kept and equal
                // timestamps keep the first one; for example, sn 5 at 100 and then 120 keeps 120.
                for (MessageSyncData.SnsEntity snsEntity : sns) {
                    long sn = snsEntity.sn;
                    if (!map.containsKey(sn)) {
                        map.put(sn, snsEntity);
                    } else {
                        if (map.get(sn).timestamp < snsEntity.timestamp) { // 若存在重复sn 取最新时间戳
                            map.put(sn, snsEntity);
                        }
                        Logger2.warn("sns 列表存在重复sn:" + sn);
                    }
                }
                Logger2.info(TAG, "对 sns去重2");
                // Holds the deduplicated server entries, in HashMap iteration order.
                removeSnsArray.addAll(map.values());
            }
            // When both lists have the same size and ListUtils.isEqual reports them equal, nothing
            // needs pulling and the run ends at once.
            if (localMessages.size() == removeSnsArray.size()
                    && ListUtils.isEqual(localMessages, removeSnsArray)) {
                syncEnd(); // 本地消息和服务器sn列表一致,无需pull
                return;
            } else {
                // Starts with every server entry; each one also found locally is removed, which
                // leaves the sns that exist only on the server.
                List<MessageSyncData.SnsEntity> notexist = new LinkedList<>(removeSnsArray);
                List<MessageSyncData.SnsEntity> mayNeedUpdateSns = new LinkedList<>();
                List<MessageSyncData.SnsEntity> localRemove = new LinkedList<>();
                if (CollectionUtil.isNotEmpty(localMessages)) {
                    for (MessageSyncData.SnsEntity message : localMessages) {
                        if (map.containsKey(message.sn)) {
                            MessageSyncData.SnsEntity snsEntity = map.get(message.sn);
                            notexist.remove(snsEntity);
                            // Same sn with a different timestamp means the local copy may be
                            // stale, so that sn is pulled again.
                            if (snsEntity.timestamp != message.timestamp)
                                mayNeedUpdateSns.add(message);
                        } else {//数据库多余出来的消息,从本地删除
                            // A local sn that the server no longer lists is marked for deletion.
                            localRemove.add(message);
                        }
                    }
                }

                notexist.addAll(mayNeedUpdateSns);
                if (!notexist.isEmpty()) {
                    List<Long> snList = new ArrayList();
                    for (MessageSyncData.SnsEntity sns : notexist) {
                        snList.add(sns.sn);
                    }
                    // Splits the sns into batches of up to mMessageCount; with 480 per batch, 1000
                    // sns give 3 pulls and mPlanPullNum becomes 3.
                    List<List<Long>> partition = ListPartitioner.partition(snList, mMessageCount); // 每次拉取的消息条数
                    mPlanPullNum = partition.size();
                    Logger2.info(TAG, "准备拉取消息1");
                    for (List<Long> longs : partition) { // 拉取消息分页
                        messagePull(longs);
                    }
                    Logger2.info(TAG, "准备拉取消息2");
                } else {
                    // The run can end here, but the deletion of local extras below still takes
                    // place.
                    syncEnd(); // 本地消息和服务器sn列表一致,无需pull
                }
                if (!localRemove.isEmpty()) {
                    List<Long> snList = new ArrayList();
                    for (MessageSyncData.SnsEntity sns : localRemove) { // 删除本地多余出的消息 下次进行重新拉取
                        snList.add(sns.sn);
                    }
                    List<Message> dbMessages = RoomDatabaseFactory.getMessageDao().queryMessageList(snList);
                    if (CollectionUtil.isNotEmpty(dbMessages)) {
                        // 发送失败和发送中的消息保留
                        for (Iterator<Message> iterator = dbMessages.iterator(); iterator.hasNext(); ) {
                            Message message = iterator.next();
                            // Failed and still-sending messages are kept, because they exist only
                            // on this device and would otherwise be lost.
                            if (message.status == MessageStatus.Failed.status || message.status == MessageStatus.Sending.status) {
                                iterator.remove();
                            }
                        }
                        RoomDatabaseFactory.getMessageDao().delete(dbMessages);
                    }

                }
            }
        }
    }

    /**
     * 拉取消息体
     */
    private void messagePull(List<Long> sns) {
        // Sends one batch of sns as a JSON array; a JSONException is logged and the request is
        // still sent.
        JSONObject data = new JSONObject();
        try {
            data.put("sns", new JSONArray(sns));
        } catch (JSONException e) {
            Logger2.error(e);
        }
        ConnectionManager.getInstance().send("MessageService", MessageCommands.MESSAGE_PULL, data);
    }

    /**
     * Groups messages by peer (group id for group messages, receiver for sent ones, sender for
     * received ones) and keeps the newest message per peer as that peer's session.
     */
    private void handleRecentSession(List<MessageEntity> messages) {
        // 每条消息为一个会话 最终对其进行过滤取最新消息
        Map<String, MessageEntity> mutableMap = new TreeMap<>();
        for (MessageEntity msg : messages) {

            String cubeId = null;
            if (msg.isGroupMessage()) {
                cubeId = msg.getGroupId();
            } else if (msg.isSendMessage()) {
                cubeId = msg.getReceiver().getCubeId();
            } else {
                cubeId = msg.getSender().getCubeId();
            }
            // On equal timestamps the first message seen is kept.
            if (!mutableMap.containsKey(cubeId)) {
                mutableMap.put(cubeId, msg);
            } else {
                MessageEntity oldMessage = mutableMap.get(cubeId);
                if (oldMessage.getTimestamp() < msg.getTimestamp()) {
                    mutableMap.put(cubeId, msg);
                }
            }
        }


        // 下面的循环 message的cubeId是session的主键, 同一个主键的session ，旧的session会被新的session直接替换。
        List<RecentSession> recentSessions = new ArrayList<>();
        for (Map.Entry<String, MessageEntity> entry : mutableMap.entrySet()) {
            // 会话最新消息
            RecentSession oldRecent = RoomDatabaseFactory.getRecentSessionDao()
                    .queryRecentSession(entry.getKey());
            MessageEntity message = entry.getValue();
            // A session already stored with the same or a newer time is left alone, so an older
            // pulled batch cannot overwrite it.
            if (oldRecent != null && oldRecent.time >= message.getTimestamp())
                continue;
            RecentSession session = new RecentSession(message,
                    message.isGroupMessage() ? SessionType.Group : SessionType.P2P);
            // A receipted latest message means nothing is unread; otherwise the unread count is
            // read from the database for this peer and the current user.
            if (message.isReceipted()) {
                session.unreadCount = 0;
            }else{
                session.unreadCount = RoomDatabaseFactory.getMessageDao().queryUnreadNumber(entry.getKey(), SpUtil.getCubeId(), false);
            }
            recentSessions.add(session);
        }
        // The database is written and listeners are told only when at least one session changed.
        if (!recentSessions.isEmpty()) {
            // 写入recent message数据库
            RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(recentSessions);
            ((RecentSessionServiceImpl) CubeEngine.getInstance().getRecentSessionService()).notifyRecentSessionChanged(recentSessions);
        }
    }

    /**
     * message-pull 推送消息
     */
    public void messagePullAck(JSONObject data) {
        try {
            Logger2.info(TAG, "messagePullAck");
            // A null parse result is thrown as an exception, so it takes the same failure path as
            // bad JSON.
            MessagePullData m = GsonUtil.toBean(data, MessagePullData.class);
            if (m == null) throw new JSONException("message-pull data is null");
            JSONArray messages = GsonUtil.toJSONArray(m.messages);

            /** 消息队列 */
            Map<Long, MessageEntity> msgMap = new TreeMap<>();
            // Skips null messages, messages with no positive sn and receipt messages, and keeps
            // the later timestamp when an sn repeats; TreeMap keeps the batch in ascending sn
            // order.
            for (int i = 0, length = messages.length(); i < length; i++) {
                MessageEntity msg = MessageMapper
                        .convertToMessageEntity(messages.getJSONObject(i));
                // 过滤无效消息和回执消息
                if (msg == null || msg.getSerialNumber() <= 0 || msg instanceof ReceiptMessage)
                    continue;

                long sn = msg.getSerialNumber();

                if (!msgMap.containsKey(sn)) {
                    msgMap.put(sn, msg);
                } else {
                    MessageEntity oldMessage = msgMap.get(sn);
                    if (oldMessage.getTimestamp() < msg.getTimestamp()) { // 若存在重复sn 取最新时间戳
                        msgMap.put(sn, msg);
                    }
                    Logger2.warn("存在重复sn消息 sn:" + sn + " old message:"
                            + msgMap.get(sn).toString() + " new message:" + msg.toString());
                }
            }

            // Saves the batch, updates recent sessions and then hands the same list to listeners,
            // keyed by the current user's cubeId.
            if (msgMap.values().size() != 0) {
                List<MessageEntity> messageList = new ArrayList<>();
                List<Message> messageDbList = new ArrayList<>();
                messageList.addAll(msgMap.values()); // 升序 sn序列确保
                int len = messageList.size();
                for (int i = 0; i < len; i++) {
                    MessageEntity standard = messageList.get(i);
                    // The database row takes its status from the entity's own status value.
                    messageDbList.add(new Message(standard, standard.getStatus().status));
                }
                RoomDatabaseFactory.getMessageDao().saveOrUpdate(messageDbList);
                handleRecentSession(messageList);
                HashMap<String, List<MessageEntity>> conversation = new HashMap<>();
                conversation.put(CubeEngine.getInstance().getSession().user.cubeId, messageList);
                syncing(conversation);
            }

            int pageTotal = m.pageTotal;
            int pageCurrent = m.pageCurrent;

            // A batch counts as done only on its final reply page; with 3 planned batches, the
            // third completed batch makes the counts equal and ends the run.
            if (pageTotal == pageCurrent) ++mActualPullNum;

            Logger2.info(TAG, "存入完毕" + mActualPullNum);

            if (mPlanPullNum == mActualPullNum) {
                Logger2.error("分次拉取完毕 次数：" + mActualPullNum);
                syncEnd();
                // Records that the offline-message sync has finished.
                SyncDataWorker.getInstance().saveApiLog(SyncDataApiKey.OFFLINE_MESSAGE);
                Logger2.info(TAG);
            }
        } catch (Exception e) {
            // Any exception reports the failure to listeners and ends the run, which resets the
            // counters and clears isSyncing.
            Logger2.error("JSON解析消息错误：", e);
            syncFailed(e.getMessage());
            syncEnd();
        }
    }


    /***
     *  通知监听者同步开始
     */
    private void startSync() {
        // The listener list is read on the calling thread, and the callbacks run on the main
        // thread.
        final List<MessageListener> messageListeners = ((MessageServiceImpl) CubeEngine
                .getInstance()
                .getMessageService()).getListeners();
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < messageListeners.size(); i++) {
                    MessageListener listener = messageListeners.get(i);
                    listener.onMessageSyncBegin();
                }
            }
        });
        Logger2.error("同步历史消息 ===》 开始");
    }

    /**
     * 通知监听者同步中的消息
     */
    private void syncing(final HashMap<String, List<MessageEntity>> conversation) {
        // Posts the conversation map to every listener on the main thread.
        final List<MessageListener> messageListeners = ((MessageServiceImpl) CubeEngine
                .getInstance()
                .getMessageService()).getListeners();
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < messageListeners.size(); i++) {
                    MessageListener listener = messageListeners.get(i);
                    listener.onMessagesSyncing(conversation);
                }
            }
        });
        Logger2.error("同步历史消息 ===》 同步中...");
    }

    /**
     * 同步完成
     */
    public void syncEnd() {
        // Resets the shared paging and counting state so the next syncMessage starts clean.
        sns.clear();
        mOffset = 1;
        mPlanPullNum = 0;
        mActualPullNum = 0;
        final List<MessageListener> messageListeners = ((MessageServiceImpl) CubeEngine
                .getInstance()
                .getMessageService()).getListeners();
        ((CubeEngineImpl) CubeEngine.getInstance()).setState(CubeState.READY);
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < messageListeners.size(); i++) {
                    MessageListener listener = messageListeners.get(i);
                    listener.onMessageSyncEnd();
                }
            }
        });
        Logger2.error("同步历史消息 ===》 结束");
        // Cleared last, so a new sync cannot start while the reset above is still under way.
        isSyncing = false;
    }


    /**
     * Reports the failure to each listener on the main thread with a null message and error code
     * 0; it changes no sync state, so callers follow it with syncEnd.
     */
    public void syncFailed(final String desc) {
        final List<MessageListener> messageListeners = ((MessageServiceImpl) CubeEngine
                .getInstance()
                .getMessageService()).getListeners();
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < messageListeners.size(); i++) {
                    MessageListener listener = messageListeners.get(i);
                    listener.onMessageFailed(null, new CubeError(0, desc));
                }
            }
        });
        Logger2.error("同步历史消息 ===》 失败:" + desc);
    }
}
