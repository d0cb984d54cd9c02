/*
 * Eagerly created singleton that fetches paged lists from the server API and keeps the local Room
 * message table in step with it. Each paged helper calls an ApiFactory method with a 1-based page
 * number and recurses with the next page, adding every page to one shared result list. The
 * recursion stops when a page comes back empty, missing or shorter than the limit.
 * queryHistoryMessage compares the local and server serial-number lists for a chat and time range,
 * downloads missing or changed messages through downloadOrUpdate, and answers from the local
 * database. Except for queryHistoryFromRemote, which answers through a Retrofit callback, the
 * remote calls return results directly and may throw IOException.
 */
package cube.data.repository;

import android.support.annotation.NonNull;

import cube.core.ListPartitioner;
import cube.core.CollectionUtil;
import cube.core.ListUtils;
import cube.core.NetworkUtils;
import cube.core.DeviceInfoProvider;
import cube.core.Logger2;
import cube.data.api.ApiFactory;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.common.DataCallback;
import cube.data.model.common.ResultData;
import cube.data.model.db.Message;
import cube.data.model.mapper.MessageMapper;
import cube.data.model.reponse.FileInfoListData;
import cube.data.model.reponse.HistoryMessageData;
import cube.data.model.reponse.MessageSnListData;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.PageInfo;
import cube.service.file.model.FileInfo;
import cube.service.message.MessageType;
import cube.service.message.model.FileMessage;
import cube.service.message.model.HistoryMessageQuery;
import cube.service.message.model.ImageMessage;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.ReceiptMessage;
import cube.service.message.model.SyncType;
import cube.service.message.model.VideoClipMessage;
import cube.service.sharedesktop.model.ShareDesktop;
import cube.service.sharedesktop.model.SyncShareDeskeTopInfo;
import cube.service.user.model.User;
import cube.utils.GsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;

public class CubeRepository {

    private static CubeRepository mInstance;

    private CubeRepository() {
    }

    static {
        // Built in the static initializer, so getInstance never returns null and needs no locking.
        mInstance = new CubeRepository();
    }

    public static CubeRepository getInstance() {
        return mInstance;
    }

    /**
     * 获取分享桌面列表
     *
     * @param cubeId 联系人或群
     */
    public List<ShareDesktop> syncShareDesktop(String cubeId, int offset, int limit) throws IOException {
        // Paging starts at page 1 and follows every page, so the list returned holds everything
        // the server lists for cubeId.
        return pageSyncShareDesktop(cubeId, 1, limit, new ArrayList<ShareDesktop>());
    }

    /**
     * 分页
     */
    private List<ShareDesktop> pageSyncShareDesktop(String cubeId, int offset, int limit, List<ShareDesktop> files) throws IOException {
        // The list is the accumulator shared by every level of the recursion, so it must not be
        // null.
        if (files == null) {
            throw new NullPointerException("files is null");
        }

        ResultData<SyncShareDeskeTopInfo> resultData = ApiFactory.getInstance().syncShareDesktop(cubeId, offset, limit);

        if(resultData!=null && resultData.data!=null){
            // 返回数据为List时，data.data
            if (!CollectionUtil.isEmpty(resultData.data.getData().getSds())) {
                files.addAll(resultData.data.getData().getSds());

                // Example with limit 20: pages of 20, 20 and 7 items take three calls and give 47
                // entries. The recursive call's return value is not needed because it appends to
                // the same list, and an empty page after a full one adds nothing and ends the
                // chain.
                if (resultData.data.getData().getSds().size() < limit) {
                    return files;
                } else {
                    // 调接口 分页
                    pageSyncShareDesktop(cubeId, offset + 1, limit, files);
                }
            }
        }

        return files;
    }


