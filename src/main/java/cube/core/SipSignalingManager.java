/*
 * Runs a SIP core for registration and one-to-one calls. connectToHost or startService first
 * prepare TLS certificate files from the app assets when none are stored. startSipCore then loads
 * the core class by reflection, initialises it over TLS when both certificate paths are stored or
 * TCP otherwise, and starts it. coreReady gates register, unregister, invite, answer and
 * terminate, and a register made before the core is ready is queued and run once it starts. Core
 * events come back through SipCoreEventListener, which updates inCall and calls the protected on*
 * methods; stop() drops the core and clears server and credentials.
 */
package cube.core;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.TextUtils;

import cube.core.RtcMediaService.MediaOperation;
import cube.impl.signaling.sip.CubeSipCore;
import cube.impl.signaling.sip.SipRegistrationListener;
import cube.service.CubeEngine;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.user.UserState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * SIP 信令处理器。
 */
public final class SipSignalingManager implements SignalingWorker {

    private static final String logTag = "fldysip";

    /**
     * True from startService or connectToHost until stop(); startService returns early while it is
     * true and onConnectionChange does nothing while it is false.
     */
    private boolean started = false;

    private String serverAddress = null;

    private int serverPort = 0;

    private String username = null;

    private String password = null;

    private CubeSipCore sipCore = null;

    private SipCoreEventListener sipCoreListener = null;

    /**
     * True only after startCore returned 0; a transport error or a failed start sets it back to
     * false.
     */
    private boolean coreReady = false;

    /**
     * Written by SipCoreEventListener as well as by terminate and stop; while true, register,
     * unregister and invite refuse.
     */
    protected volatile boolean inCall = false;

    protected SignalingListener signalingListener = null;

    /**
     * Address the core was started with; onConnectionChange compares it with the current address
     * to choose between a full reconnect and a simple restart.
     */
    private String localIp = null;

    private SipRegistrationListener registrationListener = null;

    private String conferenceId = null;

    /**
     * At most one queued register; it reads username and password when it runs, so the newest
     * credentials are used.
     */
    private Runnable pendingRegister = null;

    /**
     * Pause after destroying an old core before the new one starts in connectToHost.
     */
    private static final int restartDelayMs = 2000;

    private Object lock = new Object();

    private static String certArchiveName = "cert.zip";

    private static String certAssetName = "cert";

    private static String certDirName = "cert";

    private static String keyFileName = "ssl.key";

    private static String certFileName = "ssl.crt";

    public SipSignalingManager(String address , int port) {
        this.serverAddress = address;
        this.serverPort = port;

        this.sipCoreListener = new SipCoreEventListener(this);
    }

    public void setSignalingListener(SignalingListener listener) {
        this.signalingListener = listener;
    }

    public void clearSignalingListener(SignalingListener listener) {
        this.signalingListener = null;
    }

    /**
     * A null address always counts as different; the comparison is exact and case sensitive.
     */
    public boolean isDifferentServer(String address) {
        return address != null ? !address.equals(this.serverAddress) : true;
    }

