/*
 * Relays whiteboard operations between the app and a server connection, and hosts the single local
 * drawing view. Outgoing requests (create, destroy, join, quit, invite, accept, reject, vector
 * commands) are built as JSON and passed through send2 to ConnectionManager under the module name
 * "WhiteboardService". Replies come back through onMessage, which routes each "-ack", "-sync" or
 * "-notify" action to a handler. Handlers parse the payload on the main thread and fan out to
 * every registered WhiteboardListener through a small notifier object that picks the callback. The
 * listener list and the current whiteboardView are shared by all of these paths. start2 must run
 * before any replies are delivered here, and create or join must produce a view before the
 * drawing-tool methods have any effect.
 */
package cube.core;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import cube.data.api.ApiFactory;
import cube.data.model.common.DataCallback;
import cube.data.model.common.ResultData;
import cube.data.model.reponse.VGCommand;
import cube.data.model.reponse.WhiteBoardData;
import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.State;
import cube.service.user.model.User;
import cube.service.whiteboard.WhiteboardExtListener;
import cube.service.whiteboard.WhiteboardListener;
import cube.service.whiteboard.WhiteboardService;
import cube.service.whiteboard.model.Whiteboard;
import cube.service.whiteboard.model.WhiteboardConfig;
import cube.service.whiteboard.model.WhiteboardSlide;
import cube.utils.GsonUtil;

import genie.api.TalkError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * One object plays three roles: the public WhiteboardService facade, an EngineModule that gets a
 * license and a start/stop lifecycle, and a ConnectionListener2 that receives server messages for
 * the whiteboard module.
 */
public class WhiteboardServiceImpl implements ConnectionListener2, EngineModule, WhiteboardService {

    /**
     * Log tag used by every Logger2 call in this class except the raw action dump in onMessage.
     */
    private static final String TAG = "fldywb";

    /**
     * Listeners.
     */
    @VisibleForTesting
    public List<WhiteboardListener> listeners = new ArrayList<WhiteboardListener>();

    /**
     * License
     */
    private CubeLicense license = null;

    /**
     * Android context kept to build each new WhiteboardView and the placeholder TextView returned
     * by getView.
     */
    private Context context = null;

    /**
     * Current whiteboard view.
     */
    @VisibleForTesting
    public WhiteboardView whiteboardView = null;

    /**
     * Constructor.
     */
    public WhiteboardServiceImpl(Context context) {
        // Only the context is captured here; nothing is registered with the connection until
        // start2 is called.
        this.context = context;
        Logger2.info(TAG, "WhiteboardService:new");
    }

    @Override
    public void updateLicense(CubeLicense license) {
        this.license = license;
    }

    /**
     * Registers under the same "WhiteboardService" key that send2 uses, so server messages for
     * this module reach onMessage; without this call no ack, sync or notify is handled.
     */
    @Override
    public void start2() {
        ConnectionManager.getInstance().addConnectionListener("WhiteboardService", this);
    }

    /**
     * Removes the registration made in start2; the key string must match exactly or the listener
     * stays attached.
     */
    @Override
    public void stop() {
        ConnectionManager.getInstance().removeConnectionListener("WhiteboardService", this);
    }

