/*
 * Runs the Licode signaling channel for an SFU conference room over a Socket.IO websocket.
 * connectToRoom opens a socket and registers connection and Licode listeners. On the first connect
 * it sends the room token, publishes the local stream and subscribes to the other streams the
 * server lists. After an automatic reconnect it sends "reconnected" with the saved clientId and
 * reconciles the cached streams with the server's current list. allStreamMap caches every known
 * stream by ID, restartStreamMap holds streams picked for an unpublish-or-unsubscribe-then-redo
 * cycle, and results reach the caller through SignalingEvents while each state change is mirrored
 * to RestartManager.
 */
package cube.impl.sfu;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cube.core.cf;
import cube.service.CubeConfig;
import cube.service.CubeEngine;
import cube.service.conference.ConferenceState;
import cube.service.conference.StreamType;
import cube.utils.CubePreferences;
import cube.utils.log.LogUtil;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.thread.EventThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket.IO 客户端
 */
public class SocketIoClient implements LicodeSignalingService {

    public static final String TAG = "SocketIoClient";

    // 事件回调
    private SignalingEvents events;

    /**
     * Written only through setConnectionState. connectToRoomInternal refuses to start while it is
     * CONNECTING or CONNECTED, and tryIceRestart restarts a stream at once only when it is
     * CONNECTED.
     */
    private ConnectionState roomState;

    /**
     * Replaced on each connect after the old socket's listeners are removed, and set to null by
     * close. subscribeOn and publishOn do nothing while it is null, so listeners can only be
     * registered after IO.socket has created it.
     */
    private Socket mSocket;

    // 会议连接参数
    private RoomConnectionParameters mParameters;

    /**
     * 所有的流集合，以流 ID 为键
     */
    private Map<String, IStreamDescription> allStreamMap = new ConcurrentHashMap<>();

    /**
     * 重建信令标记集合
     */
    private Map<String, IStreamDescription> restartStreamMap = new ConcurrentHashMap<>();

    /**
     * Set by the reconnect_attempt and reconnecting events and cleared by the connect handler
     * after it has picked between the "reconnected" message and a fresh token handshake.
     */
    private boolean isReconnect;

    /**
     * Filled from the token ack. Its clientId is what a reconnect sends, and sendPublish reads and
     * adjusts its bandwidth limits, so publishing needs a completed handshake first.
     */
    private TokenParams tokenParams;

    /**
     * Starts in NEW, a state that the connect guard lets through.
     */
    public SocketIoClient(@NonNull SignalingEvents events) {
        this.events = events;
        setConnectionState(ConnectionState.NEW);
    }

    /**
     * Every state change goes through here so that the RestartManager singleton always holds the
     * same value as roomState.
     */
    private void setConnectionState(ConnectionState state) {
        this.roomState = state;
        RestartManager.getInstance().setConnectionState(state);
    }

    /**
     * 凭 token 连接 SFU 会议房间
     *
     * @param parameters 连接参数
     */
    @Override
    public void connectToRoom(final RoomConnectionParameters parameters) {
        // Setup is posted to the Socket.IO EventThread, the thread the library uses for its own
        // callbacks.
        EventThread.exec(new Runnable() {
            @Override
            public void run() {
                connectToRoomInternal(parameters);
            }
        });
    }

    private void connectToRoomInternal(final RoomConnectionParameters parameters) {
        LogUtil.d(TAG, "Connect to room: " + parameters.host);
        // Only CONNECTING and CONNECTED block a new attempt. NEW, FAILED and CLOSED all go on to
        // build a new socket.
        if (roomState == ConnectionState.CONNECTING || roomState == ConnectionState.CONNECTED) {
            LogUtil.w(TAG, "socket.io: " + roomState);
            return;
        }
        if (mSocket != null) {
            // off() drops every listener before close(), so closing the old socket cannot reach
            // the handlers registered for it.
            mSocket.off();
            mSocket.close();
        }
        setConnectionState(ConnectionState.NEW);
        IO.Options options = new IO.Options();
        // forceNew gives this socket its own manager. Reconnection is automatic with the retry
        // delay capped at 3000 ms, and only the websocket transport is allowed.
        options.forceNew = true;
        options.reconnection = true;
        options.reconnectionDelayMax = 3000;
        options.secure = parameters.secure;
        options.transports = new String[]{"websocket"};
        try {
            mSocket = IO.socket(parameters.host, options);

            subscribeOn("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    LogUtil.i(TAG, "Socket " + roomState + " -> CONNECTED");
                    // A reconnect is resumed with the saved clientId only when an earlier token
                    // handshake succeeded. With tokenParams still null, a full token handshake is
                    // done again.
                    if (isReconnect && tokenParams != null) { // V2版本重连
                        sendReconnectedV2(tokenParams.clientId);
                    } else {
                        handleSocketConnect(parameters);
                    }
                    isReconnect = false;
                }
            });

