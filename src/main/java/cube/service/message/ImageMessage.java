/*
 * Extends the file message with image width and height, a local thumbnail file, its own thumbnail
 * url and a thumbnail flag. The constructors pass MessageType.Image to the protected file
 * constructor, so the image is hashed the same way a plain file is. Each JSON writer calls the
 * parent first and then adds width, height and thumb into the parent's "file" object. toString
 * starts from the parent's toString, which already calls this class's toJSON, and adds the local
 * thumbnail path. getThumbImage returns a copy flagged as a thumbnail and leaves this object
 * unflagged.
 */
package cube.service.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cube.utils.log.LogUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image message entity.
 */
public class ImageMessage extends FileMessage implements Cloneable  {

    private static final long serialVersionUID = -1183331806331792647L;

    /**
     * Zero until set directly or filled by computeWidthHeight, and written as is to every JSON
     * form.
     */
    private int width = 0;

    private int height = 0;

    private File thumb = null;
    /**
     * Shadows the parent's private thumbUrl. With the accessors overridden below, those methods
     * leave the parent field unset, and the "thumb" key comes from this field.
     */
    private String thumbUrl = null;

    private boolean isThumb = false;

    public ImageMessage() {
        super(MessageType.Image, null, null, null, 0);
    }

    public ImageMessage(long currentTimeMillis) {
        super(MessageType.Image, null, null, null, currentTimeMillis);
    }

    /**
     * Constructor.
     *
     * @param image
     */
    public ImageMessage(File image) {
        super(MessageType.Image, image, null, null, 0);
    }

    /**
     * Constructor.
     *
     * @param image
     * @param receiver
     * @param sender
     */
    public ImageMessage(File image, String receiver, String sender) {
        super(MessageType.Image, image, new Receiver(receiver), new Sender(sender), 0);
    }

    /**
     * Constructor.
     *
     * @param image
     * @param receiver
     * @param sender
     * @param sn
     */
    public ImageMessage(File image, Receiver receiver, Sender sender, long sn) {
        super(MessageType.Image, image, receiver, sender, sn);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setThumbFile(File file) {
        this.thumb = file;
    }

    public File getThumbFile() {
        return this.thumb;
    }

    @Override
    public String getThumbUrl() {
        return thumbUrl;
    }

    @Override
    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setThumb(boolean isThumb) {
        this.isThumb = isThumb;
    }

    public boolean isThumb() {
        return this.isThumb;
    }

    /**
     * Does nothing when there is no file or the file does not exist. A file Android cannot decode
     * reports -1 for both sizes under bounds-only decoding.
     */
    public void computeWidthHeight() {
        File f = getFile();
        if (null != f && f.exists()){
            // Only reads the image bounds, no pixels are decoded
            BitmapFactory.Options km = new BitmapFactory.Options();
            km.inJustDecodeBounds = true;
            Bitmap bm = BitmapFactory.decodeFile(getFile().getAbsolutePath(), km);
            // A bounds-only decode returns no bitmap; the sizes arrive through the options object
            // instead.
            this.width = km.outWidth;
            this.height = km.outHeight;
            bm = null;
        }
    }

    public ImageMessage getThumbImage() {
        // The flag is raised only around the clone, so the copy keeps true and this object is
        // reset to false.
        this.isThumb = true;

        // Stays null if cloning throws, and null is then returned.
        ImageMessage mainImage = null;

        try {
            mainImage = (ImageMessage) clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        this.isThumb = false;

        return mainImage;
    }

    @Override
    public JSONObject toContentJSON() {
        JSONObject json = super.toContentJSON();
        try {
            // Throws, and is logged, if the parent could not add its "file" object; the parent
            // JSON is then returned without the image fields.
            JSONObject jsonFile = json.getJSONObject("file");
            jsonFile.put("width", this.width);
            jsonFile.put("height", this.height);
            if (this.thumbUrl != null)
                jsonFile.put("thumb", this.thumbUrl);
        } catch (JSONException e) {
            LogUtil.e(e);
        }

        return json;
    }

    @Override
    public JSONObject toReplySourceJSON() {
        JSONObject json = super.toReplySourceJSON();
        try {
            JSONObject jsonFile = json.getJSONObject("file");
            jsonFile.put("width", this.width);
            jsonFile.put("height", this.height);
            if (this.thumbUrl != null)
                jsonFile.put("thumb", this.thumbUrl);
        } catch (JSONException e) {
            LogUtil.e(e);
        }

        return json;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            JSONObject jsonFile = json.getJSONObject("file");
            jsonFile.put("width", this.width);
            jsonFile.put("height", this.height);
            if (this.thumbUrl != null)
                jsonFile.put("thumb", this.thumbUrl);
        } catch (JSONException e) {
            LogUtil.e(e);
        }

        return json;
    }

    @Override
    public String toString() {
        try {
            JSONObject root = new JSONObject(super.toString());

            // The parent string already holds width and height through toJSON; only the thumbnail
            // url and, for an existing thumbnail file, its absolute path are added here.
            JSONObject jsonFile = root.getJSONObject("file");
            if (this.thumbUrl != null) {
                jsonFile.put("thumb", this.thumbUrl);
            }
            if (null != getThumbFile() && getThumbFile().exists()) {
                jsonFile.put("thumbPath", getThumbFile().getAbsolutePath());
            }

            root.put("file", jsonFile);
            return root.toString();
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        // Reached only after a JSONException, which has been logged.
        return null;
    }
}
