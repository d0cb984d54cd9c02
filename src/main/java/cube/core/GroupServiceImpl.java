/*
 * Lets the app run group operations over a persistent connection and learn their outcomes through
 * callbacks. Each outbound method packs its arguments into a JSONObject and passes it to
 * ConnectionManager.send under the TAG module with an action name such as "create-group". Nothing
 * is returned to the caller; the outcome arrives later as an inbound message. onMessage routes
 * each inbound action string to a handler that decodes the payload into GroupData with
 * parseGroupData and, if any GroupListener is registered, posts a loop over the listener list to
 * MainThreadExecutor. Handlers for "-ack" actions check the header code and send non-200 results
 * through reportFailure, while "-sync" and "-notify" handlers notify without any check. Two
 * lookups skip the connection and go over HTTP through ApiFactory, answering a CubeCallback;
 * inbound routing relies on start2 having registered this instance, and stop undoes that.
 */
package cube.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import cube.data.api.ApiFactory;
import cube.data.model.common.DataCallback;
import cube.data.model.common.ResultData;
import cube.data.model.reponse.GroupData;
import cube.data.model.reponse.GroupListData;
import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.State;
import cube.service.group.GroupListener;
import cube.service.group.GroupService;
import cube.service.group.model.Group;
import cube.service.group.model.GroupConfig;
import cube.service.group.model.QueryGroup;
import cube.utils.GsonUtil;

import genie.api.TalkError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the connection listener, engine module and group service contracts in one object. Its
 * only state is the listener list, so the instance can be started, stopped and started again, but
 * listeners have to be added again after each stop.
 */
public class GroupServiceImpl implements ConnectionListener2, EngineModule, GroupService {

    /**
     * Serves as the log tag and also as the module key given to ConnectionManager when
     * registering, unregistering and sending, so a change here changes the key that those three
     * calls must agree on.
     */
    private static final String TAG = "GroupService";

    /**
     * Holds the registered callbacks in registration order, which is also the order in which they
     * are notified. It is a plain ArrayList with no locking: add and remove run on the caller's
     * thread, while posted runnables iterate it on the executor's thread. A listener that adds or
     * removes listeners from inside a callback makes the for-each loop throw
     * ConcurrentModificationException.
     */
    @VisibleForTesting
    public List<GroupListener> listeners = new ArrayList<>();

    /**
     * The context argument is not kept. Construction only logs, and no connection registration
     * happens until start2.
     */
    public GroupServiceImpl(Context context) {
        Logger2.debug(TAG, "GroupService:new");
    }

    @Override
    public void updateLicense(CubeLicense license) {

    }

    /**
     * Registers this instance with ConnectionManager under TAG, which is how inbound actions reach
     * onMessage. Call it before expecting any listener callback for requests sent through the
     * methods below.
     */
    @Override
    public void start2() {
        // 注册监听
        ConnectionManager.getInstance().addConnectionListener(TAG, this);
    }

    @Override
    public void stop() {
        // Reverses start2, using the same TAG key and the same instance.
        ConnectionManager.getInstance().removeConnectionListener(TAG, this);
        // Drops every listener. Runnables already posted to MainThreadExecutor still run, but they
        // iterate the now-empty list and so notify no one. Callers must add their listeners again
        // after a later start2.
        listeners.clear();
    }

