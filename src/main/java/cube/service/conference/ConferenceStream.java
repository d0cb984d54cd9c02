/*
 * Describes one media stream in a conference: its identifiers, the View that renders it, local or
 * remote and media flags, and a link back to its Conference. Streams are identified by stream ID
 * alone, so equals and hashCode let them serve as set members or map keys. getMember resolves the
 * stream's user through the linked Conference.
 */
package cube.service.conference;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

/**
 * 会议流描述
 */
public class ConferenceStream {

    private String conferenceId;

    /**
     * 用户Id
     */
    private String cubeId;

    /**
     * 会议流ID
     */
    private String streamId;

    /**
     * 终端平台
     */
    private String platform;

    /**
     * 视频窗口
     */
    private View view;

    /**
     * 是否本地流
     */
    private boolean isLocalStream;

    /**
     * 会议流类型
     */
    private StreamType streamType;

    /**
     * 会议
     */
    private Conference conference;

    /**
     * 视频开关
     */
    private boolean videoEnabled;

    /**
     * 音频开关
     */

    private boolean audioEnabled;


    public String getCubeId() {
        return cubeId;
    }

    public void setCubeId(String cubeId) {
        this.cubeId = cubeId;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public boolean isLocalStream() {
        return isLocalStream;
    }

    public void setLocalStream(boolean localStream) {
        isLocalStream = localStream;
    }

    /**
     * Detaching on every read lets the caller add the view to a new container, since Android
     * throws IllegalStateException when adding a View that still has a parent. As a side effect,
     * each call removes the view from whatever layout showed it before.
     */
    public View getView() {
        // 从父级移除视频窗口
        if(null != view){
            ViewGroup viewGroup = (ViewGroup)view.getParent();
            if(null != viewGroup){
                viewGroup.removeView(view);
            }
        }
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Conference getConference() {
        return conference;
    }

    public void setConference(Conference conference) {
        this.conference = conference;
    }

    /**
     * Looks up the member by this stream's cubeId; returns null when no conference is linked or
     * the ID is not a member.
     */
    public Conference.Member getMember(){
        if(null != conference){
            return  conference.getMember(cubeId);
        }
        return null;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    /**
     * Equality uses streamId only. Two streams whose streamId is null are equal, because
     * TextUtils.equals treats two nulls as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(null == obj){
            return false;
        }
        if((obj instanceof ConferenceStream) && TextUtils.equals(((ConferenceStream) obj).streamId,this.streamId)){
            return true;
        }
        return false;
    }

    /**
     * Matches equals: the same streamId gives the same hash, and null gives 0.
     */
    @Override
    public int hashCode() {
        return null == streamId ? 0 : streamId.hashCode();
    }

    /**
     * Omits the video and audio flags.
     */
    @Override
    public String toString() {
        return "ConferenceStream{" +
                "conferenceId='" + conferenceId + '\'' +
                ", cubeId='" + cubeId + '\'' +
                ", streamId='" + streamId + '\'' +
                ", platform='" + platform + '\'' +
                ", view=" + view +
                ", isLocalStream=" + isLocalStream +
                ", streamType=" + streamType +
                ", conference=" + conference +
                '}';
    }
}