    /**
     * 查询历史消息
     * @param chatId      聊天实体ID，用户ID或群ID
     * @param offset      显示页是从1开始的
     */
    public void queryHistoryMessage(String chatId, long since, long until,int offset, int limit, CubeCallback<HistoryMessageQuery> callback) {
        try {
            // Pages are 1-based because queryHistoryFromLocal starts at (offset - 1) * limit; 0 or
            // a negative offset gets onFailed with code 0.
            if (offset <= 0) {
                callback.onFailed(new CubeError(0, "offset starting from 1"));
                return;
            }

            // Without a network the server comparison is skipped and the page comes from what is
            // already stored.
            if (!NetworkUtils.isNetworkAvailable(CubeEngine.getInstance().getContext())) {
                queryHistoryFromLocal(chatId, since, until, offset, limit, callback);
                return;
            }

            MessageSnListData populationSnListData = queryMessageIdListFromLocal(chatId, since, until);
            // Runs synchronously, paging through the server list 500 entries at a time; any
            // exception here reaches the catch below and becomes onFailed.
            MessageSnListData serverSnListData = queryMessageIdListFromRemote(chatId, since, until);

            List<MessageSnListData.MessageSn> populationMessages = new ArrayList<>(populationSnListData.messages);
            List<MessageSnListData.MessageSn> serverMessages = new ArrayList<>(serverSnListData.messages);

            //服务器返回的消息可能存在重复，去除重复的数据
            HashMap<Long, MessageSnListData.MessageSn> maps = new HashMap<>();
            boolean isSame = false;
            if (CollectionUtil.isNotEmpty(serverMessages)) {
                int messageSize = serverMessages.size();
                // Filling the map from the end of the list backwards means that, for a repeated
                // sn, the entry that appears first in the server list is the one kept.
                for (int i = messageSize - 1; i >= 0; i--) {
                    MessageSnListData.MessageSn message = serverMessages.get(i);
                    maps.put(message.sn, message);
                }
                //这两个值相等，则说明不存在重复消息，否则服务器返回的sn列表存在重复消息
                isSame = messageSize == maps.values().size();
                // Example: server sns [5, 7, 5] give 3 entries but a map of 2, so the list is
                // replaced by the map's two values, in the map's iteration order.
                if (!isSame) {
                    Logger2.w("查询服务器sn列表有重复消息：" + serverMessages);
                    serverMessages.clear();
                    serverMessages.addAll(maps.values());
                }
            }

            //本地消息与服务器消息一致时，直接查询本地
            if (populationMessages.size() == serverMessages.size() && ListUtils.isEqual(populationMessages, serverMessages)) {
                // When both lists match, nothing is downloaded and the page is served straight
                // from the database.
                queryHistoryFromLocal(chatId, since, until, offset, limit, callback);
            } else {
                // Example: server sns {1, 2, 3} and local sns {1, 2}, where sn 2 has a different
                // server timestamp, leave {3} after the loop plus sn 2 from messagesToUpdate, so
                // messages 3 and 2 are fetched and saved.
                List<MessageSnListData.MessageSn> remoteMessages = new ArrayList<>(serverMessages); //需要从服务器下载，或更新的消息列表
                List<MessageSnListData.MessageSn> messagesToUpdate = new ArrayList<>();  //需要更新的消息

                //本地消息不为空时
                if (CollectionUtil.isNotEmpty(populationMessages)) {
                    // Local entries whose sn the server did not return are neither removed nor
                    // fetched again.
                    for (MessageSnListData.MessageSn message : populationMessages) {
                        //若服务器数据中存在本地数据，则移除服务器获取的数据中相同的，剩下的即为需要下载的消息数据
                        if (maps.containsKey(message.sn)) {
                            // newMessage is the same instance that remoteMessages holds, so the
                            // remove below finds it even with identity equals.
                            MessageSnListData.MessageSn newMessage = maps.get(message.sn);
                            remoteMessages.remove(newMessage);//移除已经保存过的消息

                            //时间戳不相等，则需要更新
                            if (newMessage.timestamp != message.timestamp) {
                                // The local entry is queued, but downloadOrUpdate uses only its
                                // sn, so the server's copy of that message is what gets saved.
                                messagesToUpdate.add(message);
                            }
                        }
                    }
                }

                remoteMessages.addAll(messagesToUpdate);
                //更新或下载
                if (!remoteMessages.isEmpty()) {
                    downloadOrUpdate(remoteMessages);
                }

                // Read after downloadOrUpdate has saved its batches, so the downloaded messages
                // appear in this page.
                queryHistoryFromLocal(chatId, since, until, offset, limit, callback);
            }
        } catch (Exception e) {
            callback.onFailed(new CubeError(0, e.getMessage()));
            Logger2.e(e);
        }
    }

