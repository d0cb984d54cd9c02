/*
 * Client side of desktop sharing: it sends invite, accept, reject, join and quit commands as JSON
 * through ConnectionManager under the "ShareDesktopService" name. onMessage routes each reply by
 * its cmd string to a handler that parses the payload with GsonUtil, stores the desktop it carries
 * in shareDesktop and passes an event to the registered listeners on the main thread. A successful
 * join ack opens a socket through the connector to the desktop's host and receive port. Once that
 * connection opens, a reader thread drains queued packets, rebuilds full and differential frames
 * from their fragments and hands the tiles to the RemoteView. A quit ack, a quit sync, a destroy
 * notice or the 15 second quit timeout each end in disconnectRemote, which sends a leave packet,
 * stops the reader and closes the connector; start2 must run first, since it creates the
 * connector, frame caches, scheduler and view.
 */
package cube.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cube.data.api.ApiFactory;
import cube.data.model.common.DataCallback;
import cube.data.model.common.ResultData;
import cube.data.model.reponse.QueryShareDeskeTopData;
import cube.data.repository.CubeRepository;
import cube.impl.license.CubeLicense;
import cube.impl.sharedesktop.remoteview.RemoteView;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.sharedesktop.ShareDesktopExtListener;
import cube.service.sharedesktop.ShareDesktopListener;
import cube.service.sharedesktop.ShareDesktopService;
import cube.service.sharedesktop.connector.ConnectorService;
import cube.service.sharedesktop.connector.listener.ConnectionListener;
import cube.service.sharedesktop.connector.listener.ConnectorPacketListener;
import cube.service.sharedesktop.model.AcceptOrRejectSdInviteNotifyData;
import cube.service.sharedesktop.model.InviteMenbersToShareDesketTop;
import cube.service.sharedesktop.model.JoinShareDesketopData;
import cube.service.sharedesktop.model.ShareDesktop;
import cube.utils.GsonUtil;

import genie.api.TalkError;
import genie.core.net.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 共享桌面
 */
