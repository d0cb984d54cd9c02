/*
 * Holds the engine settings as private fields, each with one getter and one setter that only read
 * or write it. Nothing here validates, copies or combines values, so a value reads back exactly as
 * it was set, and unset fields keep the defaults in their declarations.
 */
package cube.service.common.model;

/**
 * 引擎配置。
 */
public class CubeConfig {

    /** 应用 ID。 */
    private String appId;

    /** 应用 Key。 */
    private String appKey;

    /** License 服务器地址（完整 URL）。 */
    private String licenseServer;

    /** 登录时是否向 License 服务器更新 License。 */
    private boolean updateLicense = true;

    /** 调试模式：打开日志。 */
    private boolean debug;

    /** 启动后自动连接并用保存的凭证自动登录。 */
    private boolean alwaysOnline;

    /** 登录后自动重发失败的消息。 */
    private boolean autoSendFailedMsg;

    /** 是否支持 SIP。 */
    private boolean supportSip;

    /** 传输协议。 */
    private int transportProtocol = 1;

    /** 资源目录，为空时使用应用的 files/cube。 */
    private String resourceDir;

    /** 音频编码，为空时不改变。 */
    private String audioCodec;

    /** 视频编码，为空时不改变。 */
    private String videoCodec;

    /** 摄像头 ID，负数时不改变。 */
    private int cameraId = -1;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getLicenseServer() {
        return licenseServer;
    }

    public void setLicenseServer(String licenseServer) {
        this.licenseServer = licenseServer;
    }

    /**
     * Reads true until setUpdateLicense(false) is called, because the field starts at true rather
     * than at the boolean default.
     */
    public boolean isUpdateLicense() {
        return updateLicense;
    }

    public void setUpdateLicense(boolean updateLicense) {
        this.updateLicense = updateLicense;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isAlwaysOnline() {
        return alwaysOnline;
    }

    public void setAlwaysOnline(boolean alwaysOnline) {
        this.alwaysOnline = alwaysOnline;
    }

    public boolean isAutoSendFailedMsg() {
        return autoSendFailedMsg;
    }

    public void setAutoSendFailedMsg(boolean autoSendFailedMsg) {
        this.autoSendFailedMsg = autoSendFailedMsg;
    }

    public boolean isSupportSip() {
        return supportSip;
    }

    public void setSupportSip(boolean supportSip) {
        this.supportSip = supportSip;
    }

    /**
     * Returns 1 until changed; the setter stores any int without a range check.
     */
    public int getTransportProtocol() {
        return transportProtocol;
    }

    public void setTransportProtocol(int transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    /**
     * Null until set. The getter returns the raw field, so the files/cube fallback named on the
     * field is left to whoever reads this value.
     */
    public String getResourceDir() {
        return resourceDir;
    }

    public void setResourceDir(String resourceDir) {
        this.resourceDir = resourceDir;
    }

    /**
     * Null until set, which by the field's rule leaves the audio codec unchanged; the video codec
     * follows the same rule.
     */
    public String getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    /**
     * Returns -1 until set, a negative value that leaves the camera unchanged. The setter accepts
     * any int, so a caller must pass a non-negative ID to pick a camera.
     */
    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }
}
