/*
 * Reconciles locally stored offline messages with the server over HTTP for one time window.
 * syncMessageHttp compares local and remote lists of serial numbers (sn) with timestamps. It
 * downloads messages that are new or changed remotely and deletes local ones the server no longer
 * lists, apart from unsent ones. Downloaded batches go through handleMessage, which stores them,
 * refreshes recent sessions and reports them to listeners. Listener callbacks are posted to the
 * main thread, and the engine state is BUSY during the run and READY afterwards.
 */
package cube.data.sync;

import cube.core.CollectionUtil;
import cube.core.CubeEngineImpl;
import cube.core.ListPartitioner;
import cube.core.ListUtils;
import cube.core.Logger2;
import cube.core.MainThreadExecutor;
import cube.core.MessageServiceImpl;
import cube.core.NetworkUtils;
import cube.core.RecentSessionServiceImpl;
import cube.core.SpUtil;
import cube.data.api.ApiFactory;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.Message;
import cube.data.model.db.RecentSession;
import cube.data.model.mapper.MessageMapper;
import cube.data.model.reponse.MessageListData;
import cube.data.model.reponse.MessageSnListData;
import cube.data.repository.CubeRepository;
import cube.service.CubeEngine;
import cube.service.common.CubeState;
import cube.service.common.model.CubeError;
import cube.service.message.MessageListener;
import cube.service.message.MessageStatus;
import cube.service.message.SessionType;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.ReceiptMessage;
import cube.utils.GsonUtil;

import java.util.ArrayList;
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
 * 同步离线消息 HTTP方式
 */
public class SyncMessageHttp {

    private final static String TAG = SyncMessageHttp.class.getSimpleName();
    private static SyncMessageHttp instance = new SyncMessageHttp();

    private SyncMessageHttp() {

    }

    public static SyncMessageHttp getInstance() {
        return instance;
    }

    public void syncMessageHttp(long startTime, long endTime) {
        Logger2.trace(TAG, "开始");
        // Without a network this returns before the try, so there is no state change, no callbacks
        // and no ApiLog write, and the next unforced request is not throttled.
        if (!NetworkUtils.isNetworkConnected(CubeEngine.getInstance().getContext())) {
            return;
        }
        try {
            //设置服务状态为忙碌状态
            ((CubeEngineImpl) (CubeEngine.getInstance())).setState(CubeState.BUSY);
            //开始同步回调
            startSync();
            MessageSnListData local = CubeRepository.getInstance().queryMessageIdListFromLocal(startTime, endTime);
            Logger2.trace(TAG, "本地查询");
            // Both queries run before any comparison; a failure in either one goes to the catch
            // block.
            MessageSnListData remote = CubeRepository.getInstance().queryMessageIdListFromRemote(startTime, endTime);
            Logger2.trace(TAG, "远程查询");
            List<MessageSnListData.MessageSn> localMessages = new ArrayList<>(local.messages);
            List<MessageSnListData.MessageSn> remoteMessages = new ArrayList<>();

            //去除远程列表中重复的sn，保留时间戳较新的一条
            //Map的key用sn来存储
            Map<Long, MessageSnListData.MessageSn> snMap = new HashMap<>();
            // Duplicate sns in the remote list collapse to the entry with the larger timestamp,
            // and on a tie the first one seen stays. Example: sn 7 at 100 followed by sn 7 at 150
            // keeps the entry at 150.
            if (CollectionUtil.isNotEmpty(remote.messages)) {
                for (MessageSnListData.MessageSn messageSn : remote.messages) {
                    long sn = messageSn.sn;
                    if (!snMap.containsKey(sn)) {
                        snMap.put(sn, messageSn);
                    } else {
                        if (snMap.get(sn).timestamp < messageSn.timestamp) {
                            snMap.put(sn, messageSn);
                        }
                        Logger2.warn("sns 列表存在重复sn:" + sn);
                    }
                }
                remoteMessages.addAll(snMap.values());
            }

            // When the lists match there is nothing to download or delete; the finally block still
            // runs after this return.
            if (localMessages.size() == remoteMessages.size() && ListUtils.isEqual(localMessages, remoteMessages)) {
                syncEnd();
                return;
            }
            // result starts as every remote entry. Matches found locally are removed below, which
            // leaves the remote-only sns, and then sns whose timestamps differ are appended.
            // Example: local {1@10, 2@20, 3@30} and remote {2@20, 3@35, 4@40} give result sns {4,
            // 3} and localDelete {1}.
            List<MessageSnListData.MessageSn> result = new LinkedList<>(remoteMessages);
            List<MessageSnListData.MessageSn> localUpdate = new ArrayList<>();
            List<MessageSnListData.MessageSn> localDelete = new ArrayList<>();
            if (CollectionUtil.isNotEmpty(localMessages)) {
                //找到存在的消息
                for (MessageSnListData.MessageSn messageSn : localMessages) {
                    //本地保存的SN列表在远程存在
                    if (snMap.containsKey(messageSn.sn)) {
                        // For a local sn that is also on the server, the remote entry is taken out
                        // of result. If the timestamps differ, the local entry is queued for
                        // update; only its sn is used later, so it does not matter which side's
                        // timestamp is kept.
                        MessageSnListData.MessageSn sn = snMap.get(messageSn.sn);
                        //加入剔除
                        result.remove(sn);
                        //消息在本地存在，远程也存在，远程的时间和本地时间不一致需要更新
                        if (sn.timestamp != messageSn.timestamp) {
                            //更新
                            localUpdate.add(messageSn);
                        }
                    } else {
                        //需要删除
                        localDelete.add(messageSn);
                    }
                }
            }

            //得到了需要更新的消息id列表
            result.addAll(localUpdate);

            // Downloading runs before deleting, so an exception while fetching also skips this
            // run's deletions.
            if (!result.isEmpty()) {
                Logger2.trace(TAG, "下载或更新消息");
                //根据sn号查询消息，然后入库
                queryMessageSync(result);
            }

            if (!localDelete.isEmpty()) {
                Logger2.trace(TAG, "删除本地消息");
                List<Long> sns = new ArrayList<>();
                for (MessageSnListData.MessageSn sn : localDelete) {
                    sns.add(sn.sn);
                }
                //查询数据库中存在的数据
                List<Message> messages = RoomDatabaseFactory.getMessageDao().queryMessageList(sns);
                // Rows in Failed or Sending state are dropped from the list before deleting, so
                // unsent local messages survive even though the server does not list them.
                if (CollectionUtil.isNotEmpty(messages)) {
                    Iterator<Message> it = messages.iterator();
                    while (it.hasNext()) {
                        Message msg = it.next();
                        //发送失败和发送中的消息移除掉
                        if (msg.status == MessageStatus.Failed.status || msg.status == MessageStatus.Sending.status) {
                            it.remove();
                        }
                    }
                    RoomDatabaseFactory.getMessageDao().delete(messages);
                }
            }

        } catch (Exception e) {
            // Any exception ends the run here and is reported to listeners as a failure.
            Logger2.log("查询远程消息错误：", e);
            syncFailed(e.getMessage());
        } finally {
            //结束同步
            ((CubeEngineImpl) (CubeEngine.getInstance())).setState(CubeState.READY);
            // The finally block runs on every path past the network check, including the early
            // return and failures. State therefore goes back to READY and the ApiLog timestamp is
            // refreshed each time.
            syncEnd();
            //保存数据同步的标志
            SyncDataWorker.getInstance().saveApiLog(SyncDataApiKey.OFFLINE_MESSAGE);
            Logger2.trace(TAG);
        }
    }

