/*
 * Lists the member control actions with the strings that identify them; parse maps a string back
 * to a constant.
 */
package cube.service.conference.model;

/**
 * 会议成员控制动作。
 */
public enum ControlAction {

    /**
     * 听不到。
     */
    HEAR("deaf"),

    /**
     * 不能进行视频通讯。
     */
    VMUTE("vmute"),

    /**
     * 不能进行语音通讯。
     */
    MUTE("mute"),

    /**
     * 加入。
     */
    JOIN("join"),

    /**
     * 退出。
     */
    QUIT("quit"),

    /**
     * 被踢出。
     */
    KICK("kick"),

    /**
     * 发言权。
     */
    SPEAKER("floor"),

    /**
     * 是否是演讲者。
     */
    PRESENTER("presenter"),

    /**
     * 拒绝接听。
     */
    REJECT("reject"),

    /**
     * 邀请至会议。
     */
    INVITE("invite"),

    /**
     * 呼叫。
     */
    CALL("call"),


    /**
     * 启用/禁用音频
     */
    AUDIO("audio"),

    /**
     * 启用/禁用语音
     */
    VOICE("audio"),

    /**
     * 启用/禁用视频
     */
    VIDEO("video"),
    /**
     * 刷新成员。
     */
    UPDATE("update"),

    /**
     * 未知行为。
     */
    UNKNOWN("unknown"),;

    private String action;

    ControlAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return this.action;
    }

    /**
     * Returns the first constant in declaration order whose string matches, so "audio" always
     * yields AUDIO and never VOICE, which shares that string. A null or unknown string gives
     * UNKNOWN.
     */
    public static ControlAction parse(String type) {
        for (ControlAction enumAction : ControlAction.values()) {
            if (enumAction.action.equals(type)) {
                return enumAction;
            }
        }
        return ControlAction.UNKNOWN;
    }
}
