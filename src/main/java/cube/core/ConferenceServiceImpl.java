/*
 * Drives conference signaling: app calls become JSON requests sent on the "ConferenceService"
 * channel through ConnectionManager, and server replies come back through onMessage, which routes
 * each event name to a handler. Ack handlers read the status object and, on code 200, reuse the
 * same notifier as the matching notify event; otherwise notifyFailure reports the error. Every
 * notifier parses the payload with GsonUtil and posts the listener loop through
 * MainThreadExecutor. The engine session's conference field and the SipCallImpl, RTCService and
 * SignalingAgent singletons are shared state: joining as the local user starts the SIP call, and
 * quitting tears all of them down. Conference queries instead go over HTTP through ApiFactory, and
 * start2 must run before any event or SIP callback reaches this object.
 */
package cube.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import cube.data.api.ApiFactory;
import cube.data.model.common.DataCallback;
import cube.data.model.common.ResultData;
import cube.data.model.reponse.ConferenceData;
import cube.impl.license.CubeLicense;
import cube.impl.rtc.RTCService;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.State;
import cube.service.conference.ConferenceExtListener;
import cube.service.conference.ConferenceListener;
import cube.service.conference.ConferenceService;
import cube.service.conference.model.Conference;
import cube.service.conference.model.ConferenceConfig;
import cube.service.conference.model.ConferenceSession;
import cube.service.conference.model.ControlAction;
import cube.service.group.GroupType;
import cube.service.user.UserState;
import cube.service.user.model.User;
import cube.utils.GsonUtil;

import genie.api.TalkError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 会议服务
 */
public class ConferenceServiceImpl implements ConnectionListener2, ConferenceListener2, EngineModule, ConferenceService {
    /**
     * Log tag passed to the Logger2 calls in this class; the query and message-routing paths use
     * other tags or none.
     */
    private static final String TAG = "fldyconference";

    private static String secret = "YOUR_SECRET";

    /**
     * Registered app listeners, read by index inside runnables posted to MainThreadExecutor. The
     * loop sees the list as it is when the runnable runs, not when the event arrived, so a
     * listener added or removed in between is affected. addConferenceListener keeps entries unique
     * by equals, and stop clears the list.
     */
    public List<ConferenceListener> listeners = new ArrayList<>();

    // 本地摄像头图像的上传地址
    private String whiteboardUrl = "http://203.0.113.10:8080/whiteboard/shared/";

    private static final long syncTimeout = 15000L;

    private static final long ackTimeout = 8000L;

    private static final long notifyTimeout = 15000L;

    /**
     * 固定空字节大小。
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    private boolean started = false;

    /**
     * Log listener that start2 attaches and stop detaches; its callbacks are not part of the
     * routing below.
     */
    private ConferenceLogListener helper = new ConferenceLogListener();

    /**
     * The Context is not kept; nothing is registered here, so the object receives no events until
     * start2 runs.
     */
    public ConferenceServiceImpl(Context context) {
        Logger2.debug(TAG, "ConferenceService:new");
    }

    /**
     * The same licence goes to SipCallImpl, and its conference section decides the capture URL
     * kept in whiteboardUrl.
     */
    @Override
    public void updateLicense(CubeLicense license) {
        // The SIP call falls back to the licence's ICE servers.
        SipCallImpl.getInstance().setLicense(license);
        // A null licence or a licence without a conference section sets whiteboardUrl to null, so
        // the field initialiser holds only until the first updateLicense call.
        if (license != null && license.getConference() != null) {
            this.whiteboardUrl = license.getConference().getHttpCapture();
        } else {
            this.whiteboardUrl = null;
        }
    }


    /**
     * Order of wiring: SIP registration, then this object as SIP listener (source of
     * onConferenceConnected, onConferenceEnded and onConferenceError), then RTCService as legacy
     * listener on SignalingAgent, then this object as connection listener under the
     * "ConferenceService" key, which is what makes onMessage fire. The log helper is attached
     * last.
     */
    @Override
    public void start2() {
        SipCallImpl.getInstance().register();
        SipCallImpl.getInstance().addListener(this);
        SignalingAgent.getInstance().addLegacyListener(RTCService.getInstance());
        ConnectionManager.getInstance().addConnectionListener("ConferenceService", this);
        helper.addListener();
    }

    /**
     * Clears the app listeners first, so notifications already posted but not yet run find an
     * empty list and reach no one. SIP and connection listeners are then removed under the same
     * keys start2 used.
     */
    @Override
    public void stop() {
        listeners.clear();
        SipCallImpl.getInstance().removeListener(this);
        SipCallImpl.getInstance().unregister();
        ConnectionManager.getInstance().removeConnectionListener("ConferenceService", this);
        helper.removeListener();
    }