    /**
     * 根据sn列表查询消息
     */
    private void queryMessageSync(List<MessageSnListData.MessageSn> result) throws Exception {
        List<Long> sns = new ArrayList<>();
        for (MessageSnListData.MessageSn messageSn : result) {
            sns.add(messageSn.sn);
        }
        //每次查询400条消息
        List<List<Long>> allLists = ListPartitioner.partition(sns, 400);
        for (List<Long> list : allLists) {
            MessageListData messageList = ApiFactory.getInstance().queryMessagesById(list);
            Logger2.trace(TAG, "获取到消息数据");
            if (messageList.data == null)
                continue;
            //入库
            handleMessage(messageList.data);
        }
    }

    /**
     * 入库
     */
    private synchronized void handleMessage(List<Object> data) throws JSONException {
        JSONArray jsonArray = GsonUtil.toJSONArray(data);
        // The TreeMap is keyed by sn, so messages are stored and reported in ascending sn order.
        // Duplicate sns keep the entry with the newer timestamp, as in the remote list step.
        Map<Long, MessageEntity> map = new TreeMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            MessageEntity message = MessageMapper.convertToMessageEntity(jsonObject);
            // Null results, sns of zero or below and receipt messages are never stored.
            if (message != null && message.getSerialNumber() > 0 && !(message instanceof ReceiptMessage)) {
                long sn = message.getSerialNumber();
                if (!map.containsKey(sn)) {
                    map.put(sn, message);
                } else {
                    //重复的sn
                    if (map.get(sn).getTimestamp() < message.getTimestamp()) {
                        map.put(sn, message);
                    }
                    Logger2.warn("存在重复sn消息 sn:" + sn + " old message:" + map.get(sn).toString()
                            + " new message:" + message.toString());
                }
            }
        }
        // A batch with nothing left after filtering causes no database write and no syncing
        // callback.
        if (map.values().size() == 0) {
            return;
        }