    /**
     * 分页
     */
    private void queryHistoryFromLocal(String chatId, long since, long until,int offset, int limit, CubeCallback<HistoryMessageQuery> callback) {
        // The whole range for the chat is loaded and then sliced in memory, so total counts every
        // stored message between since and until.
        List<Message> userMessages = RoomDatabaseFactory.getMessageDao().queryMessages(chatId, since, until);
        int total = userMessages.size();//用户消息总条数
        HistoryMessageQuery historyMessageQuery = new HistoryMessageQuery();
        PageInfo pageInfo = new PageInfo();
        pageInfo.since = since;
        pageInfo.until = until;
        pageInfo.offset = offset;
        pageInfo.count = limit;
        pageInfo.total = total;
        User chatEntity = new User(chatId);
        historyMessageQuery.page = pageInfo;
        historyMessageQuery.user = chatEntity;  //默认返回当前查询的用户消息

        // Example with limit 20: offset 2 gives position 20. With 25 stored messages the page is
        // subList(20, 25), 5 messages; with 15 stored, the position is past the end and an empty
        // list is returned.
        int position = (offset - 1) * limit;//分页起始位置
        if (position < total) {
            int itemCount = Math.min(position + limit, total);  //本地消息太少的情况
            userMessages = userMessages.subList(position, itemCount);
            List<MessageEntity> messages = new ArrayList<>();
            for (Message message : userMessages) {
                messages.add(message.getMessageEntity());
            }

            historyMessageQuery.messages = messages;
        } else {
            historyMessageQuery.messages = new ArrayList<>();
        }

        // Called synchronously on the calling thread, before this method returns.
        callback.onSucceed(historyMessageQuery);
    }

