/*
 * Describes one media stream in a conference: its identifiers, which kinds of media it carries,
 * enabled flags, signaling JSON, attributes, type and state. createInstance builds the concrete
 * subclass by reflection from a stream JSON object and a local flag. That subclass supplies SDP
 * offer and answer creation, remote description handling, the rendering view and attribute
 * updates. Most other members are plain accessors over the shared fields.
 */
package cube.impl.sfu;

import android.view.View;

import cube.service.conference.StreamType;
import cube.utils.log.LogUtil;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

/**
 * 对应Erizo Client StreamEvent RemoteStream LocalStream
 */
public abstract class IStreamDescription {

    protected String mLabel;
    protected String mCubeId;
    protected String mConferenceId;
    protected String mPlatform;

    //视频
    protected boolean mVideo;
    //屏幕共享
    protected boolean mScreen;
    //数据
    protected boolean mData;
    //音频
    protected boolean mAudio;

    protected String mStreamId;
    /**
     * connectionId: Id of the connection.
     */
    protected String mConnectionId;
    /**
     * erizoId: Id of the Erizo Agent that is handling this stream.
     */
    protected String mErizoId;

    /**
     * These flags have getters but no setters here, so only subclasses change them.
     */
    protected boolean videoEnabled;
    protected boolean audioEnabled;

    /**
     * isLocal: Indicates if this LocalStream is local or remote.
     */
    protected boolean isLocal;
    /**
     * Signaling JSON returned by getStreamObject. This class never assigns it, so it holds
     * whatever a subclass stores.
     */
    protected JSONObject streamObject;
    protected StreamType streamType;
    protected StreamState streamState;

    /**
     * getAttributes returns this field, but setAttributes is abstract, so storing attributes is
     * left to the subclass.
     */
    protected JSONObject mAttributes;
    protected long createTime;

    /**
     * @param streamObj Licode signaling json form.
     */
    public static IStreamDescription createInstance(JSONObject streamObj, boolean local) {
        // The class is looked up by name at runtime and must have a public constructor taking a
        // JSONObject and a boolean. Any failure, whether a missing class or a throwing
        // constructor, is logged and null is returned, so callers must check for null.
        try {
            Class<?> clazz = Class.forName("cube.sfu.StreamDescription");
            Constructor constructor = clazz.getConstructor(JSONObject.class, boolean.class);
            return (IStreamDescription) constructor.newInstance(streamObj, local);
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
            return null;
        }
    }

    public JSONObject getStreamObject() {
        return streamObject;
    }

    /**
     * Offer and answer creation and applying remote SDP are all left to the subclass.
     */
    public abstract void createOffer();

    public abstract void createAnswer();

    public abstract void setRemoteDescription(String sdp);

    /**
     * Returns the View that renders this stream, as supplied by the subclass.
     */
    public abstract View getSurfaceView();

    public JSONObject getAttributes() {
        return mAttributes;
    }

    public abstract void setAttributes(JSONObject attributes);

    public boolean isScreen() {
        return mScreen;
    }

    public void setScreen(boolean screen) {
        mScreen = screen;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getCubeId() {
        return mCubeId;
    }

    public void setCubeId(String cubeId) {
        mCubeId = cubeId;
    }

    public String getConferenceId() {
        return mConferenceId;
    }

    public void setConferenceId(String conferenceId) {
        mConferenceId = conferenceId;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public void setPlatform(String platform) {
        mPlatform = platform;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isData() {
        return mData;
    }

    public void setData(boolean data) {
        mData = data;
    }

    public boolean isVideo() {
        return mVideo;
    }

    public void setVideo(boolean video) {
        mVideo = video;
    }

    public boolean isAudio() {
        return mAudio;
    }

    public void setAudio(boolean audio) {
        mAudio = audio;
    }

    public String getStreamId() {
        return mStreamId;
    }

    public void setStreamId(String streamId) {
        mStreamId = streamId;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public String getConnectionId() {
        return mConnectionId;
    }

    public void setConnectionId(String connectionId) {
        mConnectionId = connectionId;
    }

    public String getErizoId() {
        return mErizoId;
    }

    public void setErizoId(String erizoId) {
        mErizoId = erizoId;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public StreamState getStreamState() {
        return streamState;
    }

    public void setStreamState(StreamState streamState) {
        this.streamState = streamState;
    }
}