    public void connectToHost(String address, int port) {
        // check key and cert path
        if(TextUtils.isEmpty(SpUtil.getKeyPath()) || TextUtils.isEmpty(SpUtil.getCrtPath())) {
            // Prepared on the caller's thread before the core is rebuilt, so the transport choice
            // in startSipCore sees the stored paths.
            prepareCertificates(CubeEngine.getInstance().getContext());
        }

        this.coreReady = false;
        this.started = true;

        // A null address or non-positive port keeps the previous value; if no usable server
        // results, the method returns with started already set and coreReady false.
        this.serverAddress = address != null ? address : this.serverAddress;
        this.serverPort = port > 0 ? port : this.serverPort;

        if (null == this.serverAddress  || this.serverPort <= 0) {
            return;
        }

        // Done on a pool thread because an existing core is stopped, destroyed and followed by a
        // 2-second sleep before the new core starts.
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                if (null != sipCore) {
                    Logger2.debug(logTag, "restart sip");
                    sipCore.stopCore();
                    sipCore.destroy();
                    sipCore = null;
                    SystemClock.sleep(SipSignalingManager.restartDelayMs);
                }

                SipSignalingManager.this.startSipCore();
            }
        });
    }

    @Override
    public boolean isCoreReady() {
        return this.coreReady;
    }

    @Override
    public boolean isInCall() {
        return this.inCall;
    }

    @Override
    public boolean startService() {
        // Repeat calls return true at once. Unlike connectToHost(), this builds the core on the
        // calling thread.
        if (this.started) {
            return true;
        }

        // 标记已启动
        this.started = true;

        Context context = CubeEngine.getInstance().getContext();

        // Check certificate.
        this.prepareCertificates(context);

        // 检测网络
        if (NetworkUtils.isNetworkAvailable(context)) {
            // 启动SIP，进行注册相关操作。
            this.startSipCore();
        }
        else {
            Logger2.warn("Network not reachable, SIP signaling can not connect");
        }

        return true;
    }

    @Override
    public void stop() {
        Logger2.debug(logTag, "sipworker stop isStarted=" + started);
        if(!started) {
            return;
        }

        started = false;

        if(null != sipCore) {
            // 停止Core循环。
            sipCore.stopCore();
            // 销毁core
            sipCore.destroy();
        }

        sipCore = null;

        // Port becomes -1 and the credentials are cleared, so onConnectionChange does nothing
        // until connectToHost() and register() are called again.
        serverAddress = null;
        serverPort = -1;
        coreReady = false;
        inCall = false;
        username = null;
        password = null;

        if(null != this.signalingListener) {
            this.signalingListener.onStopped(this);
        }
    }

    /**
     * Returns false while in a call or for null credentials; otherwise stores them and returns
     * true even when registration is only queued, so true does not mean the account is registered.
     */
    public boolean register(String userName, String password) {
        if (inCall) {
            return false;
        }

        if(userName == null || password == null) {
            return false;
        }

        this.username = userName;
        this.password = password;

        if(coreReady) {
            sipCore.register(userName, password);
        }
        else {
            // A register already queued is kept rather than replaced.
            if(pendingRegister == null) {
                // 内核就绪后再注册
                pendingRegister = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first so that a later register before the next core start can
                        // queue again.
                        pendingRegister = null;
                        sipCore.register(username, SipSignalingManager.this.password);
                    }
                };
            }
        }

        return true;
    }

    /**
     * Credentials are cleared even when the core is not ready, which also stops onConnectionChange
     * from restarting the core.
     */
    public boolean unregister() {
        if (inCall) {
            return false;
        }

        if(coreReady) {
            sipCore.unregister();
        }

        username = null;
        password = null;

        return true;
    }

    @Override
    public boolean invite(String callee, String sdp) {
        if (inCall) {
            return false;
        }

        // inCall is not set here; the core's invite callback sets it.
        if(null != this.sipCore && coreReady) {
            this.sipCore.sendInvite(callee, sdp);
            return true;
        }

        return false;
    }

    @Override
    public boolean answer(String callee, String sdp) {
        // Only the SDP goes to the core; callee is not used, and unlike invite there is no inCall
        // check.
        if(null != this.sipCore && coreReady) {
            this.sipCore.sendAnswer(sdp);
            return true;
        }

        return false;
    }

    @Override
    public boolean terminate(String callee) {
        if(null != this.sipCore && coreReady) {
            this.sipCore.sendTerminate();
            // Cleared at once; the core's end callback clears it again and then stops the worker.
            this.inCall  = false;
            return true;
        }

        return false;
    }

    @Override
    public boolean sendJson(String type, JSONObject json) {
        // This worker sends no JSON messages and always reports failure.
        return false;
    }

    private void startSipCore() {
        // 更新本地IP地址
        this.localIp = NetworkUtils.getLocalIpAddress(true);
        Logger2.info(logTag, "Gets local IP address ==>:" + localIp);

        try {
            String keyPath = SpUtil.getKeyPath();
            String crtPath = SpUtil.getCrtPath();

            // TLS is chosen only when both stored certificate paths are non-empty, otherwise TCP
            // on the configured port.
            String transport = "tcp";
            if (!TextUtils.isEmpty(crtPath) && !TextUtils.isEmpty(keyPath)) {
                transport = "tls";
            }

            // Loaded by reflection, so the class needs a public no-argument constructor. Failures
            // are logged and the core is not started.
            Class<?> sipCoreImplClass =
                    Class.forName("cube.sip.CubeSipCoreImpl");

            sipCore = (CubeSipCore) sipCoreImplClass.newInstance();

            if ("tls".equals(transport)) {
                // TLS forces 5061, the usual SIP over TLS port, also as the local port; the stored
                // port is overwritten, so later reconnects reuse it.
                this.serverPort = 5061;
                this.sipCore.init(sipCoreListener,
                        serverAddress, serverPort,
                        localIp, serverPort,
                        transport, keyPath, crtPath);
            } else {
                this.sipCore.init(sipCoreListener,
                        serverAddress, serverPort,
                        localIp, serverPort,
                        transport);
            }
        } catch (InstantiationException ex) {
            Logger2.error(ex);
            coreReady = false;
            return;
        } catch (IllegalAccessException ex) {
            Logger2.error(ex);
            coreReady = false;
            return;
        } catch (ClassNotFoundException ex) {
            Logger2.error(ex);
            coreReady = false;
            return;
        }

        // Any non-zero result leaves coreReady false and a queued register stays queued.
        if(0 != this.sipCore.startCore()) {
            coreReady = false;
        }
        else {
            coreReady = true;
        }

        if(coreReady) {
            // The queued register runs on the thread pool, so startSipCore returns without waiting
            // for registration.
            if (null != this.pendingRegister) {
                synchronized (this.lock) {
                    if(null != this.pendingRegister) {
                        ThreadPool.execute2(this.pendingRegister);
                    }
                }
            }
        }
    }

    protected void onRegistrationStateChanged(UserState state, String reason) {
        if(null != registrationListener) {
            if(UserState.LoginProgress == state) {
                registrationListener.onSipRegistrationProcess();
            }
            else if(UserState.LoginSucceed == state) {
                registrationListener.onSipRegistrationSucceed();
            }
            else {
                // Any other state, including LoginFailed and None, is reported as Unauthorized and
                // stops the worker; with no registration listener set nothing happens, not even
                // the stop.
                registrationListener.onSipRegistrationFailed(CubeErrorCode.Unauthorized);
                this.stop();
            }
        }
    }

    protected void onSignalingError(String callee, int errorCode) {
        // A code that converts to null is not reported; a transport error also marks the core not
        // ready, so calls are refused until it restarts.
        CubeErrorCode error = CubeErrorCode.convert(errorCode);
        if(error == CubeErrorCode.TransportError) {
            coreReady = false;
            inCall = false;
        }

        if(null != error && null != this.signalingListener) {
            this.signalingListener.onSignalingFailed(this, callee, new CubeError(errorCode, "sip call fail"));
        }
    }

    protected void onMonitorStart() {
    }

    @Override
    public void onConnectionChange(boolean isNetworkAvailable) {
        if(!started) {
            return;
        }

        if(!isNetworkAvailable) {
            return;
        }

        // After stop() the port is -1 and credentials are null, so there is nothing to recover.
        if(username == null || password == null || serverAddress == null || serverPort <= 0) {
            return;
        }

        // 如果网络是可用的，那么此时进行状态检测，保证SIP Core可以自动恢复。
        String newLocalIp = NetworkUtils.getLocalIpAddress(true);

        // 有变化，则全部重新加载，否则只需要重试。
        if(localIp != null && !localIp.equals(newLocalIp)) {
            // Example: the device moves to a new local address, so the whole core is rebuilt; with
            // the same address, or a null stored one, a missing core is started or the existing
            // one is restarted and marked ready when startCore returns 0.
            this.connectToHost(serverAddress, serverPort);
        }
        else {
            if(null == this.sipCore) {
                this.startSipCore();
            }
            else {
                if(0 == this.sipCore.startCore()) {
                    coreReady = true;
                }
            }
        }
    }

    @Override
    public void onTimeTick(int interval5min) {
    }

    @Override
    public boolean operateMedia(String id, MediaOperation operation) {
        return false;
    }

    /**
     * Whether the core reported the account registered with the SIP server.
     */
    public boolean isRegistered() {
        return null != sipCore && coreReady && sipCoreListener.registered;
    }

    /**
     * The conference whose media runs over this worker; ConferenceServiceImpl clears it (null)
     * when the conference ends.
     */
    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public void setRegistrationListener(SipRegistrationListener listener) {
        this.registrationListener = listener;
    }

    public boolean isSupported() {
        return false;
    }

    /**
     * The masked size is compared with LARGE, so both large and xlarge screens give true.
     */
    private boolean isLargeScreen(Context context){
        return (context.getResources().getConfiguration().screenLayout
                &Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Checks stored paths first, then already extracted files, then extracts the bundled archive.
     * Synchronized because both connectToHost() and startService() call it.
     */
    private synchronized void prepareCertificates(Context context) {
        // The app's private files directory holds both the archive and the extracted cert folder.
        String filePath = context.getFilesDir().getAbsolutePath();
        if(SpUtil.hasCertificateFiles()) {
            return;
        }

        File keyFile = new File(filePath + File.separator + certDirName + File.separator + keyFileName);
        File crtFile = new File(filePath + File.separator + certDirName + File.separator + certFileName);
        if(crtFile.exists() && keyFile.exists()) {
            SpUtil.setCrtPath(crtFile.getAbsolutePath());
            SpUtil.setKeyPath(keyFile.getAbsolutePath());
            return;
        }

        // Any stale archive is deleted and an empty one created before copying.
        File targetZipFile = new File(filePath + File.separator + certArchiveName);
        if(targetZipFile.exists()) {
            targetZipFile.delete();
        }

        try {
            targetZipFile.createNewFile();

            // copy to android
            if(this.copyCertFromAssets(context, targetZipFile)) {
                // 解压文件
                ZipUtils.unzip(targetZipFile, filePath);

                // Paths are stored only if both files exist after extraction; otherwise they stay
                // empty and startSipCore uses TCP.
                if(crtFile.exists() && keyFile.exists()) {
                    SpUtil.setCrtPath(crtFile.getAbsolutePath());
                    SpUtil.setKeyPath(keyFile.getAbsolutePath());
                }

                // 删除压缩文件
                targetZipFile.delete();
            } else {
                // 不存在证书
                Logger2.info(logTag, "no cert data effect sip use tls,file is " + targetZipFile.length());
            }
        } catch (Exception e) {
            Logger2.info(logTag, "e.printStackTrace():" + e.getMessage() + e.toString());
        }
    }

    private boolean copyCertFromAssets(Context context, File outFile) throws IOException {
        // Null when no asset matches the cert name; the method then returns false and
        // prepareCertificates leaves the empty archive in place.
        String srcFile = AssetUtils.findAssetPath(context,certAssetName);
        if(srcFile != null) {
            int len = 0;
            byte[] bytes = new byte[2048];
            InputStream ins = context.getAssets().open(srcFile);
            OutputStream outs = new FileOutputStream(outFile);

            // skip 4 bytes
            String v = "CUBE";
            // As many leading bytes as the four-byte string has are read and discarded, so the
            // copied file starts after that header; the rest is copied in 2048-byte chunks.
            byte[] b = new byte[v.getBytes().length];
            ins.read(b, 0, v.getBytes().length);

            // copy
            while((len = ins.read(bytes)) > 0) {
                outs.write(bytes, 0, len);
            }

            // flush
            outs.flush();
            outs.close();
            ins.close();

            return true;
        } else {
            return false;
        }
    }

}