        List<MessageEntity> messageList = new ArrayList<>();
        List<Message> databaseList = new ArrayList<>();
        //查询好的消息增加到消息队列中
        messageList.addAll(map.values());
        int batchCount = messageList.size();

        for (int i = 0; i < batchCount; i++) {
            MessageEntity messageBean = messageList.get(i);
            //加入数据库列表
            Message messageDatabase = new Message(messageBean, messageBean.getStatus().status);
            databaseList.add(messageDatabase);
        }

        // Messages are saved before handleRecentSession runs, so its unread-count query reads the
        // database after this batch is written.
        RoomDatabaseFactory.getMessageDao().saveOrUpdate(databaseList);

        //处理最近联系人
        handleRecentSession(messageList);

        // Listeners get one map entry, keyed by the current user's cubeId, holding the whole
        // batch.
        HashMap<String, List<MessageEntity>> hashMap = new HashMap<>();
        //同步的类型为当前的CubeId
        hashMap.put(CubeEngine.getInstance().getSession().user.cubeId, messageList);
        //同步信息
        syncing(hashMap);
        Logger2.trace(TAG, "入库完成");
    }


    /**
     * 处理最近联系人
     */
    private void handleRecentSession(List<MessageEntity> messageList) {
        // Each message is grouped by its peer: the group id for group messages, the receiver for
        // messages this user sent, and the sender otherwise. Each peer keeps only its newest
        // message.
        Map<String, MessageEntity> hashMap = new TreeMap<>();
        //按会话取时间戳最新的一条消息
        for (MessageEntity messageEntity : messageList) {
            String peerId;
            if (messageEntity.isGroupMessage()) {
                peerId = messageEntity.getGroupId();
            } else {
                if (messageEntity.isSendMessage()) {
                    peerId = messageEntity.getReceiver().getCubeId();
                }
                else {
                    peerId = messageEntity.getSender().getCubeId();
                }
            }
            if (!hashMap.containsKey(peerId)) {
                hashMap.put(peerId, messageEntity);
            } else {
                if (hashMap.get(peerId).getTimestamp() < messageEntity.getTimestamp()) {
                    hashMap.put(peerId, messageEntity);
                }
            }
        }

        List<RecentSession> recentSessionList = new ArrayList<>();
        for (Map.Entry<String, MessageEntity> messageEntityEntry : hashMap.entrySet()) {
            RecentSession recentSession = RoomDatabaseFactory.getRecentSessionDao().queryRecentSession(messageEntityEntry.getKey());
            MessageEntity messageEntity = messageEntityEntry.getValue();
            // A session is written only when none exists or the stored one is older than the
            // newest message, so a batch of older messages leaves the session untouched. A
            // receipted message sets the unread count to 0; otherwise the DAO counts the unread
            // messages.
            if (recentSession == null || recentSession.time < messageEntity.getTimestamp()) {
                RecentSession recentSession2 = new RecentSession(messageEntity, messageEntity.isGroupMessage() ? SessionType.Group : SessionType.P2P);
                recentSession2.unreadCount = messageEntity.isReceipted() ? 0 : RoomDatabaseFactory.getMessageDao().queryUnreadNumber(messageEntityEntry.getKey(), SpUtil.getCubeId(), false);
                recentSessionList.add(recentSession2);
            }
        }

        // Listeners are notified only when at least one session changed.
        if (!recentSessionList.isEmpty()) {
            RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(recentSessionList);
            ((RecentSessionServiceImpl) CubeEngine.getInstance().getRecentSessionService()).notifyRecentSessionChanged(recentSessionList);
        }
    }

    private void startSync() {
        // The listener list is read on the calling thread and iterated later on the main thread,
        // so the callbacks may run after this method returns.
        final List<MessageListener> listeners = ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).getListeners();
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onMessageSyncBegin();
                }
            }
        });

        Logger2.log("同步历史消息 ===》 开始");
    }

    private void syncing(HashMap<String, List<MessageEntity>> map) {
        final List<MessageListener> listeners = ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).getListeners();
        final HashMap<String, List<MessageEntity>> conversation = map;
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onMessagesSyncing(conversation);
                }
            }
        });

        Logger2.log("同步历史消息 ===》 同步中...");
    }

    private void syncEnd() {
        final List<MessageListener> listeners = ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).getListeners();
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onMessageSyncEnd();
                }
            }
        });

        Logger2.log("同步历史消息 ===》 结束");
    }

    private void syncFailed(final String desc) {
        final List<MessageListener> listeners = ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).getListeners();
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    // Failures are reported through onMessageFailed with a null message and a
                    // CubeError of code 0 carrying the exception message.
                    listeners.get(i).onMessageFailed(null, new CubeError(0, desc));
                }
            }
        });

        Logger2.log("同步历史消息 ===》 失败:" + desc);
    }

}
