package cube.service.common;

/**
 * 引擎状态。
 */
public enum CubeState {

    /** 未启动或已停止。 */
    STOP,

    /** 已启动，或网络恢复后正在重连。 */
    START,

    /** 暂停：网络断开或登录失败。 */
    PAUSE,

    /** 忙：正在拉取消息。 */
    BUSY,

    /** 就绪：用户已登录。 */
    READY
}
