// Stand-in for the WebRTC engine, written for this project: no media engine is served, so this
// class plays its part in call set-up and nothing more. It captures, sends and renders no media.
//
// What it does, for RTCService (which loads it by reflection as cube.rtc.RTCServiceImpl):
//   open()  as caller: writes an SDP offer (audio, plus video when enabled; codecs ordered by the
//           CubeConfig audio/video codec), reports onSdpOffer, then gathers one host candidate per
//           media section on a real bound UDP port ({sdpMid, sdpMLineIndex, candidate}) and
//           reports onCandidateCreated for each (unless ICE is disabled) and onCandidateCompleted.
//           as callee: applies the offer RTCService stored from the invite, writes the matching
//           answer (first common codec, video inactive when disabled), reports onSdpAnswer, gathers.
//   The connection counts as established (onConnected) once both descriptions are set and a remote
//   candidate is known (trickled, or "a=candidate" lines in the remote SDP), or at once when ICE is
//   disabled (SIP mode). Without ICE trickling, getLocalSdp() carries the candidates as SDP lines.
//   Statistics (setStatsReadyEnabled) report "ssrc" entries whose googRtt is the measured time from
//   the local description to the connection, the only round trip this stand-in sees.
//   Views are plain empty Views. All callbacks run on the stand-in's own engine thread.
package cube.rtc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

