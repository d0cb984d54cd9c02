/*
 * Turns typed arguments into string-keyed parameter maps and passes them to the ApiService
 * supplied by the ApiManager singleton, one method per remote operation. Most methods add the
 * session token from SpUtil.getCubeToken; getLicense takes its token from the caller, and
 * downloadFile, queryLocation, queryTopContacts, createLiveChannel, stopPublishLive and
 * deviceRegister send none. Methods taking a Callback enqueue the call and return at once; methods
 * declared to throw IOException block on the calling thread and return the parsed body. Each list
 * is sent as one JSON string built by GsonUtil.toJson. Uploads and downloads are also kept in a
 * tag-to-call map so cancel can stop them.
 */
package cube.data.api;

import android.text.TextUtils;

import cube.core.SpUtil;
import cube.data.model.common.ResultData;
import cube.data.model.reponse.ConferenceData;
import cube.data.model.reponse.FileInfoData;
import cube.data.model.reponse.FileInfoListData;
import cube.data.model.reponse.GroupListData;
import cube.data.model.reponse.HistoryMessageData;
import cube.data.model.reponse.LicenseData;
import cube.data.model.reponse.MessageListData;
import cube.data.model.reponse.MessageSnListData;
import cube.data.model.reponse.QueryShareDeskeTopData;
import cube.data.model.reponse.RecentContactData;
import cube.data.model.reponse.WhiteBoardData;
import cube.service.CubeEngine;
import cube.service.common.model.DeviceInfo;
import cube.service.device.model.RegisterDevice;
import cube.service.group.GroupType;
import cube.service.group.model.QueryGroup;
import cube.service.setting.Setting;
import cube.service.sharedesktop.model.SyncShareDeskeTopInfo;
import cube.utils.GsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

public class ApiFactory {

    /**
     * Holds calls that can be stopped by tag: the file id for uploads and the URL for downloads.
     * Every access goes through the synchronized addCall, removeCall and cancel, which lock this
     * singleton, and an entry leaves the map only through cancel or removeCall.
     */
    private Map<String, Call> callMap = new HashMap<>();

    /**
     * Created when the class is initialized; together with the private constructor, this means
     * getInstance always returns this single object.
     */
    private static ApiFactory instance = new ApiFactory();

    private ApiFactory() {

    }

    public static ApiFactory getInstance() {
        return instance;
    }

    /**
     * Looked up on every request instead of being cached here. When ApiManager rebuilds its
     * service after a license change, the next call already uses the new base URL.
     */
    private ApiService getApiService() {
        return ApiManager.getInstance().getApiService();
    }

    public void getLicense(String appId, String appKey, String version, String lastUpdateTime,
                           String token, String url, Callback<LicenseData> callback) {
        // appid and token are always put, even when null, while appKey, version and lastUpdateTime
        // are sent only when non-empty; platform is fixed to android. The license URL is passed to
        // the service separately from the map, and the token here comes from the caller, not from
        // SpUtil.
        Map<String, String> params = new HashMap<>();
        params.put("appid", appId);
        if (!TextUtils.isEmpty(appKey)) {
            params.put("appkey", appKey);
        }
        if (!TextUtils.isEmpty(version)) {
            params.put("version", version);
        }
        if (!TextUtils.isEmpty(lastUpdateTime)) {
            params.put("lastUpdateTime", lastUpdateTime);
        }
        params.put("token", token);
        params.put("platform", "android");

        Call<LicenseData> call = getApiService().getLicense(params, url);
        call.enqueue(callback);
    }

    public void queryShareDesktopBatch(List<Long> ids, Callback<ResultData<QueryShareDeskeTopData>> callback) {
        Map<String, String> params = new HashMap<>();
        // The whole id list becomes a single JSON string under desktopIds rather than repeated
        // keys.
        params.put("desktopIds", GsonUtil.toJson(ids));
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<QueryShareDeskeTopData>> call = getApiService().queryShareDesktopBatch(params);
        call.enqueue(callback);
    }

