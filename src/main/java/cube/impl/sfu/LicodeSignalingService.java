/*
 * Declares the signaling side of a Licode room connection. It names the events exchanged over the
 * channel and the calls that send SDP, ICE candidates, media-enabled flags and stream attribute
 * updates, plus ICE restart and close. RoomConnectionParameters carries the values needed to
 * connect. SignalingEvents is the callback set notified of room connection, remote SDP, readiness,
 * channel errors, and stream publish, subscribe, unsubscribe, restart and update.
 */
package cube.impl.sfu;

import org.json.JSONObject;

public interface LicodeSignalingService {

    /**
     * These event names are constants because interface fields are implicitly public static final.
     */
    String PUBLISH = "publish";
    String UNPUBLISH = "unpublish";
    String SUBSCRIBE = "subscribe";
    String UNSUBSCRIBE = "unsubscribe";
    String SIGNALING_MESSAGE = "connectionMessage";
    String SIGNALING_MESSAGE_ERIZO = "connection_message_erizo";
    String ON_ADD_STREAM = "onAddStream";
    String ON_REMOVE_STREAM = "onRemoveStream";
    String UPDATE_STREAM_ATTRS = "updateStreamAttributes";
    String ON_UPDATE_ATTRIBUTE_STREAM = "onUpdateAttributeStream";
    String RECONNECTED = "reconnected";

    void connectToRoom(RoomConnectionParameters connectionParameters);

    void sendOfferSdp (final String sdp, final IStreamDescription streamDescription);

    void sendAnswerSdp(final String sdp);

    void sendLocalIceCandidate(final JSONObject object, final IStreamDescription streamDescription);

    /**
     * 发送更新修改Stream的Attributes
     */
    void sendUpdateStream(String streamId, String console);

    /**
     * 上报服务器关闭或打开视频事件
     */
    void sendVideoEnabled(boolean isEnable);

    void sendAudioEnabled(boolean isEnable);

    void tryIceRestart(IStreamDescription streamDescription);

    /**
     * 关闭所有连接及其关联数据
     */
    void close();

    /**
     * All fields are final except videoEnabled and audioEnabled, which can be reassigned after
     * construction.
     */
    class RoomConnectionParameters {
        //Decode得到Json参数
        public final String token;

        //Json参数属性
        public final String host;//服务器地址
        /**
         * LicodeStreamService.createParameters fills host, tokenId, secure and signature from the
         * decoded token JSON and passes that whole JSON string as token.
         */
        public final String tokenId;
        public final boolean secure;//是否https
        public final String signature;

        public final String cubeId;
        public final String conferenceId;

        /** 初始状态 */
        public boolean videoEnabled;
        public boolean audioEnabled;

        public RoomConnectionParameters(String token, String host, String tokenId, boolean secure,
                                        String signature, String cubeId, String conferenceId,
                                        boolean videoEnabled, boolean audioEnabled) {
            this.token = token;
            this.host = host;
            this.tokenId = tokenId;
            this.secure = secure;
            this.signature = signature;
            this.cubeId = cubeId;
            this.conferenceId = conferenceId;
            this.videoEnabled = videoEnabled;
            this.audioEnabled = audioEnabled;
        }

    }

    /**
     * Callbacks from the signaling channel to its user; LicodeStreamService implements this set.
     */
    interface SignalingEvents {

        // Callback fired once the room's signaling parameters
        // SignalingParameters are extracted.
        void onConnectedToRoom(final TokenParams tokenParams);

        // Callback fired once remote SDP is received.
        void onRemoteDescription(final String type, final String sdp);

        /**
         * Receives the id of a stream that has become ready.
         */
        void onReady(final String streamId);

        // Callback fired once channel error happened.
        void onChannelError(final String description);

        // Callback fired once channel is closed.
        void onChannelClose();


        void onPublish(IStreamDescription streamDescription);

        void onSubscribe(IStreamDescription streamDescription);

        void onUnSubscribe(IStreamDescription streamDescription);

        void onIceRestart(IStreamDescription streamDescription);

        void onUpdateStream(IStreamDescription streamDescription);

    }

}