import cube.core.Logger2;
import cube.core.NetworkUtils;
import cube.impl.rtc.RTCListener;
import cube.impl.rtc.RTCService;
import cube.service.common.model.CubeConfig;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCServiceImpl extends RTCService {

    private static final String TAG = "rtcstandin";

    private static final String[] AUDIO_CODECS = {"opus/48000/2", "PCMU/8000", "PCMA/8000"};
    private static final int[] AUDIO_PAYLOADS = {111, 0, 8};
    private static final String[] VIDEO_CODECS = {"VP8/90000", "VP9/90000", "H264/90000"};
    private static final int[] VIDEO_PAYLOADS = {96, 98, 100};

    /** Preview sizes findAdaptationVideoPreview chooses from. */
    private static final int[][] PREVIEW_SIZES = {{1920, 1080}, {1280, 720}, {960, 540}, {640, 480}, {640, 360}, {352, 288}, {320, 240}};

    private final ExecutorService engine = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "RTCServiceImpl");
        t.setDaemon(true);
        return t;
    });

    private final ScheduledExecutorService statsTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "RTCServiceImpl-stats");
        t.setDaemon(true);
        return t;
    });

    private final SecureRandom random = new SecureRandom();

    private Context context;
    private View localView;
    private View remoteView;
    private boolean localMirror;
    private boolean remoteMirror;

    private volatile boolean videoEnabled = true;
    private volatile boolean audioEnabled = true;
    private int frameRate = 30;

    private final List<String> iceServers = new ArrayList<>();

    // Session state, touched on the engine thread only.
    private boolean opened;
    private boolean connected;
    private CubeConfig config;
    private DatagramSocket socket;
    private String iceUfrag;
    private String icePwd;
    private String fingerprint;
    private String localDescription;
    private String remoteDescription;
    private final List<JSONObject> localCandidates = new ArrayList<>();
    private final List<JSONObject> remoteCandidates = new ArrayList<>();
    private long localDescriptionTime;
    private volatile long roundTrip = -1;
    private ScheduledFuture<?> statsTask;

    @Override
    public void addListener(RTCListener listener) {
        synchronized (listeners) {
            if (null != listener && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(RTCListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void init(Context context) {
        this.context = context;
        Logger2.info(TAG, "init");
    }

    /**
     * videoEnabled, isMux and initiator as the call services pass them.
     */
    @Override
    public void open(String target, String videoType, boolean videoEnabled, boolean isMux, boolean initiator, CubeConfig conf) {
        engine.execute(() -> {
            if (opened) {
                closeSession();
            }
            this.target = target;
            this.videoType = videoType;
            this.videoEnabled = videoEnabled;
            this.isMux = isMux;
            this.initiator = initiator;
            this.isInCall = false;
            this.audioEnabled = true;
            this.config = conf;
            try {
                // The port is reserved only so that the candidates name a real one; the socket is
                // never read or written, whereas a WebRTC engine runs ICE checks and media over
                // its candidate sockets.
                socket = new DatagramSocket(0);
            } catch (SocketException e) {
                notifyError("no UDP port: " + e.getMessage());
                return;
            }
            iceUfrag = randomToken(4);
            icePwd = randomToken(22);
            fingerprint = fingerprint();
            opened = true;
            Logger2.info(TAG, "open " + target + " initiator=" + initiator + " video=" + videoEnabled
                    + " mux=" + isMux + " ice=" + iceServers);
            for (RTCListener l : snapshot()) {
                l.onRtcOpened();
            }

            if (initiator) {
                setLocalDescription(createOffer());
                for (RTCListener l : snapshot()) {
                    l.onSdpOffer(localDescription);
                }
            } else {
                if (null == remoteSdp || !applyRemote(remoteSdp)) {
                    notifyError("no remote offer to answer");
                    return;
                }
                setLocalDescription(createAnswer(remoteDescription));
                for (RTCListener l : snapshot()) {
                    l.onSdpAnswer(localDescription);
                }
            }
            gatherCandidates();
        });
    }

    @Override
    public void close() {
        engine.execute(this::closeSession);
    }

    @Override
    public void switchCamera() {
        cameraId = cameraId == 0 ? 1 : 0;
        Logger2.info(TAG, "camera " + cameraId);
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        videoW = width;
        videoH = height;
        frameRate = framerate;
        Logger2.info(TAG, "capture format " + width + "x" + height + "@" + frameRate);
    }

    @Override
    public void setVideoEnabled(boolean b) {
        videoEnabled = b;
    }

    @Override
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    @Override
    public void setAudioEnabled(boolean b) {
        audioEnabled = b;
    }

    @Override
    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    @Override
    public View getLocalView() {
        if (null == localView && null != context) {
            localView = blankView(localMirror);
        }
        return localView;
    }

    @Override
    public View getRemoteView() {
        if (null == remoteView && null != context) {
            remoteView = blankView(remoteMirror);
        }
        return remoteView;
    }

    @Override
    public void setLocalViewMirror(boolean mirror) {
        localMirror = mirror;
        if (null != localView) {
            localView.setScaleX(mirror ? -1f : 1f);
        }
    }

    @Override
    public void setRemoteViewMirror(boolean mirror) {
        remoteMirror = mirror;
        if (null != remoteView) {
            remoteView.setScaleX(mirror ? -1f : 1f);
        }
    }

    @Override
    public void setStatsReadyEnabled(boolean enabled, long interval) {
        engine.execute(() -> {
            if (null != statsTask) {
                statsTask.cancel(false);
                statsTask = null;
            }
            if (enabled && interval > 0) {
                statsTask = statsTimer.scheduleWithFixedDelay(() -> engine.execute(this::reportStats),
                        interval, interval, TimeUnit.MILLISECONDS);
            }
        });
    }

    /**
     * Arguments as the call services pass them: the STUN host and port, the TURN host and port,
     * and the TURN credentials.
     */
    @Override
    public void addICEServer(String stunHost, int stunPort, String turnHost, int turnPort, String username, String password) {
        synchronized (iceServers) {
            // The servers are kept only as strings for the open log line and are never contacted,
            // so no server-reflexive or relay candidates appear, unlike WebRTC, which gathers
            // those through its STUN and TURN servers.
            iceServers.add("stun:" + stunHost + ":" + stunPort);
            iceServers.add("turn:" + turnHost + ":" + turnPort + " (" + username + ")");
        }
    }

    @Override
    public void clearICEServer() {
        synchronized (iceServers) {
            iceServers.clear();
        }
    }

    @Override
    protected void setRemoteDescription(String sdp) {
        engine.execute(() -> {
            if (!opened) {
                return;
            }
            if (!applyRemote(sdp)) {
                notifyError("invalid remote description");
                return;
            }
            tryConnect();
        });
    }

    @Override
    protected void addRemoteIceCandidate(JSONObject candidate) {
        engine.execute(() -> {
            if (!opened || null == candidate) {
                return;
            }
            remoteCandidates.add(candidate);
            tryConnect();
        });
    }

    @Override
    protected void removeRemoteIceCandidates(List<JSONObject> candidates) {
        engine.execute(() -> remoteCandidates.removeAll(candidates));
    }

    /**
     * The local description; without trickling it carries the gathered candidates.
     */
    @Override
    protected String getLocalSdp() {
        return localDescription;
    }

    /**
     * The codec of the first payload of the remote video section, null without video.
     */
    @Override
    public String getVideoCodec() {
        String sdp = remoteDescription;
        if (null == sdp) {
            return null;
        }
        boolean inVideo = false;
        String payload = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.split(" ");
                inVideo = line.startsWith("m=video") && !"0".equals(parts[1]);
                payload = inVideo && parts.length > 3 ? parts[3] : null;
            } else if (inVideo && null != payload && line.startsWith("a=rtpmap:" + payload + " ")) {
                String codec = line.substring(line.indexOf(' ') + 1);
                return codec.substring(0, codec.indexOf('/'));
            }
        }
        return null;
    }

    /**
     * The preview size nearest in area to the one asked for, among those whose aspect ratio is
     * within credit percent of it; the asked size itself when none is.
     */
    @Override
    protected Point findAdaptationVideoPreview(int predictionWidth, int predictionHeight, int credit) {
        double ratio = (double) predictionWidth / predictionHeight;
        int[] best = null;
        for (int[] size : PREVIEW_SIZES) {
            double r = (double) size[0] / size[1];
            if (Math.abs(r - ratio) / ratio * 100 > credit) {
                continue;
            }
            if (null == best || Math.abs(size[0] * size[1] - predictionWidth * predictionHeight)
                    < Math.abs(best[0] * best[1] - predictionWidth * predictionHeight)) {
                best = size;
            }
        }
        return null == best ? new Point(predictionWidth, predictionHeight) : new Point(best[0], best[1]);
    }

    // ---------------------------------------------------------------------------------------------

    private List<RTCListener> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    private void notifyError(String description) {
        Logger2.error(TAG, description);
        for (RTCListener l : snapshot()) {
            l.onRtcError(description);
        }
    }

    private View blankView(boolean mirror) {
        View view = new View(context);
        view.setBackgroundColor(Color.BLACK);
        view.setScaleX(mirror ? -1f : 1f);
        return view;
    }

    private void closeSession() {
        if (!opened) {
            return;
        }
        opened = false;
        boolean wasConnected = connected;
        connected = false;
        if (null != statsTask) {
            statsTask.cancel(false);
            statsTask = null;
        }
        if (null != socket) {
            socket.close();
            socket = null;
        }
        localDescription = null;
        remoteDescription = null;
        localCandidates.clear();
        remoteCandidates.clear();
        roundTrip = -1;
        initiator = false;
        isInCall = false;
        Logger2.info(TAG, "close " + target);
        List<RTCListener> all = snapshot();
        if (wasConnected) {
            for (RTCListener l : all) {
                l.onDisconnected();
            }
        }
        for (RTCListener l : all) {
            l.onRtcClosed();
        }
    }

    private void setLocalDescription(String sdp) {
        localDescription = sdp;
        localDescriptionTime = System.currentTimeMillis();
    }

    private boolean applyRemote(String sdp) {
        if (null == sdp || !sdp.startsWith("v=0")) {
            return false;
        }
        remoteDescription = sdp;
        return true;
    }

    private void tryConnect() {
        if (connected || null == localDescription || null == remoteDescription) {
            return;
        }
        boolean remoteCandidateKnown = !remoteCandidates.isEmpty() || remoteDescription.contains("a=candidate:");
        if (!remoteCandidateKnown && !rtcIceDisabled) {
            return;
        }
        // The connection is declared without any connectivity check; WebRTC reports a connection
        // only after ICE binding checks on a candidate pair succeed.
        connected = true;
        roundTrip = System.currentTimeMillis() - localDescriptionTime;
        Logger2.info(TAG, "connected with " + target + " in " + roundTrip + " ms");
        for (RTCListener l : snapshot()) {
            l.onConnected();
        }
    }

    /**
     * One host candidate per media section (one in all when bundled), on the session's UDP port.
     */
    private void gatherCandidates() {
        String address = hostAddress();
        String[] mids = sectionMids(localDescription);
        int sections = isMux ? Math.min(1, mids.length) : mids.length;
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < sections; ++i) {
            String line = "candidate:" + (1 + i) + " 1 udp 2122260223 " + address + " " + socket.getLocalPort()
                    + " typ host generation 0";
            JSONObject candidate = new JSONObject();
            try {
                candidate.put("sdpMid", mids[i]);
                candidate.put("sdpMLineIndex", i);
                candidate.put("candidate", line);
            } catch (JSONException e) {
                Logger2.error(e);
            }
            localCandidates.add(candidate);
            lines.append("a=").append(line).append("\r\n");
            if (asyncCandidate && !rtcIceDisabled) {
                for (RTCListener l : snapshot()) {
                    l.onCandidateCreated(candidate);
                }
            }
        }
        if (!asyncCandidate || rtcIceDisabled) {
            // Non-trickle: the description itself carries the candidates and the address.
            localDescription = localDescription.replace("c=IN IP4 0.0.0.0\r\n",
                    "c=IN IP4 " + address + "\r\n" + lines);
        }
        for (RTCListener l : snapshot()) {
            l.onCandidateCompleted();
        }
    }

    private void reportStats() {
        if (!connected) {
            return;
        }
        String[] kinds = videoEnabled ? new String[]{"audio", "video"} : new String[]{"audio"};
        for (String kind : kinds) {
            Map<String, String> stats = new HashMap<>();
            stats.put("mediaType", kind);
            stats.put("googRtt", String.valueOf(roundTrip));
            // Packet and byte counts are fixed at "0" because nothing is sent; WebRTC's ssrc
            // reports carry the real running counts.
            stats.put("packetsSent", "0");
            stats.put("bytesSent", "0");
            String id = "ssrc_" + kind + "_send";
            for (RTCListener l : snapshot()) {
                l.onRtcStatsReady("ssrc", id, stats);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SDP

    private String createOffer() {
        String audioPref = null != config ? config.getAudioCodec() : null;
        String videoPref = null != config ? config.getVideoCodec() : null;
        StringBuilder sdp = header();
        if (isMux) {
            sdp.append(videoEnabled ? "a=group:BUNDLE 0 1\r\n" : "a=group:BUNDLE 0\r\n");
        }
        section(sdp, "audio", "0", order(AUDIO_CODECS, AUDIO_PAYLOADS, audioPref), "actpass", "sendrecv");
        if (videoEnabled) {
            section(sdp, "video", "1", order(VIDEO_CODECS, VIDEO_PAYLOADS, videoPref), "actpass", "sendrecv");
        }
        return sdp.toString();
    }

    private String createAnswer(String offer) {
        StringBuilder sdp = header();
        String bundle = null;
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("a=group:BUNDLE")) {
                bundle = line;
            }
        }
        if (null != bundle) {
            sdp.append(bundle).append("\r\n");
        }
        for (String[] media : offeredSections(offer)) {
            String kind = media[0];
            String mid = media[1];
            boolean audio = "audio".equals(kind);
            String[] codecs = audio ? AUDIO_CODECS : VIDEO_CODECS;
            int[] payloads = audio ? AUDIO_PAYLOADS : VIDEO_PAYLOADS;
            // The first offered codec this engine knows.
            String chosen = null;
            int payload = -1;
            for (int i = 2; i < media.length && null == chosen; ++i) {
                String[] map = media[i].split(" ", 2);
                for (int j = 0; j < codecs.length; ++j) {
                    if (codecs[j].equalsIgnoreCase(map[1])) {
                        chosen = codecs[j];
                        payload = Integer.parseInt(map[0]);
                        break;
                    }
                }
            }
            if (null == chosen) {
                chosen = codecs[0];
                payload = payloads[0];
            }
            String direction = !audio && !videoEnabled ? "inactive" : "sendrecv";
            section(sdp, kind, mid, new Object[][]{{payload, chosen}}, "active", direction);
        }
        return sdp.toString();
    }

    private StringBuilder header() {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(Math.abs(random.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append("a=msid-semantic: WMS cube\r\n");
        return sdp;
    }

    private void section(StringBuilder sdp, String kind, String mid, Object[][] codecs, String setup, String direction) {
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF");
        for (Object[] codec : codecs) {
            sdp.append(' ').append(codec[0]);
        }
        sdp.append("\r\n");
        sdp.append("c=IN IP4 0.0.0.0\r\n");
        sdp.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
        sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
        sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
        if (asyncCandidate && !rtcIceDisabled) {
            sdp.append("a=ice-options:trickle\r\n");
        }
        sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
        sdp.append("a=setup:").append(setup).append("\r\n");
        sdp.append("a=mid:").append(mid).append("\r\n");
        sdp.append("a=").append(direction).append("\r\n");
        sdp.append("a=rtcp-mux\r\n");
        for (Object[] codec : codecs) {
            sdp.append("a=rtpmap:").append(codec[0]).append(' ').append(codec[1]).append("\r\n");
        }
    }

    /**
     * The codecs with the one named preferred (e.g. "opus", "H264") first.
     */
    private static Object[][] order(String[] codecs, int[] payloads, String preferred) {
        Object[][] result = new Object[codecs.length][];
        int k = 0;
        for (int i = 0; i < codecs.length; ++i) {
            if (null != preferred && codecs[i].toLowerCase().startsWith(preferred.toLowerCase() + "/")) {
                result[k++] = new Object[]{payloads[i], codecs[i]};
            }
        }
        for (int i = 0; i < codecs.length; ++i) {
            if (null == preferred || !codecs[i].toLowerCase().startsWith(preferred.toLowerCase() + "/")) {
                result[k++] = new Object[]{payloads[i], codecs[i]};
            }
        }
        return result;
    }

    /**
     * For each offered m= section: {kind, mid, "payload codec", ...} in offer order.
     */
    private static List<String[]> offeredSections(String offer) {
        List<List<String>> sections = new ArrayList<>();
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("m=")) {
                List<String> section = new ArrayList<>();
                section.add(line.substring(2, line.indexOf(' ')));
                section.add(String.valueOf(sections.size()));
                sections.add(section);
            } else if (!sections.isEmpty()) {
                List<String> section = sections.get(sections.size() - 1);
                if (line.startsWith("a=mid:")) {
                    section.set(1, line.substring(6));
                } else if (line.startsWith("a=rtpmap:")) {
                    section.add(line.substring(9));
                }
            }
        }
        List<String[]> result = new ArrayList<>();
        for (List<String> section : sections) {
            result.add(section.toArray(new String[0]));
        }
        return result;
    }

    private static String[] sectionMids(String sdp) {
        List<String> mids = new ArrayList<>();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("a=mid:")) {
                mids.add(line.substring(6));
            }
        }
        return mids.toArray(new String[0]);
    }

    private String hostAddress() {
        String ip = NetworkUtils.getLocalIpAddress(true);
        return null != ip ? ip : InetAddress.getLoopbackAddress().getHostAddress();
    }

    private String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; ++i) {
            token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return token.toString();
    }

    /**
     * SHA-256 of fresh random bytes, as an SDP fingerprint (the stand-in has no certificate).
     */
    private String fingerprint() {
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                if (hex.length() > 0) {
                    hex.append(':');
                }
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