            subscribeOn("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    LogUtil.i(TAG, "Socket disconnect: " + roomState);
                    // While the session reports a call in progress, the drop is treated as
                    // temporary: RestartManager starts its reconnect timeout and the state is left
                    // alone. Otherwise onChannelClose fires once and the state becomes CLOSED.
                    if (CubeEngine.getInstance().getSession().isCalling()) {
                        RestartManager.getInstance().startReconnectTimeoutTask();
                    } else {
                        if (roomState != ConnectionState.CLOSED) {
                            events.onChannelClose();
                        }
                        setConnectionState(ConnectionState.CLOSED);
                    }
                }
            });

            subscribeOn("connecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    setConnectionState(ConnectionState.CONNECTING);
                }
            });

            subscribeOn("reconnect_attempt", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Both reconnect events mark the next "connect" as a reconnect. reconnecting
                    // also moves the state back to CONNECTING.
                    isReconnect = true;
                }
            });

            subscribeOn("reconnecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    isReconnect = true;
                    setConnectionState(ConnectionState.CONNECTING);
                }
            });

            subscribeOn("reconnect_failed", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Raised by Socket.IO when automatic reconnection gives up. The channel is
                    // failed with an error message.
                    setConnectionState(ConnectionState.FAILED);
                    onFailed("socket.io 重连达最大次数，重连失败结束");
                }
            });

            // No handler is passed, so the subscribeOn wrapper only logs these heartbeat payloads.
            subscribeOn("ping", null);
            subscribeOn("pong", null);

            // The Licode listeners are registered before connect() is called, so server messages
            // that arrive right after connecting already have handlers.
            subscribeLicodeEvents();

            mSocket.connect();
            LogUtil.d(TAG, "go to Connect");
        } catch (Exception e) {
            // Errors from IO.socket, such as a malformed host URI, are only printed. The state
            // stays NEW and no event is raised.
            e.printStackTrace();
        }
    }

    /**
     * 订阅 Licode 事件
     */
    private void subscribeLicodeEvents() {

        // 连接消息事件
        subscribeOn("connection_message_erizo", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // The payload is [{connectionId, evt:{type, ...}}]. The stream is found by
                    // matching connectionId against allStreamMap, so messages for connections that
                    // are not cached yet are logged and dropped.
                    JSONObject jsonObject = transformJsonArray(args).optJSONObject(0);
                    String connectionId = jsonObject.optString("connectionId");
                    JSONObject msgJson = jsonObject.optJSONObject("evt");
                    String type = msgJson.optString("type");
                    LogUtil.i(TAG, "信令消息事件类型：" + type);
                    IStreamDescription streamDescription = getStreamByConnectionId(connectionId);
                    if (streamDescription == null) {
                        LogUtil.e(TAG, "subscribeEvents --> stream is null.");
                        return;
                    }

                    if (TextUtils.equals(type, "ready")) { // 信令交互成功
                        // READY is the state tryIceRestart requires before it will restart a
                        // stream at once.
                        streamDescription.setStreamState(StreamState.READY);
                        events.onReady(connectionId);
                    } else if (TextUtils.equals("answer", type)) {
                        // The answer SDP is passed on keyed by connectionId, for the listener to
                        // apply to the matching peer connection.
                        String sdp = msgJson.optString("sdp");
                        events.onRemoteDescription(connectionId, sdp);
                    } else if (TextUtils.equals(type, "failed") || TextUtils.equals(type, "error")) {
                        // A failed or error negotiation restarts the stream through an unpublish
                        // or unsubscribe and a new publish or subscribe. Other message types are
                        // only logged.
                        LogUtil.e(TAG, "信令交互失败，重启流");
                        restartStream(streamDescription);
                    }
                } catch (Exception e) {
                    // A message without an "evt" object throws when msgJson is read and is logged
                    // and dropped here.
                    LogUtil.e(TAG, e);
                }
            }
        });

        /** 流处理 **/
        subscribeOn("onAddStream", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // A stream is only cached after its subscribe ack arrives, so nothing is added to
                // allStreamMap here.
                JSONArray jsonArray = transformJsonArray(args);
                try {
                    JSONObject stream = jsonArray.getJSONObject(0);
                    JSONObject attributesJson = stream.optJSONObject("attributes");
                    // A stream whose attributes carry the local cubeId is our own publication
                    // echoed back and is not subscribed.
                    if (attributesJson != null && TextUtils.equals(attributesJson.optString("cubeId"), CubePreferences.getCubeId())) {
                        LogUtil.d(TAG, "添加流事件: 不订阅自己的流");
                        return;
                    }
                    IStreamDescription stream1 = IStreamDescription.createInstance(stream, false);
                    sendSubscribe(stream1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        subscribeOn("onRemoveStream", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject jsonObject = transformJsonArray(args).optJSONObject(0);
                String removeStreamId = jsonObject.optString("id");

                // The local camera stream is never removed by this event. Only streams of other
                // users, or of other types, go on to be removed.
                for (IStreamDescription stream : getStreams(allStreamMap, CubePreferences.getCubeId(), StreamType.Camera)) {
                    if (TextUtils.equals(removeStreamId, stream.getStreamId())) {
                        LogUtil.w(TAG, "移除流事件: 异常情况，不移除自己的流");
                        return;
                    }
                }

                // The description is read from the map before the two removals below. Reversing
                // the order would hand onUnSubscribe null. An ID that is not cached also reaches
                // the listener as null.
                events.onUnSubscribe(allStreamMap.get(removeStreamId));
                restartStreamMap.remove(removeStreamId);
                allStreamMap.remove(removeStreamId);
            }
        });

        subscribeOn("onUpdateAttributeStream", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                try {
                    // Only streams already in allStreamMap are updated. Their attributes are
                    // replaced by the received "attrs" object, which may be null if the key is
                    // absent.
                    JSONObject jsonObject = transformJsonArray(args).getJSONObject(0);
                    JSONObject attrs = jsonObject.optJSONObject("attrs");
                    String streamId = jsonObject.optString("id");
                    IStreamDescription stream = allStreamMap.get(streamId);
                    if (stream != null && events != null) {
                        stream.setAttributes(attrs);
                        events.onUpdateStream(stream);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores the parameters for later publishes and sends the token with singlePC false. The ack
     * is expected to be ["success", doc], where doc carries ICE servers, bandwidth limits, client
     * IDs and the streams already in the room.
     */
    private void handleSocketConnect(final RoomConnectionParameters parameters) {
        try {
            mParameters = parameters;

            // The token string must itself be JSON. If it is malformed, nothing is emitted and the
            // channel fails.
            JSONObject tokenJson = new JSONObject(parameters.token);
            JSONObject params = new JSONObject();
            params.put("singlePC", false);
            params.put("token", tokenJson);
            publishOn("token", params, new Ack() {
                @Override
                public void call(Object... args) {

                    try {
                        JSONArray jsonArray = transformJsonArray(args);
                        String result = jsonArray.getString(0);
                        // Any first element other than the exact string "success" fails the
                        // channel. The full ack is put into the error text.
                        if (!TextUtils.equals("success", result)) {
                            onFailed("SFU token 授权认证失败"
                                    + "  data:" + jsonArray);
                            return;
                        }

                        // CONNECTED is set before doc is parsed, so a parse error below leaves the
                        // room connected but with no publish or subscribe sent.
                        setConnectionState(ConnectionState.CONNECTED);

                        // 已重连成功
                        if (RestartManager.getInstance().isRestarting()) {
                            // When RestartManager is in the middle of a restart, a successful
                            // fresh handshake counts as the reconnect finishing: its timeout is
                            // released and the conference service is given
                            // ConferenceState.RECONNECTED.
                            RestartManager.getInstance().releaseReconnectTimeoutTask();
                            cf service = (cf) CubeEngine.getInstance().getConferenceService();
                            service.a(ConferenceState.RECONNECTED);
                        }

                        // A new TokenParams object per handshake. sendPublish treats negative
                        // bandwidth values as unset and fills them in from CubeConfig.
                        tokenParams = new TokenParams();

                        JSONObject doc = jsonArray.getJSONObject(1);
                        if (doc.has("iceServers")) {
                            JSONArray iceServers = doc.optJSONArray("iceServers");
                            if (iceServers != null) {
                                for (int i = 0; i < iceServers.length(); i++) {
                                    JSONObject iceServer = (JSONObject) iceServers.get(i);
                                    // Entries without "url" are skipped. A missing username or
                                    // credential becomes an empty string through optString.
                                    if (iceServer.has("url")) {
                                        TokenParams.IceServer item = new TokenParams.IceServer();
                                        item.username = iceServer.optString("username");
                                        item.credential = iceServer.optString("credential");
                                        item.url = iceServer.optString("url");
                                        tokenParams.iceServers.add(item);
                                    }
                                }
                            }
                        }

                        if (doc.has("defaultVideoBW")) {
                            tokenParams.defaultVideoBW = doc.optInt("defaultVideoBW");
                        }

                        if (doc.has("maxVideoBW")) {
                            tokenParams.maxVideoBW = doc.optInt("maxVideoBW");
                        }

                        // Every listed stream is parsed as remote (isLocal false). Our own entries
                        // are told apart later by cubeId.
                        List<IStreamDescription> streams = new ArrayList<>();
                        if (doc.has("streams")) {
                            JSONArray streamsJson = doc.optJSONArray("streams");
                            for (int i = 0; i < streamsJson.length(); i++) {
                                JSONObject jsonObject = streamsJson.getJSONObject(i);
                                streams.add(IStreamDescription.createInstance(jsonObject, false));
                            }
                        }

                        tokenParams.id = doc.optLong("id");
                        // This clientId is what sendReconnectedV2 sends after the socket
                        // reconnects so the server can resume this client.
                        tokenParams.clientId = doc.optString("clientId");

                        // The listener gets the token parameters, including the ICE servers,
                        // before any publish or subscribe request goes out.
                        events.onConnectedToRoom(tokenParams);

                        // 发布流
                        sendPublish();

                        // 订阅其他端的流
                        for (IStreamDescription stream : streams) {
                            // A listed stream with our own cubeId is unpublished on the server by
                            // its numeric ID instead of being subscribed. Long.parseLong requires
                            // stream IDs to be decimal numbers.
                            if (!TextUtils.equals(parameters.cubeId, stream.getCubeId())) {
                                sendSubscribe(stream);
                            } else {
                                LogUtil.i(TAG, "远程流信息包含自己，不订阅自己 cubeId:" + stream.getCubeId());
                                publishOn("unpublish", Long.parseLong(stream.getStreamId()), null);
                            }
                        }
                    } catch (JSONException e) {
                        LogUtil.e(TAG, e.getMessage(), e);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // Reached when the token string itself is not valid JSON. Nothing is emitted and the
            // channel fails.
            onFailed("SFU token 格式错误");
        }
    }

    /**
     * The offer goes out as {msg:{type:"offer", sdp, config:{maxVideoBW:300}}, connectionId,
     * erizoId}, with a fixed bandwidth of 300 in config. The server routes it by the connection
     * and erizo IDs that the stream got from its publish or subscribe ack.
     */
    @Override
    public void sendOfferSdp(final String sdp, final IStreamDescription streamDescription) {
        EventThread.exec(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "sendOfferSdp --> cubeId:" + streamDescription.getCubeId() + " sdp:\n" + sdp);
                try {
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("maxVideoBW", 300);
                    JSONObject jsonObject2 = new JSONObject();
                    jsonObject2.put("config", jsonObject1);
                    jsonObject2.put("type", "offer");
                    jsonObject2.put("sdp", sdp);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("msg", jsonObject2);
                    jsonObject.put("connectionId", streamDescription.getConnectionId());
                    jsonObject.put("erizoId", streamDescription.getErizoId());

                    publishOn("connectionMessage", jsonObject, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void sendAnswerSdp(String sdp) {

    }

    /**
     * The candidate uses the same envelope as the offer, with type "candidate", and is addressed
     * by connection and erizo IDs. No ack handler is passed.
     */
    @Override
    public void sendLocalIceCandidate(final JSONObject jsonObject, final IStreamDescription streamDescription) {
        EventThread.exec(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "sendLocalIceCandidate --> cubeId:" + streamDescription.getCubeId() + "  Candidate:" + jsonObject);
                try {
                    JSONObject msgJson = new JSONObject();
                    msgJson.put("candidate", jsonObject);
                    msgJson.put("type", "candidate");

                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("msg", msgJson);

                    jsonObject1.put("connectionId", streamDescription.getConnectionId());
                    jsonObject1.put("erizoId", streamDescription.getErizoId());
                    publishOn("connectionMessage", jsonObject1, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Needs mParameters and tokenParams from the handshake. It is also called again when the
     * server errors, when a local stream restarts and when a reconnect finds no stream of ours.
     * Example with config min 100 and max 800 and token limits -1 and 500: token default becomes
     * 100, the config max is lowered to 500, and the publish sends min 100 and max 500.
     */
    private void sendPublish() {
        LogUtil.i(TAG, "sendPublish --> cubeId:" + mParameters.cubeId);
        // A new random label per publish. The same label is put into the local stream description
        // built from the ack.
        final String label = createLabel();
        JSONObject jsonObject = new JSONObject();
        JSONObject attrJson = new JSONObject();
        CubeConfig cubeConfig = CubeEngine.getInstance().getCubeConfig();
        try {
            jsonObject.put("state", "erizo");
            jsonObject.put("label", label);
            // Data, audio and video are always requested and both tracks start unmuted. The
            // attributes below carry the actual enabled flags.
            jsonObject.put("data", true);
            jsonObject.put("audio", true);
            jsonObject.put("video", true);

            JSONObject muteStreamJson = new JSONObject();
            muteStreamJson.put("audio", false);
            muteStreamJson.put("video", false);
            jsonObject.put("muteStream", muteStreamJson);
            int defaultVideoBW = cubeConfig.getVideoMinBitrate();
            int maxVideoBW = cubeConfig.getVideoMaxBitrate();
            if (tokenParams.defaultVideoBW < 0) {
                tokenParams.defaultVideoBW = defaultVideoBW;
            }
            if (tokenParams.maxVideoBW < 0) {
                tokenParams.maxVideoBW = maxVideoBW;
            }
            // The token default may not exceed the token max. With token values 600 and 500, the
            // default is lowered to 500 before the config values are compared.
            if (tokenParams.defaultVideoBW > tokenParams.maxVideoBW) {
                tokenParams.defaultVideoBW = tokenParams.maxVideoBW;
            }
            // The config limits are only ever lowered to the token limits, never raised, and the
            // lowered values are written back to CubeConfig.
            if (maxVideoBW > tokenParams.maxVideoBW) {
                maxVideoBW = tokenParams.maxVideoBW;
                cubeConfig.setVideoMaxBitrate(maxVideoBW);
            }
            if (defaultVideoBW > tokenParams.defaultVideoBW) {
                defaultVideoBW = tokenParams.defaultVideoBW;
                cubeConfig.setVideoMinBitrate(defaultVideoBW);
            }
            jsonObject.put("minVideoBW", defaultVideoBW);
            jsonObject.put("maxVideoBW", maxVideoBW);

            attrJson.put("cubeId", mParameters.cubeId);
            attrJson.put("conferenceId", mParameters.conferenceId);
            attrJson.put("videoEnabled", mParameters.videoEnabled);
            attrJson.put("audioEnabled", mParameters.audioEnabled);
            attrJson.put("platform", CubeEngine.getInstance().getDeviceInfo().getPlatform());
            attrJson.put("deviceName", CubeEngine.getInstance().getDeviceInfo().getName());
            attrJson.put("deviceId", CubeEngine.getInstance().getDeviceInfo().getDeviceId());
            // Milliseconds since the epoch. Reconnection uses stream creation times to keep only
            // the newest of duplicate streams.
            attrJson.put("createTime", System.currentTimeMillis());
            jsonObject.put("attributes", attrJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The four-argument overload emits the attributes object and a null second argument.
        publishOn("publish", jsonObject, null, new Ack() {
            @Override
            public void call(Object... args) {
                JSONArray jsonArray = transformJsonArray(args);

                // A null first element means the server failed the publish. It is resent at once
                // with a new label.
                if (jsonArray.isNull(0)) {
                    LogUtil.e(TAG, "发布流服务器异常 data:" + jsonArray);
                    sendPublish();
                    return;
                }

                // A successful ack is [streamId, erizoId, connectionId].
                String streamId = jsonArray.optString(0);
                String erizoId = jsonArray.optString(1);
                String connectionId = jsonArray.optString(2);
                LogUtil.i(TAG, "sendPublish --> 发布流成功 cubeId:" + mParameters.cubeId + " streamId:" + streamId);

                // 如果有本地流，则清除
                List<IStreamDescription> localStream = getStreams(allStreamMap, mParameters.cubeId, StreamType.Camera);
                // Every cached camera stream of our cubeId is closed and removed before the new
                // one is stored, so the map then holds only the new local camera stream for this
                // user.
                for (IStreamDescription stream : localStream) {
                    LogUtil.i(TAG, "sendPublish --> 释放资源");
                    restartStreamMap.remove(stream.getStreamId());
                    allStreamMap.remove(stream.getStreamId());
                    LicodeStreamService.getInstance().close(stream);
                }

                JSONObject stream = new JSONObject();
                try {
                    stream.put("id", streamId);
                    stream.put("label", label);
                    stream.put("erizoId", erizoId);
                    stream.put("connectionId", connectionId);
                    stream.put("attributes", attrJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Built as a local stream and marked SUBSCRIBED straight away. No separate
                // subscribe step exists for our own publication.
                IStreamDescription localStreamTmp = IStreamDescription.createInstance(stream, true);
                localStreamTmp.setStreamState(StreamState.SUBSCRIBED);

                // 增加到新的流集合，并发布信令成功事件
                allStreamMap.put(localStreamTmp.getStreamId(), localStreamTmp);
                // The listener gets the new local stream once it is cached, so later connection
                // messages can find it by connectionId.
                events.onPublish(localStreamTmp);
            }
        });
    }

    /**
     * Marks the stream RUNNING_SUBSCRIBE and requests it by numeric ID, asking for the same data,
     * audio and video flags it advertises, unmuted and with a minimum bandwidth of 0.
     */
    private void sendSubscribe(final IStreamDescription stream) {
        LogUtil.i(TAG, "sendSubscribe --> cubeId:" + stream.getCubeId() + " streamId:" + stream.getStreamId());
        stream.setStreamState(StreamState.RUNNING_SUBSCRIBE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("streamId", Long.parseLong(stream.getStreamId()));
            jsonObject.put("data", stream.isData());
            jsonObject.put("audio", stream.isAudio());
            jsonObject.put("video", stream.isVideo());

            JSONObject muteStreamJson = new JSONObject();
            muteStreamJson.put("audio", false);
            muteStreamJson.put("video", false);

            jsonObject.put("muteStream", muteStreamJson);
            jsonObject.put("minVideoBW", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        publishOn("subscribe", jsonObject, null, new Ack() {
            @Override
            public void call(Object... args) {
                JSONArray jsonArray = transformJsonArray(args);

                // A null first element is a server error. The same stream is subscribed again at
                // once.
                if (jsonArray.isNull(0)) {
                    LogUtil.e(TAG, "订阅流服务器异常 data:" + jsonArray);
                    sendSubscribe(stream);
                    return;
                }

                // A false or non-boolean result means the stream cannot be subscribed. It is
                // reported gone and dropped from both maps.
                boolean success = jsonArray.optBoolean(0);
                if (!success) {
                    LogUtil.i(TAG, "订阅流失败 cubeId:" + stream.getCubeId() + " streamId:" + stream.getStreamId());
                    events.onUnSubscribe(stream);
                    restartStreamMap.remove(stream.getStreamId());
                    allStreamMap.remove(stream.getStreamId());
                    return;
                }

                String erizoId = jsonArray.optString(1);
                String connectionId = jsonArray.optString(2);
                LogUtil.i(TAG, "sendSubscribe --> 订阅流成功 cubeId:" + stream.getCubeId() + " streamId:" + stream.getStreamId());

                // 如果有最新的流，则清除
                List<IStreamDescription> streams = getStreams(allStreamMap, stream.getCubeId(), stream.getStreamType());
                // Any cached stream with the same cubeId and type is closed and removed, including
                // this stream itself when it was already cached, as happens when a remote stream
                // restarts.
                for (IStreamDescription str : streams) {
                    LogUtil.i(TAG, "sendSubscribe --> 释放资源");
                    restartStreamMap.remove(str.getStreamId());
                    allStreamMap.remove(str.getStreamId());
                    LicodeStreamService.getInstance().close(str);
                }

                final IStreamDescription mStream;
                // When something was just closed, a fresh description is built from the stream's
                // JSON so the closed object is not reused. On a first subscribe the original
                // object is kept.
                if (!streams.isEmpty()) {
                    LogUtil.i(TAG, "sendSubscribe --> new mStream ");
                    mStream = IStreamDescription.createInstance(stream.getStreamObject(), false);
                } else {
                    LogUtil.i(TAG, "sendSubscribe --> mStream = stream");
                    mStream = stream;
                }
                mStream.setErizoId(erizoId);
                mStream.setConnectionId(connectionId);
                mStream.setStreamState(StreamState.SUBSCRIBED);

                // 增加到新的流集合，并发布信令成功事件
                allStreamMap.put(mStream.getStreamId(), mStream);

                // events is null after close, so a late ack only updates the cache.
                if (events != null) {
                    LogUtil.i(TAG, "sendSubscribe --> events != null");
                    events.onSubscribe(mStream);
                }
            }
        });
    }

    /**
     * Unlike offers and candidates, this message is addressed by streamId and uses type
     * "updatestream", again with a fixed maxVideoBW of 300.
     */
    @Override
    public void sendUpdateStream(final String sdp, final String streamId) {
        EventThread.exec(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("maxVideoBW", 300);

                    JSONObject jsonObject2 = new JSONObject();
                    jsonObject2.put("config", jsonObject1);
                    jsonObject2.put("type", "updatestream");
                    jsonObject2.put("sdp", sdp);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("msg", jsonObject2);
                    jsonObject.put("streamId", streamId);

                    publishOn("connectionMessage", jsonObject, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * For each local camera stream, the flag is changed in the stream's own attributes object,
     * sent with updateStreamAttributes and stored in mParameters so later publishes carry it. The
     * listener is then told. With no local camera stream cached, nothing is sent and mParameters
     * stays unchanged.
     */
    @Override
    public void sendVideoEnabled(final boolean enable) {
        EventThread.exec(new Runnable() {
            @Override
            public void run() {
                try {
                    for (IStreamDescription stream : getStreams(allStreamMap, CubePreferences.getCubeId(), StreamType.Camera)) {
                        JSONObject attrJson = stream.mAttributes;
                        attrJson.put("videoEnabled", enable);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("attrs", attrJson);
                        jsonObject.put("id", Long.parseLong(stream.getStreamId()));
                        publishOn("updateStreamAttributes", jsonObject, null);

                        mParameters.videoEnabled = enable;
                        stream.setAttributes(attrJson);
                        if (events != null) {
                            events.onUpdateStream(stream);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as sendVideoEnabled, but for the audioEnabled attribute.
     */
    @Override
    public void sendAudioEnabled(final boolean enable) {
        EventThread.exec(new Runnable() {
            @Override
            public void run() {
                try {
                    for (IStreamDescription stream : getStreams(allStreamMap, CubePreferences.getCubeId(), StreamType.Camera)) {
                        JSONObject attrJson = stream.mAttributes;
                        attrJson.put("audioEnabled", enable);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("attrs", attrJson);
                        jsonObject.put("id", Long.parseLong(stream.getStreamId()));
                        publishOn("updateStreamAttributes", jsonObject, null);

                        mParameters.audioEnabled = enable;
                        stream.setAttributes(attrJson);
                        if (events != null) {
                            events.onUpdateStream(stream);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 本地流或远程流重连，先 unsubscribe or unpublish 流，再重新 publish or subscribe流
     *
     * @param stream 流描述
     */
    @Override
    public void tryIceRestart(final IStreamDescription stream) {
        // The stream is always recorded in restartStreamMap. The restart itself runs now only if
        // the room is CONNECTED and the stream has reached READY; otherwise the call only records
        // it.
        EventThread.exec(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "tryIceRestart --> cubeId:" + stream.getCubeId() + " streamId:" + stream.getStreamId() + " roomState:" + roomState + " streamState:" + stream.getStreamState());
                restartStreamMap.put(stream.getStreamId(), stream);
                if (roomState == ConnectionState.CONNECTED && stream.getStreamState() == StreamState.READY) {
                    restartStream(stream);
                }
            }
        });
    }

    /**
     * The stream is set to RUNNING_UNSUBSCRIBE before the request is sent. The ack only goes on if
     * the state is still the same when it arrives, so an ack that lands after something else
     * changed the stream is ignored.
     */
    private void restartStream(@NonNull final IStreamDescription stream) {
        final String event = stream.isLocal() ? "unpublish" : "unsubscribe";
        LogUtil.i(TAG, "restartStream --> event:" + event + " cubeId:" + stream.getCubeId() + " streamId:" + stream.getStreamId());
        stream.setStreamState(StreamState.RUNNING_UNSUBSCRIBE);
        publishOn(event, Long.parseLong(stream.getStreamId()), new Ack() {
            @Override
            public void call(Object... args) {
                if (stream.getStreamState() != StreamState.RUNNING_UNSUBSCRIBE) {
                    LogUtil.e(TAG, "restartStream --> 流状态异常！ streamState:" + stream.getStreamState());
                    return;
                }
                LogUtil.i(TAG, "restartStream --> 成功:" + event + " cubeId:" + stream.getCubeId() + " streamId:" + stream.getStreamId());
                stream.setStreamState(StreamState.RUNNING_SUBSCRIBE);
                // optBoolean defaults to false, so a missing or non-boolean result counts as
                // failure. The value only matters for remote streams.
                boolean success = transformJsonArray(args).optBoolean(0, false);
                // 本地或远程流重新流程开始
                if (stream.isLocal()) {
                    // A local stream is simply published again. sendPublish then closes the old
                    // local description and registers the new one.
                    sendPublish();
                } else {
                    if (success) {
                        sendSubscribe(stream);
                    } else {
                        events.onUnSubscribe(stream);
                        restartStreamMap.remove(stream.getStreamId());
                        allStreamMap.remove(stream.getStreamId());
                    }
                }
            }
        });
    }

    /**
     * 会议重连
     *
     * @param clientId 重连信令标记
     */
    private void sendReconnectedV2(String clientId) {
        // Resumes the session with the saved clientId. The ack is expected to be ["success", doc],
        // where doc lists the streams now on the server.
        publishOn("reconnected", clientId, new Ack() {
            @Override
            public void call(Object... args) {
                try {
                    JSONArray array = transformJsonArray(args);
                    String result = array.getString(0);
                    boolean isSuccess = TextUtils.equals("success", result);
                    LogUtil.i(TAG, "sendReconnected --> 信令重连成功？" + isSuccess);
                    if (!isSuccess) {
                        // A refused resume closes the socket and fails the channel instead of
                        // trying a fresh token handshake.
                        if (mSocket != null) {
                            mSocket.close();
                        }
                        setConnectionState(ConnectionState.FAILED);
                        onFailed("信令重连失败结束");
                        return;
                    }

                    setConnectionState(ConnectionState.CONNECTED);
                    RestartManager.getInstance().releaseReconnectTimeoutTask();
                    cf service = (cf) CubeEngine.getInstance().getConferenceService();
                    service.a(ConferenceState.RECONNECTED);

                    JSONObject doc = array.getJSONObject(1);
                    // The server may give new id and clientId values, and they replace the saved
                    // ones for the next reconnect.
                    tokenParams.id = doc.optLong("id");
                    tokenParams.clientId = doc.optString("clientId");

                    Map<String, IStreamDescription> serverStreamMap = new ConcurrentHashMap<>();
                    if (doc.has("streams")) {
                        JSONArray streamsJson = doc.optJSONArray("streams");
                        String cubeId = CubePreferences.getCubeId();
                        for (int i = 0; i < streamsJson.length(); i++) {
                            JSONObject json = streamsJson.getJSONObject(i);
                            boolean isLocal = false;
                            JSONObject attrJson = json.optJSONObject("attributes");
                            if (attrJson != null) {
                                // A server stream counts as local when its attributes carry our
                                // cubeId. Without attributes it is treated as remote.
                                isLocal = TextUtils.equals(attrJson.optString("cubeId"), cubeId);
                            }
                            IStreamDescription stream = IStreamDescription.createInstance(json, isLocal);
                            serverStreamMap.put(stream.getStreamId(), stream);
                        }
                    }

                    // 去除重复流
                    for (IStreamDescription stream : serverStreamMap.values()) {
                        // Within each cubeId and type group only the newest stream by createTime
                        // survives. Example: times 100, 300 and 200 sort to 300, 200, 100, and the
                        // last two are removed. ConcurrentHashMap allows removal while its values
                        // are being iterated.
                        List<IStreamDescription> streams = getStreams(serverStreamMap, stream.getCubeId(), stream.getStreamType());
                        if (streams.size() > 1) {
                            LogUtil.e(TAG, "sendReconnected --> 同cubeId、同streamType存在超过一路流！ cubeId:" + stream.getCubeId());
                            Collections.sort(streams, new Comparator<IStreamDescription>() {
                                @Override
                                public int compare(IStreamDescription o1, IStreamDescription o2) {
                                    // Sorts newest first by returning the sign of o2 minus o1, so
                                    // index 0 is the stream kept.
                                    long ret = o2.getCreateTime() - o1.getCreateTime();
                                    return ret > 0 ? 1 : (ret == 0 ? 0 : -1);
                                }
                            });

                            for (int i = 1; i < streams.size(); i++) {
                                serverStreamMap.remove(streams.get(i).getStreamId());
                            }
                        }
                    }

                    // 对比变化部分
                    // 先对比当前缓存流集合和最新的服务器流集合，如有变化则订阅新的流
                    for (IStreamDescription stream : allStreamMap.values()) {
                        // Only cached remote streams are compared here. A server stream with the
                        // same cubeId and type but a new ID is subscribed and taken out of
                        // serverStreamMap. One with the same ID stays there to be restarted, and
                        // if the server has none the cached stream is dropped.
                        if (!stream.isLocal()) {
                            List<IStreamDescription> serverStreams = getStreams(serverStreamMap, stream.getCubeId(), stream.getStreamType());
                            if (!serverStreams.isEmpty()) {
                                for (IStreamDescription serverStream : serverStreams) {
                                    if (!TextUtils.equals(serverStream.getStreamId(), stream.getStreamId())) {
                                        LogUtil.i(TAG, "sendReconnected --> 变化流 cubeId:" + stream.getCubeId() + " streamId:" + stream.getStreamId());
                                        serverStreamMap.remove(serverStream.getStreamId());
                                        sendSubscribe(serverStream);
                                    }
                                }
                            } else { // 服务器流集合已没有当前缓存流，则移除live stream
                                LogUtil.i(TAG, "sendReconnected --> 移除流 cubeId:" + stream.getCubeId() + " streamId:" + stream.getStreamId());
                                events.onUnSubscribe(stream);
                                allStreamMap.remove(stream.getStreamId());
                            }
                        }
                    }

                    // 再对比服务器流集合和缓存流集合，对于新增的流进行订阅
                    for (IStreamDescription serverStream : serverStreamMap.values()) {
                        // Server streams with no cached stream of the same cubeId and type are new
                        // and are subscribed. Removing them leaves serverStreamMap holding only
                        // streams that the cache already knew by the same ID.
                        List<IStreamDescription> tempStreams = getStreams(allStreamMap, serverStream.getCubeId(), serverStream.getStreamType());
                        if (tempStreams.isEmpty()) {
                            LogUtil.i(TAG, "sendReconnected --> 新增流 cubeId:" + serverStream.getCubeId() + " streamId:" + serverStream.getStreamId());
                            serverStreamMap.remove(serverStream.getStreamId());
                            sendSubscribe(serverStream);
                        }
                    }

                    // restartStreamMap is rebuilt from scratch, so the streams recorded before the
                    // drop are replaced by those the server still holds unchanged.
                    restartStreamMap.clear();
                    // A new publish happens only when no remaining server stream, of any type,
                    // belongs to our cubeId.
                    if (!containStream(serverStreamMap, CubePreferences.getCubeId())) { // 服务器流集合中没有自己的流
                        sendPublish();
                    }
                    // Each stream left over, local or remote, then goes through a full unpublish
                    // or unsubscribe and a new publish or subscribe.
                    restartStreamMap.putAll(serverStreamMap);
                    // 本地或远程流重连
                    for (IStreamDescription stream : restartStreamMap.values()) {
                        LogUtil.i(TAG, "sendReconnected --> 重启流 cubeId:" + stream.getCubeId() + " streamId:" + stream.getStreamId());
                        restartStream(stream);
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "sendReconnected --> message:" + e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void close() {
        // The state becomes CLOSED before the socket closes, so a disconnect event delivered
        // during close does not report onChannelClose. The listener, parameters, token data and
        // both maps are all cleared, so close must be followed by a new connectToRoom before any
        // other call.
        EventThread.exec(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "socket close");
                setConnectionState(ConnectionState.CLOSED);
                if (mSocket != null) {
                    mSocket.close();
                    mSocket = null;
                }
                isReconnect = false;
                events = null;
                mParameters = null;
                tokenParams = null;
                restartStreamMap.clear();
                allStreamMap.clear();
            }
        });
    }

    /**
     * Wraps each listener so every incoming payload is logged as indented JSON before the handler
     * runs. A null handler means log only, and nothing is registered while mSocket is null.
     */
    @SuppressWarnings("unchecked")
    private void subscribeOn(final String event, final Emitter.Listener listener) {
        if (mSocket != null) {
            LogUtil.d(TAG, "subscribeOn --> event: " + event);
            mSocket.on(event, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    try {
                        JSONArray jsonArray = transformJsonArray(args);
                        LogUtil.d(TAG, "subscribeOn --> event: " + event + " \n接收数据: " + jsonArray.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (listener != null) {
                        listener.call(args);
                    }
                }
            });
        }
    }

    /**
     * Emits two arguments and always attaches an ack wrapper, so the server's reply is logged even
     * when the caller passes no ack.
     */
    @SuppressWarnings("unchecked")
    private void publishOn(final String event, Object args1, Object args2, final Ack ack) {
        if (mSocket != null) {
            try {
                JSONArray jsonArray = transformJsonArray(args1, args2);
                LogUtil.d(TAG, "publishOn --> event: " + event + " \n发送数据: " + jsonArray.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSocket.emit(event, args1, args2, new Ack() {
                @Override
                public void call(Object... args) {

                    try {
                        JSONArray jsonArray = transformJsonArray(args);
                        LogUtil.d(TAG, "publishOn --> event: " + event + " \n接收数据: " + jsonArray.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (ack != null) {
                        ack.call(args);
                    }
                }
            });
        }
    }

    /**
     * One-argument form of the emit wrapper. Its reply logging and ack forwarding behave the same
     * way.
     */
    @SuppressWarnings("unchecked")
    private void publishOn(final String event, Object args1, final Ack ack) {
        if (mSocket != null) {
            try {
                JSONArray jsonArray = transformJsonArray(args1);
                LogUtil.d(TAG, "publishOn --> event: " + event + " \n发送数据: " + jsonArray.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSocket.emit(event, args1, new Ack() {
                @Override
                public void call(Object... args) {

                    try {
                        JSONArray jsonArray = transformJsonArray(args);
                        LogUtil.d(TAG, "event: " + event + " \n接收数据: " + jsonArray.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (ack != null) {
                        ack.call(args);
                    }
                }
            });
        }
    }

    /**
     * 将信令参数转换为 json 数组，便于打印日志方便观察数据
     *
     * @param data1 信令参数
     * @return 转换后的 json 数组
     */
    private JSONArray transformJsonArray(Object... data1) {
        // Collects the varargs in order, so ack handlers can read results by index. A null varargs
        // array gives an empty JSONArray, while a single null argument becomes a null entry that
        // isNull(0) reports, which the publish and subscribe acks use to spot server errors.
        JSONArray jsonArray = new JSONArray();
        if (data1 == null) {
            return jsonArray;
        }

        for (Object obj : data1) {
            jsonArray.put(obj);
        }

        return jsonArray;
    }

    /**
     * Sets FAILED and then reports the reason to the listener.
     */
    private void onFailed(String result) {
        setConnectionState(ConnectionState.FAILED);
        events.onChannelError(result);
    }

    private String createLabel() {
        return UUID.randomUUID().toString();
    }

    /**
     * Scans the whole map and returns a new list of the streams that match both the cubeId,
     * compared with TextUtils.equals so two nulls match, and the stream type. Callers can
     * therefore remove from the map while looping over the result.
     */
    private List<IStreamDescription> getStreams(Map<String, IStreamDescription> streamMap, String cubeId, StreamType streamType) {
        List<IStreamDescription> streams = new ArrayList<>();
        for (IStreamDescription stream : streamMap.values()) {
            if (TextUtils.equals(stream.getCubeId(), cubeId) && stream.streamType == streamType) {
                streams.add(stream);
            }
        }
        return streams;
    }

    /**
     * Matches on cubeId alone, so a stream of any type counts.
     */
    private boolean containStream(Map<String, IStreamDescription> streamMap, String cubeId) {
        for (IStreamDescription stream : streamMap.values()) {
            if (TextUtils.equals(stream.getCubeId(), cubeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first cached stream whose connectionId matches, or null. Unlike most public
     * methods here it runs on the caller's thread.
     */
    public IStreamDescription getStreamByConnectionId(String connectionId) {
        for (IStreamDescription stream : allStreamMap.values()) {
            if (TextUtils.equals(stream.getConnectionId(), connectionId)) {
                return stream;
            }
        }
        return null;
    }
}
