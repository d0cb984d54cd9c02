package cube.service.message.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cube.core.Logger2;
import cube.service.message.MessageType;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image message.
 */
public class ImageMessage extends FileMessage implements Cloneable {

    private static final long serialVersionUID = -1183331806331792647L;

    private int width = 0;

    private int height = 0;

    private File thumb = null;

    private String thumbUrl = null;

    /**
     * This field hides the private isThumb in FileMessage. The methods here read and write only
     * this one.
     */
    private boolean isThumb = false;

    /**
     * Constructor.
     */
    public ImageMessage() {
        // Passes a null file, so no md5 is computed until setFile is called.
        super(MessageType.Image, null, null, null, 0);
    }

    public ImageMessage(long sn) {
        super(MessageType.Image, null, null, null,sn);
    }

    /**
     * Constructor.
     *
     * @param image An image object.
     */
    public ImageMessage(File image) {
        super(MessageType.Image, image, null, null, 0);
    }

    /**
     * Constructor.
     *
     * @param image An image object.
     * @param to The target id.
     * @param from The sender id.
     */
    public ImageMessage(File image, String to, String from) {
        super(MessageType.Image, image, new Receiver(to), new Sender(from), 0);
    }

    public ImageMessage(File image, Receiver receiver, Sender sender, long sn) {
        super(MessageType.Image, image, receiver, sender,sn);
    }

    /**
     * Set the width of this image.
     *
     * @param width The pixel unit of this image.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Set the height of this image.
     *
     * @param height The pixel unit of this image.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Get the width of this image.
     *
     * @return Return the pixel unit of this image.
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * Get the height of this image.
     *
     * @return Return the pixel unit of this image.
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * Set a thumbnail file.
     *
     * @param thumb A thumbnail file.
     */
    public void setThumbFile(File thumb) {
        this.thumb = thumb;
    }

    public File getThumbFile() {
        return this.thumb;
    }


    /**
     * Get the URL of the thumbnail.
     *
     * @return Returns the address string if it exists, otherwise it returns <code>null</code>.
     */
    public String getThumbUrl() {
        return this.thumbUrl;
    }

    /**
     * Set the thumbnail URL.
     *
     * @param url The address of thumbnail.
     */
    public void setThumbUrl(String url) {
        this.thumbUrl = url;
    }

    /**
     * 设置是否为缩略图。
     *
     * @param isThumbnail 是否为缩略图。
     */
    public void setThumb(boolean isThumbnail) {
        this.isThumb = isThumbnail;
    }

    /**
     * 是否为缩略图。
     *
     * @return 返回是否为缩略图。
     */
    public boolean isThumb() {
        return this.isThumb;
    }

    /**
     * 如果原始文件已经设置，计算图片文件尺寸。
     */
    public void computeWidthHeight() {
        if (null != this.getFile() && this.getFile().exists()) {
            // 获取尺寸
            BitmapFactory.Options ops = new BitmapFactory.Options();
            // Makes decodeFile read only the image bounds and return null, so no pixels are
            // allocated. If decoding fails, the out fields are -1 and are stored as such.
            ops.inJustDecodeBounds = true;

            Bitmap bmp = BitmapFactory.decodeFile(this.getFile().getAbsolutePath(), ops);
            this.width = ops.outWidth;
            this.height = ops.outHeight;
            bmp = null;
        }
    }

    /**
     * 获取缩略图数据实物。
     *
     * @return 返回缩略图。
     */
    public ImageMessage getThumbImage() {
        // The flag is set only around clone(), so the copy has isThumb true and this instance ends
        // with false. Object.clone is shallow: the copy shares the File objects and the attribute
        // map. Returns null if cloning fails.
        this.isThumb = true;
        ImageMessage clone = null;
        try {
            clone = (ImageMessage) this.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        this.isThumb = false;
        return clone;
    }

    /**
     * Here and in toReplySourceJSON the thumbnail URL key is "thumb", while toJSON uses
     * "thumbUrl".
     */
    @Override
    public JSONObject toContentJSON() {
        JSONObject json = super.toContentJSON();

        try {
            JSONObject file = json.getJSONObject("file");

            file.put("width", this.width);
            file.put("height", this.height);

            if (null != this.thumbUrl) {
                file.put("thumb", this.thumbUrl);
            }

        } catch (JSONException e) {
            Logger2.log(e);
        }

        return json;

    }

    @Override
    public JSONObject toReplySourceJSON() {

        JSONObject json = super.toReplySourceJSON();

        try {
            JSONObject file = json.getJSONObject("file");

            file.put("width", this.width);

            file.put("height", this.height);

            if (null != this.thumbUrl) {
                file.put("thumb", this.thumbUrl);
            }

        } catch (JSONException e) {
            Logger2.log(e);
        }

        return json;

    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        try {
            JSONObject file = json.getJSONObject("file");

            file.put("width", this.width);
            file.put("height", this.height);

            if (null != this.thumbUrl) {
                file.put("thumbUrl", this.thumbUrl); //缩略图地址
            }

        } catch (JSONException e) {
            Logger2.log(e);
        }

        return json;
    }

    /**
     * super.toString already holds this class's toJSON file object, including "thumbUrl". This
     * adds "thumb" and "thumbPath", and the path only when the thumbnail file exists.
     */
    @Override
    public String toString() {
        try {
            JSONObject jsonImage = new JSONObject(super.toString());
            JSONObject fileInfo = jsonImage.getJSONObject("file");

            if (null != this.thumbUrl) {
                fileInfo.put("thumb", this.thumbUrl);
            }

            if (null != this.getThumbFile() && this.getThumbFile().exists()) {
                fileInfo.put("thumbPath", this.getThumbFile().getAbsolutePath());
            }

            jsonImage.put("file", fileInfo);

            return jsonImage.toString();
        } catch (JSONException e) {
            Logger2.log(e);
        }

        return null;
    }
}