    /**
     * Null is ignored, and a listener already in the list (by equals) is not added again, so each
     * listener is called once per event; registration order is the order in which events are
     * dispatched.
     */
    @Override
    public void addWhiteboardListener(WhiteboardListener l) {
        if (null != l) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    /**
     * Null is ignored; otherwise the first equal entry is removed, and removing an unknown
     * listener does nothing.
     */
    @Override
    public void removeWhiteboardListener(WhiteboardListener l) {
        if (null != l) {
            listeners.remove(l);
        }
    }

    /**
     * The config is serialized by Gson, then a "name" key copied from displayName is added and the
     * result is wrapped, e.g. displayName "Math" gives {"whiteboard":{...config fields...,
     * "name":"Math"}}; the outcome arrives later as create-whiteboard-ack.
     */
    @Override
    public void create(WhiteboardConfig wbConfig) {
        JSONObject data = new JSONObject();
        try {
            JSONObject wb = GsonUtil.toJSONObject(wbConfig);
            wb.put("name", wbConfig.displayName);
            data.put("whiteboard", wb);
            Logger2.info(TAG, data.toString());
        } catch (JSONException e) {
            // A JSON failure is only logged, and execution falls through to the send below with
            // whatever was put into data so far.
            Logger2.error(TAG, e.getMessage());
        }
        // Sent even when building the payload failed, so the server may receive an empty object.
        send2("create-whiteboard", data);
    }

    /**
     * Payload is {"whiteboardId": wbId}; success is reported through handleDestroyAck, which
     * notifies listeners but leaves whiteboardView in place.
     */
    @Override
    public void destroy(String wbId) {
        JSONObject data = new JSONObject();
        try {
            data.put("whiteboardId", wbId);
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }
        send2("destroy-whiteboard", data);
    }

    /**
     * Same payload shape as destroy; a successful join-whiteboard-ack replaces whiteboardView with
     * a new view for the joined board.
     */
    @Override
    public void join(String wbId) {
        JSONObject data = new JSONObject();
        try {
            data.put("whiteboardId", wbId);
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }
        send2("join-whiteboard", data);
    }

    /**
     * Same payload shape; the quit ack notifies listeners but does not remove or clear
     * whiteboardView.
     */
    @Override
    public void quit(String wbId) {
        JSONObject data = new JSONObject();
        try {
            data.put("whiteboardId", wbId);
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }
        send2("quit-whiteboard", data);
    }

    /**
     * Member IDs go out as a JSON array, e.g. members ["a","b"] gives {"whiteboardId": wbId,
     * "members":["a","b"]}; the ack turns each ID back into a User.
     */
    @Override
    public void inviteMembers(String wbId, List<String> members) {
        JSONObject data = new JSONObject();
        try {
            JSONArray jsonMembers = new JSONArray(members);
            data.put("whiteboardId", wbId);
            data.put("members", jsonMembers);
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }
        send2("invite-whiteboard", data);
    }

    /**
     * Both the board and the user who declines are identified by ID; the reply reaches
     * handleRejectAck.
     */
    @Override
    public void rejectInvite(String wbId, String cubeId) {
        JSONObject data = new JSONObject();
        try {
            data.put("whiteboardId", wbId);
            data.put("cubeId", cubeId);
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }
        send2("reject-whiteboard-invite", data);
    }

    /**
     * Mirrors rejectInvite with a different action name; the reply reaches handleAcceptAck.
     */
    @Override
    public void acceptInvite(String wbId, String cubeId) {
        JSONObject data = new JSONObject();
        try {
            data.put("whiteboardId", wbId);
            data.put("cubeId", cubeId);
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }
        send2("accept-whiteboard-invite", data);
    }

    /**
     * Every outgoing request goes through here with the fixed module name, and the server's
     * replies come back as the same action plus "-ack", "-sync" or "-notify" suffixes handled in
     * onMessage.
     */
    private void send2(String action, JSONObject data) {
        ConnectionManager.getInstance().send("WhiteboardService", action, data);
    }

    /**
     * The drawing-tool methods from here on forward to the current view and do nothing while
     * whiteboardView is null, that is, before a create by this user or any join has built one.
     */
    @Override
    public void setLineWeight(int weight) {
        if (whiteboardView != null) {
            whiteboardView.setLineWeight(weight);
        }
    }

    @Override
    public void setLineColor(String color) {
        if (whiteboardView != null) {
            whiteboardView.setLineColor(color);
        }
    }

    @Override
    public void selectPencil() {
        if (whiteboardView != null) {
            whiteboardView.selectPencil();
        }
    }

    @Override
    public void selectText() {
        if (whiteboardView != null) {
            whiteboardView.selectText();
        }
    }

    @Override
    public void selectRect() {
        if (whiteboardView != null) {
            whiteboardView.selectRect();
        }
    }

    @Override
    public void selectEllipse() {
        if (whiteboardView != null) {
            whiteboardView.selectEllipse();
        }
    }

    @Override
    public void selectArrow() {
        if (whiteboardView != null) {
            whiteboardView.selectArrow();
        }
    }

    @Override
    public void unSelect() {
        if (whiteboardView != null) {
            whiteboardView.unSelect();
        }
    }

    /**
     * Undo and redo history lives in the view, so replacing whiteboardView on a later create or
     * join starts from the new view's state.
     */
    @Override
    public void undo() {
        if (whiteboardView != null) {
            whiteboardView.undo();
        }
    }

    @Override
    public void redo() {
        if (whiteboardView != null) {
            whiteboardView.redo();
        }
    }

    @Override
    public void erase() {
        if (whiteboardView != null) {
            whiteboardView.erase();
        }
    }

    @Override
    public void cleanup() {
        if (whiteboardView != null) {
            whiteboardView.cleanup();
        }
    }

    /**
     * The ratio is passed through unchanged; any range checking is the view's concern.
     */
    @Override
    public void zoom(float ratio) {
        if (whiteboardView != null) {
            whiteboardView.zoom(ratio);
        }
    }

    @Override
    public void nextPage() {
        if (whiteboardView != null) {
            whiteboardView.nextPage();
        }
    }

    @Override
    public void prevPage() {
        if (whiteboardView != null) {
            whiteboardView.prevPage();
        }
    }

    /**
     * The page number is passed as given; whether it is zero- or one-based is decided by the view.
     */
    @Override
    public void gotoPage(int page) {
        if (whiteboardView != null) {
            whiteboardView.gotoPage(page);
        }
    }

    /**
     * Returns a boxed Float so it can return null when no view exists, rather than a made-up
     * default ratio.
     */
    @Override
    public Float getZoomRatio() {
        if (whiteboardView != null) {
            return whiteboardView.getZoomRatio();
        }
        return null;
    }

    @Override
    public void shareFile(String path) {

    }

    @Override
    public void shareFile(File f) {
        if (whiteboardView != null) {

        }
    }

    @Override
    public void listFile(String whiteboardId, CubeCallback<List<WhiteboardSlide>> callback) {

    }

    /**
     * An existing view is first detached from its current parent, because an Android view that
     * still has a parent cannot be added to another container; callers can then insert the result
     * directly.
     */
    @Override
    public View getView() {
        if (whiteboardView != null) {
            ViewGroup vg = (ViewGroup) whiteboardView.getParent();
            if (vg != null) {
                vg.removeView(whiteboardView);
            }
            return whiteboardView;
        }
        else {
            // Without a view, a fresh red, centered TextView is built on every call, so callers
            // always receive some View to place.
            TextView tv = new TextView(context);
            tv.setText("Whiteboard view is destroy ?");
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.RED);
            return tv;
        }
    }

