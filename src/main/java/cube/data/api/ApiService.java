/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, grouped into shared desktop,
 * message, group, file, storage, conference, whiteboard, setting and device calls. Each method
 * only builds a Call, and nothing is sent until the caller executes or enqueues it. The response
 * body is then converted into the declared result type. Most calls are form-encoded POSTs whose
 * fields come entirely from the caller's map, so the required keys are decided at the call site.
 * Paths with a leading slash resolve from the host root, paths without one are appended to the
 * base URL's path, and methods taking @Url use the address the caller passes.
 */
package cube.data.api;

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
import cube.service.device.model.RegisterDevice;
import cube.service.group.model.QueryGroup;
import cube.service.setting.Setting;
import cube.service.sharedesktop.model.SyncShareDeskeTopInfo;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 注释: Retrofit2Service
 */
public interface ApiService {
    /**
     * The caller passes the full license address in url, so this request does not depend on the
     * configured base URL; the form fields are sent exactly as given in map.
     */
    @FormUrlEncoded
    @POST
    Call<LicenseData> getLicense(@FieldMap Map<String, String> map, @Url String url);

    //******************************************************************************************
    // sd
    //******************************************************************************************

    /**
     * 批量查询共享桌面服务地址
     */
    @FormUrlEncoded
    @POST("/v3/sd")
    Call<ResultData<QueryShareDeskeTopData>> queryShareDesktopBatch(@FieldMap Map<String, String> map);


    /**
     * 同步桌面共享地址
     */
    @FormUrlEncoded
    @POST("/v3/sd/sync")
    Call<ResultData<SyncShareDeskeTopInfo>> syncShareDesktop(@FieldMap Map<String, String> map);
    //******************************************************************************************
    // message
    //******************************************************************************************

    /**
     * 分页查询消息
     */
    @FormUrlEncoded
    @POST("v3/history/messages")
    Call<ResultData<HistoryMessageData>> queryHistoryMessage(@FieldMap Map<String, String> params);

    /**
     * 通过时间查询消息
     */
    @FormUrlEncoded
    @POST("v3/message/sync")
    Call<ResultData<MessageSnListData>> queryMessagesByTime(@FieldMap Map<String, String> map);

    /**
     * 通过消息id查询消息
     */
    @FormUrlEncoded
    @POST("v3/message/pull")
    Call<MessageListData> queryMessagesById(@FieldMap Map<String, String> map);


    //******************************************************************************************
    // group
    //******************************************************************************************

    /**
     * 分页查询群组信息
     */
    @FormUrlEncoded
    @POST("v3/users/groups/sync")
    Call<QueryGroup> queryGroupsByPage(@FieldMap Map<String, String> map);


    /**
     * Posts to v3/groups and wraps the result in ResultData, unlike queryGroupsByPage, which
     * returns QueryGroup unwrapped; the ids to look up travel as form fields in map.
     */
    @FormUrlEncoded
    @POST("v3/groups")
    Call<ResultData<GroupListData>> queryGroupsById(@FieldMap Map<String, String> map);

    //******************************************************************************************
    // file
    //******************************************************************************************

    /**
     * 创建文件夹
     */
    @Headers("api_tag:file")
    @FormUrlEncoded
    @POST("v3/file/mkdir")
    Call<ResultData<FileInfoData>> createFolder(@FieldMap Map<String, String> map);

    /**
     * 批量删除文件/文件夹
     */
    @Headers("api_tag:file")
    @FormUrlEncoded
    @POST("v3/file/delete")
    Call<ResultData<FileInfoListData>> deleteFile(@FieldMap Map<String, String> map);

    /**
     * 重命名文件/文件夹
     */
    @Headers("api_tag:file")
    @FormUrlEncoded
    @POST("v3/file/rename")
    Call<ResultData<FileInfoData>> renameFile(@FieldMap Map<String, String> map);

    /**
     * 批量移动文件/文件夹
     */
    @Headers("api_tag:file")
    @FormUrlEncoded
    @POST("v3/file/move")
    Call<ResultData<FileInfoListData>> moveFile(@FieldMap Map<String, String> map);

    /**
     * 批量复制文件/文件夹
     */
    @Headers("api_tag:file")
    @FormUrlEncoded
    @POST("v3/file/copy")
    Call<ResultData<FileInfoListData>> copyFile(@FieldMap Map<String, String> map);

    /**
     * 查询当前目录中的文件/文件夹列表
     */
    @Headers("api_tag:file")
    @FormUrlEncoded
    @POST("v3/file/list")
    Call<ResultData<FileInfoListData>> listFile(@FieldMap Map<String, String> map);

    /**
     * 按关键字搜索文件/文件夹
     */
    @Headers("api_tag:file")
    @FormUrlEncoded
    @POST("v3/file/search")
    Call<ResultData<FileInfoListData>> queryFileByKey(@FieldMap Map<String, String> map);

