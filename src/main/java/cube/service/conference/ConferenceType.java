/*
 * Maps conference kinds to the lowercase strings used in JSON; parse turns a string back into a
 * constant, and toString returns the string.
 */
package cube.service.conference;

/**
 * 描述一个会议类型。
 */
public enum ConferenceType {

    /**
     * 未知类型。
     */
    UnKnown("unknown"),

    /**
     * 语音呼叫。
     */
    VoiceCall("voice-call"),

    /**
     * 视频呼叫。
     */
    VideoCall("video-call"),

    /**
     * 只有语音的会议。
     */
    VoiceConference("voice-conference"),

    /**
     * 语音视频都有的会议。
     */
    VideoConference("video-conference"),

    VoiceCiscoConference("voice-cisco-conference"),

    VideoCiscoConference("video-cisco-conference"),

    VoiceDeskTop("voice-desktop"),


    ShareScreen("share-screen"),

    SFU_VOICE_CALL("sfu-voice-call"),

    SFU_VIDEO_CALL("sfu-video-call"),

    SFU_VOICE_CONFERENCE("sfu-voice-conference"),

    SFU_VIDEO_CONFERENCE("sfu-video-conference"),



    ;

    public String type;

    ConferenceType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Linear scan over values(); a null or unmatched string returns UnKnown. Every string is
     * distinct, so parse(t.toString()) returns t for each constant.
     */
    public static ConferenceType parse(String type) {
        for (ConferenceType enumType : ConferenceType.values()) {
            if (enumType.type.equals(type)) {
                return enumType;
            }
        }
        return ConferenceType.UnKnown;
    }

    @Override
    public String toString() {
        return getType();
    }
}