    /**
     * Synchronous: execute blocks until the response arrives, so callers must stay off the Android
     * main thread. Network failures surface as IOException, and for a non-success HTTP status
     * Retrofit yields a null body, so the result can be null.
     */
    public ResultData<SyncShareDeskeTopInfo> syncShareDesktop(String cubeId, int offset, int limit) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("cubeId", cubeId);
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<SyncShareDeskeTopInfo>> call = getApiService().syncShareDesktop(params);
        retrofit2.Response<ResultData<SyncShareDeskeTopInfo>> response =  call.execute();
        return response.body();
    }

    public void queryHistoryMessage(String chatId, long since, long until, int offset, int count, Callback<ResultData<HistoryMessageData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("chatId", chatId);
        // Time bounds and paging values are all converted to decimal strings because the map holds
        // only strings.
        params.put("since", String.valueOf(since));
        params.put("until", String.valueOf(until));
        params.put("offset", String.valueOf(offset));
        params.put("count", String.valueOf(count));
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<HistoryMessageData>> call = getApiService().queryHistoryMessage(params);
        call.enqueue(callback);

    }

    public ResultData<MessageSnListData> queryMessagesByTime(String chatId, long since, long until, int offset, int count, String synctype) throws IOException {
        Map<String, String> params = new HashMap<>();
        // chatId is dropped from the map when null or empty, whereas syncType is put
        // unconditionally, even when null.
        if (!TextUtils.isEmpty(chatId)) {
            params.put("chatId", chatId);
        }
        params.put("since", String.valueOf(since));
        params.put("until", String.valueOf(until));
        params.put("offset", String.valueOf(offset));
        params.put("count", String.valueOf(count));
        params.put("syncType", synctype);
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<MessageSnListData>> call = getApiService().queryMessagesByTime(params);
        // Blocks like syncShareDesktop; the body is null when the server answers with a
        // non-success status.
        retrofit2.Response<ResultData<MessageSnListData>> response =  call.execute();
        return response.body();

    }

    /**
     * Blocking counterpart of the Callback overload below; both send the message serial numbers as
     * one JSON string under sns.
     */
    public MessageListData queryMessagesById(List<Long> sns) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("sns", GsonUtil.toJson(sns));
        params.put("token", SpUtil.getCubeToken());
        Call<MessageListData> call = getApiService().queryMessagesById(params);
        retrofit2.Response<MessageListData> response =  call.execute();
        return response.body();

    }

    public void queryMessagesById(List<Long> sns, Callback<MessageListData> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("sns", GsonUtil.toJson(sns));
        params.put("token", SpUtil.getCubeToken());
        Call<MessageListData> call = getApiService().queryMessagesById(params);
        call.enqueue(callback);

    }

    /**
     * Pages with offset and limit for the given cubeId. The reply is parsed straight into
     * QueryGroup rather than a ResultData wrapper.
     */
    public void queryGroupsByPage(String cubeId, int offset, int limit, Callback<QueryGroup> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("cubeId", cubeId);
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));
        params.put("token", SpUtil.getCubeToken());
        Call<QueryGroup> call = getApiService().queryGroupsByPage(params);
        call.enqueue(callback);
    }

    public void queryGroupsById(List<String> groupIds, Callback<ResultData<GroupListData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("groupIds", GsonUtil.toJson(groupIds));
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<GroupListData>> call = getApiService().queryGroupsById(params);
        call.enqueue(callback);
    }

    public void queryConferenceById(String conferenceId, Callback<ResponseBody> callback) {
        Map<String, String> params = new HashMap<>();
        // The conference id is sent under the groupId key. The reply reaches the callback as a raw
        // ResponseBody, which the caller must read and close.
        params.put("groupId", conferenceId);
        params.put("token", SpUtil.getCubeToken());
        Call<ResponseBody> call = getApiService().queryConferencesById(params);
        call.enqueue(callback);
    }

    public void queryConferenceGroupId(List<String> groupIds, List<GroupType> type, Callback<ResultData<ConferenceData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("groupIds", GsonUtil.toJson(groupIds));
        params.put("token", SpUtil.getCubeToken());
        params.put("conferenceType", GsonUtil.toJson(type));
        Call<ResultData<ConferenceData>> call = getApiService().queryConferencesByGroupId(params);
        call.enqueue(callback);
    }

    /**
     * Same conference query as queryConferenceGroupId, but keyed by one cubeId instead of a group
     * list. A null type list is handed to GsonUtil as is here, while queryConference leaves a null
     * list out.
     */
    public void queryConferenceByCubeId(String cubeId, List<GroupType> type, Callback<ResultData<ConferenceData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", SpUtil.getCubeToken());
        params.put("cubeId", cubeId);
        params.put("conferenceType", GsonUtil.toJson(type));
        Call<ResultData<ConferenceData>> call = getApiService().queryConferencesByCubeId(params);
        call.enqueue(callback);
    }

    /**
     * Paging here uses offset and count, while the group and file listings use offset and limit.
     */
    public void queryWhiteBoardByCubeId(String cubeId, int offset, int count, Callback<ResultData<WhiteBoardData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", SpUtil.getCubeToken());
        params.put("offset", String.valueOf(offset));
        params.put("count", String.valueOf(count));
        params.put("cubeId", cubeId);
        Call<ResultData<WhiteBoardData>> call = getApiService().queryWhiteBoardByCubeId(params);
        call.enqueue(callback);
    }

    public void queryWhiteBoardByGroupId(List<String> groupIds, String cubeId, Callback<ResultData<WhiteBoardData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", SpUtil.getCubeToken());
        // whiteboardType is fixed to the SHARE_WB group type, so this method cannot query any
        // other type value.
        params.put("whiteboardType", GroupType.SHARE_WB.type);
        params.put("groupIds", GsonUtil.toJson(groupIds));
        params.put("cubeId", cubeId);
        Call<ResultData<WhiteBoardData>> call = getApiService().queryWhiteBoardByGroupId(params);
        call.enqueue(callback);
    }

    public void queryConference(List<GroupType> type, List<String> groups, List<String> ids, Callback<ResultData<ConferenceData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", SpUtil.getCubeToken());
        // cubeId comes from the current CubeEngine session rather than a parameter. If
        // getSession() or its user is null, this line throws NullPointerException before any
        // request is built.
        params.put("cubeId", CubeEngine.getInstance().getSession().user.cubeId);
        // Each filter is put only when its list is non-null: passing null omits that key, while an
        // empty list is still serialized and sent. Note that the groups list goes under the
        // singular groupId key.
        if (null != groups) {
            params.put("groupId", GsonUtil.toJson(groups));
        }
        if (null != type) {
            params.put("conferenceType", GsonUtil.toJson(type));
        }
        if (null != ids) {
            params.put("conferenceIds", GsonUtil.toJson(ids));
        }
        Call<ResultData<ConferenceData>> call = getApiService().queryConferences(params);
        call.enqueue(callback);
    }

    public void createFolder(String folderName, String parentId, String permission, Callback<ResultData<FileInfoData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("name", folderName);
        // parentId and permission are left out when null or empty, so a folder with neither is
        // sent with just name and token.
        if (!TextUtils.isEmpty(parentId)) {
            params.put("parentId", parentId);
        }
        if (!TextUtils.isEmpty(permission)) {
            params.put("permission", permission);
        }
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<FileInfoData>> call = getApiService().createFolder(params);
        call.enqueue(callback);
    }

    public void deleteFile(List<String> fileIds, Callback<ResultData<FileInfoListData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("fileIds", GsonUtil.toJson(fileIds));
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<FileInfoListData>> call = getApiService().deleteFile(params);
        call.enqueue(callback);
    }

    public void renameFile(String fileId, String newName, Callback<ResultData<FileInfoData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("fileId", fileId);
        params.put("name", newName);
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<FileInfoData>> call = getApiService().renameFile(params);
        call.enqueue(callback);
    }

    public void moveFile(List<String> fileIds, String parentId, Callback<ResultData<FileInfoListData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("fileIds", GsonUtil.toJson(fileIds));
        // The destination goes under parentId; copyFile uses the same key for its folderId
        // argument.
        params.put("parentId", parentId);
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<FileInfoListData>> call = getApiService().moveFile(params);
        call.enqueue(callback);
    }

    public void copyFile(List<String> fileIds, String folderId, Callback<ResultData<FileInfoListData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("fileIds", GsonUtil.toJson(fileIds));
        params.put("parentId", folderId);
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<FileInfoListData>> call = getApiService().copyFile(params);
        call.enqueue(callback);
    }

    /**
     * Blocking folder listing, subject to the same IOException and null-body rules as the other
     * synchronous calls.
     */
    public ResultData<FileInfoListData> listFile(String parentId, int offset, int limit) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("parentId", parentId);
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<FileInfoListData>> call = getApiService().listFile(params);
        retrofit2.Response<ResultData<FileInfoListData>> response =  call.execute();
        return response.body();
    }

    public ResultData<FileInfoListData> queryFileByKey(String key, int offset, int limit) throws IOException{
        Map<String, String> params = new HashMap<>();
        // The search text goes under keyword, with offset and limit for paging; this call blocks
        // the calling thread.
        params.put("keyword", key);
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<FileInfoListData>> call = getApiService().queryFileByKey(params);
        retrofit2.Response<ResultData<FileInfoListData>> response =  call.execute();
        return response.body();
    }

    public void queryFileById(List<String> fileIds, Callback<ResultData<FileInfoListData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("fileIds", GsonUtil.toJson(fileIds));
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<FileInfoListData>> call = getApiService().queryFileById(params);
        call.enqueue(callback);
    }

    public void createFileUpload(String fileName, String parentId, int permission, String md5, long size, Callback<ResultData<FileInfoData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("name", fileName);
        if (!TextUtils.isEmpty(parentId)) {
            params.put("parentId", parentId);
        }
        // permission is sent only when positive: 0 or -1 leaves the key out, while 2 is sent as
        // "2". md5 and size are always included.
        if (permission > 0) {
            params.put("permission", String.valueOf(permission));
        }
        params.put("md5", md5);
        params.put("size", String.valueOf(size));
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<FileInfoData>> call = getApiService().createFileUpload(params);
        call.enqueue(callback);
    }

    public void queryFileUploadProgress(String fileId, Callback<ResultData<FileInfoData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("fileId", fileId);
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<FileInfoData>> call = getApiService().queryFileUploadProgress(params);
        call.enqueue(callback);
    }

    public void fileUploadOrResume(String fileId, File file, Callback<ResultData<FileInfoData>> callback) {
        // fileId and token are wrapped as RequestBody values with a null media type so they travel
        // in the same multipart request as the file.
        RequestBody fileIdBody = RequestBody.create(null, fileId);
        RequestBody cubeToken = RequestBody.create(null, SpUtil.getCubeToken());
        Map<String, RequestBody> params = new HashMap<>();
        params.put("fileId", fileIdBody);
        params.put("token", cubeToken);

        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), file);

        // The file is streamed from disk as an octet-stream form part named file, with the file's
        // own name as its filename.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        Call<ResultData<FileInfoData>> call = getApiService().fileUploadOrResume(params, body);
        // Registered under fileId before enqueueing so that cancel(fileId) can reach the call even
        // before any reply arrives. If that tag is already in the map, addCall keeps the earlier
        // call, and cancel targets that one.
        addCall(fileId, call);
        call.enqueue(callback);
    }

    /**
     * Cancels and forgets the call registered under tag; an unknown tag does nothing. Because the
     * method is synchronized, it cannot interleave with addCall or removeCall.
     */
    public synchronized void cancel(String tag) {
        if (callMap.containsKey(tag)) {
            callMap.get(tag).cancel();
            removeCall(tag);
        }
    }

    /**
     * Removing a tag that is not present leaves the map unchanged.
     */
    public synchronized void removeCall(String tag) {
        if (callMap.containsKey(tag)) {
            callMap.remove(tag);
        }
    }

    /**
     * First registration wins: a tag already present is not overwritten, so a newer call under the
     * same tag is not tracked.
     */
    public synchronized void addCall(String tag, Call call) {
        if (!callMap.containsKey(tag)) {
            callMap.put(tag, call);
        }
    }

    /**
     * Uses the raw ResultData type, so any data in the reply is not parsed into a specific model
     * class.
     */
    public void fileUploadPause(String fileId, Callback<ResultData> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("fileId", fileId);
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData> call = getApiService().fileUploadPause(params);
        call.enqueue(callback);
    }

    /**
     * This only sends a request to the server; the local upload call registered under fileId is
     * stopped separately through cancel(fileId).
     */
    public void fileUploadCancel(String fileId, Callback<ResultData<FileInfoData>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("fileId", fileId);
        params.put("token", SpUtil.getCubeToken());
        Call<ResultData<FileInfoData>> call = getApiService().fileUploadCancel(params);
        call.enqueue(callback);
    }

    public void downloadFile(String url, long pos, Callback<ResponseBody> callback) {
        // Builds an open-ended byte-range value so a download can resume at pos. For example, pos
        // 1024 gives bytes=1024-, which means from byte 1024 to the end, and pos 0 asks for the
        // whole file. No token is added, and the call is registered under the URL so cancel(url)
        // can stop it.
        String requestHeader = "bytes=" + pos + "-";
        Call<ResponseBody> call =  getApiService().downloadFile(url, requestHeader);
        addCall(url, call);
        call.enqueue(callback);
    }

    /**
     * Blocking lookup against the caller's url, sending only the ip parameter and no token.
     */
    public String queryLocation(String ip, String url) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("ip", ip);
        Call<String> call =  getApiService().queryLocation(params, url);
        retrofit2.Response<String> response =  call.execute();
        return response.body();
    }

    public void queryTopContacts(String cubeId, Callback<ResultData<RecentContactData>> callback) {
        Map<String, String> params = new HashMap<>();
        // The user id is sent under the master key, and no token is added.
        params.put("master", cubeId);
        Call<ResultData<RecentContactData>> call = getApiService().queryTopContacts(params);
        call.enqueue(callback);
    }

    public void createLiveChannel(String cubeId, Callback<ResponseBody> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("name", cubeId);
        // type and vf are fixed values. The channel name is the caller's cubeId, and
        // stopPublishLive uses that same name.
        params.put("type", "rtsp");
        params.put("vf", "sdr");
        Call<ResponseBody> call = getApiService().createLiveChannel(params);
        call.enqueue(callback);
    }

    public void stopPublishLive(String cubeId, Callback<ResponseBody> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("name", cubeId);
        Call<ResponseBody> call = getApiService().stopPublishLive(params);
        call.enqueue(callback);
    }

    public void querySetting(long timestamp, Callback<ResultData<Setting>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", SpUtil.getCubeToken());
        // The timestamp is sent under updateTime as the decimal string of the long.
        params.put("updateTime", String.valueOf(timestamp));
        Call<ResultData<Setting>> call = getApiService().querySetting(params);
        call.enqueue(callback);
    }

    public void deviceRegister(String appId, String appKey, DeviceInfo deviceInfo, String host, Callback<ResultData<RegisterDevice>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("appKey", appKey);
        // appId and appKey are sent alongside the device info, which is serialized to one JSON
        // string. host is passed to the service separately, and no cube token is added.
        params.put("device", GsonUtil.toJson(deviceInfo));
        Call<ResultData<RegisterDevice>> call = getApiService().deviceRegister(params, host);
        call.enqueue(callback);
    }

}