    /**
     * Null and a listener already in the list (by equals) are ignored, so adding twice never
     * doubles callbacks.
     */
    @Override
    public void addConferenceListener(ConferenceListener listener) {
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Null is ignored; removing a listener that was never added leaves the list unchanged.
     */
    @Override
    public void removeConferenceListener(ConferenceListener listener) {
        if (null != listener) {
            listeners.remove(listener);
        }
    }

    /**
     * The config is serialised with GsonUtil and nested under "conference". If building the JSON
     * throws, the error is logged and the request is still sent with whatever the object holds.
     * The answer comes back as create-conference-ack and is handled by handleCreateAck.
     */
    @Override
    public void create(ConferenceConfig config) {
        JSONObject object = new JSONObject();
        try {
            object.put("conference", GsonUtil.toJSONObject(config));
            Logger2.debug(TAG, object.toString());
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }
        // 创建会议请求
        ConnectionManager.getInstance().send("ConferenceService", "create-conference", object);
    }

    /**
     * Only the conference id is sent; the result comes back as destroy-conference-ack or
     * destroy-conference-notify and ends in notifyConferenceDestroyed.
     */
    @Override
    public void destroy(String conferenceId) {
        JSONObject object = new JSONObject();
        try {
            object.put("conferenceId", conferenceId);
            Logger2.debug(TAG, object.toString());
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }
        // 销毁会议请求
        ConnectionManager.getInstance().send("ConferenceService", "destroy-conference", object);
    }

    /**
     * Sends only the id; the SIP call is not started here but in notifyConferenceJoined, once the
     * reply names the local user as sender.
     */
    @Override
    public void join(String conferenceId) {
        Logger2.debug(TAG, "joined");
        JSONObject object = new JSONObject();
        try {
            object.put("conferenceId", conferenceId);
            Logger2.debug(TAG, object.toString());
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }

        // 加入会议请求
        ConnectionManager.getInstance().send("ConferenceService", "join-conference", object);
    }

    /**
     * The reply, quit-conference-ack, drives the local teardown in handleQuitAck or
     * notifyConferenceQuited.
     */
    @Override
    public void quit(String conferenceId) {
        JSONObject object = new JSONObject();
        try {
            object.put("conferenceId", conferenceId);
            Logger2.debug(TAG, object.toString());
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }

        // 退出会议请求
        ConnectionManager.getInstance().send("ConferenceService", "quit-conference", object);
    }

    /**
     * The member ids are turned into a JSON array beside the conference id; invite replies are
     * parsed by notifyConferenceInvited from the conference's "invites" list.
     */
    @Override
    public void inviteMembers(String conferenceId, List<String> members) {

        JSONObject object = new JSONObject();
        try {
            JSONArray jsonArray = GsonUtil.toJSONArray(members);
            object.put("conferenceId", conferenceId);
            object.put("members", jsonArray);
            Logger2.debug(TAG, object.toString());
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }
        // 邀请成员加入会议
        ConnectionManager.getInstance().send("ConferenceService", "invite-conference-member", object);
    }

    /**
     * Sends the conference id and the given cube id; the reply is handled by handleRejectAck.
     */
    @Override
    public void rejectInvite(String conferenceId, String cubeId) {
        JSONObject object = new JSONObject();
        try {
            object.put("conferenceId", conferenceId);
            object.put("cubeId", cubeId);
            Logger2.debug(TAG, object.toString());
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }
        Logger2.debug(TAG, object.toString());
        // 拒绝邀请
        ConnectionManager.getInstance().send("ConferenceService", "reject-conference-invite", object);
    }

    /**
     * Same payload as rejectInvite but under the accept event; the reply is handled by
     * handleAcceptAck.
     */
    @Override
    public void acceptInvite(String conferenceId, String cubeId) {
        JSONObject object = new JSONObject();
        try {
            object.put("conferenceId", conferenceId);
            object.put("cubeId", cubeId);
            Logger2.debug(TAG, object.toString());
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }

        // 接受邀请
        ConnectionManager.getInstance().send("ConferenceService", "accept-conference-invite", object);
    }


    /**
     * Sends the call-conference request only while SipCallImpl holds a session; otherwise it only
     * logs. The reply is handled by handleCallAck and notifyCallSucceeded. onConferenceConnected
     * calls this once the SIP leg is up.
     */
    @Override
    public void setAudioEnabled(String conferenceId, boolean enable) {
        if (SipCallImpl.getInstance().session != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("conferenceId", conferenceId);
                object.put("", enable);
                Logger2.debug(TAG, object.toString());
            } catch (JSONException e) {
                Logger2.error(TAG, e.getMessage());
            }
            ConnectionManager.getInstance().send("ConferenceService", "call-conference", object);
        } else {
            Logger2.debug(TAG, "sip session 为 null");
        }
    }