    @Override
    public void exportWhiteboard(CubeCallback<String> callback) {

    }

    @Override
    public void importWhiteboard(String wbString, CubeCallback<Boolean> callback) {

    }

    /**
     * The color string is passed unchanged to the view, which is responsible for parsing it.
     */
    @Override
    public void setBackgroundColor(String colorHex) {
        if (whiteboardView != null) {
            whiteboardView.setBackgroundColor(colorHex);
        }
    }

    @Override
    public void queryRecords(String cubeId, boolean isCover, long startTime){

    }

    @Override
    public void queryHistoryRecords(String whiteboardId, long since, long until) {

    }

    @Override
    public boolean isSelf(Whiteboard wb) {
        return false;
    }

    /**
     * Queries over HTTP and maps the result to the callback: HTTP success with body state code 200
     * gives onSucceed(data.data), HTTP success with another state code gives onFailed(code, desc),
     * an HTTP error gives onFailed(-1, error body text), and a transport failure gives onFailed(0,
     * message).
     */
    @Override
    public void queryWhiteboardByGroupId(List<String> groupIds, String cubeId, final CubeCallback<WhiteBoardData> callback) {
        List<String> keyList = new ArrayList<>();

        ApiFactory.getInstance().queryWhiteBoardByGroupId(groupIds, cubeId, new DataCallback<ResultData<WhiteBoardData>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<WhiteBoardData>> call, @NonNull Response<ResultData<WhiteBoardData>> response) {
                if (response.isSuccessful()) {
                    ResultData<WhiteBoardData> data = response.body();
                    // This 200 is the application status inside the response body, separate from
                    // the HTTP status already checked by isSuccessful.
                    if(data.state.code == 200){
                        callback.onSucceed(data.data);
                    }else {
                        CubeError err = new CubeError(data.state.code, data.state.desc);
                        callback.onFailed(err);
                    }
                }else {
                    try {
                        // For non-2xx responses the raw error body text becomes the error message,
                        // paired with code -1.
                        String errString = response.errorBody().string();
                        CubeError error = new CubeError(-1, errString);
                        callback.onFailed(error);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<WhiteBoardData>> call, @NonNull Throwable t) {
                // Code 0 marks a request that never produced an HTTP response, distinguishing it
                // from the -1 used for HTTP error statuses.
                CubeError err = new CubeError(0, t.getMessage());
                callback.onFailed(err);
                Logger2.printThrowable(t);
            }
        });
    }

    /**
     * Same result mapping as queryWhiteboardByGroupId; offset and count are passed through to the
     * API unchanged for paging.
     */
    @Override
    public void queryWhiteboardByCubeId(String cubeId, int offset, int count, final CubeCallback<WhiteBoardData> callback) {
        ApiFactory.getInstance().queryWhiteBoardByCubeId(cubeId, offset, count, new DataCallback<ResultData<WhiteBoardData>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<WhiteBoardData>> call, @NonNull Response<ResultData<WhiteBoardData>> response) {
                if (response.isSuccessful()){
                    ResultData<WhiteBoardData> data = response.body();
                    if(data.state.code == 200){
                        callback.onSucceed(data.data);
                    }else{
                        CubeError err = new CubeError(data.state.code, data.state.desc);
                        callback.onFailed(err);
                    }
                }else {
                    try {
                        String errString = response.errorBody().string();
                        CubeError error = new CubeError(-1, errString);
                        callback.onFailed(error);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<WhiteBoardData>> call, @NonNull Throwable t) {
                CubeError err = new CubeError(0, t.getMessage());
                callback.onFailed(err);
                Logger2.printThrowable(t);
            }
        });
    }

    /**
     * Adds the session user's cubeId as "from" to the caller's own object, which is changed in
     * place; if that put fails the command is still sent, just without "from".
     */
    public void sendVgCommand(JSONObject data){
        try {
            data.put("from", CubeEngine.getInstance().getSession().user.cubeId);
        } catch (JSONException e) {
            Logger2.error(TAG, "vg:"+e.getMessage());
        }

        send2("vg-cmd-whiteboard",data);
    }

