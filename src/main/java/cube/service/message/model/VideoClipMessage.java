/*
 * Video message built on FileMessage that carries the clip's duration, pixel size and an optional
 * thumbnail file or URL. computeWidthHeight reads size and rotation from the attached file with
 * Android's MediaMetadataRetriever, so the file must be set before calling it. getThumbImage
 * yields a clone flagged as a thumbnail and leaves this instance unflagged. toJSON and toString
 * both extend the parent's "file" object, but they use different keys for the thumbnail.
 */
package cube.service.message.model;

import android.media.MediaMetadataRetriever;

import cube.core.Logger2;
import cube.service.message.MessageType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video message entity.
 */
public class VideoClipMessage extends FileMessage implements Cloneable {

    private final static long serialVersionUID = -2878111896910307862L;

    /**
     * Video duration.
     */
    private int duration = 0;

    private int width = 0;

    private int height = 0;

    private File thumb = null;
    private String thumbUrl = null;
    /**
     * Set to true only on the copy returned by getThumbImage, or through setThumb.
     */
    private boolean isThumb = false;

    public VideoClipMessage() {
        super(MessageType.VideoClip, null, null, null, 0L);
    }

    public VideoClipMessage(long serialNumber) {
        super(MessageType.VideoClip, null, null, null, serialNumber);
    }

    public VideoClipMessage(File video) {
        super(MessageType.VideoClip, video, null, null, 0);
    }

    public VideoClipMessage(File video, String receiverDomainName, String senderDomainName) {
        super(MessageType.VideoClip, video, new Receiver(receiverDomainName), new Sender(senderDomainName), 0L);
    }

    public VideoClipMessage(File video, Receiver receiver, Sender sender, long serialNumber) {
        super(MessageType.VideoClip, video, receiver, sender, serialNumber);
    }

    /**
     * Set video duration.
     *
     * @param duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setThumbFile(File thumb) {
        this.thumb = thumb;
    }

    public File getThumbFile() {
        return this.thumb;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public boolean isThumb() {
        return isThumb;
    }

    public void setThumb(boolean thumb) {
        isThumb = thumb;
    }

    /**
     * Fills width and height from the video metadata in display orientation. Returns with both
     * unchanged when there is no file or the file does not exist.
     */
    public void computeWidthHeight() {
        if (null == this.getFile() || !this.getFile().exists()) {
            return;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            FileInputStream fs = new FileInputStream(this.getFile().getAbsolutePath());
            try {
                // The retriever reads through the file descriptor, so the stream can be closed as
                // soon as the data source is set.
                retriever.setDataSource(fs.getFD());
            } finally {
                fs.close();
            }
            this.width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            this.height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            int rotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Sizes come back as encoded, and a quarter-turn rotation means the frame is shown
            // sideways, so a landscape pair is swapped. Example: 1920x1080 with rotation 90
            // becomes width 1080 and height 1920.
            if (rotation == 90 || rotation == 270) {
                if (this.width > this.height) {
                    int t = this.width;
                    this.width = this.height;
                    this.height = t;
                }
            }

            Logger2.logMessage("mr rotation "+rotation + " W:"+this.width + " H:"+this.height);
        } catch (Exception ex) {
            Logger2.logException(ex);
            this.width = 320;
            this.height = 240;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Logger2.logException(e);
            }
        }
    }

    /**
     * Raises isThumb only for the clone call, so the copy carries true, then clears it again on
     * this instance. Returns null if cloning is refused.
     */
    public VideoClipMessage getThumbImage() {
        this.isThumb = true;
        VideoClipMessage c = null;
        try {
            c = (VideoClipMessage) this.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        this.isThumb = false;
        return c;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            // Expects the parent JSON to hold a "file" object. If it does not, the exception is
            // logged and the parent JSON is returned without these fields.
            JSONObject file = json.getJSONObject("file");
            file.put("duration", this.duration);
            file.put("width", this.width);
            file.put("height", this.height);
            if (thumbUrl != null) {
                file.put("thumbUrl", thumbUrl);
            }
        } catch (JSONException e) {
            Logger2.logException(e);
        }

        return json;
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject(super.toString());
            JSONObject file = json.getJSONObject("file");
            // Unlike toJSON, the string form names the thumbnail URL "thumb". It adds "thumbPath"
            // only when the thumbnail file exists on disk, and it returns null if the parent
            // string is not valid JSON.
            if (thumbUrl != null) {
                file.put("thumb", thumbUrl);
            }
            if (getThumbFile() != null && getThumbFile().exists()){
                file.put("thumbPath",getThumbFile().getAbsolutePath());
            }
            json.put("file", file);
            return json.toString();
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        return null;
    }
}
