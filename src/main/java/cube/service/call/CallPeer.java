package cube.service.call;

import cube.core.fy;

/**
 * 该类用于描述 {@link Call} 的相关的终端对象。
 */
public class CallPeer extends Peer {

    private static final long serialVersionUID = -6985272873339368851L;

    /**
     * 是否启用视频功能。
     */
    private boolean videoEnabled = false;

    /**
     * 显示名称。
     */
    private String displayName = null;

    /**
     * 标志网络延迟时间。
     */
    private long latency = -1L;

    /**
     * Leaves the Cube ID to the no-argument Peer constructor. Video stays disabled and the display
     * name stays null.
     */
    public CallPeer() {
        super();
    }

    public CallPeer(String cubeId, boolean videoEnabled) {
        super(cubeId);
        this.videoEnabled = videoEnabled;
    }

    /**
     * 设置终端是否启用了视频模块。
     *
     * @param value 启用视频功能为 <code>true</code> ，否则为 <code>false</code> 。
     */
    public void setVideoEnabled(boolean value) {
        this.videoEnabled = value;
    }

    /**
     * 终端是否启用视频功能模块。
     *
     * @return 如果启用视频功能返回 <code>true</code> ，否则返回 <code>false</code> 。
     */
    public boolean getVideoEnabled() {
        return this.videoEnabled;
    }

    /**
     * 获取该用户的显示名称。
     *
     * @return 返回字符串形式的显示名称，如果没有指定返回 <code>null</code> 值。
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * 设置用户的显示名称。
     *
     * @param displayName 显示名称。
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 获取该终端用户的延迟。
     *
     * @return 返回延迟值。
     */
    public long getLatency() {
        // Looked up on every call by this peer's Cube ID through fy.a().b. The stored latency
        // field is not read here.
        return fy.a().b(this.getCubeId());
    }
}