    /**
     * Unlike sendVgCommand, the JSON is parsed here, so a malformed string is logged and nothing
     * is sent.
     */
    public void sendVgCommandJson(String json){
        try {
            JSONObject data = new JSONObject(json);
            data.put("from", CubeEngine.getInstance().getSession().user.cubeId);
            send2("vg-cmd-whiteboard",data);
        } catch (JSONException e) {
            Logger2.error(TAG, "vg:"+e.getMessage());
        }
    }

    /**
     * Sent as-is, with no "from" stamp added.
     */
    public void sendRestrain(JSONObject data){
        send2("restrain-whiteboard", data);
    }

    /***************** alliance and command from server **************************************/

    @Override
    public void onMessage(String userId, String action, JSONObject state, JSONObject data) {
        // Each request action has three reply forms: "-ack" answers this client's own request and
        // carries a state with a code, while "-sync" and "-notify" carry only data and are
        // dispatched without checking state.
        Logger2.info("------->>wb:",action.toString()+"-"+state+"-"+data.toString());
        // Actions not listed below fall through the switch and are ignored.
        switch (action) {
            case "create-whiteboard-ack":
                handleCreateAck(state, data);
                break;
            case "create-whiteboard-sync":
                handleCreateSync(state, data);
                break;
            case "create-whiteboard-notify":
                handleCreateNotify(state, data);
                break;
            case "destroy-whiteboard-ack":
                handleDestroyAck(state, data);
                break;
            case "destroy-whiteboard-sync":
                handleDestroySync(state, data);
                break;
            case "destroy-whiteboard-notify":
                handleDestroyNotify(state, data);
                break;
            case "join-whiteboard-ack":
                handleJoinAck(state, data);
                break;
            case "join-whiteboard-sync":
                handleJoinSync(state, data);
                break;
            case "join-whiteboard-notify":
                handleJoinNotify(state, data);
                break;
            case "quit-whiteboard-ack":
                handleQuitAck(state, data);
                break;
            case "quit-whiteboard-sync":
                handleQuitSync(state, data);
                break;
            case "quit-whiteboard-notify":
                handleQuitNotify(state, data);
                break;
            case "invite-whiteboard-ack":
                handleInviteAck(state, data);
                break;
            case "invite-whiteboard-sync":
                handleInviteSync(state, data);
                break;
            case "invite-whiteboard-notify":
                handleInviteNotify(state, data);
                break;
            case "accept-whiteboard-invite-ack":
                handleAcceptAck(state, data);
                break;
            case "accept-whiteboard-invite-sync":
                handleAcceptSync(state, data);
                break;
            case "accept-whiteboard-invite-notify":
                handleAcceptNotify(state, data);
                break;
            case "reject-whiteboard-invite-ack":
                handleRejectAck(state, data);
                break;
            case "reject-whiteboard-invite-sync":
                handleRejectSync(state, data);
                break;
            case "reject-whiteboard-invite-notify":
                handleRejectNotify(state, data);
                break;
            case "vg-cmd-whiteboard-ack":
                handleVgCmdAck(state, data);
                break;
            case "vg-cmd-whiteboard-sync":
                handleVgCmdSync(state, data);
                break;
            case "vg-cmd-whiteboard-notify":
                handleVgCmdNotify(state, data);
                break;
            case "restrain-whiteboard-ack":
                handleRestrainAck(state, data);
                break;
            case "restrain-whiteboard-sync":
                handleRestrainSync(state, data);
                break;
            case "restrain-whiteboard-notify":
                handleRestrainNotify(state, data);
                break;
        }
    }

    @Override
    public void onNotify(String from, String to, JSONObject state, JSONObject body) {

    }

    @Override
    public void onSync(String from, String to, JSONObject state, JSONObject body) {

    }

    @Override
    public void onDisconnected(List<String> alliances) {

    }

    @Override
    public void onError(String type, TalkError error) {

    }

    /**************************** Ack ****************************/

    private void handleCreateAck(JSONObject state, JSONObject data) {
        // A null state is ignored; state code 200 notifies every listener with
        // onWhiteboardCreated, and any other code goes to notifyFailure. The state is parsed on
        // the calling thread, while listener calls happen later on the main thread.
        if (state != null) {
            final State ss = GsonUtil.toBean(state, State.class);
            if(ss.code == 200){
                dispatchCreateSync(data, new UserNotifier<User>() {
                    @Override
                    public void dispatch(Whiteboard whiteboard, User from, WhiteboardListener listener) {
                        listener.onWhiteboardCreated(whiteboard, from);
                    }
                });
            }else {
                notifyFailure(data, ss);
            }
        }
    }