    /**
     * Gated on the SIP session like setAudioEnabled and sent as the same call-conference event;
     * with no session nothing is sent or logged.
     */
    @Override
    public void setVideoEnabled(String conferenceId, boolean enable) {
        if (SipCallImpl.getInstance().session != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("conferenceId", conferenceId);
                Logger2.debug(TAG, object.toString());
            } catch (JSONException e) {
                Logger2.error(TAG, e.getMessage());
            }
            ConnectionManager.getInstance().send("ConferenceService", "call-conference", object);
        }

    }

    /**
     * Control requests share one shape: an action name, the current time in milliseconds as a
     * string, the conference id and the controlled member's cube id. They all go out as
     * control-conference, and their replies end in onConferenceUpdated through handleControlAck or
     * handleControlSync.
     */
    @Override
    public void addControlAudio(String conferenceId, String cubeId) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject object = new JSONObject();
        try {
            object.put("action", ControlAction.VOICE.getAction());
            object.put("timestamp", timestamp);
            object.put("conferenceId", conferenceId);
            object.put("controlled", cubeId);
        } catch (Exception e) {
            Logger2.error(TAG, "addControlAudio:" + e.getMessage());
        }
        Logger2.debug(TAG, "addControlAudio:" + object.toString());
        ConnectionManager.getInstance().send("ConferenceService", "control-conference", object);

    }

    @Override
    public void addControlVideo(String conferenceId, String cubeId) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject object = new JSONObject();
        try {
            object.put("action", ControlAction.VIDEO.getAction());
            object.put("timestamp", timestamp);
            object.put("conferenceId", conferenceId);
            object.put("controlled", cubeId);
        } catch (Exception e) {
            Logger2.error(TAG, "addControlVideo:" + e.getMessage());
        }
        Logger2.debug(TAG, "addControlVideo:" + object.toString());
        ConnectionManager.getInstance().send("ConferenceService", "control-conference", object);

    }

    /**
     * On top of the common control fields, a key named after the presenter action carries true;
     * removePresenter sends the same request with false.
     */
    @Override
    public void addPresenter(String conferenceId, String cubeId) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject object = new JSONObject();
        try {
            object.put("action", ControlAction.PRESENTER.getAction());
            object.put("timestamp", timestamp);
            object.put("conferenceId", conferenceId);
            object.put("controlled", cubeId);
            object.put(ControlAction.PRESENTER.getAction(),true);
        } catch (Exception e) {
            Logger2.error(TAG, "addPresenter:" + e.getMessage());
        }
        Logger2.debug(TAG, "addPresenter:" + object.toString());
        ConnectionManager.getInstance().send("ConferenceService", "control-conference", object);
    }

    /**
     * Mirrors addPresenter with the presenter flag set to false.
     */
    @Override
    public void removePresenter(String conferenceId, String cubeId) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject object = new JSONObject();
        try {
            object.put("action", ControlAction.PRESENTER.getAction());
            object.put("timestamp", timestamp);
            object.put("conferenceId", conferenceId);
            object.put("controlled", cubeId);
            object.put(ControlAction.PRESENTER.getAction(),false);
        } catch (Exception e) {
            Logger2.error(TAG, "removePresenter:" + e.getMessage());
        }
        ConnectionManager.getInstance().send("ConferenceService", "control-conference", object);

    }

    /**
     * Carries only the common control fields with the speaker action, without an extra flag.
     */
    @Override
    public void changeSpeaker(String conferenceId, String cubeId) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject object = new JSONObject();
        try {
            object.put("action", ControlAction.SPEAKER.getAction());
            object.put("timestamp", timestamp);
            object.put("conferenceId", conferenceId);
            object.put("controlled", cubeId);
        } catch (Exception e) {
            Logger2.error(TAG, "changeSpeaker:" + e.getMessage());
        }
        ConnectionManager.getInstance().send("ConferenceService", "control-conference", object);

    }

    /**
     * Sent with the mute action, while the flag travels under the key named after the hear action
     * and holds the deaf argument as given.
     */
    @Override
    public void setMemberDeaf(String conferenceId, String cubeId, boolean deaf) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject object = new JSONObject();
        try {
            object.put("action", ControlAction.MUTE.getAction());
            object.put("timestamp", timestamp);
            object.put("conferenceId", conferenceId);
            object.put("controlled", cubeId);
            object.put(ControlAction.HEAR.getAction(), deaf);
        } catch (Exception e) {
            Logger2.error(TAG, "removePresenter:" + e.getMessage());
        }
        ConnectionManager.getInstance().send("ConferenceService", "control-conference", object);

    }

    /**
     * The mute action name is used both as the action and as the key of the flag, which carries
     * the mute argument unchanged.
     */
    @Override
    public void setMemberMute(String conferenceId, String cubeId, boolean mute) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject object = new JSONObject();
        try {
            object.put("action", ControlAction.MUTE.getAction());
            object.put("timestamp", timestamp);
            object.put("conferenceId", conferenceId);
            object.put("controlled", cubeId);
            object.put(ControlAction.MUTE.getAction(), mute);
        } catch (Exception e) {
            Logger2.error(TAG, "removePresenter:" + e.getMessage());
        }
        ConnectionManager.getInstance().send("ConferenceService", "control-conference", object);

    }

    /**
     * The flag is inverted before sending: watch true puts false under the video-mute key, and
     * watch false puts true.
     */
    @Override
    public void setMemberWatch(String conferenceId, String cubeId, boolean watch) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject object = new JSONObject();
        try {
            object.put("action", ControlAction.VMUTE.getAction());
            object.put("timestamp", timestamp);
            object.put("conferenceId", conferenceId);
            object.put("controlled", cubeId);
            object.put(ControlAction.VMUTE.getAction(), !watch);
        } catch (Exception e) {
            Logger2.error(TAG, "removePresenter:" + e.getMessage());
        }
        ConnectionManager.getInstance().send("ConferenceService", "control-conference", object);

    }

    /**
     * Carries only the common control fields with the kick action.
     */
    @Override
    public void kickMember(String conferenceId, String cubeId) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject object = new JSONObject();
        try {
            object.put("action", ControlAction.KICK.getAction());
            object.put("timestamp", timestamp);
            object.put("conferenceId", conferenceId);
            object.put("controlled", cubeId);
        } catch (Exception e) {
            Logger2.error(TAG, "removePresenter:" + e.getMessage());
        }
        ConnectionManager.getInstance().send("ConferenceService", "control-conference", object);

    }

    @Override
    public boolean isConference(String strJson) {
        return false;
    }

    @Override
    public Conference parse(String strJson) {
        return null;
    }

    @Override
    public String getCapturedCameraImages(String conferenceId, String cubeId, boolean quality) {

        return null;
    }

    /**
     * Both view getters hand back the views SipCallImpl currently holds; they may be null until a
     * call has produced them.
     */
    @Override
    public View getLocalView() {
        return SipCallImpl.getInstance().getLocalView2();
    }

    @Override
    public View getRemoteView() {
        return SipCallImpl.getInstance().getRemoteView2();
    }

    @Override
    public void onConferenceCreated2(final ConferenceSession session) {
    }

    @Override
    public void onConferenceJoined2(final ConferenceSession session) {
    }

    @Override
    public void onConferenceLeft(ConferenceSession session) {

    }

    @Override
    public void onParticipantJoined(ConferenceSession session) {

    }

    /**
     * SIP callback fired when the conference media connects; it immediately requests audio for the
     * conference, so session.conference must be set by SipCallImpl before this fires.
     */
    @Override
    public void onConferenceConnected(ConferenceSession session) {
        setAudioEnabled(session.conference.conferenceId, true);
    }

    /**
     * When the SIP leg ends, each listener hears that the media stopped: audio-only sessions
     * report onAudioEnabled false, sessions with video report onVideoEnabled false. A null session
     * posts a runnable that notifies no one.
     */
    @Override
    public void onConferenceEnded(final ConferenceSession session) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    if (session != null) {
                        if (!session.videoEnabled) {
                            listeners.get(i).onAudioEnabled(session.conference, false);
                        } else {
                            listeners.get(i).onVideoEnabled(session.conference, false);
                        }
                    }

                }
            }
        });
    }

    /**
     * SIP failures reach listeners as onConferenceFailed; a null session is passed on as a null
     * conference rather than skipped.
     */
    @Override
    public void onConferenceError(final ConferenceSession session, final CubeError error) {

        Logger2.debug(TAG, "onCallFailed:" + error.toString());
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onConferenceFailed(session != null ? session.conference : null, error);
                }
            }
        });
    }


    @Override
    public boolean isSelf(Conference conference) {
        return false;
    }

    /**
     * All three filters are null, so the whole ConferenceData from the server is handed on
     * unchanged.
     */
    @Override
    public void queryAllConferences(final CubeCallback<ConferenceData> callback) {
        //查询全部电话会议

        queryConferenceData(null, null, null, new ConferenceQueryCallback() {
            @Override
            public void onSucceeded(ConferenceData data) {
                callback.onSucceed(data);
            }

            @Override
            public void onFailed(CubeError cubeError) {
                callback.onFailed(cubeError);
            }
        });
    }

    /**
     * Only the first conference of the result reaches the callback. An empty result, or data or
     * its list being null, yields onSucceed(null) rather than a failure.
     */
    @Override
    public void queryConferencesByConferenceIds(List<String> conferenceIds, final CubeCallback<Conference> callback) {

        queryConferenceData(null, null, conferenceIds, new ConferenceQueryCallback() {
            @Override
            public void onSucceeded(ConferenceData data) {
                if (data != null && data.conferences != null && data.conferences.size() > 0) {
                    callback.onSucceed(data.conferences.get(0));
                } else {
                    callback.onSucceed(null);
                }
            }

            @Override
            public void onFailed(CubeError cubeError) {
                callback.onFailed(cubeError);
            }
        });
    }

    /**
     * A non-empty list is passed through whole; an empty list is reported as onSucceed(null), not
     * as an empty list.
     */
    @Override
    public void queryConferences(List<GroupType> conferenceTypes, final CubeCallback<List<Conference>> callback) {

        queryConferenceData(conferenceTypes, null, null, new ConferenceQueryCallback() {
            @Override
            public void onSucceeded(ConferenceData data) {
                if (data != null && data.conferences.size() > 0) {
                    callback.onSucceed(data.conferences);
                } else {
                    callback.onSucceed(null);
                }
            }

            @Override
            public void onFailed(CubeError cubeError) {
                callback.onFailed(cubeError);
            }
        });

    }

    /**
     * Filters by group ids alone; the empty-result rule is the same as in queryConferences.
     */
    @Override
    public void queryConferencesByGroupIds(List<String> groupIds, final CubeCallback<List<Conference>> callback) {
        queryConferenceData(null, groupIds, null, new ConferenceQueryCallback() {
            @Override
            public void onSucceeded(ConferenceData data) {
                if (data != null && data.conferences.size() > 0) {
                    callback.onSucceed(data.conferences);
                } else {
                    callback.onSucceed(null);
                }
            }

            @Override
            public void onFailed(CubeError cubeError) {
                callback.onFailed(cubeError);
            }
        });
    }

    /**
     * Shared HTTP query. A successful HTTP response whose state code is 200 yields its data. Any
     * other state code becomes a CubeError with the server's code and description. A non-2xx HTTP
     * status becomes code -1 with the error body text, and a transport failure becomes code 0 with
     * the throwable's text. If reading the error body throws IOException, the callback is not
     * called.
     */
    private void queryConferenceData(List<GroupType> conferenceTypes, List<String> groupIds, List<String> conferenceIds, final ConferenceQueryCallback callback) {
        ApiFactory.getInstance().queryConference(conferenceTypes, groupIds, conferenceIds, new DataCallback<ResultData<ConferenceData>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<ConferenceData>> call, @NonNull Response<ResultData<ConferenceData>> response) {
                if (response.isSuccessful()) {

                    ResultData<ConferenceData> data = response.body();

                    // The server reports its own status inside the body, so an HTTP success can
                    // still end in onFailed, e.g. state code 404 with its desc.
                    if (data.state.code == 200) {
                        ConferenceData conferenceData = data.data;
                        callback.onSucceeded(conferenceData);
                    } else {
                        CubeError cubeError = new CubeError(data.state.code, data.state.desc);
                        callback.onFailed(cubeError);
                    }

                } else {
                    try {
                        CubeError cubeError = new CubeError(-1, response.errorBody().string());
                        callback.onFailed(cubeError);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<ConferenceData>> call, @NonNull Throwable t) {
                CubeError cubeError = new CubeError(0, t.toString());
                callback.onFailed(cubeError);
                Logger2.logThrowable(t);
            }
        });
    }

    /**
     * Each conference event is handled here. onMessage's body argument is passed on as STATE (the
     * status object) and extra as BODY (the payload holding "conference", "from", "user").
     */
    @Override
    public void onMessage(String source, String event, JSONObject body, JSONObject extra) {
        // Messages from other services arriving on the shared connection listener are dropped
        // before any parsing.
        if (!"ConferenceService".equals(source)) {
            return;
        }
        // Update notifies, update acks and control notifies are left out of this debug log; every
        // other event is logged with body and extra.
        if (!"update-conference-notify".equals(event) &&
                !"update-conference-ack".equals(event) &&
                !"control-conference-notify".equals(event)
                ) {
            Logger2.debug("-----conference->>", event + "" + body + extra);
        }
        // Ack events go to handlers that check the status code. Notify events go straight to the
        // same notifier as a successful ack and reach all listeners. Most sync events go to the
        // "Other" notifiers, which reach only ConferenceExtListener instances. Update, control and
        // call syncs are the exceptions and reach all listeners. Unknown event names fall through
        // with no effect.
        switch (event) {
            case "create-conference-ack":
                handleCreateAck(body, extra);
                break;
            case "create-conference-sync":
                notifyConferenceCreatedOther(body, extra);
                break;
            case "create-conference-notify":
                handleCreateNotify(body, extra);
                break;
            case "join-conference-ack":
                handleJoinAck(body, extra);
                break;
            case "join-conference-sync":
                notifyConferenceJoinedOther(body, extra);
                break;
            case "join-conference-notify":
                handleJoinNotify(body, extra);
                break;
            case "invite-conference-member-ack":
                handleInviteAck(body, extra);
                break;
            case "invite-conference-member-sync":
                notifyConferenceInvitedOther(body, extra);
                break;
            case "invite-conference-member-notify":
                handleInviteNotify(body, extra);
                break;
            case "accept-conference-invite-ack":
                handleAcceptAck(body, extra);
                break;
            case "accept-conference-invite-sync":
                notifyConferenceAcceptedOther(body, extra);
                break;
            case "accept-conference-invite-notify":
                handleAcceptNotify(body, extra);
                break;
            case "reject-conference-invite-ack":
                handleRejectAck(body, extra);
                break;
            case "reject-conference-invite-sync":
                notifyConferenceRejectedOther(body, extra);
                break;
            case "reject-conference-invite-notify":
                handleRejectNotify(body, extra);
                break;
            case "update-conference-ack":
                handleUpdateAck(body, extra);
                break;
            case "update-conference-sync":
                handleUpdateSync(body, extra);
                break;
            case "update-conference-notify":
                handleUpdateNotify(body, extra);
                break;
            case "control-conference-ack":
                handleControlAck(body, extra);
                break;
            case "control-conference-sync":
                handleControlSync(body, extra);
                break;
            case "control-conference-notify":
                handleControlNotify(body, extra);
                break;
            case "call-conference-ack":
                handleCallAck(body, extra);
                break;
            case "call-conference-sync":
                notifyCallSucceeded(body, extra);
                break;
            case "call-conference-notify":
                handleCallNotify(body, extra);
                break;
            case "destroy-conference-ack":
                handleDestroyAck(body, extra);
                break;
            case "destroy-conference-sync":
                notifyConferenceDestroyedOther(body, extra);
                break;
            case "destroy-conference-notify":
                handleDestroyNotify(body, extra);
                break;
            case "quit-conference-ack":
                handleQuitAck(body, extra);
                break;
            case "quit-conference-sync":
                notifyConferenceQuitedOther(body, extra);
                break;
            case "quit-conference-notify":
                handleQuitNotify(body, extra);
                break;

        }
    }

    /**
     * No routing happens here beyond the source check; all conference events are handled in
     * onMessage.
     */
    @Override
    public void onNotify(String source, String event, JSONObject body, JSONObject extra) {
        if (!"ConferenceService".equals(source)) {
            return;
        }
    }

    /**
     * Like onNotify, only the source filter runs; sync events are handled through onMessage.
     */
    @Override
    public void onSync(String source, String event, JSONObject body, JSONObject extra) {
        if (!"ConferenceService".equals(source)) {
            return;
        }


    }

    @Override
    public void onDisconnected(List<String> services) {
        if (services != null && services.contains("ConferenceService")) {
            return;
        }


    }

    @Override
    public void onError(String s, TalkError talkError) {

    }

    /**
     * Null status means no callback at all. Even a 200 code is turned into a failure when the
     * engine session is not logged in or the ConferenceService connection is down at the time the
     * ack arrives; only the create ack makes these two checks.
     */
    private void handleCreateAck(final JSONObject STATE, final JSONObject BODY) {
        if (STATE != null) {
            State state = GsonUtil.toBean(STATE, State.class);

            // Checked before the status code, so a logged-out session reports failure whatever the
            // server answered.
            if (CubeEngine.getInstance().getSession().userState != UserState.LoginSucceed) {
                notifyFailure(state, BODY);
                return;
            }

            if (!ConnectionManager.getInstance().isConnected("ConferenceService")) {
                notifyFailure(state, BODY);
                return;
            }

            if (state.code == 200) {
                notifyConferenceCreated(STATE, BODY);
            } else {
                notifyFailure(state, BODY);
            }
        }
    }

    /**
     * Posts the creation callback only when the payload has a "conference"; "from" is optional and
     * becomes a null sender when missing.
     */
    private void notifyConferenceCreated(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {


            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // While the engine session is already in a conference, creation events are
                        // swallowed and no listener hears of them.
                        if (!CubeEngine.getInstance().getSession().isConference()) {
                            Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                            User sender = null;
                            if (BODY.has("from")) {
                                sender = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                            }
                            for (int i = 0; i < listeners.size(); i++) {
                                listeners.get(i).onConferenceCreated(conference, sender);
                            }
                        }
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processCreateSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Unlike notifyConferenceCreated, this reaches only ConferenceExtListener instances and does
     * not check whether the session is already in a conference.
     */
    private void notifyConferenceCreatedOther(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {


            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        User sender = null;
                        if (BODY.has("from")) {
                            sender = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                        }
                        for (int i = 0; i < listeners.size(); i++) {
                            if (listeners.get(i) instanceof ConferenceExtListener) {
                                ((ConferenceExtListener) listeners.get(i)).onConferenceCreatedOther(conference, sender);
                            }
                        }
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processCreateSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * A creation notify from the server is treated exactly like a successful create ack.
     */
    private void handleCreateNotify(final JSONObject STATE, final JSONObject BODY) {
        notifyConferenceCreated(STATE, BODY);
    }

    /**
     * No login or connection checks here; only the status code decides between
     * notifyConferenceDestroyed and notifyFailure.
     */
    private void handleDestroyAck(final JSONObject STATE, final JSONObject BODY) {
        if (STATE != null) {
            State state = GsonUtil.toBean(STATE, State.class);
            if (state.code == 200) {
                notifyConferenceDestroyed(STATE, BODY);
            } else {
                notifyFailure(state, BODY);
            }
        }
    }

    /**
     * Both "conference" and "from" are required. A missing "from" throws JSONException, which is
     * logged, and then no listener is told and the session's conference is not cleared.
     */
    private void notifyConferenceDestroyed(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        User sender = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onConferenceDestroyed(conference, sender);
                        }
                        // Cleared after the listeners run, so during onConferenceDestroyed the
                        // engine session still points at the old conference.
                        CubeEngine.getInstance().getSession().conference = null;
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processDestroySync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Same parsing as notifyConferenceDestroyed, but only ConferenceExtListener instances are told
     * and the engine session keeps its conference.
     */
    private void notifyConferenceDestroyedOther(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        User sender = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                        for (int i = 0; i < listeners.size(); i++) {
                            if (listeners.get(i) instanceof ConferenceExtListener) {
                                ((ConferenceExtListener) listeners.get(i)).onConferenceDestroyedOther(conference, sender);
                            }
                        }
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processDestroySync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * A destroy notify runs the same path as a successful destroy ack, including clearing the
     * session's conference.
     */
    private void handleDestroyNotify(final JSONObject STATE, final JSONObject BODY) {

        notifyConferenceDestroyed(STATE, BODY);
    }

    /**
     * Status code 200 leads to notifyConferenceJoined; any other code goes to notifyFailure, which
     * also clears the session's conference.
     */
    private void handleJoinAck(final JSONObject STATE, final JSONObject BODY) {
        if (STATE != null) {
            State state = GsonUtil.toBean(STATE, State.class);
            if (state.code == 200) {
                notifyConferenceJoined(STATE, BODY);
            } else {
                notifyFailure(state, BODY);
            }
        }
    }

    /**
     * Listeners hear about every join first. Only when "from" names the local user does this store
     * a new ConferenceSession on the engine session and start the SIP call. A join by someone else
     * changes no local state.
     */
    private void notifyConferenceJoined(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {


            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        Logger2.debug(TAG, "state:" + BODY);
                        User sender = null;
                        if (BODY.has("from")) {
                            sender = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                        }
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onConferenceJoined(conference, sender);
                        }
                        // Compares cube ids, so a sender with a null cubeId makes this line throw
                        // inside the posted runnable.
                        if (sender != null && sender.cubeId.equals(CubeEngine.getInstance().getSession().getUser().cubeId)) {
                            ConferenceSession session = new ConferenceSession();
                            session.conference = conference;
                            CubeEngine.getInstance().getSession().conference = session;

                            // Four types start a video call: VIDEO_CALL, SHARE_SCREEN,
                            // VIDEO_CONFERENCE and VIDEO_CISCO_CONFERENCE. Any other type, e.g.
                            // VOICE_CONFERENCE, goes to makeCall(conference, false), a voice call.
                            if (conference.type.equals(GroupType.VIDEO_CALL) || conference.type.equals(GroupType.SHARE_SCREEN) || conference.type.equals(GroupType.VIDEO_CONFERENCE) || conference.type.equals(GroupType.VIDEO_CISCO_CONFERENCE)) {
                                SipCallImpl.getInstance().makeCall(conference, true);
                            } else { // 语音会议
                                SipCallImpl.getInstance().makeCall(conference, false);
                            }
                        }
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processJoinSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Reaches only ConferenceExtListener instances. When the sender is the local user it starts
     * the SIP call with the same video or voice rule, but it does not store a ConferenceSession on
     * the engine session.
     */
    private void notifyConferenceJoinedOther(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {


            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        Logger2.debug(TAG, "state:" + BODY);
                        User sender = null;
                        if (BODY.has("from")) {
                            sender = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                        }
                        for (int i = 0; i < listeners.size(); i++) {
                            if (listeners.get(i) instanceof ConferenceExtListener) {
                                ((ConferenceExtListener) listeners.get(i)).onConferenceJoinedOther(conference, sender);
                            }
                        }
                        // The local-user check matches notifyConferenceJoined, so a sync naming
                        // this user still places the call.
                        if (sender != null && sender.cubeId.equals(CubeEngine.getInstance().getSession().getUser().cubeId)) {
                            Logger2.debug(TAG, "SipCallService start");


                            if (conference.type.equals(GroupType.VIDEO_CALL) || conference.type.equals(GroupType.SHARE_SCREEN) || conference.type.equals(GroupType.VIDEO_CONFERENCE) || conference.type.equals(GroupType.VIDEO_CISCO_CONFERENCE)) {
                                SipCallImpl.getInstance().makeCall(conference, true);
                            } else { // 语音会议
                                SipCallImpl.getInstance().makeCall(conference, false);
                            }
                        }


                    } catch (JSONException e) {
                        Logger2.error(TAG, "processJoinSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * A join notify follows the same path as a successful join ack, including starting the call
     * when the local user is the sender.
     */
    private void handleJoinNotify(final JSONObject STATE, final JSONObject BODY) {

        notifyConferenceJoined(STATE, BODY);

    }


    /**
     * A failed quit still tears the conference down locally, on the thread that delivered
     * onMessage rather than through MainThreadExecutor. The responder stop is only queued on the
     * pool. The SIP call ends for the stored conference, RTC closes, the signaling worker loses
     * its conference id, and the session's conference is cleared before listeners hear of the
     * failure.
     */
    private void handleQuitAck(final JSONObject STATE, final JSONObject BODY) {
        if (STATE != null) {
            final State state = GsonUtil.toBean(STATE, State.class);
            if (state.code == 200) {
                notifyConferenceQuited(STATE, BODY);
            } else {
                ThreadPool.execute2(new Runnable() {
                    @Override
                    public void run() {
                        ResponderService.getInstance().stop();
                    }
                });
                // The SIP leg of the conference ends with it. RTC is closed synchronously, while
                // the responder stop above is only queued on the pool.
                ConferenceSession current = CubeEngine.getInstance().getSession().conference;
                // The SIP leg is terminated only when a conference is stored; with none stored,
                // the RTC close and the clearing still run.
                if (current != null && current.conference != null) {
                    SipCallImpl.getInstance().terminateCall(current.conference.conferenceId);
                }
                RTCService.getInstance().close();
                if (SignalingAgent.getInstance().getLegacyWorker() != null) {
                    SignalingAgent.getInstance().getLegacyWorker().setConferenceId(null);
                }
                CubeEngine.getInstance().getSession().conference = null;
                notifyFailure(state, BODY);
            }
        }
    }

    /**
     * The quitting user comes from "from" or, if that key is missing, from the engine session's
     * own user. When that user is local, teardown runs before listeners are told, so listeners
     * always see the session already cleared.
     */
    private void notifyConferenceQuited(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {


            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        User user = null;
                        if (BODY.has("from")) {
                            user = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                        } else {
                            // Without "from", the quit is taken to be the local user's own, which
                            // leads straight into the teardown branch.
                            user = CubeEngine.getInstance().getSession().user;
                        }
                        // Teardown order matters: the SIP call is ended by conference id, then RTC
                        // closes, then the worker's conference id and the session's conference are
                        // cleared.
                        if (user.cubeId.equals(CubeEngine.getInstance().getSession().getUser().cubeId)) {
                            ThreadPool.execute2(new Runnable() {
                                @Override
                                public void run() {
                                    ResponderService.getInstance().stop();
                                }
                            });
                            // The SIP leg of the conference ends with it.
                            SipCallImpl.getInstance().terminateCall(conference.conferenceId);
                            RTCService.getInstance().close();
                            if (SignalingAgent.getInstance().getLegacyWorker() != null) {
                                SignalingAgent.getInstance().getLegacyWorker().setConferenceId(null);
                            }
                            CubeEngine.getInstance().getSession().conference = null;
                        }
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onConferenceQuited(conference, user);
                        }


                    } catch (JSONException e) {
                        Logger2.error(TAG, "processQuitSync::" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Runs the same local teardown as notifyConferenceQuited when the quitting user is local, but
     * reports only to ConferenceExtListener instances.
     */
    private void notifyConferenceQuitedOther(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {


            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        User user = null;
                        if (BODY.has("from")) {
                            user = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                        } else {
                            user = CubeEngine.getInstance().getSession().user;
                        }
                        if (user.cubeId.equals(CubeEngine.getInstance().getSession().getUser().cubeId)) {
                            ThreadPool.execute2(new Runnable() {
                                @Override
                                public void run() {
                                    ResponderService.getInstance().stop();
                                }
                            });
                            SipCallImpl.getInstance().terminateCall(conference.conferenceId);
                            RTCService.getInstance().close();
                            if (SignalingAgent.getInstance().getLegacyWorker() != null) {
                                SignalingAgent.getInstance().getLegacyWorker().setConferenceId(null);
                            }
                            CubeEngine.getInstance().getSession().conference = null;
                        }
                        for (int i = 0; i < listeners.size(); i++) {
                            if (listeners.get(i) instanceof ConferenceExtListener) {
                                ((ConferenceExtListener) listeners.get(i)).onConferenceQuitedOther(conference, user);
                            }
                        }


                    } catch (JSONException e) {
                        Logger2.error(TAG, "processQuitSync::" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * A quit notify runs notifyConferenceQuited; it does not go through handleQuitAck's failure
     * branch.
     */
    private void handleQuitNotify(final JSONObject STATE, final JSONObject BODY) {
        notifyConferenceQuited(STATE, BODY);
    }

    /**
     * Status code 200 leads to notifyConferenceInvited; any other code goes to notifyFailure,
     * which clears the session's conference.
     */
    private void handleInviteAck(final JSONObject STATE, final JSONObject BODY) {
        if (STATE != null) {
            State state = GsonUtil.toBean(STATE, State.class);
            if (state.code == 200) {
                notifyConferenceInvited(STATE, BODY);
            } else {
                notifyFailure(state, BODY);
            }
        }
    }

    /**
     * Needs "from" in the payload and an "invites" array inside "conference"; if either is
     * missing, the JSONException is logged and no listener is called.
     */
    private void notifyConferenceInvited(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {


            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        User user = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                        // The invite list is read from the raw JSON again and turned into a
                        // List<User> through a Gson TypeToken, separately from the Conference
                        // bean.
                        String invites = BODY.getJSONObject("conference").getJSONArray("invites").toString();
                        List<User> userList = GsonUtil.toBean(invites, new TypeToken<List<User>>() {
                        }.getType());
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onConferenceInvited(conference, user, userList);
                        }


                    } catch (JSONException e) {
                        Logger2.error(TAG, "processInviteMemberSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Same parsing as notifyConferenceInvited, but reaches only ConferenceExtListener instances.
     */
    private void notifyConferenceInvitedOther(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {


                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        User user = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                        String invites = BODY.getJSONObject("conference").getJSONArray("invites").toString();
                        List<User> userList = GsonUtil.toBean(invites, new TypeToken<List<User>>() {
                        }.getType());
                        for (int i = 0; i < listeners.size(); i++) {
                            if (listeners.get(i) instanceof ConferenceExtListener) {
                                ((ConferenceExtListener) listeners.get(i)).onConferenceInvitedOther(conference, user, userList);
                            }
                        }


                    } catch (JSONException e) {
                        Logger2.error(TAG, "processInviteMemberSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * An invite notify is delivered like a successful invite ack.
     */
    private void handleInviteNotify(final JSONObject STATE, final JSONObject BODY) {
        notifyConferenceInvited(STATE, BODY);

    }

    /**
     * Logs payload and status before parsing; the 200 check then chooses between
     * notifyConferenceAccepted and notifyFailure.
     */
    private void handleAcceptAck(final JSONObject STATE, final JSONObject BODY) {
        Logger2.debug(TAG, "processAcceptInviteAck---->" + BODY + "--" + STATE);
        if (STATE != null) {
            State state = GsonUtil.toBean(STATE, State.class);
            if (state.code == 200) {
                notifyConferenceAccepted(STATE, BODY);
            } else {
                notifyFailure(state, BODY);
            }
        }
    }

    /**
     * Needs "conference", "user" and "from". Listeners get (conference, sender, user): the "from"
     * object as sender and the "user" object as the member who accepted.
     */
    private void notifyConferenceAccepted(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        User user = GsonUtil.toBean(BODY.getJSONObject("user"), User.class);
                        User sender = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onConferenceAcceptInvited(conference, sender, user);
                        }


                    } catch (JSONException e) {
                        Logger2.error(TAG, "processAcceptInviteSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Same three keys and argument order as notifyConferenceAccepted, but reaches only
     * ConferenceExtListener instances.
     */
    private void notifyConferenceAcceptedOther(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        User user = GsonUtil.toBean(BODY.getJSONObject("user"), User.class);
                        User sender = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                        for (int i = 0; i < listeners.size(); i++) {
                            if (listeners.get(i) instanceof ConferenceExtListener) {
                                ((ConferenceExtListener) listeners.get(i)).onConferenceAcceptInvitedOther(conference, sender, user);
                            }
                        }


                    } catch (JSONException e) {
                        Logger2.error(TAG, "processAcceptInviteSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * An accept notify is delivered like a successful accept ack.
     */
    private void handleAcceptNotify(final JSONObject STATE, final JSONObject BODY) {
        notifyConferenceAccepted(STATE, BODY);
    }

    /**
     * Status code 200 leads to notifyConferenceRejected; any other code goes to notifyFailure.
     */
    private void handleRejectAck(final JSONObject STATE, final JSONObject BODY) {
        if (STATE != null) {
            State state = GsonUtil.toBean(STATE, State.class);
            if (state.code == 200) {
                notifyConferenceRejected(STATE, BODY);
            } else {
                notifyFailure(state, BODY);
            }
        }
    }

    /**
     * Needs "conference", "user" and "from"; a missing key is logged and no listener hears of the
     * rejection.
     */
    private void notifyConferenceRejected(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        User user = GsonUtil.toBean(BODY.getJSONObject("user"), User.class);
                        User sender = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onConferenceRejectInvited(conference, sender, user);
                        }


                    } catch (JSONException e) {
                        Logger2.error(TAG, "processRejectInviteSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Parses like notifyConferenceRejected and reports only to ConferenceExtListener instances.
     */
    private void notifyConferenceRejectedOther(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        User user = GsonUtil.toBean(BODY.getJSONObject("user"), User.class);
                        User sender = GsonUtil.toBean(BODY.getJSONObject("from"), User.class);
                        for (int i = 0; i < listeners.size(); i++) {
                            if (listeners.get(i) instanceof ConferenceExtListener) {
                                ((ConferenceExtListener) listeners.get(i)).onConferenceRejectInvitedOther(conference, sender, user);
                            }
                        }


                    } catch (JSONException e) {
                        Logger2.error(TAG, "processRejectInviteSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * A reject notify is delivered like a successful reject ack.
     */
    private void handleRejectNotify(final JSONObject STATE, final JSONObject BODY) {
        notifyConferenceRejected(STATE, BODY);
    }


    /**
     * Answers the call-conference request sent by setAudioEnabled or setVideoEnabled. A 200 code
     * reports the media as enabled; any other code goes to notifyFailure.
     */
    private void handleCallAck(final JSONObject STATE, final JSONObject BODY) {
        if (STATE != null) {
            State state = GsonUtil.toBean(STATE, State.class);
            Logger2.log("===call指令回调--" + state.code);
            if (state.code == 200) {
                notifyCallSucceeded(STATE, BODY);
            } else {
                notifyFailure(state, BODY);
            }
        }
    }

    /**
     * Also bound to call-conference-sync and the call notify. The conference type picks the
     * callback: VOICE_CALL, VOICE_CONFERENCE and VOICE_CISCO_CONFERENCE give
     * onAudioEnabled(conference, true), and any other type, e.g. SHARE_SCREEN, gives
     * onVideoEnabled(conference, true).
     */
    private void notifyCallSucceeded(final JSONObject STATE, final JSONObject BODY) {
        Logger2.debug(TAG, "processCallSyncSuccess");
        Logger2.debug(TAG, String.valueOf(BODY));
        if (BODY != null && BODY.has("conference")) {

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        for (int i = 0; i < listeners.size(); i++) {
                            if (conference.type.equals(GroupType.VOICE_CALL) || conference.type.equals(GroupType.VOICE_CONFERENCE) || conference.type.equals(GroupType.VOICE_CISCO_CONFERENCE)) {
                                listeners.get(i).onAudioEnabled(conference, true);
                            } else {
                                listeners.get(i).onVideoEnabled(conference, true);
                            }
                        }


                    } catch (JSONException e) {
                        Logger2.error(TAG, "processCallSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * A call notify reports media enabled in the same way as a successful call ack.
     */
    private void handleCallNotify(final JSONObject STATE, final JSONObject BODY) {

        notifyCallSucceeded(STATE, BODY);
    }

    /**
     * On success the ack reuses handleUpdateSync, so an acknowledged update and an update sync
     * look the same to listeners.
     */
    private void handleUpdateAck(final JSONObject STATE, final JSONObject BODY) {
        if (STATE != null) {
            State state = GsonUtil.toBean(STATE, State.class);
            if (state.code == 200) {
                handleUpdateSync(STATE, BODY);
            } else {
                notifyFailure(state, BODY);
            }
        }
    }

    /**
     * Also bound to the update sync and notify events, and reaches all listeners, not only
     * ConferenceExtListener instances.
     */
    private void handleUpdateSync(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onConferenceUpdated(conference);
                        }
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processControlSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * An update notify goes through handleUpdateSync.
     */
    private void handleUpdateNotify(final JSONObject STATE, final JSONObject BODY) {
        handleUpdateSync(STATE, BODY);
    }

    /**
     * Answers the control-conference requests built by the control methods; success is reported
     * through handleControlSync.
     */
    private void handleControlAck(final JSONObject STATE, final JSONObject BODY) {
        if (STATE != null) {
            State state = GsonUtil.toBean(STATE, State.class);
            if (state.code == 200) {
                handleControlSync(STATE, BODY);
            } else {
                notifyFailure(state, BODY);
            }
        }
    }

    /**
     * Control results carry no action detail to listeners; they receive the refreshed conference
     * through onConferenceUpdated, the same callback used for updates.
     */
    private void handleControlSync(final JSONObject STATE, final JSONObject BODY) {
        if (BODY != null && BODY.has("conference")) {

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onConferenceUpdated(conference);
                        }
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processControlSync:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * A control notify goes through handleControlSync.
     */
    private void handleControlNotify(final JSONObject STATE, final JSONObject BODY) {
        handleControlSync(STATE, BODY);
    }

    /**
     * Shared failure path for every ack. Listeners get onConferenceFailed with the status code and
     * description, with the payload's conference or null when the payload has none. Either way,
     * the engine session's conference is then cleared, so even a failed invite or control ack
     * drops the current conference session.
     */
    private void notifyFailure(final State state, final JSONObject BODY) {
        Logger2.debug(TAG, "fail: " + state.toString());
        if (BODY != null && BODY.has("conference")) {


            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        Conference conference = GsonUtil.toBean(BODY.getJSONObject("conference"), Conference.class);
                        for (int i = 0; i < listeners.size(); i++) {
                            CubeError cubeError = new CubeError(state.code, state.desc);
                            listeners.get(i).onConferenceFailed(conference, cubeError);
                        }
                        // Skipped when parsing "conference" throws, so a malformed payload leaves
                        // the session's conference in place.
                        CubeEngine.getInstance().getSession().conference = null;
                    } catch (JSONException e) {
                        Logger2.error(TAG, "processFailSync:" + e.getMessage());
                    }
                }
            });
        } else {
            // Something went wrong.
            Logger2.debug(TAG, "no conference fail: " + state.toString());

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < listeners.size(); i++) {
                        CubeError cubeError = new CubeError(state.code, state.desc);
                        listeners.get(i).onConferenceFailed(null, cubeError);
                    }
                    // Without a conference in the payload, listeners get a null conference and the
                    // session's conference is still cleared.
                    CubeEngine.getInstance().getSession().conference = null;
                }
            });
        }
    }



    /**
     * Internal adapter between queryConferenceData and the public query methods, which each
     * reshape ConferenceData differently before calling their CubeCallback.
     */
    interface ConferenceQueryCallback {
        void onSucceeded(ConferenceData data);

        void onFailed(CubeError error);
    }

}