    @Override
    public void addGroupListener(GroupListener listener) {
        // A null listener is ignored. contains compares with equals, so registering the same
        // listener twice keeps one entry and that listener is notified once per event.
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeGroupListener(GroupListener listener) {
        // Null is ignored. remove deletes the first equal entry and does nothing if the listener
        // was never added.
        if (null != listener) {
            listeners.remove(listener);
        }
    }

    /**
     * Sends a "create-group" request with the payload {"group": config serialized by GsonUtil}.
     * The outcome comes back as "create-group-ack" through onMessage and reaches listeners as
     * onGroupCreated or onGroupFailed.
     */
    @Override
    public void create(GroupConfig config) {
        JSONObject data = new JSONObject();
        try {
            JSONObject configJSON = GsonUtil.toJSONObject(config);
            data.put("group", configJSON);
            // Logs the full outgoing payload at debug level before it is sent.
            Logger2.debug(TAG, data.toString());
        } catch (JSONException e) {
            // A JSONException is only logged. The send below still runs and carries whatever keys
            // were put before the failure, which here can mean an empty object.
            Logger2.debug(TAG, e);
        }

        // The request is sent without waiting, and no result comes back to the caller of create.
        ConnectionManager.getInstance().send(TAG, "create-group", data);
    }

    /**
     * The payload is {"groupId": groupId}, and the reply arrives as "destroy-group-ack" reported
     * through onGroupDestroyed or onGroupFailed. With a null groupId, org.json's put removes the
     * key instead of storing null, so an empty object is sent.
     */
    @Override
    public void destroy(String groupId) {
        JSONObject data = new JSONObject();
        try {
            data.put("groupId", groupId);
        } catch (JSONException e) {
            Logger2.debug(TAG, e);
        }

        ConnectionManager.getInstance().send(TAG, "destroy-group", data);
    }

    /**
     * Uses the same single-key payload as destroy under the "quit-group" action. Listeners hear
     * the result through onGroupQuited.
     */
    @Override
    public void quit(String groupId) {
        JSONObject data = new JSONObject();
        try {
            data.put("groupId", groupId);
        } catch (JSONException e) {
            Logger2.debug(TAG, e);
        }

        ConnectionManager.getInstance().send(TAG, "quit-group", data);
    }

    /**
     * Sends {"groupId", "members"}, where members is the id list converted by
     * GsonUtil.toJSONArray. The ack reaches listeners as onMemberAdded with the group, the acting
     * user and the affected user list, all taken from the reply payload.
     */
    @Override
    public void addMembers(String groupId, List<String> members) {
        JSONObject data = new JSONObject();
        // The array is built before either key is put, so an exception from the conversion leaves
        // both keys out while the empty object is still sent below.
        try {
            JSONArray membersJson = GsonUtil.toJSONArray(members);
            data.put("groupId", groupId);
            data.put("members", membersJson);

        } catch (JSONException e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send(TAG, "add-group-member", data);
    }

    /**
     * Mirrors addMembers under the "remove-group-member" action. Results surface as
     * onMemberRemoved with the same three arguments.
     */
    @Override
    public void removeMembers(String groupId, List<String> members) {
        JSONObject data = new JSONObject();
        try {
            JSONArray membersJson =  GsonUtil.toJSONArray(members);
            data.put("groupId", groupId);
            data.put("members", membersJson);
        } catch (JSONException e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send(TAG, "remove-group-member", data);
    }

    /**
     * The list goes under the "masters" key, not "members", even though the parameter is named
     * members. Replies surface as onMasterAdded.
     */
    @Override
    public void addMaster(String groupId, List<String> members) {
        JSONObject data = new JSONObject();
        try {
            JSONArray membersJson =  GsonUtil.toJSONArray(members);
            data.put("groupId", groupId);
            data.put("masters", membersJson);
        } catch (JSONException e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send(TAG, "add-group-master", data);
    }

    /**
     * Uses the same "masters" key as addMaster with the "remove-group-master" action. Replies
     * arrive as onMasterRemoved.
     */
    @Override
    public void removeMaster(String groupId, List<String> members) {
        JSONObject data = new JSONObject();
        try {
            JSONArray membersJson =  GsonUtil.toJSONArray(members);
            data.put("groupId", groupId);
            data.put("masters", membersJson);
        } catch (JSONException e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send(TAG, "remove-group-master", data);
    }

    /**
     * Uses the "members" key like addMembers but a separate action, "invite-group-member".
     * Listeners receive onGroupInvited with the reply's from and userList values.
     */
    @Override
    public void inviteMembers(String groupId, List<String> members){
        JSONObject data = new JSONObject();
        try {
            JSONArray membersJson =  GsonUtil.toJSONArray(members);
            data.put("groupId", groupId);
            data.put("members", membersJson);
        } catch (JSONException e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send(TAG, "invite-group-member", data);
    }

    /**
     * Sends the group id plus a second id under "cubeId". The matching ack, sync and notify are
     * all reported as onGroupRejectInvited.
     */
    @Override
    public void rejectInvite(String groupId, String cubeId) {
        JSONObject data = new JSONObject();
        try {
            data.put("groupId", groupId);
            data.put("cubeId", cubeId);
        } catch (JSONException e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send(TAG, "reject-group-invite", data);
    }

    /**
     * Uses the same two-key payload as rejectInvite under "accept-group-invite". Results surface
     * as onGroupInviteJoined.
     */
    @Override
    public void acceptInvite(String groupId, String cubeId) {
        JSONObject data = new JSONObject();
        try {
            data.put("groupId", groupId);
            data.put("cubeId", cubeId);
        } catch (JSONException e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send(TAG, "accept-group-invite", data);
    }

    /**
     * Only the group id is sent, and no user id is added here. Results surface as onGroupApplied.
     */
    @Override
    public void applyJoin(String groupId) {
        JSONObject data = new JSONObject();
        try {
            data.put("groupId", groupId);
        } catch (JSONException e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send(TAG, "apply-join-group", data);
    }

    /**
     * The keys are put in the opposite order to rejectInvite. This has no effect, because a JSON
     * object's keys are unordered. Results surface as onGroupRejectApplied.
     */
    @Override
    public void rejectApply(String groupId, String cubeId) {
        JSONObject data = new JSONObject();
        try {
            data.put("cubeId", cubeId);
            data.put("groupId", groupId);
        } catch (JSONException e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send(TAG, "reject-apply-group", data);
    }

    /**
     * Same two keys as rejectApply. Results reach listeners as onGroupApplyJoined through the
     * "accept-apply-group" ack, sync and notify actions.
     */
    @Override
    public void acceptApply(String groupId, String cubeId) {
        JSONObject data = new JSONObject();
        try {
            data.put("cubeId", cubeId);
            data.put("groupId", groupId);
        } catch (JSONException e) {
            Logger2.debug(TAG, e);
        }
        ConnectionManager.getInstance().send(TAG, "accept-apply-group", data);
    }

    /**
     * Serializes the whole Group under "group", just as create does with GroupConfig. The reply is
     * reported as onGroupUpdated with the group and the reply's user.
     */
    @Override
    public void update(Group group) {
        JSONObject data = new JSONObject();
        try {
            JSONObject groupJSON = GsonUtil.toJSONObject(group);
            data.put("group", groupJSON);
        } catch (JSONException e) {
            Logger2.debug(TAG, e);
        }

        ConnectionManager.getInstance().send(TAG, "update-group", data);
    }

    @Override
    public boolean isGroup(String strJson) {
        return false;
    }

    @Override
    public Group parse(String strJson) {
        return null;
    }

    /**
     * Pages through groups over HTTP instead of the connection. With a null callback nothing is
     * requested at all. The current user's cube id is read from the CubeEngine session, so a
     * missing session or user throws NullPointerException here before any request is made.
     */
    @Override
    public void queryGroups(int page, int size, final CubeCallback<QueryGroup> callback) {
        if (callback != null) {
            String cubeId = CubeEngine.getInstance().getSession().user.cubeId;

            // page and size are passed unchanged to queryGroupsByPage, with no range check in this
            // method.
            ApiFactory.getInstance().queryGroupsByPage(cubeId, page, size, new DataCallback<QueryGroup>() {
                @Override
                public void onResponse(Call<QueryGroup> call, Response<QueryGroup> response) {
                    try {
                        // Retrofit leaves body() null for unsuccessful HTTP responses, so the
                        // dereference below throws and the catch turns that into a failure with
                        // code 0.
                        QueryGroup data = response.body();

                        State state = data.state;
                        // The application code inside the body decides the result, apart from the
                        // HTTP status. For example, a body state of {code: 200} gives onSucceed
                        // with the whole QueryGroup, while {code: 404, desc: "x"} gives onFailed
                        // with CubeError(404, "x").
                        if (state.code == 200) {
                            callback.onSucceed(data);
                        } else {
                            callback.onFailed(new CubeError(state.code, state.desc));
                        }
                    } catch (Exception e) {
                        Logger2.debug(e);
                        // Any exception while reading the body, including a null body or a null
                        // state, becomes code 0 with a fixed message. The real cause appears only
                        // in the log.
                        callback.onFailed(new CubeError(0, "数据异常"));
                    }
                }

                // Transport-level failures, such as no network, arrive here instead of in
                // onResponse. The error carries code 0 and the throwable's message, which may be
                // null.
                @Override
                public void onFailure(Call<QueryGroup> call, Throwable t) {
                    Logger2.debug(t);
                    callback.onFailed(new CubeError(0, t.getMessage()));
                }
            });
        }
    }

    /**
     * Looks up one group by wrapping its id in a single-element list for the id-list endpoint. As
     * with queryGroups, a null callback skips the request entirely and no session lookup is
     * needed.
     */
    @Override
    public void queryGroupDetails(String groupId, final CubeCallback<Group> callback) {
        if (callback != null) {

            ApiFactory.getInstance().queryGroupsById(Collections.singletonList(groupId),
                    new DataCallback<ResultData<GroupListData>>() {
                        @Override
                        public void onResponse(@NonNull Call<ResultData<GroupListData>> call, @NonNull Response<ResultData<GroupListData>> response) {
                            try {
                                ResultData<GroupListData> data = response.body();

                                if (data.state.code == 200) {
                                    // Only the first group in the response is delivered. An empty
                                    // groups list makes get(0) throw IndexOutOfBoundsException,
                                    // and a missing data or groups field throws
                                    // NullPointerException. Both end in the catch and become a
                                    // code 0 failure.
                                    callback.onSucceed(data.data.groups.get(0));
                                } else {

                                    callback.onFailed(new CubeError(data.state.code, data.state.desc));
                                }

                            } catch (Exception e) {
                                Logger2.debug(e);
                                callback.onFailed(new CubeError(0, "数据异常"));
                            }
                        }

                        @Override
                        public void onFailure(Call<ResultData<GroupListData>> call, Throwable t) {
                            // Reports the failure before logging it; this order does not change
                            // what the callback receives.
                            callback.onFailed(new CubeError(0, t.getMessage()));
                            Logger2.debug(t);
                        }
                    });
        }
    }

    /**
     * Dispatches only on the action string. The module argument is not read, and an action that
     * matches no case is ignored without logging. Each operation has three forms: "-ack" is the
     * reply to this client's own request and carries a status code in the header, while "-sync"
     * and "-notify" reach listeners just as a successful ack does. A null action makes the String
     * switch throw NullPointerException.
     */
    @Override
    public void onMessage(String module, String action, JSONObject header, JSONObject payload) {
        switch (action) {
            // For example, a create ack whose header has code 200 ends in onGroupCreated, while
            // the same ack with code 500 ends in onGroupFailed carrying 500.
            case "create-group-ack":
                onCreateGroupAck(header, payload);
                break;
            case "create-group-sync":
                onCreateGroupSync(header, payload);
                break;
            case "create-group-notify":
                onCreateGroupNotify(header, payload);
                break;
            case "destroy-group-ack":
                onDestroyGroupAck(header, payload);
                break;
            case "destroy-group-sync":
                onDestroyGroupSync(header, payload);
                break;
            case "destroy-group-notify":
                onDestroyGroupNotify(header, payload);
                break;
            case "quit-group-ack":
                onQuitGroupAck(header, payload);
                break;
            case "quit-group-sync":
                onQuitGroupSync(header, payload);
                break;
            case "quit-group-notify":
                onQuitGroupNotify(header, payload);
                break;
            case "add-group-member-ack":
                onAddMemberAck(header, payload);
                break;
            case "add-group-member-sync":
                onAddMemberSync(header, payload);
                break;
            case "add-group-member-notify":
                onAddMemberNotify(header, payload);
                break;
            case "remove-group-member-ack":
                onRemoveMemberAck(header, payload);
                break;
            case "remove-group-member-sync":
                onRemoveMemberSync(header, payload);
                break;
            case "remove-group-member-notify":
                onRemoveMemberNotify(header, payload);
                break;
            // The master actions follow the member handlers' shape, passing group, user and
            // userList to onMasterAdded or onMasterRemoved.
            case "add-group-master-ack":
                onAddMasterAck(header, payload);
                break;
            case "add-group-master-sync":
                onAddMasterSync(header, payload);
                break;
            case "add-group-master-notify":
                onAddMasterNotify(header, payload);
                break;
            case "remove-group-master-ack":
                onRemoveMasterAck(header, payload);
                break;
            case "remove-group-master-sync":
                onRemoveMasterSync(header, payload);
                break;
            case "remove-group-master-notify":
                onRemoveMasterNotify(header, payload);
                break;
            case "update-group-ack":
                onUpdateGroupAck(header, payload);
                break;
            case "update-group-sync":
                onUpdateGroupSync(header, payload);
                break;
            case "update-group-notify":
                onUpdateGroupNotify(header, payload);
                break;
            case "invite-group-member-ack":
                onInviteMemberAck(header, payload);
                break;
            case "invite-group-member-sync":
                onInviteMemberSync(header, payload);
                break;
            case "invite-group-member-notify":
                onInviteMemberNotify(header, payload);
                break;
            case "reject-group-invite-ack":
                onRejectInviteAck(header, payload);
                break;
            case "reject-group-invite-sync":
                onRejectInviteSync(header, payload);
                break;
            case "reject-group-invite-notify":
                onRejectInviteNotify(header, payload);
                break;
            // Accepting an invite is reported through onGroupInviteJoined; no listener method is
            // named after acceptance.
            case "accept-group-invite-ack":
                onAcceptInviteAck(header, payload);
                break;
            case "accept-group-invite-sync":
                onAcceptInviteSync(header, payload);
                break;
            case "accept-group-invite-notify":
                onAcceptInviteNotify(header, payload);
                break;
            case "apply-join-group-ack":
                onApplyJoinAck(header, payload);
                break;
            case "apply-join-group-sync":
                onApplyJoinSync(header, payload);
                break;
            case "apply-join-group-notify":
                onApplyJoinNotify(header, payload);
                break;
            // Likewise, accept-apply maps to onGroupApplyJoined and reject-apply to
            // onGroupRejectApplied.
            case "accept-apply-group-ack":
                onAcceptApplyAck(header, payload);
                break;
            case "accept-apply-group-sync":
                onAcceptApplySync(header, payload);
                break;
            case "accept-apply-group-notify":
                onAcceptApplyNotify(header, payload);
                break;
            case "reject-apply-group-ack":
                onRejectApplyAck(header, payload);
                break;
            case "reject-apply-group-sync":
                onRejectApplySync(header, payload);
                break;
            case "reject-apply-group-notify":
                onRejectApplyNotify(header, payload);
                break;
        }
    }

    @Override
    public void onSync(String module, String action, JSONObject header, JSONObject payload) {

    }

    @Override
    public void onNotify(String module, String action, JSONObject header, JSONObject payload) {

    }

    @Override
    public void onError(String module, TalkError talkError) {

    }

    @Override
    public void onDisconnected(List<String> unsendList) {

    }

    /**
     * 通知Failed消息
     *
     * @param group  Group实体对象
     * @param header 包含错误码的data部分
     */
    private void reportFailure(final Group group, JSONObject header, final int code) throws JSONException {
        // Builds the error from the given code and the header's "desc" text. If "desc" is missing,
        // getString throws JSONException back to the calling handler, which logs it, and no
        // listener hears of the failure. Example: a header of {code: 403, desc: "denied"} gives
        // CubeError(403, "denied"), which every listener receives through onGroupFailed together
        // with the parsed group.
        final CubeError error = new CubeError(code, header.getString("desc"));

        // Skips posting a runnable when no one is registered. The list is read again when the
        // runnable runs, so a listener added in between is also notified.
        if (!listeners.isEmpty()) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // group and error are final so the anonymous Runnable can capture them, and
                    // they are shared by every listener in the loop.
                    for (GroupListener listener : listeners) {
                        listener.onGroupFailed(group, error);
                    }
                }
            });
        }
    }

    /**
     * 处理创建群组的响应
     *
     * @param header 相关数据
     */
    private void onCreateGroupAck(JSONObject header, JSONObject payload) {
        // Parses the payload before reading the code, so a failure report still carries whatever
        // group was decoded. Only exactly 200 counts as success; any other value, even 201, takes
        // the failure path. A header without "code" throws JSONException, which the catch logs, so
        // neither success nor failure reaches listeners.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                // onGroupCreated receives the decoded group and the reply's from
                                // value; the header is not passed on.
                                listener.onGroupCreated(groupData.group, groupData.from);
                            }
                        }
                    });
                }
            } else {
                // The header's desc is read here for the log as well, so a missing desc throws at
                // this point, before reportFailure runs.
                Logger2.error(TAG, "processCreateGroupAck:" + code + " desc:" + header.getString("desc"));

                reportFailure(groupData.group, header, code);
            }
        } catch (Exception e) {
            // This handler catches every Exception, while most other ack handlers below catch only
            // JSONException.
            Logger2.debug(e);
        }
    }

    /**
     * 处理群组创建完成的同步
     *
     * @param header 相关数据
     */
    private void onCreateGroupSync(JSONObject header, JSONObject payload) {
        // The header is not read and no code is checked. Every sync counts as a successful
        // creation and is reported the same way as a 200 ack.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupCreated(groupData.group, groupData.from);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理群组创建消息的通知
     *
     * @param header 相关数据
     */
    private void onCreateGroupNotify(JSONObject header, JSONObject payload) {
        // Works the same as the sync handler, so listeners cannot tell from the callback whether
        // the event came as an ack, a sync or a notify.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupCreated(groupData.group, groupData.from);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理群组销毁的响应
     *
     * @param header 相关数据
     */
    private void onDestroyGroupAck(JSONObject header, JSONObject payload) {
        // Follows the same flow as onCreateGroupAck, but the catch takes only JSONException. A
        // runtime exception thrown before the post therefore reaches whoever called onMessage.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                // The event is reported with the group and the reply's from value,
                                // the same two arguments as creation.
                                listener.onGroupDestroyed(groupData.group, groupData.from);
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "processDestroyGroupAck:" + code + " desc:" + header.getString("desc"));

                // A non-200 destroy reply reaches listeners only through onGroupFailed, and no
                // onGroupDestroyed is sent for it.
                reportFailure(groupData.group, header, code);
            }

        } catch (JSONException e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理群组销毁的同步
     *
     * @param header 相关数据
     */
    private void onDestroyGroupSync(JSONObject header, JSONObject payload) {
        // Reports onGroupDestroyed without checking any status. A payload that makes
        // GsonUtil.toBean throw still produces a callback, carrying the fields of a freshly built
        // GroupData.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupDestroyed(groupData.group, groupData.from);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理群组销毁的通知
     *
     * @param header 相关数据
     */
    private void onDestroyGroupNotify(JSONObject header, JSONObject payload) {
        // Same dispatch as the destroy sync handler, and the header is not read here either.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupDestroyed(groupData.group, groupData.from);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理主动退群的响应
     *
     * @param header 相关数据
     */
    private void onQuitGroupAck(JSONObject header, JSONObject payload) {
        // On code 200, listeners get onGroupQuited with the group and the reply's from value. Any
        // other code goes through reportFailure with that same code.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                listener.onGroupQuited(groupData.group, groupData.from);
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "processQuitGroupAck:" + code + " desc:" + header.getString("desc"));

                reportFailure(groupData.group, header, code);
            }

        } catch (JSONException e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理退群的同步
     *
     * @param header 相关数据
     */
    private void onQuitGroupSync(JSONObject header, JSONObject payload) {
        // No status check is done; the sync is reported like a successful quit ack.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupQuited(groupData.group, groupData.from);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理主动退群的通知
     *
     * @param header 相关数据
     */
    private void onQuitGroupNotify(JSONObject header, JSONObject payload) {
        // Same dispatch as the quit sync handler. Like the ack, it passes only group and from.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupQuited(groupData.group, groupData.from);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理加群的响应
     *
     * @param header 相关数据
     */
    private void onAddMemberAck(JSONObject header, JSONObject payload) {
        // Member events carry three values, the group, groupData.user and groupData.userList, all
        // read from the parsed reply and not from the request that was sent. Success requires
        // header code 200.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                listener.onMemberAdded(groupData.group, groupData.user, groupData.userList);
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "processAddMemberAck:" + code + " desc:" + header.getString("desc"));

                // The failure report carries only the group. The user list from the reply is not
                // passed to onGroupFailed.
                reportFailure(groupData.group, header, code);
            }
        } catch (JSONException e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理添加群成员的同步
     *
     * @param header 相关数据
     */
    private void onAddMemberSync(JSONObject header, JSONObject payload) {
        // Sends the same callback with the same arguments as a successful ack, and the header is
        // not read.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onMemberAdded(groupData.group, groupData.user, groupData.userList);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理添加群成员的通知
     *
     * @param header 相关数据
     */
    private void onAddMemberNotify(JSONObject header, JSONObject payload) {
        // Same as the add-member sync handler, except for how its catch logs.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onMemberAdded(groupData.group, groupData.user, groupData.userList);
                        }
                    }
                });

            }
        } catch (Exception e) {
            // Only the exception message is passed to the logger, so the stack trace is not
            // recorded here.
            Logger2.error(e.getMessage());
        }
    }


    /**
     * 处理删除群成员的响应
     *
     * @param header 相关数据
     */
    private void onRemoveMemberAck(JSONObject header, JSONObject payload) {
        // Mirrors onAddMemberAck and reports onMemberRemoved with group, user and userList on code
        // 200 only.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                listener.onMemberRemoved(groupData.group, groupData.user, groupData.userList);
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "processRemoveMemberAck:" + code + " desc:" + header.getString("desc"));

                reportFailure(groupData.group, header, code);
            }

        } catch (JSONException e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理群组删除群成员的同步
     *
     * @param header 相关数据
     */
    private void onRemoveMemberSync(JSONObject header, JSONObject payload) {
        // Reports onMemberRemoved with no status check; the header is not read.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onMemberRemoved(groupData.group, groupData.user, groupData.userList);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理群组删除群成员的通知
     *
     * @param header 相关数据
     */
    private void onRemoveMemberNotify(JSONObject header, JSONObject payload) {
        // Same as the remove-member sync handler.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onMemberRemoved(groupData.group, groupData.user, groupData.userList);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 增加管理员的操作响应
     *
     * @param header 相关数据
     */
    private void onAddMasterAck(JSONObject header, JSONObject payload) {
        // Uses the same three arguments as the member handlers and delivers them to onMasterAdded
        // on code 200 only.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                listener.onMasterAdded(groupData.group, groupData.user, groupData.userList);
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "processAddMasterAck:" + code + " desc:" + header.getString("desc"));

                reportFailure(groupData.group, header, code);
            }
        } catch (JSONException e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理增加管理员的同步
     *
     * @param header 相关数据
     */
    private void onAddMasterSync(JSONObject header, JSONObject payload) {
        // Reports onMasterAdded for every sync, with no status check.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onMasterAdded(groupData.group, groupData.user, groupData.userList);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 增加管理员的操作通知
     *
     * @param header 相关数据
     */
    private void onAddMasterNotify(JSONObject header, JSONObject payload) {
        // Same dispatch as the add-master sync handler.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onMasterAdded(groupData.group, groupData.user, groupData.userList);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }


    /**
     * 删除管理员的操作响应
     *
     * @param header 相关数据
     */
    private void onRemoveMasterAck(JSONObject header, JSONObject payload) {
        // On code 200, listeners get onMasterRemoved with group, user and userList; other codes go
        // to reportFailure.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                listener.onMasterRemoved(groupData.group, groupData.user, groupData.userList);
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "processRemoveMasterAck:" + code + " desc:" + header.getString("desc"));

                reportFailure(groupData.group, header, code);
            }
        } catch (JSONException e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理删除管理员的同步
     *
     * @param header 相关数据
     */
    private void onRemoveMasterSync(JSONObject header, JSONObject payload) {
        // Reports onMasterRemoved with no status check.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onMasterRemoved(groupData.group, groupData.user, groupData.userList);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 删除管理员的操作通知
     *
     * @param header 相关数据
     */
    private void onRemoveMasterNotify(JSONObject header, JSONObject payload) {
        // Same as the remove-master sync handler.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onMasterRemoved(groupData.group, groupData.user, groupData.userList);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 更新群信息的操作响应
     *
     * @param header 相关数据
     */
    private void onUpdateGroupAck(JSONObject header, JSONObject payload) {
        // Listeners get onGroupUpdated with only the group and groupData.user. The reply's from
        // value is not passed on here.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                listener.onGroupUpdated(groupData.group, groupData.user);
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "processUpdateGroupAck:" + code + " desc:" + header.getString("desc"));

                reportFailure(groupData.group, header, code);
            }
        } catch (JSONException e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理更新群信息的同步
     *
     * @param header 相关数据
     */
    private void onUpdateGroupSync(JSONObject header, JSONObject payload) {
        // Reports onGroupUpdated for every sync, using the same two arguments as the ack.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupUpdated(groupData.group, groupData.user);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 更新群信息的操作通知
     *
     * @param header 相关数据
     */
    private void onUpdateGroupNotify(JSONObject header, JSONObject payload) {
        // Same dispatch as the update sync handler.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupUpdated(groupData.group, groupData.user);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 邀请加群的响应
     *
     * @param header 相关数据
     */
    private void onInviteMemberAck(JSONObject header, JSONObject payload) {
        // Passes from and userList, while the member handlers pass user and userList. Success
        // requires code 200.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                listener.onGroupInvited(groupData.group, groupData.from, groupData.userList);
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "processInviteGroupMemberAck:" + code + " desc:" + header.getString("desc"));

                reportFailure(groupData.group, header, code);
            }
        } catch (JSONException e) {
            Logger2.debug(e);
        }
    }

    /**
     * 处理邀请加群的同步
     *
     * @param header 相关数据
     */
    private void onInviteMemberSync(JSONObject header, JSONObject payload) {
        // Reports onGroupInvited for every sync, with no status check.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupInvited(groupData.group, groupData.from, groupData.userList);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 邀请加群的通知
     *
     * @param header 相关数据
     */
    private void onInviteMemberNotify(JSONObject header, JSONObject payload) {
        // Same as the invite sync handler.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupInvited(groupData.group, groupData.from, groupData.userList);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.debug(e);
        }
    }

    /**
     * 拒绝加群邀请的响应
     *
     * @param header 相关数据
     */
    private void onRejectInviteAck(JSONObject header, JSONObject payload) {
        // Passes group, from and user to onGroupRejectInvited. From this handler on, errors are
        // logged by message only, with no stack trace.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                listener.onGroupRejectInvited(groupData.group, groupData.from, groupData.user);
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "processRejectGroupInviteAck:" + code + " desc:" + header.getString("desc"));

                reportFailure(groupData.group, header, code);
            }
        } catch (JSONException e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 拒绝加群的同步
     *
     * @param header 相关数据
     */
    private void onRejectInviteSync(JSONObject header, JSONObject payload) {
        // Reports onGroupRejectInvited with no status check.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupRejectInvited(groupData.group, groupData.from, groupData.user);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 拒绝加群的通知
     *
     * @param header 相关数据
     */
    private void onRejectInviteNotify(JSONObject header, JSONObject payload) {
        // Same as the reject-invite sync handler.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupRejectInvited(groupData.group, groupData.from, groupData.user);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 接受加群邀请的响应
     *
     * @param header 相关数据
     */
    private void onAcceptInviteAck(JSONObject header, JSONObject payload) {
        // On code 200, reports onGroupInviteJoined with group, from and user. Other codes go to
        // reportFailure.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                listener.onGroupInviteJoined(groupData.group, groupData.from, groupData.user);
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "processAcceptGroupInviteAck:" + code + " desc:" + header.getString("desc"));

                reportFailure(groupData.group, header, code);
            }
        } catch (JSONException e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 接受加群邀请的同步
     *
     * @param header 相关数据
     */
    private void onAcceptInviteSync(JSONObject header, JSONObject payload) {
        // Reports onGroupInviteJoined for every sync, with no status check.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupInviteJoined(groupData.group, groupData.from, groupData.user);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 接受加群邀请的通知
     *
     * @param header 相关数据
     */
    private void onAcceptInviteNotify(JSONObject header, JSONObject payload) {
        // Same as the accept-invite sync handler.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupInviteJoined(groupData.group, groupData.from, groupData.user);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 申请加群的响应
     *
     * @param header 相关数据
     */
    private void onApplyJoinAck(JSONObject header, JSONObject payload) {
        // On code 200, reports onGroupApplied with group, from and user. Other codes go to
        // reportFailure.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                listener.onGroupApplied(groupData.group, groupData.from, groupData.user);
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "processApplyJoinGroupAck:" + code + " desc:" + header.getString("desc"));

                reportFailure(groupData.group, header, code);
            }
        } catch (JSONException e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 申请加群的同步
     *
     * @param header 相关数据
     */
    private void onApplyJoinSync(JSONObject header, JSONObject payload) {
        // Reports onGroupApplied with no status check.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupApplied(groupData.group, groupData.from, groupData.user);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 申请加群的通知
     *
     * @param header 相关数据
     */
    private void onApplyJoinNotify(JSONObject header, JSONObject payload) {
        // Same as the apply-join sync handler.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupApplied(groupData.group, groupData.from, groupData.user);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 接受加群申请的响应
     *
     * @param header 相关数据
     */
    private void onAcceptApplyAck(JSONObject header, JSONObject payload) {
        // On code 200, reports onGroupApplyJoined with group, from and user. Other codes go to
        // reportFailure.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                listener.onGroupApplyJoined(groupData.group, groupData.from, groupData.user);
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "processAcceptApplyGroupAck:" + code + " desc:" + header.getString("desc"));

                reportFailure(groupData.group, header, code);
            }
        } catch (JSONException e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 接受加群申请的同步
     *
     * @param header 相关数据
     */
    private void onAcceptApplySync(JSONObject header, JSONObject payload) {
        // Reports onGroupApplyJoined for every sync, with no status check.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupApplyJoined(groupData.group, groupData.from, groupData.user);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 接受加群申请的通知
     *
     * @param header 相关数据
     */
    private void onAcceptApplyNotify(JSONObject header, JSONObject payload) {
        // Same as the accept-apply sync handler.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupApplyJoined(groupData.group, groupData.from, groupData.user);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 拒绝加群申请的响应
     *
     * @param header 相关数据
     */
    private void onRejectApplyAck(JSONObject header, JSONObject payload) {
        // On code 200, reports onGroupRejectApplied with group, from and user. Other codes go to
        // reportFailure.
        try {
            final GroupData groupData = parseGroupData(payload);

            int code = header.getInt("code");

            if (code == 200) {
                if (!listeners.isEmpty()) {
                    // 通知成功
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (GroupListener listener : listeners) {
                                listener.onGroupRejectApplied(groupData.group, groupData.from, groupData.user);
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "processRejectApplyGroupAck:" + code + " desc:" + header.getString("desc"));

                reportFailure(groupData.group, header, code);
            }
        } catch (JSONException e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 拒绝加群申请的同步
     *
     * @param header 相关数据
     */
    private void onRejectApplySync(JSONObject header, JSONObject payload) {
        // Reports onGroupRejectApplied with no status check.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupRejectApplied(groupData.group, groupData.from, groupData.user);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * 拒绝加群申请的通知
     *
     * @param header 相关数据
     */
    private void onRejectApplyNotify(JSONObject header, JSONObject payload) {
        // Same as the reject-apply sync handler.
        try {
            final GroupData groupData = parseGroupData(payload);

            if (!listeners.isEmpty()) {

                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (GroupListener listener : listeners) {
                            listener.onGroupRejectApplied(groupData.group, groupData.from, groupData.user);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * Decodes the payload into GroupData with GsonUtil.toBean. Every handler above calls this
     * first, so decoding problems never reach their own catch blocks.
     */
    private GroupData parseGroupData(JSONObject payload) {
        // This fresh object is the fallback. If decoding throws, the error is printed and logged
        // and this object is returned, so handlers still notify listeners with its default field
        // values.
        GroupData groupData = new GroupData();
        try {
            groupData = GsonUtil.toBean(payload, GroupData.class);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error(TAG, "===解析群组数据错误：" + e.getMessage());
        }
        // Returns the decoded object on success, or the fallback if toBean threw.
        return groupData;
    }
}