    /**
     * Only listeners that implement WhiteboardExtListener hear about sync events; plain
     * WhiteboardListeners are skipped, and state is not examined.
     */
    private void handleCreateSync(JSONObject state, JSONObject data) {
        dispatchCreateSync(data, new UserNotifier<User>() {
            @Override
            public void dispatch(Whiteboard whiteboard, User from, WhiteboardListener listener) {
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardCreatedOther(whiteboard, from);
                }
            }
        });
    }

    /**
     * Delivers the same callback as a successful ack, without any state check.
     */
    private void handleCreateNotify(JSONObject state, JSONObject data) {
        dispatchCreateSync(data, new UserNotifier<User>() {
            @Override
            public void dispatch(Whiteboard whiteboard, User from, WhiteboardListener listener) {
                listener.onWhiteboardCreated(whiteboard, from);
            }
        });
    }
    
    /**
     * Does nothing unless data holds a "whiteboard" object. Parsing, view replacement and listener
     * calls all run on the main thread, where Android view work has to happen.
     */
    private void dispatchCreateSync(final JSONObject data, final UserNotifier<User> notifier) {
        if (data != null && data.has("whiteboard")) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Whiteboard whiteboard = GsonUtil.toBean(data.getJSONObject("whiteboard"), Whiteboard.class);
                        User from = null;
                        // "from" is optional here, unlike the destroy and quit paths; when it is
                        // absent the view is kept and listeners receive a null user.
                        if (data.has("from")) {
                            from = GsonUtil.toBean(data.getJSONObject("from"), User.class);
                        }

                        // The view is rebuilt only when the creator is this session's user: with
                        // from.cubeId "u1" and session user "u1" the view is replaced, while with
                        // "u2" the existing view is kept and listeners are simply told.
                        if (from != null && from.cubeId.equals(CubeEngine.getInstance().getSession().getUser().cubeId)) {
                            // 移除旧的白板视图
                            if (whiteboardView != null) {
                                ViewGroup vg = (ViewGroup) whiteboardView.getParent();
                                if (vg != null) {
                                    vg.removeView(whiteboardView);
                                }
                            }

                            // 创建视图
                            whiteboardView = createView(whiteboard.whiteboardId);
                        }

                        // The size is read again on each pass, so a listener added by an earlier
                        // callback in this loop is also called during the same dispatch.
                        for (int i = 0; i < listeners.size(); i++) {
                            WhiteboardListener listener = listeners.get(i);
                            notifier.dispatch(whiteboard, from, listener);
                        }
                    } catch (JSONException e) {
                        // If a key that is read with getJSONObject is missing, the exception is
                        // logged and no listener hears about this event.
                        Logger2.error(TAG, "processCreateSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Builds a detached view bound to the board ID; it is not attached to any container, and
     * callers get it through getView.
     */
    private WhiteboardView createView(String whiteboardId) {
        return new WhiteboardView(context, whiteboardId);
    }

    /**
     * Same ack pattern as create: null state is ignored, 200 dispatches onWhiteboardDestroyed,
     * other codes go to notifyFailure.
     */
    private void handleDestroyAck(JSONObject state, JSONObject data) {
        if (state != null) {
            // 解析状态
            final State ss = GsonUtil.toBean(state, State.class);
            if (ss.code == 200) {
                dispatchDestroySync(data, new UserNotifier<User>() {
                    @Override
                    public void dispatch(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                        listener.onWhiteboardDestroyed(whiteboard, user);
                    }
                });
            } else {
                notifyFailure(data, ss);
            }
        }
    }

    /**
     * Routed to onWhiteboardDestroyedOther, and only for WhiteboardExtListener instances.
     */
    private void handleDestroySync(JSONObject state, JSONObject data) {
        dispatchDestroySync(data, new UserNotifier<User>() {
            @Override
            public void dispatch(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardDestroyedOther(whiteboard, user);
                }
            }
        });
    }

    /**
     * Same callback as a successful destroy ack, without a state check.
     */
    private void handleDestroyNotify(JSONObject state, JSONObject data) {
        dispatchDestroySync(data, new UserNotifier<User>() {
            @Override
            public void dispatch(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                listener.onWhiteboardDestroyed(whiteboard, user);
            }
        });
    }

    /**
     * Both "whiteboard" and "from" are required; a missing "from" raises JSONException, which is
     * logged, and no listener is called. The current view is not changed.
     */
    private void dispatchDestroySync(final JSONObject data, final UserNotifier<User> notifier) {
        if (data != null && data.has("whiteboard")) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Whiteboard whiteboard = GsonUtil.toBean(data.getJSONObject("whiteboard"), Whiteboard.class);
                        User from = GsonUtil.toBean(data.getJSONObject("from"), User.class);

                        for (int i = 0; i < listeners.size(); i++) {
                            WhiteboardListener l = listeners.get(i);
                            notifier.dispatch(whiteboard, from, l);
                        }
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processDestroySync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * On 200, dispatchJoinSync also replaces the local view before onWhiteboardJoined is
     * delivered.
     */
    private void handleJoinAck(JSONObject state, JSONObject data) {
        if (state != null) {
            // 解析状态
            final State ss = GsonUtil.toBean(state, State.class);
            if (ss.code == 200) {
                dispatchJoinSync(data, new UserNotifier<User>() {
                    @Override
                    public void dispatch(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                        listener.onWhiteboardJoined(whiteboard, user);
                    }
                });
            } else {
                notifyFailure(data, ss);
            }
        }
    }

    /**
     * Because it uses dispatchJoinSync, a join sync also replaces the local view, not just the
     * ack.
     */
    private void handleJoinSync(JSONObject state, JSONObject data) {
        dispatchJoinSync(data, new UserNotifier<User>() {
            @Override
            public void dispatch(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardJoinedOther(whiteboard, user);
                }
            }
        });
    }

    /**
     * Unlike the ack and sync paths, a join notify leaves whiteboardView alone and calls
     * onWhiteboardJoined directly on every listener.
     */
    private void handleJoinNotify(JSONObject state, final JSONObject data) {
        if (data != null && data.has("whiteboard")) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Whiteboard whiteboard = GsonUtil.toBean(data.getJSONObject("whiteboard"), Whiteboard.class);
                        User from = null;
                        // A "user" object takes precedence over "from"; if neither key exists,
                        // getJSONObject throws and the event is only logged.
                        if (data.has("user")) {
                            from = GsonUtil.toBean(data.getJSONObject("user"), User.class);
                        } else {
                            from = GsonUtil.toBean(data.getJSONObject("from"), User.class);
                        }

                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onWhiteboardJoined(whiteboard, from);
                        }
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processJoinSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Prefers "user" over "from" for the reported user, then replaces whiteboardView with a new
     * view for this board, with no check of who joined, before notifying listeners.
     */
    private void dispatchJoinSync(final JSONObject data, final UserNotifier<User> notifier) {
        if (data != null && data.has("whiteboard")) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Whiteboard whiteboard = GsonUtil.toBean(data.getJSONObject("whiteboard"), Whiteboard.class);
                        User from = null;
                        if (data.has("user")) {
                            from = GsonUtil.toBean(data.getJSONObject("user"), User.class);
                        } else {
                            from = GsonUtil.toBean(data.getJSONObject("from"), User.class);
                        }

                        // The old view is detached from its parent first, so the container does
                        // not keep showing a view that this service no longer controls.
                        if (whiteboardView != null && whiteboardView.getParent() != null) {
                            ((ViewGroup) whiteboardView.getParent()).removeView(whiteboardView);
                        }

                        // 创建视图
                        whiteboardView = createView(whiteboard.whiteboardId);

                        for (int i = 0; i < listeners.size(); i++) {
                            WhiteboardListener listener = listeners.get(i);
                            notifier.dispatch(whiteboard, from, listener);
                        }
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processJoinSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Same ack pattern; a successful quit only notifies listeners and leaves whiteboardView in
     * place.
     */
    private void handleQuitAck(JSONObject state, JSONObject data) {
        if (state != null) {
            final State ss = GsonUtil.toBean(state, State.class);
            if (ss.code == 200) {
                dispatchQuitSync(data, new UserNotifier<User>() {
                    @Override
                    public void dispatch(Whiteboard whiteboard, User from, WhiteboardListener listener) {
                        listener.onWhiteboardQuited(whiteboard, from);
                    }
                });
            } else {
                notifyFailure(data, ss);
            }
        }
    }

    /**
     * Routed to onWhiteboardQuitedOther, and only for WhiteboardExtListener instances.
     */
    private void handleQuitSync(JSONObject state, JSONObject data) {
        dispatchQuitSync(data, new UserNotifier<User>() {
            @Override
            public void dispatch(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardQuitedOther(whiteboard, user);
                }
            }
        });
    }

    private void handleQuitNotify(JSONObject state, JSONObject data) {
        dispatchQuitSync(data, new UserNotifier<User>() {
            @Override
            public void dispatch(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                listener.onWhiteboardQuited(whiteboard, user);
            }
        });
    }

    /**
     * Requires both "whiteboard" and "from"; if either is missing, the exception is logged and no
     * callback runs.
     */
    private void dispatchQuitSync(final JSONObject data, final UserNotifier<User> notifier) {
        if (data != null && data.has("whiteboard")) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Whiteboard whiteboard = GsonUtil.toBean(data.getJSONObject("whiteboard"), Whiteboard.class);
                        User from = GsonUtil.toBean(data.getJSONObject("from"), User.class);

                        for (int i = 0; i < listeners.size(); i++) {
                            WhiteboardListener listener = listeners.get(i);
                            notifier.dispatch(whiteboard, from, listener);
                        }
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processQuitSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * On 200, listeners get onWhiteboardInvited with the inviter and the invitees rebuilt from
     * their IDs.
     */
    private void handleInviteAck(JSONObject state, JSONObject data) {
        if (state != null) {
            // 解析状态
            final State ss = GsonUtil.toBean(state, State.class);
            if (ss.code == 200) {
                dispatchInviteSync(data, new UserPairNotifier<User, List<User>>() {
                    @Override
                    public void dispatch(Whiteboard whiteboard, User from, List<User> obj, WhiteboardListener listener) {
                        listener.onWhiteboardInvited(whiteboard, from, obj);
                    }
                });
            } else {
                notifyFailure(data, ss);
            }
        }
    }

    /**
     * Routed to onWhiteboardInvitedOther, and only for WhiteboardExtListener instances.
     */
    private void handleInviteSync(JSONObject state, JSONObject data) {
        dispatchInviteSync(data, new UserPairNotifier<User, List<User>>() {
            @Override
            public void dispatch(Whiteboard whiteboard, User from, List<User> obj, WhiteboardListener listener) {
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardInvitedOther(whiteboard, from, obj);
                }
            }
        });
    }

    private void handleInviteNotify(JSONObject state, JSONObject data) {
        dispatchInviteSync(data, new UserPairNotifier<User, List<User>>() {
            @Override
            public void dispatch(Whiteboard whiteboard, User from, List<User> obj, WhiteboardListener listener) {
                listener.onWhiteboardInvited(whiteboard, from, obj);
            }
        });
    }

    /**
     * Requires "whiteboard", "from" and a "members" array of ID strings; each ID becomes a User
     * built from that ID alone, e.g. ["a","b"] yields two Users, and the same list instance is
     * passed to every listener.
     */
    private void dispatchInviteSync(final JSONObject data, final UserPairNotifier<User, List<User>> notifier) {
        if (data != null && data.has("whiteboard")) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Whiteboard whiteboard = GsonUtil.toBean(data.getJSONObject("whiteboard"), Whiteboard.class);
                        User from = GsonUtil.toBean(data.getJSONObject("from"), User.class);
                        // A TypeToken is needed so Gson keeps the List<String> element type, which
                        // erasure would otherwise hide.
                        List<String> tmp = GsonUtil.toBean(data.getJSONArray("members"), new TypeToken<List<String>>(){}.getType());
                        List<User> members = new ArrayList<>();
                        for (String id : tmp) {
                            User user = new User(id);
                            members.add(user);
                        }

                        for (int i = 0; i < listeners.size(); i++) {
                            WhiteboardListener listener = listeners.get(i);
                            notifier.dispatch(whiteboard, from, members, listener);
                        }
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processInviteSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * On 200, onWhiteboardAcceptInvited is delivered with two users taken from the payload's
     * "from" and "user" objects.
     */
    private void handleAcceptAck(JSONObject state, JSONObject data) {
        if (state != null) {
            // 解析状态
            final State ss = GsonUtil.toBean(state, State.class);
            if (ss.code == 200) {
                dispatchAcceptSync(data, new UserPairNotifier<User, User>() {
                    @Override
                    public void dispatch(Whiteboard whiteboard, User from, User obj, WhiteboardListener listener) {
                        listener.onWhiteboardAcceptInvited(whiteboard, from, obj);
                    }
                });
            } else {
                notifyFailure(data, ss);
            }
        }
    }

    /**
     * Routed to onWhiteboardAcceptInvitedOther, and only for WhiteboardExtListener instances.
     */
    private void handleAcceptSync(JSONObject state, JSONObject data) {
        dispatchAcceptSync(data, new UserPairNotifier<User, User>() {
            @Override
            public void dispatch(Whiteboard whiteboard, User from, User obj, WhiteboardListener listener) {
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardAcceptInvitedOther(whiteboard, from, obj);
                }
            }
        });
    }

    private void handleAcceptNotify(JSONObject state, JSONObject data) {
        dispatchAcceptSync(data, new UserPairNotifier<User, User>() {
            @Override
            public void dispatch(Whiteboard whiteboard, User from, User obj, WhiteboardListener listener) {
                listener.onWhiteboardAcceptInvited(whiteboard, from, obj);
            }
        });
    }

    /**
     * The local named from holds the payload's "user" object and the local named user holds its
     * "from" object; dispatch passes user second and from third, so
     * {"from":{cubeId:"A"},"user":{cubeId:"B"}} reaches listeners as (board, A, B).
     */
    private void dispatchAcceptSync(final JSONObject data, final UserPairNotifier<User, User> notifier) {
        if (data != null && data.has("whiteboard")) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Whiteboard whiteboard = GsonUtil.toBean(data.getJSONObject("whiteboard"), Whiteboard.class);
                        User from = GsonUtil.toBean(data.getJSONObject("user"), User.class);
                        User user = GsonUtil.toBean(data.getJSONObject("from"), User.class);

                        for (int i = 0; i < listeners.size(); i++) {
                            WhiteboardListener listener = listeners.get(i);
                            notifier.dispatch(whiteboard, user, from, listener);
                        }
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processCreateSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Same ack pattern; the two users are taken as in dispatchRejectSync.
     */
    private void handleRejectAck(JSONObject state, JSONObject data) {
        if (state != null) {
            // 解析状态
            final State ss = GsonUtil.toBean(state, State.class);
            if (ss.code == 200) {
                dispatchRejectSync(data, new UserPairNotifier<User, User>() {
                    @Override
                    public void dispatch(Whiteboard whiteboard, User from, User obj, WhiteboardListener listener) {
                        listener.onWhiteboardRejectInvited(whiteboard, from, obj);
                    }
                });
            } else {
                notifyFailure(data, ss);
            }
        }
    }

    /**
     * Routed to onWhiteboardRejectInvitedOther, and only for WhiteboardExtListener instances.
     */
    private void handleRejectSync(JSONObject state, JSONObject data) {
        dispatchRejectSync(data, new UserPairNotifier<User, User>() {
            @Override
            public void dispatch(Whiteboard whiteboard, User from, User obj, WhiteboardListener listener) {
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardRejectInvitedOther(whiteboard, from, obj);
                }
            }
        });
    }

    private void handleRejectNotify(JSONObject state, JSONObject data) {
        dispatchRejectSync(data, new UserPairNotifier<User, User>() {
            @Override
            public void dispatch(Whiteboard whiteboard, User from, User obj, WhiteboardListener listener) {
                listener.onWhiteboardRejectInvited(whiteboard, from, obj);
            }
        });
    }

    /**
     * Same field mapping as dispatchAcceptSync: the payload's "from" becomes the second listener
     * argument and "user" the third; both keys are required.
     */
    private void dispatchRejectSync(final JSONObject data, final UserPairNotifier<User, User> notifier) {
        if (data != null && data.has("whiteboard")) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Whiteboard whiteboard = GsonUtil.toBean(data.getJSONObject("whiteboard"), Whiteboard.class);
                        User from = GsonUtil.toBean(data.getJSONObject("user"), User.class);
                        User user = GsonUtil.toBean(data.getJSONObject("from"), User.class);

                        for (int i = 0; i < listeners.size(); i++) {
                            WhiteboardListener listener = listeners.get(i);
                            notifier.dispatch(whiteboard, user, from, listener);
                        }
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processRejectInviteSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    // 通知操作失败
    private void notifyFailure(final JSONObject data, final State state) {
        // Runs on the main thread. Without a "whiteboard" object each listener gets
        // onWhiteboardFailed(null, error); otherwise the parsed board is passed. A new CubeError
        // is built for each listener, and if the board fails to parse, no listener is told.
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (data == null || !data.has("whiteboard")) {
                    for (int i = 0; i < listeners.size(); i++) {
                        CubeError error = new CubeError(state.code, state.desc);
                        listeners.get(i).onWhiteboardFailed(null, error);
                    }
                } else {
                    try {
                        Whiteboard whiteboard = GsonUtil.toBean(data.getJSONObject("whiteboard"), Whiteboard.class);
                        for (int i = 0; i < listeners.size(); i++) {
                            CubeError error = new CubeError(state.code, state.desc);
                            listeners.get(i).onWhiteboardFailed(whiteboard, error);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 处理 VG 命令的确认应答。
     */
    private void handleVgCmdAck(JSONObject state, JSONObject data) {

    }

    /**
     * 处理 VG 命令的同步。
     */
    private void handleVgCmdSync(JSONObject state, JSONObject data) {
        // Runs on the calling thread rather than through MainThreadExecutor. The nested command is
        // serialized back to a JSON string and handed to the view together with the board ID and
        // the sender's cubeId; with no view, the command is dropped.
        VGCommand command = GsonUtil.toBean(data, VGCommand.class);

        if (whiteboardView != null) {
            whiteboardView.executeCommand(GsonUtil.toJson(command.command), command.whiteboardId, command.from.cubeId);
        }
    }

    /**
     * 处理 VG 命令的通知。
     */
    private void handleVgCmdNotify(JSONObject state, JSONObject data) {
        // Notify and sync vector commands are applied to the view in exactly the same way.
        handleVgCmdSync(state, data);
    }

    /**
     * 处理 VG 控制命令的确认应答。
     */
    private void handleRestrainAck(JSONObject state, JSONObject data) {

    }

    private void handleRestrainSync(JSONObject state, JSONObject data) {

    }

    private void handleRestrainNotify(JSONObject state, JSONObject data) {

    }

    /**
     * Strategy used by the single-user dispatch helpers: the helper parses the payload once, then
     * calls dispatch per listener so each handler chooses which callback, if any, that listener
     * receives.
     */
    public interface UserNotifier<T> {
        void dispatch(Whiteboard whiteboard, T obj, WhiteboardListener listener);
    }

    /**
     * Two-user variant: the second object is either the invitee list or the other user in an
     * accept or reject.
     */
    public interface UserPairNotifier<T, E> {
        void dispatch(Whiteboard whiteboard, T from, E obj, WhiteboardListener listener);
    }
}
