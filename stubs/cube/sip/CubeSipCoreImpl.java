// Stand-in for the SIP core, written for this project: no SIP stack is served and the stand-in
// server speaks no SIP, so this class plays the SIP user agent and the conference bridge behind
// it in one, on its own thread, without any network traffic. It carries no media.
//
// What it does, for SipSignalingManager (which loads it by reflection as cube.sip.CubeSipCoreImpl):
//   startCore()  0 once init() named a server and a listener; monitorStartCallback follows.
//   register()   registration state 1 (in progress), then 2 (registered) for a non-empty name and
//                password, else 4 (failed); registrationStateCallback after each.
//   sendInvite() needs a registered account (else call status 5 with code 401, or 503 when the core
//                is stopped). Call status 0 (invite, outgoing), 1 (ringing), then 3 (in call) with
//                the bridge's answer as remote SDP: the offer's media sections, each with its first
//                codec, the server address as connection address and a host candidate on it.
//   sendAnswer() answers an incoming invite (status 3); the bridge places none, so it is only ever
//                reached by callers of the interface.
//   sendTerminate() status 4 (ended) for a call in status 0 to 3.
// sipSignalingCallback follows each call status change.
package cube.sip;

import cube.core.Logger2;
import cube.impl.signaling.sip.CubeSipCore;
import cube.impl.signaling.sip.CubeSipCoreListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CubeSipCoreImpl implements CubeSipCore {

    private static final String TAG = "sipstandin";

    private static final int REG_PROGRESS = 1;
    private static final int REG_OK = 2;
    private static final int REG_NONE = 3;
    private static final int REG_FAILED = 4;

    private static final int CALL_INVITE = 0;
    private static final int CALL_RINGING = 1;
    private static final int CALL_IN_CALL = 3;
    private static final int CALL_ENDED = 4;
    private static final int CALL_FAILED = 5;

    private static final int OUTGOING = 2;
    private static final int INCOMING = 1;

    private final ExecutorService loop = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CubeSipCoreImpl");
        t.setDaemon(true);
        return t;
    });

    private CubeSipCoreListener listener;
    private String serverAddress;
    private int serverPort;
    private String localAddress;
    private int localPort;
    private String transport;

    private volatile boolean running = false;
    private volatile boolean destroyed = false;

    private volatile int registrationState = REG_NONE;
    private volatile int callStatus = -1;
    private volatile int callDirection = 0;
    private volatile int stateCode = 0;
    private volatile String calleeNumber;
    private volatile String localSdp;
    private volatile String remoteSdp;

    public CubeSipCoreImpl() {
    }

    @Override
    public void init(CubeSipCoreListener listener, String serverAddress, int serverPort,
                     String localAddress, int localPort, String transport) {
        this.listener = listener;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.localAddress = localAddress;
        this.localPort = localPort;
        this.transport = transport;
    }

    @Override
    public void init(CubeSipCoreListener listener, String serverAddress, int serverPort,
                     String localAddress, int localPort, String transport, String keyPath, String certPath) {
        init(listener, serverAddress, serverPort, localAddress, localPort, transport);
        Logger2.info(TAG, "tls key " + keyPath + " cert " + certPath);
    }

    @Override
    public int startCore() {
        if (destroyed || null == listener || null == serverAddress) {
            return -1;
        }
        if (!running) {
            running = true;
            Logger2.info(TAG, "core up: " + transport + " " + localAddress + ":" + localPort
                    + " -> " + serverAddress + ":" + serverPort);
            loop.execute(() -> listener.monitorStartCallback(this));
        }
        return 0;
    }

    @Override
    public void stopCore() {
        running = false;
    }

    @Override
    public void destroy() {
        running = false;
        destroyed = true;
        registrationState = REG_NONE;
        loop.shutdown();
    }

    @Override
    public void register(String username, String password) {
        post(() -> {
            if (!running) {
                return;
            }
            registrationState = REG_PROGRESS;
            listener.registrationStateCallback(this, "Registration in progress");
            if (null == username || username.isEmpty() || null == password || password.isEmpty()) {
                registrationState = REG_FAILED;
                listener.registrationStateCallback(this, "Unauthorized");
            } else {
                registrationState = REG_OK;
                listener.registrationStateCallback(this, "Registration successful: " + username + "@" + serverAddress);
            }
        });
    }

    @Override
    public void unregister() {
        post(() -> {
            if (REG_NONE != registrationState) {
                registrationState = REG_NONE;
                listener.registrationStateCallback(this, "Unregistered");
            }
        });
    }

    @Override
    public int getRegistrationState() {
        return registrationState;
    }

    @Override
    public void sendInvite(String callee, String sdp) {
        post(() -> {
            calleeNumber = callee;
            callDirection = OUTGOING;
            localSdp = sdp;
            remoteSdp = null;
            if (!running) {
                fail(503);
                return;
            }
            if (REG_OK != registrationState) {
                fail(401);
                return;
            }
            setCallStatus(CALL_INVITE);
            setCallStatus(CALL_RINGING);
            remoteSdp = bridgeAnswer(sdp);
            setCallStatus(CALL_IN_CALL);
        });
    }

    @Override
    public void sendAnswer(String sdp) {
        post(() -> {
            if (CALL_INVITE != callStatus || INCOMING != callDirection) {
                Logger2.warn(TAG, "sendAnswer without an incoming invite");
                return;
            }
            localSdp = sdp;
            setCallStatus(CALL_IN_CALL);
        });
    }

    @Override
    public void sendTerminate() {
        post(() -> {
            if (callStatus >= CALL_INVITE && callStatus <= CALL_IN_CALL) {
                setCallStatus(CALL_ENDED);
            }
        });
    }

    @Override
    public int getCallStatus() {
        return callStatus;
    }

    @Override
    public int getCallDirection() {
        return callDirection;
    }

    @Override
    public String getCalleeNumber() {
        return calleeNumber;
    }

    @Override
    public String getLocalSDP() {
        return localSdp;
    }

    @Override
    public String getRemoteSDP() {
        return remoteSdp;
    }

    @Override
    public int getStateCode() {
        return stateCode;
    }

    private void post(Runnable task) {
        if (!destroyed) {
            loop.execute(task);
        }
    }

    private void setCallStatus(int status) {
        callStatus = status;
        listener.sipSignalingCallback(this);
    }

    private void fail(int code) {
        stateCode = code;
        setCallStatus(CALL_FAILED);
    }

    /**
     * The bridge's answer to offer: each offered media section with its first codec, reached at
     * the server address.
     */
    private String bridgeAnswer(String offer) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=bridge ").append(System.currentTimeMillis()).append(" 1 IN IP4 ").append(serverAddress).append("\r\n");
        sdp.append("s=conference\r\n");
        sdp.append("t=0 0\r\n");
        List<String> rtpmaps = new ArrayList<>();
        String media = null;
        String mid = null;
        int index = 0;
        for (String line : (offer + "\r\nm=end").split("\r\n")) {
            if (line.startsWith("m=")) {
                if (null != media) {
                    appendSection(sdp, media, null != mid ? mid : String.valueOf(index), rtpmaps, index);
                    index++;
                }
                media = line.startsWith("m=end") ? null : line;
                mid = null;
                rtpmaps.clear();
            } else if (line.startsWith("a=mid:")) {
                mid = line.substring(6);
            } else if (line.startsWith("a=rtpmap:")) {
                rtpmaps.add(line);
            }
        }
        return sdp.toString();
    }

    private void appendSection(StringBuilder sdp, String mediaLine, String mid, List<String> rtpmaps, int index) {
        String[] parts = mediaLine.split(" ");
        String payload = parts.length > 3 ? parts[3] : "0";
        // The bridge's media ports follow its signaling port, two per section (RTP and RTCP).
        int port = serverPort + 2 * (index + 1);
        sdp.append(parts[0]).append(' ').append(port).append(" RTP/SAVPF ").append(payload).append("\r\n");
        sdp.append("c=IN IP4 ").append(serverAddress).append("\r\n");
        sdp.append("a=candidate:1 1 udp 2122260223 ").append(serverAddress).append(' ').append(port)
                .append(" typ host generation 0\r\n");
        sdp.append("a=setup:active\r\n");
        sdp.append("a=mid:").append(mid).append("\r\n");
        sdp.append("a=sendrecv\r\n");
        for (String rtpmap : rtpmaps) {
            if (rtpmap.startsWith("a=rtpmap:" + payload + " ")) {
                sdp.append(rtpmap).append("\r\n");
            }
        }
    }
}