    /**
     * Looks up files through v3/file/info and returns FileInfoListData rather than a single
     * FileInfoData. Like the other file calls it carries the fixed header api_tag: file, while the
     * storage calls that follow carry api_tag: storage, so the two groups can be told apart by
     * that header.
     */
    @FormUrlEncoded
    @Headers("api_tag:file")
    @POST("v3/file/info")
    Call<ResultData<FileInfoListData>> queryFileById(@FieldMap Map<String, String> map);
    //******************************************************************************************
    // storage
    //******************************************************************************************

    /**
     * 秒传文件 || 创建上传任务，待创建成功后即可上传
     */
    @Headers("api_tag:storage")
    @FormUrlEncoded
    @POST("v3/file/createUpload")
    Call<ResultData<FileInfoData>> createFileUpload(@FieldMap Map<String, String> map);

    /**
     * 查询文件上传进度
     */
    @Headers("api_tag:storage")
    @FormUrlEncoded
    @POST("v3/file/progress")
    Call<ResultData<FileInfoData>> queryFileUploadProgress(@FieldMap Map<String, String> map);

    /**
     * 上传||断点续传文件
     */
    @Headers("api_tag:storage")
    @Multipart
    @POST("v3/file/upload")
    Call<ResultData<FileInfoData>> fileUploadOrResume(@PartMap Map<String, okhttp3.RequestBody> maps, @Part()
            okhttp3.MultipartBody.Part file);

    /**
     * 暂停上传文件
     */
    @Headers("api_tag:storage")
    @FormUrlEncoded
    @POST("v3/file/pause")
    Call<ResultData> fileUploadPause(@FieldMap Map<String, String> map);

    /**
     * 取消上传文件
     */
    @Headers("api_tag:storage")
    @FormUrlEncoded
    @POST("v3/file/cancel")
    Call<ResultData<FileInfoData>> fileUploadCancel(@FieldMap Map<String, String> map);

    /**
     * 下载文件
     */
    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url, @Header("RANGE") String start);

    /**
     * 查询位置信息
     */
    @FormUrlEncoded
    @POST
    Call<String> queryLocation(@FieldMap Map<String, String> params, @Url String baseUrl);

    /**
     * 查询置顶的联系人
     */
    @FormUrlEncoded
    @POST("/recent/message/top/list/")
    Call<ResultData<RecentContactData>> queryTopContacts(@FieldMap Map<String, String> params);

    /**
     * 开启直播
     */
    @FormUrlEncoded
    @POST("/live/channel/open")
    Call<ResponseBody> createLiveChannel(@FieldMap Map<String, String> params);

    /**
     * 结束直播
     */
    @FormUrlEncoded
    @POST("/live/channel/close")
    Call<ResponseBody> stopPublishLive(@FieldMap Map<String, String> params);


    /**
     * Returns the raw ResponseBody instead of a ResultData wrapper, so the caller must parse the
     * body itself and close it, as OkHttp requires for any ResponseBody.
     */
    @FormUrlEncoded
    @POST("v3/conference/queryByGroupId")
    Call<ResponseBody> queryConferencesById(@FieldMap Map<String, String> map);

    /**
     * Posts to the same v3/conference/sync path as queryConferencesByGroupId; the two differ only
     * in which form fields the caller puts in map.
     */
    @FormUrlEncoded
    @POST("v3/conference/sync")
    Call<ResultData<ConferenceData>> queryConferencesByCubeId(@FieldMap Map<String, String> map);

    /**
     * Same endpoint and result type as queryConferencesByCubeId; selecting by group depends solely
     * on the fields in map.
     */
    @FormUrlEncoded
    @POST("v3/conference/sync")
    Call<ResultData<ConferenceData>> queryConferencesByGroupId(@FieldMap Map<String, String> map);

    /**
     * Posts to v3/conference/query and yields ConferenceData inside ResultData, the same result
     * shape as the two sync calls above.
     */
    @FormUrlEncoded
    @POST("v3/conference/query")
    Call<ResultData<ConferenceData>> queryConferences(@FieldMap Map<String, String> map);

    /**
     * The path has no leading slash, so it is appended to the base URL's path; the Setting payload
     * arrives wrapped in ResultData.
     */
    @FormUrlEncoded
    @POST("v3/query")
    Call<ResultData<Setting>> querySetting(@FieldMap Map<String, String> map);

    /**
     * Looks up whiteboards by user through v3/whiteboard/users/sync and shares the WhiteBoardData
     * result type with queryWhiteBoardByGroupId.
     */
    @FormUrlEncoded
    @POST("v3/whiteboard/users/sync")
    Call<ResultData<WhiteBoardData>> queryWhiteBoardByCubeId(@FieldMap Map<String, String> map);

    /**
     * Looks up whiteboards by group through v3/whiteboard/sync; the group to select is carried
     * only in the form fields.
     */
    @FormUrlEncoded
    @POST("v3/whiteboard/sync")
    Call<ResultData<WhiteBoardData>> queryWhiteBoardByGroupId(@FieldMap Map<String, String> map);


    /**
     * Like getLicense, takes the full registration address from the caller in url, and returns the
     * registered device inside ResultData.
     */
    @FormUrlEncoded
    @POST
    Call<ResultData<RegisterDevice>> deviceRegister(@FieldMap Map<String, String> map, @Url String url);

}
