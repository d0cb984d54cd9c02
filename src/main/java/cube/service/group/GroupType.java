/*
 * Lists group kinds with the wire string for each. Gson reads and writes these strings through the
 * SerializedName annotations. The type field holds the same string for code that needs it
 * directly.
 */
package cube.service.group;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 群组类型。
 */
public enum GroupType implements Serializable {
    @SerializedName("normal") NORMAL("normal"),
    @SerializedName("voice-call") VOICE_CALL("voice-call"),
    @SerializedName("video-call") VIDEO_CALL("video-call"),
    @SerializedName("voice-conference") VOICE_CONFERENCE("voice-conference"),
    @SerializedName("video-conference") VIDEO_CONFERENCE("video-conference"),
    /**
     * 多路混流群组。
     */
    @SerializedName("mux-conference") MUX_CONFERENCE("mux-conference"),
    /**
     * 共享屏幕
     */
    @SerializedName("share-screen")SHARE_SCREEN("share-screen"),
    /**
     * SHARE_DESKTOP and SHARE_WB below use underscores where the other strings use hyphens, so
     * their spelling must match exactly.
     */
    @SerializedName("voice-cisco-conference") VOICE_CISCO_CONFERENCE("voice-cisco-conference"),
    @SerializedName("video-cisco-conference") VIDEO_CISCO_CONFERENCE("video-cisco-conference"),
    /**
     * 共享桌面
     */
    @SerializedName("share_desktop") SHARE_DESKTOP("share_desktop"),
    /**
     * 共享白板
     */
    @SerializedName("share_wb") SHARE_WB("share_wb"),
    /**
     * 直播
     */
    @SerializedName("live") LIVE("live");

    /**
     * Gson uses the annotation, not this field, so both strings have to be kept equal by hand when
     * a constant is added.
     */
    public String type;

    GroupType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