public class ShareDesktopServiceImpl
    implements  ConnectionListener2, Lifecycle, EngineModule, ShareDesktopService, ConnectionListener, ConnectorPacketListener {
    private static final String TAG = "fldyrd";

    /**
     * Android context, used here only to build the RemoteView in start2.
     */
    private Context context = null;
    /**
     * Socket connector to the desktop host; it stays null until start2 runs, and every connect,
     * packet send and disconnect in this class goes through it.
     */
    private ConnectorServiceImpl connector = null;
    /**
     * Queue fed by onPacketReceived and drained by the reader thread; startReading replaces it
     * with a new one for each opened session.
     */
    private PacketQueue packetReader;
    /**
     * Tiles from both full and differential frames are pushed into this view, and getRemoteView
     * hands the same instance to the app.
     */
    private RemoteView remoteView = null;
    private CubeLicense license;
    //超时断开
    private final Timer timer = new Timer();
    /**
     * Newest quit timeout task; handleQuitAck cancels it once the server answers the quit.
     */
    private TimerTask quitTimeoutTask;
    /**
     * onPacketSent moves this from StartingUpConnected to AlreadyConnected when an apply packet
     * goes out, and a sent leave packet closes the connector only in the AlreadyConnected state.
     */
    private ConnectState connectionState = ConnectState.NotStartedConnected;
    /**
     * Loop flag of the reader thread: connectRemote sets it and disconnectRemote clears it on a
     * pool thread, so it is volatile for the reader thread to see the change.
     */
    private volatile boolean reading;
    private String desktopHost;
    private Session session;
    /**
     * Listeners are called in insertion order by index; the list is a plain ArrayList, added to
     * and removed from on the caller's thread while most notifications run on the main thread.
     */
    @VisibleForTesting
    public List<ShareDesktopListener> shareDesktopListeners = new ArrayList<>();
    private ConcurrentHashMap<String, String> attributes = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, CubeCallback<ShareDesktop>> shareDesktopCallbacks = new ConcurrentHashMap<>();
    private ScheduledExecutorService scheduler;
    /**
     * Each cache, keyed by frame tag followed by sequence number, collects the fragments of one
     * full frame until findReadyKey reports a complete set.
     */
    private ConcurrentHashMap<String, PacketQueueCache<FramePacket>> frameAssemblers;                   // 帧合成缓存
    /**
     * Same tag-plus-sequence keying as the full frame map, kept separate so full and differential
     * fragments never share a cache.
     */
    private ConcurrentHashMap<String, PacketQueueCache<DifferentialFramePacket>> differentialFrameAssemblers;  // 差分帧合成缓存
    /**
     * Desktop taken from the latest server message that the handlers parsed; each handler
     * overwrites it, even with null in some cases, and quit, onConnectionOpened and
     * disconnectRemote read its desktopId.
     */
    private ShareDesktop shareDesktop;
    /**
     * Created with no looper argument, so the handler is bound to the looper of the thread that
     * builds this object; it serves only the quit timeout, and any message, whatever its what
     * value, tears the remote connection down.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            disconnectRemote();
        }
    };
    /**
     * Only keeps the context; the connector, caches, scheduler and view are built later in start2.
     */
    public ShareDesktopServiceImpl(Context context) {
        this.context = context;
        Logger2.debug(TAG, "ShareDesktopService:new");
    }

    @Override
    public void start() {
        // Tells every listener, on the main thread, that the remote desktop is loading; with no
        // listeners nothing is posted.
        if (shareDesktopListeners.size() > 0) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < shareDesktopListeners.size(); i++) {
                        shareDesktopListeners.get(i).onRemoteDesktopLoading();
                    }
                }
            });
        }
    }

    @Override
    public void start2() {
        // The connector is created with the argument 100 and reports both packet events and
        // connection events back to this object.
        connector = new ConnectorServiceImpl(100);
        connector.setPacketListener(this);
        connector.setConnectionListener(this);

        // The frame caches exist only from here on, so no frame can be assembled before start2 has
        // run.
        frameAssemblers = new ConcurrentHashMap();
        differentialFrameAssemblers = new ConcurrentHashMap();
        // A single scheduler thread is shared by every PacketQueue that startReading creates.
        scheduler = Executors.newScheduledThreadPool(1);

        remoteView = new RemoteView(context);
        remoteView.setRemoteViewListener(this);
        // Registers this object with ConnectionManager under the same name used for outgoing
        // commands; stop removes it under that name.
        ConnectionManager.getInstance().addConnectionListener("ShareDesktopService", this);
    }

    @Override
    public void stop() {
        // Only unregisters from ConnectionManager; the connector, scheduler and view are left as
        // they are.
        ConnectionManager.getInstance().removeConnectionListener("ShareDesktopService", this);
    }

    @Override
    public void stop2() {
        // Posts onRemoteDesktopPlay to every listener on the main thread; with no listeners
        // nothing is posted.
        if(shareDesktopListeners.size()>0){
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < shareDesktopListeners.size(); i++) {
                        shareDesktopListeners.get(i).onRemoteDesktopPlay();
                    }
                }
            });
        }
    }

    @Override
    public void onNotify(String s, String s1, JSONObject jsonObject, JSONObject jsonObject1) {
        if (!"ShareDesktopService".equals(s)) {
            return;
        }
    }

    @Override
    public void onSync(String s, String s1, JSONObject jsonObject, JSONObject jsonObject1) {
        if (!"ShareDesktopService".equals(s)) {
            return;
        }
    }

    @Override
    public void onDisconnected(List<String> list) {
        if (list != null && list.contains("ShareDesktopService")) {
            return;
        }
    }

    @Override
    public void onError(String s, TalkError talkError) {

    }

    @Override
    public void updateLicense(CubeLicense license) {
        this.license = license;
    }

    @Override
    public void addShareDesktopListener(ShareDesktopListener shareDesktopListener) {
        // Null and duplicate registrations are ignored, so each listener is called at most once
        // per event.
        if (null != shareDesktopListener) {
            if (!shareDesktopListeners.contains(shareDesktopListener)) {
                shareDesktopListeners.add(shareDesktopListener);
            }
        }
    }

    @Override
    public void removeShareDesktopListener(ShareDesktopListener shareDesktopListener) {
        // Null is ignored, and removing a listener that was never added has no effect.
        if (null != shareDesktopListener) {
            shareDesktopListeners.remove(shareDesktopListener);
        }
    }

    @Override
    public void invite(String desktopId, List<String> cubeIds) {
        // Keys whose argument is null are left out instead of being sent as null; for example
        // desktopId "d1" with members ["u1","u2"] gives {"desktopId":"d1","members":["u1","u2"]}.
        JSONObject jsonObject = new JSONObject();
        try {
            if(desktopId!=null){
                jsonObject.put("desktopId", desktopId);
            }
            if (cubeIds!=null){
                jsonObject.put("members", new JSONArray(cubeIds));
            }

        }catch (JSONException e){
            Logger2.error(TAG,"shareDesketop===invite\u6307\u4ee4catch--->"+e.getMessage());
        }
        // The command goes out even if building the body threw, carrying whatever keys were added
        // before the exception; replies come back through onMessage as invite-sd-ack,
        // invite-sd-sync and invite-sd-notify.
        ConnectionManager.getInstance().send("ShareDesktopService", "invite-sd", jsonObject);
    }

    @Override
    public void applyJoin(String desktopId) {
    }

    @Override
    public void acceptApply(String desktopId, String cubeId) {
    }

    @Override
    public void rejectApply(String desktopId, String cubeId) {
    }

    @Override
    public void acceptInvite(String desktopId, String cubeId) {
        // Same body rule as invite: desktopId and cubeId are included only when they are not null.
        JSONObject jsonObject = new JSONObject();
        try {
            if (desktopId != null) {
                jsonObject.put("desktopId", desktopId);
            }
            if (cubeId != null) {
                jsonObject.put("cubeId", cubeId);
            }
        } catch (JSONException e) {
            Logger2.error(TAG, "shareDesketop===acceptInvite\u6307\u4ee4catch--->" + e.getMessage());
        }
        // Replies arrive as accept-sd-invite-ack and accept-sd-invite-notify and are handled by
        // handleAcceptAck and handleAcceptNotify.
        ConnectionManager.getInstance().send("ShareDesktopService", "accept-sd-invite", jsonObject);
    }

    @Override
    public void rejectInvite(String desktopId, String cubeId) {
        // Builds the same desktopId and cubeId body as acceptInvite; replies arrive as
        // reject-sd-invite-ack, reject-sd-invite-sync and reject-sd-invite-notify.
        JSONObject jsonObject = new JSONObject();
        try {
            if (desktopId != null) {
                jsonObject.put("desktopId", desktopId);
            }
            if (cubeId != null) {
                jsonObject.put("cubeId", cubeId);
            }
        } catch (JSONException e) {
            Logger2.error(TAG, "shareDesketop===rejectInvite\u6307\u4ee4catch--->" + e.getMessage());
        }
        ConnectionManager.getInstance().send("ShareDesktopService", "reject-sd-invite", jsonObject);
    }

    @Override
    public void join(String desktopId) {
        JSONObject jsonObject = new JSONObject();
        try{
            // TextUtils.isEmpty treats both null and an empty string as absent, so join with ""
            // sends an empty object.
            if(!TextUtils.isEmpty(desktopId)){
                jsonObject.put("desktopId", desktopId);
            }
        }catch (JSONException e){
            Logger2.error(TAG,"===\u53d1\u9001join\u5171\u4eab\u684c\u9762\u6307\u4ee4catch--->"+e.getMessage());
        }
        // Sending join does not connect by itself; the socket connection opens only when
        // handleJoinAck gets code 200 with a usable host and port.
        ConnectionManager.getInstance().send("ShareDesktopService","join-sd",jsonObject);
    }


    @Override
    public void quit(String desktopId) {
        // The timeout is armed before the command is sent, so the remote connection is closed
        // after 15 seconds even if the send fails or no quit-sd-ack ever arrives.
        startQuitTimeout();
        JSONObject jsonObject = new JSONObject();
        try {
            // An empty argument falls back to the current desktop's id; when there is no current
            // desktop either, the body is an empty object.
            if (!TextUtils.isEmpty(desktopId)) {
                jsonObject.put("desktopId", desktopId);
            } else if (shareDesktop != null) {
                jsonObject.put("desktopId", shareDesktop.desktopId);
            }
        } catch (JSONException e) {
            Logger2.error(TAG, "shareDesketop===quit\u6307\u4ee4catch--->" + e.getMessage());
        }
        ConnectionManager.getInstance().send("ShareDesktopService", "quit-sd", jsonObject);
    }

    private void startQuitTimeout() {
        // Each call schedules a new task on the shared timer and keeps only the newest one in
        // quitTimeoutTask.
        quitTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread, so it posts a message instead of touching the
                // connection; the handler then calls disconnectRemote on its own looper thread.
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        // 15 * 1000 milliseconds is a 15 second delay.
        timer.schedule(quitTimeoutTask,15*1000);
    }

    @Override
    public void queryShareDesktop(List<Long> ids, CubeCallback<QueryShareDeskeTopData> callback) {
        Logger2.debug("===","====\u67e5\u8be2\u5171\u4eab\u684c\u9762\u7684id==="+ids);
        // A null or empty id list only logs a warning, and the callback is not called at all in
        // that case.
        if(null != ids && ids.size()>0){
            // All ids go out in one batch request; success and error both reach the callback from
            // the Retrofit callback methods below.
            ApiFactory.getInstance().queryShareDesktopBatch(ids, new DataCallback<ResultData<QueryShareDeskeTopData>>() {
                @Override
                public void onResponse(Call<ResultData<QueryShareDeskeTopData>> call, Response<ResultData<QueryShareDeskeTopData>> response) {
                    try {
                        ResultData<QueryShareDeskeTopData> resultData = response.body();
                        // A non-200 state goes to the listeners as onShareDesktopFailed and to
                        // the callback. A null body throws here, and the caller gets onFailed with
                        // code 0.
                        if (resultData.state.code == 200) {
                            callback.onSucceed(resultData.data);
                        } else {
                            CubeError error = new CubeError(resultData.state.code,resultData.state.desc);
                            // The callback is told before the listeners, and both calls run on the
                            // thread that delivers onResponse.
                            callback.onFailed(error);
                            if(shareDesktopListeners.size()>0){
                                for (int i = 0; i < shareDesktopListeners.size(); i++) {
                                    shareDesktopListeners.get(i).onShareDesktopFailed(error);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger2.debug(e);
                        callback.onFailed(new CubeError(0, "\u6570\u636e\u5f02\u5e38"));
                    }
                }
                @Override
                public void onFailure(Call<ResultData<QueryShareDeskeTopData>> call, Throwable t) {
                    Logger2.error("===","===\u67e5\u8be2\u5171\u4eab\u684c\u9762onFailure==="+t);
                    // Transport failures report code 0 with the throwable's message to the
                    // callback only; listeners are not told.
                    callback.onFailed(new CubeError(0, t.getMessage()));
                }
            });
        }else{
            Logger2.warn("===","===\u672a\u67e5\u8be2\u5230\u5171\u4eab\u684c\u9762");
        }
    }

    @Override
    public void syncShareDesktop(CubeCallback<List<ShareDesktop>> callback) {
        // The repository call blocks, so it runs on a pool thread, and the callback is invoked on
        // that pool thread, not on the main thread.
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger2.debug("===","===\u540c\u6b65\u5171\u4eab\u684c\u9762===");
                    String cubeId = SpUtil.getCubeId();
                    // The cubeId saved through SpUtil selects whose desktops are synced; 0 and 10
                    // are passed as fixed arguments.
                    List<ShareDesktop> result = CubeRepository.getInstance().syncShareDesktop(cubeId,0,10);
                    callback.onSucceed(result);
                } catch (IOException e) {
                    Logger2.error("===","===\u540c\u6b65\u5171\u4eab\u684c\u9762catch--->"+e.getMessage());
                    // Only IOException becomes onFailed with code 0; any other exception is not
                    // caught here and the callback is not told.
                    callback.onFailed(new CubeError(0,e.getMessage()));
                }
            }
        });

    }

    @Deprecated
    @Override
    public View getRemoteView() {
        // An Android view can have only one parent, so the view is detached from any earlier
        // parent before the caller attaches it again; before start2 this returns null.
        if (remoteView != null) {
            ViewGroup parent = (ViewGroup) remoteView.getParent();
            if (parent != null) {
                parent.removeView(remoteView);
            }
        }
        return remoteView;
    }

    @Deprecated
    @Override
    public View getLocalView() {
        // Each call returns a new blank view built with the engine's context.
        return new View(CubeEngine.getInstance().getContext());
    }

    @Override
    public void onMessage(String action, String cmd, JSONObject jsonObject, JSONObject data) {
        // The first JSON argument carries code and desc for acks and the second carries the
        // payload parsed into model classes; unknown commands are ignored. Sync handlers notify
        // only ShareDesktopExtListener instances, while ack and notify handlers call the base
        // ShareDesktopListener methods.
        switch (cmd) {
            case "invite-sd-ack":
                handleInviteAck(jsonObject, data);
                break;
            case "invite-sd-sync":
                handleInviteSync(jsonObject, data);
                break;
            case "invite-sd-notify":
                handleInviteNotify(jsonObject, data);
                break;
            case "join-sd-ack":
                handleJoinAck(jsonObject, data);
                break;
            case "join-sd-sync":
                handleJoinSync(jsonObject, data);
                break;
            case "join-sd-notify":
                handleJoinNotify(jsonObject, data);
                break;
            case "quit-sd-ack":
                handleQuitAck(jsonObject, data);
                break;
            case "quit-sd-sync":
                handleQuitSync(jsonObject, data);
                break;
            case "quit-sd-notify":
                handleQuitNotify(jsonObject, data);
                break;
            case "reject-sd-invite-ack":
                handleRejectAck(jsonObject, data);
                break;
            case "reject-sd-invite-sync":
                handleRejectSync(jsonObject, data);
                break;
            case "reject-sd-invite-notify":
                handleRejectNotify(jsonObject, data);
                break;
            case "destroy-sd-notify":
                handleDestroyNotify(jsonObject,data);
                break;
            case "accept-sd-invite-ack":
                handleAcceptAck(jsonObject, data);
                break;
            case "create-sd-notify":
                handleCreateNotify(jsonObject, data);
                break;
            case "accept-sd-invite-sync":
                handleAcceptSync(jsonObject, data);
                break;
            case "accept-sd-invite-notify":
                handleAcceptNotify(jsonObject, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPacketSent(ConnectorService connectorService, SendPacket dataPacket) {
        // Decodes the sent bytes back into a typed packet so the connection state can follow what
        // was sent; the assert is checked only when assertions are enabled.
        Packet packet = Packet.decode(dataPacket);
        assert packet != null;
        // An apply packet completes the handshake, moving StartingUpConnected to AlreadyConnected;
        // a leave packet closes the connector, but only from AlreadyConnected, and in any other
        // state it changes nothing here.
        if (packet.getType() == Packet.PacketType.ApplyPacket) {
            if (connectionState == ConnectState.StartingUpConnected) {
                connectionState = ConnectState.AlreadyConnected;
            }
        } else if (packet.getType() == Packet.PacketType.LeavePacket) {
            if (connectionState == ConnectState.AlreadyConnected) {
                connectorService.disconnect();
            }
        }
    }

    @Override
    public void onPacketReceived(ConnectorService connectorService, SendPacket dataPacket) {
        // Received packets are only queued here; decoding and frame assembly happen on the reader
        // thread started by startReading.
        packetReader.enqueue(dataPacket);
        Logger2.debug("===", "====onPacketReceived:" + connectorService.toString() + " dataPacket:" + dataPacket.toString());
    }

    @Override
    public void onPacketFailed(ConnectorService connectorService, SendPacket dataPacket) {
        Logger2.debug("===", "====onPacketFailed:" + connectorService.toString() + " dataPacket:" + dataPacket.toString());
    }

    @Override
    public void onConnectionOpened(Session session) {

        Logger2.debug(TAG, "===onConnectionOpened===");
        // With a current desktop, the reader starts, an apply packet with its id is sent and
        // listeners hear onShareDesktopConnectShared with the owner and the local cubeId; without
        // one, listeners get onShareDesktopFailed with RemoteDeskTopNotExist.
        if (shareDesktop != null) {
            // The reader and its queue are set up before the apply packet goes out, because
            // onPacketReceived enqueues into the queue that startReading creates.
            startReading(session);
            Packet packet = new ApplyPacket(shareDesktop.desktopId);
            SendPacket dataPacket = Packet.encode(packet);
            try {
                connector.send(dataPacket);
            } catch (IOException e) {
                Logger2.error(TAG,"onConnectionOpened:" + e.getMessage());
                // When the apply packet cannot be sent, listeners are not told of the connection,
                // while the reader thread started above keeps running.
                return;
            }
            if (shareDesktopListeners.size() > 0) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < shareDesktopListeners.size(); i++) {
                            shareDesktopListeners.get(i).onShareDesktopConnectShared(shareDesktop,shareDesktop.owner,SpUtil.getCubeId());
                        }
                    }
                });
            }
        }else {
            if(shareDesktopListeners.size()>0){
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < shareDesktopListeners.size(); i++) {
                            shareDesktopListeners.get(i).onShareDesktopFailed(new CubeError(CubeErrorCode.RemoteDeskTopNotExist.code,"RemoteDeskTopNotExist"));
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onConnectionClosed(Session session) {
        Logger2.error(TAG, "onConnectionClosed:" + session);
    }

    @Override
    public void onConnectionFailed(int code, Session session) {
        Logger2.error(TAG, "onConnectionFailed:" + session);
    }

    @Override
    public void onConnectionEstimated(Session session, int value) {
        Logger2.error(TAG, "onConnectionEstimated:" + session);
    }

    /**
     * 开启共享桌面连接服务
     */
    private void connectRemote(String host, int port) {
        Logger2.debug(TAG, "===\u8fde\u63a5\u8fdc\u7a0b\u684c\u9762connectService--->host:" + host+"  port:"+port);
        String h = host;
        int p =port;
        // Connecting runs on a pool thread so the caller is not blocked; the outcome arrives later
        // through the ConnectionListener callbacks.
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                InetSocketAddress inetSocketAddress = new InetSocketAddress(h, p);
                connector.connect(inetSocketAddress);
            }
        });
        // reading is set here rather than in startReading, and the reader loop that
        // onConnectionOpened starts runs only while it stays true.
        reading=true;
        Logger2.debug(TAG, "===\u8fde\u63a5\u8fdc\u7a0b\u684c\u9762connectService====ok==");
    }

    /**
     * 关闭共享桌面连接服务
     */
    private void disconnectRemote() {
        Logger2.debug(TAG, "===disconnectService");
        // Runs on a pool thread because it sends over the socket; it is reached from the quit
        // timeout handler and from the quit and destroy message handlers.
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                try {
                    if (connector != null) {
                        // The leave packet needs the current desktop's id; if shareDesktop is null
                        // the exception is caught and logged, and the finally block still closes
                        // the connection.
                        Packet packet = new LeavePacket(shareDesktop.desktopId);
                        SendPacket dataPacket = Packet.encode(packet);
                        connector.send(dataPacket);
                    }
                } catch (Exception e) {
                    Logger2.error(TAG,"===disconnectService:" + e.getMessage());
                } finally {
                    // Whether or not the leave packet went out, the reader loop is told to stop
                    // and the connector is disconnected.
                    reading = false;
                    if (connector != null) {
                        connector.disconnect();
                    }
                }
            }
        });
    }

    /**
     * 处理邀请指令返回的ack
     *
     * @param json 是否执行成功的标识
     * @param info 执行成功的信息
     */
    private void handleInviteAck(JSONObject json, JSONObject info) {
        try {
            // Code 200 stores the payload's desktop and tells every listener onShareDesktopInvited
            // with the invited users. Any other code becomes a CubeError with the same code and
            // the desc text, sent to onShareDesktopFailed. A missing code field throws, and the
            // exception is only logged.
            int code = json.getInt("code");
            if (code == 200) {
                final InviteMenbersToShareDesketTop invite = GsonUtil.toBean(info, InviteMenbersToShareDesketTop.class);
                shareDesktop = invite.getSd();
                if (shareDesktopListeners.size() > 0) {
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < shareDesktopListeners.size(); i++) {
                                shareDesktopListeners.get(i).onShareDesktopInvited(invite.getSd(),invite.getUser());
                            }
                        }
                    });
                }
            } else {
                Logger2.warn(TAG, "shareDesketop===invite\u6307\u4ee4ACK\u6267\u884c\u5931\u8d25" + json.getString("desc"));
                final CubeError error =new CubeError(code,json.getString("desc")) ;
                if (shareDesktopListeners.size() > 0) {
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < shareDesktopListeners.size(); i++) {
                                shareDesktopListeners.get(i).onShareDesktopFailed(error);
                            }
                        }
                    });
                }
            }
        } catch (Exception ee) {
            Logger2.error(ee.toString());
        }
    }

    /**
     * 处理邀请同步
     */
    private void handleInviteSync(JSONObject json, JSONObject info) {
        try {
            // Stores the desktop and passes the invite only to listeners that implement
            // ShareDesktopExtListener, through onShareDesktopInvitedOther; plain listeners are
            // skipped.
            final InviteMenbersToShareDesketTop invite = GsonUtil.toBean(info, InviteMenbersToShareDesketTop.class);
            shareDesktop = invite.getSd();
            if (shareDesktopListeners.size() > 0) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < shareDesktopListeners.size(); i++) {
                            if (shareDesktopListeners.get(i) instanceof ShareDesktopExtListener) {
                                ((ShareDesktopExtListener) shareDesktopListeners.get(i)).onShareDesktopInvitedOther(invite.getSd(), invite.getUser());
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(TAG, "shareDesketop===InviteSync\u8fd4\u56dejson\u6570\u636e\u89e3\u6790catch--->" + e.toString());
        }
    }

    /**
     * 处理邀请
     */
    private void handleInviteNotify(JSONObject json, JSONObject info) {
        try {
            // Every listener hears onShareDesktopInvited, the same callback a successful invite
            // ack uses.
            final InviteMenbersToShareDesketTop invite = GsonUtil.toBean(info, InviteMenbersToShareDesketTop.class);

            shareDesktop = invite.getSd();
            if (shareDesktopListeners.size() > 0) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < shareDesktopListeners.size(); i++) {
                            shareDesktopListeners.get(i).onShareDesktopInvited(invite.getSd(),invite.getUser());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(TAG, "shareDesketop===Invite_SD_Notify\u8fd4\u56dejson\u6570\u636e\u89e3\u6790catch--->" + e.toString());
        }
    }

    /** 处理创建共享桌面通知指令 */
    private void handleCreateNotify(JSONObject json, JSONObject info) {
        try {
            // The creation notice is parsed with the join model; its desktop becomes current and
            // listeners get onShareDesktopCreated with the from user.
            final JoinShareDesketopData joinData = GsonUtil.toBean(info, JoinShareDesketopData.class);

            shareDesktop = joinData.getSd();
            if (shareDesktopListeners.size() > 0) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < shareDesktopListeners.size(); i++) {
                            shareDesktopListeners.get(i).onShareDesktopCreated(joinData.getSd(),joinData.getFrom());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(TAG, "shareDesketop===CreateNotify\u8fd4\u56dejson\u6570\u636e\u89e3\u6790catch--->" + e.toString());
        }
    }

    private void handleCreateAck(JSONObject json, JSONObject info) {

    }

    private void handleJoinAck(JSONObject json, JSONObject info) {
        try {
            // Code 200 alone does not connect: the desktop must be present with a host and a
            // positive sharePort. The connection then uses receivePort; for example host "h1" with
            // sharePort 7000 and receivePort 7001 connects to h1 on port 7001.
            int code = json.getInt("code");
            if (code == 200) {
                JoinShareDesketopData joinData = GsonUtil.toBean(info, JoinShareDesketopData.class);
                ShareDesktop desktop = joinData.getSd();
                if (desktop != null && desktop.host != null && desktop.sharePort > 0) {
                    shareDesktop = desktop;
                    connectRemote(desktop.host, desktop.receivePort);
                } else {
                    // A 200 reply without usable connection data is only logged, and listeners are
                    // not told.
                    Logger2.debug(TAG,"no data");
                }
            } else {
                Logger2.error(TAG, "shareDesketop===JoinAck\u6267\u884c\u5931\u8d25---->" + json.getString("desc"));
                // A failure code reaches listeners as onShareDesktopFailed with the server's code
                // and desc.
                final CubeError error = new CubeError(code,json.getString("desc"));
                if (shareDesktopListeners.size() > 0) {
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < shareDesktopListeners.size(); i++) {
                                shareDesktopListeners.get(i).onShareDesktopFailed(error);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger2.debug(TAG,e);
        }
    }

    /** 处理加入共享桌面 */
    private void handleJoinSync(JSONObject json, JSONObject info) {
        try {
            // Stores the desktop, even when null; listeners that implement ShareDesktopExtListener
            // get onShareDesktopInviteJoinedOther with the desktop, the from user and the user of
            // the engine's current session.
            final JoinShareDesketopData joinData = GsonUtil.toBean(info, JoinShareDesketopData.class);
            final ShareDesktop desktop = joinData.getSd();
            shareDesktop = desktop;
            if (shareDesktopListeners.size() > 0) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < shareDesktopListeners.size(); i++) {
                            if(shareDesktopListeners.get(i) instanceof ShareDesktopExtListener){
                                ((ShareDesktopExtListener) shareDesktopListeners.get(i))
                                        .onShareDesktopInviteJoinedOther(desktop,joinData.getFrom(),CubeEngine.getInstance().getSession().user);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error( e.toString());
        }
    }

    /** 处理加入共享桌面通知指令 */
    private void handleJoinNotify(JSONObject json, JSONObject info) {
        try {
            // The desktop is stored even when null, but listeners are called only for a non-null
            // desktop, with its owner and the cubeId of the from user.
            final JoinShareDesketopData joinData = GsonUtil.toBean(info, JoinShareDesketopData.class);
            final ShareDesktop desktop = joinData.getSd();
            shareDesktop = desktop;
            if (desktop != null && shareDesktopListeners.size() > 0) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < shareDesktopListeners.size(); i++) {
                            // Uses the desktop parsed from this message.
                            shareDesktopListeners.get(i).onShareDesktopConnectShared(desktop, desktop.owner , joinData.getFrom().cubeId);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(TAG, "shareDesketop===JoinNotify\u6570\u636e\u89e3\u6790catch--->" + e.getMessage());
        }
    }

    private void handleJoinReserved(JSONObject json, JSONObject info) {
        if (shareDesktopListeners.size() > 0) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < shareDesktopListeners.size(); i++) {
                    }
                }
            });
        }
    }

    /**
     * 接受邀请ack
     */
    private void handleAcceptAck(JSONObject json, JSONObject info) {
        try {
            // A successful accept stores the desktop and passes desktop, from and user to
            // onShareDesktopInviteJoined; it does not connect, since connecting follows only from
            // a join ack. A failure code goes to onShareDesktopFailed.
            int code = json.getInt("code");
            if (code == 200) {
                final AcceptOrRejectSdInviteNotifyData acceptData = GsonUtil.toBean(info, AcceptOrRejectSdInviteNotifyData.class);
                shareDesktop = acceptData.getSd();
                if (shareDesktopListeners.size() > 0) {
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < shareDesktopListeners.size(); i++) {
                                shareDesktopListeners.get(i).onShareDesktopInviteJoined(acceptData.getSd(), acceptData.getFrom(), acceptData.getUser());
                            }
                        }
                    });
                }
            } else {
                Logger2.error(TAG, "shareDesketop===AccpetInvitedACK\u6267\u884c\u5931\u8d25--->" + json.getString("desc"));
                final CubeError e = new CubeError(code,json.getString("desc"));
                if (shareDesktopListeners.size() > 0) {
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < shareDesktopListeners.size(); i++) {
                                shareDesktopListeners.get(i).onShareDesktopFailed(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger2.debug(TAG,e);
        }
    }

    private void handleAcceptSync(JSONObject json, JSONObject info) {
    }

    /**
     * 接受邀请通知
     */
    private void handleAcceptNotify(JSONObject json, JSONObject info) {
        try {
            // Makes the same onShareDesktopInviteJoined call as a successful accept ack, for every
            // listener.
            final AcceptOrRejectSdInviteNotifyData acceptData = GsonUtil.toBean(info, AcceptOrRejectSdInviteNotifyData.class);
            shareDesktop = acceptData.getSd();
            if (shareDesktopListeners.size() > 0) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < shareDesktopListeners.size(); i++) {
                            shareDesktopListeners.get(i).onShareDesktopInviteJoined(acceptData.getSd(), acceptData.getFrom(),acceptData.getUser());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error(TAG, "shareDesketop===AccpetInvitedNotify\u6570\u636e\u89e3\u6790catch--->" + e.getMessage());
        }
    }

    /*
     * 处理拒绝邀请指令
     */
    private void handleRejectAck(JSONObject json, JSONObject info) {
        try {
            int code = json.getInt("code");
            // On code 200 the runnable is posted even with no listeners and checks the count on
            // the main thread; each listener then gets onShareDesktopRejectInvited.
            if (code == 200) {
                Logger2.debug(TAG,"===\u62d2\u7edd\u9080\u8bf7\u6307\u4ee4\u6267\u884c\u6210\u529f");
                final AcceptOrRejectSdInviteNotifyData acceptData = GsonUtil.toBean(info, AcceptOrRejectSdInviteNotifyData.class);
                shareDesktop = acceptData.getSd();
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (shareDesktopListeners.size() > 0) {
                            for (int i = 0; i < shareDesktopListeners.size(); i++) {
                                shareDesktopListeners.get(i).onShareDesktopRejectInvited(acceptData.getSd(),acceptData.getFrom(),acceptData.getUser());
                            }
                        }
                    }
                });
            } else {
                Logger2.error(TAG, "shareDesketop===\u62d2\u7edd\u9080\u8bf7\u6307\u4ee4ACK\u6267\u884c\u5931\u8d25" + json.getString("desc"));
                final CubeError e = new CubeError(code,json.getString("desc"));
                if (shareDesktopListeners.size() > 0) {
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < shareDesktopListeners.size(); i++) {
                                shareDesktopListeners.get(i).onShareDesktopFailed(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger2.debug(TAG,e);
        }
    }

    /*
     * 处理拒绝邀请数据同步
     */
    private void handleRejectSync(JSONObject json, JSONObject info) {
        try{
            // Only ShareDesktopExtListener listeners are told, through
            // onShareDesktopRejectInvitedOther.
            final AcceptOrRejectSdInviteNotifyData acceptData = GsonUtil.toBean(info,AcceptOrRejectSdInviteNotifyData.class);
            shareDesktop = acceptData.getSd();
            if (shareDesktopListeners.size()>0){
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < shareDesktopListeners.size(); i++) {
                            if(shareDesktopListeners.get(i) instanceof ShareDesktopExtListener)
                                ((ShareDesktopExtListener)shareDesktopListeners.get(i)).onShareDesktopRejectInvitedOther(acceptData.getSd(),acceptData.getFrom(),acceptData.getUser());
                        }
                    }
                });
            }
        }catch (Exception e){
            Logger2.error(TAG,"shareDesketop===RejectInvitedNotofy\u6570\u636e\u89e3\u6790catch--->" + e.getMessage());
        }
    }

    /*
     *处理拒绝邀请通知指令
     */
    private void handleRejectNotify(JSONObject json, JSONObject info) {
        try{
            // Every listener gets onShareDesktopRejectInvited, the same call the reject ack makes.
            final AcceptOrRejectSdInviteNotifyData acceptData = GsonUtil.toBean(info,AcceptOrRejectSdInviteNotifyData.class);
            shareDesktop = acceptData.getSd();
            if (shareDesktopListeners.size()>0){
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < shareDesktopListeners.size() ; i++) {
                            shareDesktopListeners.get(i).onShareDesktopRejectInvited(acceptData.getSd(),acceptData.getFrom(),acceptData.getUser());
                        }
                    }
                });
            }
        }catch (Exception e){
            Logger2.error(TAG, "shareDesketop===RejectInvitedNotofy\u6570\u636e\u89e3\u6790catch--->" + e.getMessage());
        }
    }

    private void handleQuitAck(JSONObject json, JSONObject info) {
        try {
            // The reply has arrived, so the pending 15 second timeout is cancelled; the connection
            // is then closed whatever the code, before the code is even read.
            if (quitTimeoutTask != null) {
                quitTimeoutTask.cancel();
            }
            disconnectRemote();
            int code = json.getInt("code");
            if (code == 200) {
                final JoinShareDesketopData joinData = GsonUtil.toBean(info, JoinShareDesketopData.class);
                final ShareDesktop desktop = joinData.getSd();
                // A success without a desktop leaves shareDesktop unchanged and tells no one.
                if (desktop != null) {
                    shareDesktop = desktop;
                    if (shareDesktopListeners.size() > 0) {
                        MainThreadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < shareDesktopListeners.size(); i++) {
                                    shareDesktopListeners.get(i).onShareDesktopQuited(desktop,joinData.getFrom());
                                }
                            }
                        });
                    }
                }
            } else {
                Logger2.error(TAG, "shareDesketop===QuitAck\u6267\u884c\u5931\u8d25--->" + json.getString("desc"));
                final CubeError e = new CubeError(code,json.getString("desc"));
                if (shareDesktopListeners.size() > 0) {
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < shareDesktopListeners.size(); i++) {
                                shareDesktopListeners.get(i).onShareDesktopFailed(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger2.debug(TAG,e);
        }
    }

    private void handleQuitSync(JSONObject json, JSONObject info) {
        try {
            // The connection is closed first, so a payload that fails to parse still ends the
            // session.
            disconnectRemote();
            final JoinShareDesketopData joinData = GsonUtil.toBean(info, JoinShareDesketopData.class);
            final ShareDesktop desktop = joinData.getSd();
            // Only ShareDesktopExtListener listeners hear onShareDesktopQuitedOther, and only for
            // a non-null desktop.
            if (desktop != null) {
                shareDesktop = desktop;
                if (shareDesktopListeners.size() > 0) {
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < shareDesktopListeners.size(); i++) {
                                if (shareDesktopListeners.get(i) instanceof ShareDesktopExtListener) {
                                    ((ShareDesktopExtListener) shareDesktopListeners.get(i)).onShareDesktopQuitedOther(desktop, joinData.getFrom());
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "QuitSync\u6570\u636e\u89e3\u6790catch--->" + e.toString());
        }
    }

    private void handleQuitNotify(JSONObject json, JSONObject info) {
        try {
            // Unlike the quit ack and sync, this notice does not disconnect; it stores a non-null
            // desktop and tells every listener onShareDesktopQuited.
            final JoinShareDesketopData joinData = GsonUtil.toBean(info, JoinShareDesketopData.class);
            final ShareDesktop desktop = joinData.getSd();
            if (desktop != null) {
                shareDesktop = desktop;
                if (shareDesktopListeners.size() > 0) {
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < shareDesktopListeners.size(); i++) {
                                shareDesktopListeners.get(i).onShareDesktopQuited(desktop,joinData.getFrom());
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "QuitNotify\u6570\u636e\u89e3\u6790catch--->" + e.toString());
        }
    }

    private void handleApplyAck(JSONObject json, JSONObject info) {

    }

    private void handleApplySync(JSONObject json, JSONObject info) {
        if (shareDesktopListeners.size() > 0) {
            for (int i = 0; i < shareDesktopListeners.size() ; i++) {
            }
        }
    }

    private void handleApplyNotify(JSONObject json, JSONObject info) {
        if (shareDesktopListeners.size() > 0) {
            for (int i = 0; i < shareDesktopListeners.size() ; i++) {
            }
        }
    }

    private void handleDestroyNotify(JSONObject json,JSONObject info){
        try {
            // Disconnecting comes before parsing, so a destroy notice always drops the connection;
            // the runnable is posted even when no listener is registered.
            disconnectRemote();
            final AcceptOrRejectSdInviteNotifyData data = GsonUtil.toBean(info,AcceptOrRejectSdInviteNotifyData.class);
            shareDesktop = data.getSd();
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (shareDesktopListeners.size() > 0) {
                        for (int i = 0; i < shareDesktopListeners.size(); i++) {
                            shareDesktopListeners.get(i).onShareDesktopDestroyed(data.getSd(), data.getFrom());
                        }
                    }
                }
            });
        }catch (Exception e){
            Logger2.error(TAG,"DestroyNotofy\u6570\u636e\u89e3\u6790catch--->" + e.toString());
        }
    }

    /**
     * Returns the most recently stored desktop, which may be null.
     */
    public ShareDesktop getShareDesktop() {
        return shareDesktop;
    }

    private void startReading(Session session) {
        // Each opened session gets a new queue, built from the session id, the fixed 3000L
        // argument, the shared scheduler and the session.
        packetReader = new PacketQueue(session.getId(), 3000L, scheduler, session);

        ThreadPool.execute2(new Runnable() {
            // The lock object belongs to this one runnable, so it only orders work inside this
            // reader thread.
            Object readLock = new Object();
            @Override
            public void run() {
                Logger2.debug("===","===\u5f00\u59cb\u8bfb\u53d6\u8fdc\u7aef\u684c\u9762\u6570\u636e==Read start");

                try {
                    // The loop ends when disconnectRemote clears reading or when takeReadyPackets
                    // returns null; an interrupt while waiting ends it through the catch below.
                    while (reading) {
                        synchronized (readLock) {
                            Queue<SendPacket> packets = packetReader.takeReadyPackets();
                            if (null == packets) {
                                Logger2.debug("===","buffer read null");
                                break;
                            }

                            for (SendPacket buffer : packets) {
                                Packet packet = Packet.decode(buffer);
                                Logger2.debug("===","FramePacket:===");
                                // A packet that fails to decode is skipped, and the rest of the
                                // batch is still processed.
                                if (null == packet) {
                                    Logger2.debug("===","FramePacket:====:unpack error ");
                                    continue;
                                }

                                // Full frames arrive in fragments; they are gathered per tag and
                                // sequence, and once a set is complete their payloads are joined
                                // into one Tile for the view.
                                if (packet.getType() == Packet.PacketType.FramePacket) {
                                    Logger2.debug("===",":====:\u8bfb\u5e27\u6570\u636e ");
                                    FramePacket fp = (FramePacket) packet;

                                    // 缓存数据包
                                    String tag = fp.getTag();
                                    int seq = fp.getSequence();
                                    // The key is the tag followed by the sequence number, so tag
                                    // "screen" with sequence 12 uses cache key "screen12".
                                    String key = tag + seq;
                                    PacketQueueCache<FramePacket> assembler = frameAssemblers.get(key);
                                    // The first fragment seen for a key creates its cache and
                                    // stores it in the map.
                                    if (null == assembler) {
                                        assembler = new PacketQueueCache<FramePacket>();
                                        frameAssemblers.put(key, assembler);
                                    }
                                    assembler.enqueue(fp);

                                    // 合成帧
                                    Byte ready = assembler.findReadyKey();
                                    if (null != ready) {
                                        // elapsed is measured from the creation time the cache
                                        // recorded for that key and is used only in the log.
                                        long elapsed = System.currentTimeMillis() - assembler.getCreatedTime(ready);
                                        LinkedList<FramePacket> frames = assembler.removeKey(ready);
                                        // With the frame complete, its cache is dropped from the
                                        // map.
                                        frameAssemblers.remove(key);

                                        // 合成一帧数据
                                        Logger2.debug("===","FramePacket:====:" + frames.get(0).getTag()
                                                + ", seq: " + frames.get(0).getSequence()
                                                + ", total: " + frames.get(0).getTotal()
                                                + ", elapsed: " + elapsed + " ms");
                                        byte[] frameData = FramePacket.concatFramePayloads(frames);
                                        // When the payloads cannot be joined, the frame is dropped
                                        // and the loop moves on to the next packet, so evictOldest
                                        // is not reached in that case.
                                        if (frameData == null) {
                                            continue;
                                        }

                                        // The tile is built from the first fragment's tag and the
                                        // joined payload.
                                        Tile tile = new Tile(frames.get(0).getTag(), frameData);
                                        if (remoteView != null) {
                                            remoteView.onPacket(tile);
                                        }

                                        // 移除不再使用的旧缓存
                                        assembler.evictOldest();
                                    }
                                } else if (packet.getType() == Packet.PacketType.DifferentialFramePacket) {
                                    // Differential frames use their own cache map with the same
                                    // tag-plus-sequence key, but a complete set becomes a list of
                                    // tiles instead of one.
                                    DifferentialFramePacket fp = (DifferentialFramePacket) packet;

                                    // 缓存数据包
                                    String tag = fp.getTag();
                                    int seq = fp.getSequence();
                                    String key = tag + seq;
                                    PacketQueueCache<DifferentialFramePacket> assembler = differentialFrameAssemblers.get(key);
                                    if (null == assembler) {
                                        assembler = new PacketQueueCache<DifferentialFramePacket>();
                                        differentialFrameAssemblers.put(key, assembler);
                                    }
                                    assembler.enqueue(fp);

                                    // 合成帧
                                    Byte ready = assembler.findReadyKey();
                                    if (null != ready) {
                                        long elapsed = System.currentTimeMillis() - assembler.getCreatedTime(ready);
                                        LinkedList<DifferentialFramePacket> frames = assembler.removeKey(ready);

                                        // 合成一帧数据
                                        Logger2.debug("===","DifferentialFramePacket:====:" + frames.get(0).getTag()
                                                + ", seq: " + frames.get(0).getSequence()
                                                + ", total: " + frames.get(0).getTotal()
                                                + ", elapsed: " + elapsed + " ms");
                                        // assemble may return several tiles, and each is pushed to
                                        // the view in list order.
                                        List<Tile> tiles = DifferentialFramePacket.assemble(frames);
                                        for (Tile ti : tiles) {
                                            if (remoteView != null) {
                                                remoteView.onPacket(ti);
                                            }
                                        }

                                        // 移除不再使用的旧缓存
                                        assembler.evictOldest();
                                    }
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends this reader, and no new reader starts until the next
                    // onConnectionOpened.
                    Logger2.error(TAG,"\u8bfb\u53d6\u684c\u9762\u6570\u636e\u8f6c\u6362\u65f6catch"+e.getMessage());
                }
            }
        });
    }
}