    /**
     * 下载消息或或更新消息
     * @param messages 包含最新的服务器对消息的描述
     */
    private void downloadOrUpdate(List<MessageSnListData.MessageSn> messages) throws IOException, JSONException {
        List<Long> snList = new ArrayList<>();
        for (MessageSnListData.MessageSn message : messages) {
            snList.add(message.sn);
        }

        // Each group from ListPartitioner.partition(snList, 50) becomes one queryMessagesById
        // request and one database batch.
        List<List<Long>> subList = ListPartitioner.partition(snList, 50);
        for (List<Long> snGroup : subList) {
            List data = ApiFactory.getInstance().queryMessagesById(snGroup).data;
            if (data == null) {
                // A group with no data ends the whole method, so later groups are never requested;
                // batches already saved stay in the database.
                return;
            }

            JSONArray jsonArray = GsonUtil.toJSONArray(data);
            List<Message> result = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                MessageEntity messageEntity = MessageMapper.convertToMessageEntity(jsonArray.getJSONObject(i));
                // Entries the mapper cannot convert, or whose serial number is 0 or below, are
                // dropped.
                if (messageEntity != null && messageEntity.getSerialNumber() > 0) {
                    //目前缩略图只支持图片和视频
                    if (DeviceInfoProvider.isFileMessage(messageEntity)) {
                        FileMessage fileMessage = (FileMessage) messageEntity;
                        String url = fileMessage.getUrl();
                        // Only image and video clip messages receive this thumbnail address, built
                        // by appending a fixed query string to the file URL.
                        String thumbUrl = url + "?imageView2/0/w/200/h/100";
                        if (fileMessage.getType() == MessageType.Image) {
                            ImageMessage imageMessage = (ImageMessage) fileMessage;
                            imageMessage.setThumbUrl(thumbUrl);
                        } else if (fileMessage.getType() == MessageType.VideoClip) {
                            VideoClipMessage videoClipMessage = (VideoClipMessage) fileMessage;
                            videoClipMessage.setThumbUrl(thumbUrl);
                        }
                    }
                    //消息回执不放到本地数据库
                    if (!(messageEntity instanceof ReceiptMessage)) {
                        // Receipt messages are mapped but never stored.
                        Message message = new Message(messageEntity, messageEntity.getStatus().status);
                        result.add(message);
                    }
                }
            }

            //保存或更新消息到数据库
            if (CollectionUtil.isNotEmpty(result)) {
                RoomDatabaseFactory.getMessageDao().saveOrUpdate(result);
            }
        }
    }

    /**
     * 查询历史消息
     *
     * @param offset 显示页是从1开始的
     */
    private void queryHistoryFromRemote(String chatId, long since, long until,int offset, int limit, final CubeCallback<HistoryMessageQuery> callback) {
        // Unlike the local path, the page, user and message list all come from the server
        // response, and the entries are neither filtered nor given thumbnail URLs.
        ApiFactory.getInstance().queryHistoryMessage(chatId, since, until,offset, limit, new DataCallback<ResultData<HistoryMessageData>>() {

            @Override
            public void onResponse(@NonNull Call<ResultData<HistoryMessageData>> call, @NonNull Response<ResultData<HistoryMessageData>> response) {
                try {
                    ResultData<HistoryMessageData> resultData = response.body();
                    if (resultData == null) {
                        callback.onFailed(new CubeError(0, "无历史消息数据"));
                        return;
                    }

                    // A missing state does not count as an error; only a state whose code is not
                    // 200 fails, passing on the server's code and description.
                    if (resultData.state != null && resultData.state.code != 200) {
                        callback.onFailed(new CubeError(resultData.state.code, resultData.state.desc));
                        return;
                    }

                    HistoryMessageData data = resultData.data;
                    JSONArray jsonArray = GsonUtil.toJSONArray(data.messages);
                    List<MessageEntity> messages = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        messages.add(MessageMapper.convertToMessageEntity(jsonArray.getJSONObject(i)));
                    }

                    HistoryMessageQuery historyMessageQuery = new HistoryMessageQuery();
                    historyMessageQuery.messages = messages;
                    historyMessageQuery.page = data.page;
                    historyMessageQuery.user = data.user;
                    callback.onSucceed(historyMessageQuery);
                } catch (JSONException e) {
                    callback.onFailed(new CubeError(0, e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<HistoryMessageData>> call, @NonNull Throwable t) {
                callback.onFailed(new CubeError(0, t.getMessage()));
                Logger2.e(t);
            }
        });
    }

    /**
     * 查询所有消息序列号列表
     */
    public MessageSnListData queryMessageIdListFromLocal(long since, long until) {
        MessageSnListData messageIdListData = new MessageSnListData();
        messageIdListData.page = new PageInfo();
        messageIdListData.page.since = since;
        messageIdListData.page.until = until;

        // The overload of queryMessages without a chat returns sn entries directly, for all chats
        // in the range.
        List<MessageSnListData.MessageSn> sns = RoomDatabaseFactory.getMessageDao().queryMessages(since, until);
        messageIdListData.messages = sns;
        messageIdListData.page.total = sns.size();

        return messageIdListData;
    }

    /**
     * 根据用户ID查询消息序列号列表
     */
    public MessageSnListData queryMessageIdListFromLocal(String chatId, long since, long until) {
        MessageSnListData messageIdListData = new MessageSnListData();
        messageIdListData.page = new PageInfo();
        messageIdListData.page.since = since;
        messageIdListData.page.until = until;

        List<Message> messages = RoomDatabaseFactory.getMessageDao().queryMessages(chatId, since, until);
        List<MessageSnListData.MessageSn> sns = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(messages)) {
            // Only sn and timestamp are copied, which is all queryHistoryMessage compares.
            for (Message message : messages) {
                MessageSnListData.MessageSn sn = new MessageSnListData.MessageSn();
                sn.sn = message.sn;
                sn.timestamp = message.timestamp;
                sns.add(sn);
            }
        }
        messageIdListData.messages = sns;
        messageIdListData.page.total = sns.size();

        return messageIdListData;
    }

    /**
     * 查询所有消息序列号列表
     */
    public MessageSnListData queryMessageIdListFromRemote(long since, long until) throws IOException {
        return queryMessageIdListFromRemote(null, since, until);
    }

    /**
     * 根据时间范围查询消息序列号列表，chatId 可以为空
     */
    public MessageSnListData queryMessageIdListFromRemote(String chatId, long since, long until) throws IOException {
        // Fixed page size 500, starting at page 1 with SyncType.SIMPLE. The page info is then
        // replaced, so total is the number of sns collected across every page.
        MessageSnListData messageIdListData = pageQueryMessageIdList(chatId, since, until, 1, 500, SyncType.SIMPLE.type, new MessageSnListData());
        messageIdListData.page = new PageInfo();
        messageIdListData.page.since = since;
        messageIdListData.page.until = until;
        messageIdListData.page.total = messageIdListData.messages.size();
        return messageIdListData;
    }

    /**
     * 分页查询消息序列号
     */
    private MessageSnListData pageQueryMessageIdList(String chatId, long since, long until, int offset, int limit, String syncType, MessageSnListData messageIdListData) throws IOException {
        if (messageIdListData == null) {
            throw new NullPointerException("MessageIdListData is null");
        }

        // Created here so that a fresh MessageSnListData can be passed in and still collect the
        // first page.
        if (messageIdListData.messages == null) {
            messageIdListData.messages = new ArrayList<>();
        }

        ResultData<MessageSnListData> resultData = ApiFactory.getInstance().queryMessagesByTime(chatId, since, until, offset, limit, syncType);

        // 返回数据为List时，data.data
        if (resultData != null && resultData.data != null) {
            if (!CollectionUtil.isEmpty(resultData.data.messages)) {
                messageIdListData.messages.addAll(resultData.data.messages);
                // Example with limit 500: pages of 500, 500 and 120 take three calls and give 1120
                // sns. An exact multiple such as 1000 costs one more call, which returns an empty
                // page and stops.
                if (resultData.data.messages.size() < limit) {
                    return messageIdListData;
                } else {
                    // 调接口 分页
                    pageQueryMessageIdList(chatId, since, until, offset + 1, limit, syncType, messageIdListData);
                }
            }
        }

        return messageIdListData;
    }

    /**
     * 获取文件列表
     *
     * @param parentId 目录ID
     */
    public List<FileInfo> queryListFile(String parentId, int limit) throws IOException {
        // Collects every page for parentId, starting at page 1. A limit of 0 or less makes every
        // non-empty page count as full, so paging then ends only on an empty or missing page.
        return pageListFile(parentId, 1, limit, new ArrayList<FileInfo>());
    }
    /**
     * 分页
     */
    private List<FileInfo> pageListFile(String parentId, int offset, int limit, List<FileInfo> files) throws IOException {
        if (files == null) {
            throw new NullPointerException("files is null");
        }

        ResultData<FileInfoListData> resultData = ApiFactory.getInstance().listFile(parentId, offset, limit);

        // 返回数据为List时，data.data
        if (resultData != null && resultData.data != null) {
            if (!CollectionUtil.isEmpty(resultData.data.fileInfos)) {
                files.addAll(resultData.data.fileInfos);

                if (resultData.data.fileInfos.size() < limit) {
                    return files;
                } else {
                    // 调接口 分页
                    pageListFile(parentId, offset + 1, limit, files);
                }
            }
        }

        return files;
    }

    /**
     * 根据文件名查询文件
     */
    public List<FileInfo> queryFileByKey(String key, int limit) throws IOException {
        // Follows the same paging rules as queryListFile, keyed by the search text instead of a
        // directory id.
        return pageQueryFileByKey(key, 1, limit, new ArrayList<FileInfo>());
    }

    /**
     * 根据文件名查询文件，分页
     *
     * @param key 关键字
     * @param offset 显示页是从1开始的
     */
    private List<FileInfo> pageQueryFileByKey(String key, int offset, int limit, List<FileInfo> files) throws IOException {
        if (files == null) {
            throw new NullPointerException("files is null");
        }

        ResultData<FileInfoListData> resultData = ApiFactory.getInstance().queryFileByKey(key, offset, limit);

        // 返回数据为List时，data.data
        if (resultData != null && resultData.data != null) {
            if (!CollectionUtil.isEmpty(resultData.data.fileInfos)) {
                files.addAll(resultData.data.fileInfos);

                if (resultData.data.fileInfos.size() < limit) {
                    return files;
                } else {
                    // 调接口 分页
                    pageQueryFileByKey(key, offset + 1, limit, files);
                }
            }
        }

        return files;
    }

}
