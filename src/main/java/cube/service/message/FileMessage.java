/*
 * Models a message that carries a file, holding either a local File or preset metadata (name,
 * size, modification time, hash, key) together with remote urls, transfer progress and a
 * file-level status. Getters and toJSON prefer preset values and fall back to the file on disk.
 * toContentJSON and toReplySourceJSON instead read size and time from the File whenever one is
 * set. Every File-taking constructor and setFile compute the hash through initMd5, which runs only
 * while the hash is null. setFileStatus mirrors the file status onto the message status, and
 * toString adds local state on top of toJSON.
 */
package cube.service.message;

import android.text.TextUtils;

import cube.utils.MD5Util;
import cube.utils.log.LogUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File message entity.
 */
public class FileMessage extends MessageEntity {

    private static final long serialVersionUID = 6809051717209957707L;

    /**
     * Plain integer tag, set and read as given with no range check; compressType below behaves the
     * same way.
     */
    public int fileType;

    public int compressType;

    public String compressPath;

    /**
     * Marker that getThumbName inserts in front of the file extension.
     */
    protected String THUMB_SUFFIX = ".thumb";

    /**
     * Local file behind the message; it may stay null when only presetInfo metadata is known.
     */
    private File file = null;

    /**
     * Preset metadata: a null name, or a size or time of zero or less, counts as unset, and the
     * getters then read the live value from file.
     */
    private String fileName = null;
    private long fileSize = 0;
    private long lastModified = 0;
    /**
     * Remote location of the file, written to JSON under "url", where it replaces the isUrl flag
     * written just before it.
     */
    private String url;

    /**
     * Set through the boolean overload of setUrl and written under the same "url" key as the
     * string when the string is absent.
     */
    private boolean isUrl = false;

    /**
     * Transfer progress counter; the JSON writers include it only when non-zero, while toString
     * always writes it.
     */
    private long processed = 0;

    private String thumbUrl;

    private boolean isThumb = false;

    private String md5;

    /**
     * Opaque key carried through presetInfo and setKey and written under "key" when non-null.
     */
    private String key = null;

    /**
     * File-level transfer state, kept in step with the message status by setFileStatus.
     */
    private FileMessageStatus fileStatus = FileMessageStatus.None;

    public FileMessage() {
        super(MessageType.File, 0);
    }

    public FileMessage(long currentTimeMillis) {
        super(MessageType.File, currentTimeMillis);
    }

    /**
     * Constructor.
     *
     * @param type
     * @param file
     * @param receiver
     * @param sender
     * @param sn
     */
    protected FileMessage(MessageType type, File file, Receiver receiver, Sender sender, long sn) {
        // Lets subclasses such as ImageMessage supply their own MessageType while sharing the file
        // handling; the hash is taken right away.
        super(type, receiver, sender, sn);
        this.file = file;
        initMd5();
    }

    /**
     * Constructor.
     *
     * @param file
     */
    public FileMessage(File file) {
        super(MessageType.File, 0);
        this.file = file;
        initMd5();
    }

    /**
     * Constructor.
     *
     * @param file
     * @param receiver
     * @param sender
     */
    public FileMessage(File file, String receiver, String sender) {
        super(MessageType.File, new Receiver(receiver), new Sender(sender), 0);
        this.file = file;
        initMd5();
    }

    /**
     * Constructor.
     *
     * @param file
     * @param receiver
     * @param sender
     * @param sn
     */
    public FileMessage(File file, Receiver receiver, Sender sender, long sn) {
        super(MessageType.File, receiver, sender, sn);
        this.file = file;
        initMd5();
    }

    /**
     * Overwrites all five values, nulls and zeros included. Calling it before setFile keeps these
     * values, because setFile fills only blanks and initMd5 skips a hash that is already set.
     */
    public void presetInfo(String name, long size, long lastModified, String md5, String key) {
        this.fileName = name;
        this.fileSize = size;
        this.lastModified = lastModified;
        this.md5 = md5;
        this.key = key;
    }

    public void setFile(File file) {
        // A null argument is ignored and the previous file is kept.
        if (null == file) {
            return;
        }

        this.file = file;

        // Only blanks are filled: an empty name, or a size or time of zero or less, is taken from
        // the file. A missing file leaves all three untouched.
        if (this.file.exists()) {
            if (TextUtils.isEmpty(this.fileName)) {
                this.fileName = this.file.getName();
            }

            if (this.fileSize <= 0) {
                this.fileSize = this.file.length();
            }

            if (this.lastModified <= 0) {
                this.lastModified = this.file.lastModified();
            }
        }

        // Runs even when the file is missing; initMd5 then does nothing, so a later setFile with
        // an existing file can still hash it.
        initMd5();
    }

    public File getFile() {
        return this.file;
    }

    public String getFileName() {
        // Falls back only when the name is null; an empty string set earlier is returned as is.
        if (null == this.fileName && null != this.file && this.file.exists()) {
            return this.file.getName();
        }
        else {
            return this.fileName;
        }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        // The disk size is read on every call and not stored, so it follows the file as it
        // changes; for example, a preset of 0 and a 4096-byte file give 4096.
        if (this.fileSize <= 0 && null != this.file && this.file.exists()) {
            return this.file.length();
        }
        else {
            return this.fileSize;
        }
    }

    public long getFileLastModified() {
        // Same fallback as for size: a stored time of zero or less yields the file's current
        // timestamp.
        if (this.lastModified <= 0 && null != this.file && this.file.exists()) {
            return this.file.lastModified();
        }
        else {
            return this.lastModified;
        }
    }

    public long getProcessed() {
        return processed;
    }

    public void setProcessed(long processed) {
        this.processed = processed;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isUrl() {
        return isUrl;
    }

    /**
     * Boolean overload that sets the isUrl flag, not the url string.
     */
    public void setUrl(boolean url) {
        isUrl = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getThumbUrl() {
        return this.thumbUrl;
    }

    public void setThumbUrl(String url) {
        this.thumbUrl = url;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getCompressType() {
        return compressType;
    }

    public void setCompressType(int compressType) {
        this.compressType = compressType;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    /**
     * 返回预览图的文件名
     *
     * @return
     */
    public String getThumbName() {
        // Reads the fileName field directly, not getFileName. For example, "photo.jpg" gives
        // "photo.thumb.jpg", and "a.tar.gz" gives "a.tar.thumb.gz" because only the last dot
        // counts.
        StringBuilder stringBuilder = new StringBuilder(fileName);
        int index;
        // The dot index must be above 0, so "README" and ".profile" come back unchanged.
        if ((index = fileName.lastIndexOf(".")) > 0) {
            return stringBuilder.insert(index, THUMB_SUFFIX).toString();
        }
        return fileName;
    }

    public FileMessageStatus getFileStatus() {
        return this.fileStatus;
    }

    public void setFileStatus(FileMessageStatus fmStatus) {
        // Downloading maps to Receiving and Uploading to Sending, while Succeed and Failed map to
        // themselves. Any other value, None included, leaves the message status as it is.
        if (fmStatus == FileMessageStatus.Downloading) {
            setStatus(MessageStatus.Receiving);
        }
        else if (fmStatus == FileMessageStatus.Uploading) {
            setStatus(MessageStatus.Sending);
        }
        else if (fmStatus == FileMessageStatus.Succeed) {
            setStatus(MessageStatus.Succeed);
        }
        else if (fmStatus == FileMessageStatus.Failed) {
            setStatus(MessageStatus.Failed);
        }

        // Stored after the mapping, whichever branch ran.
        this.fileStatus = fmStatus;
    }

    public String getMd5() {
        return md5;
    }

    private void initMd5() {
        // A hash already present from presetInfo or an earlier call is kept, even if the file has
        // changed since.
        if (null == md5 && null != file && file.exists()) {
            md5 = MD5Util.md5(file);
        }
    }

    @Override
    public JSONObject toContentJSON() {
        JSONObject json = super.toContentJSON();
        try {
            JSONObject jsonFile = new JSONObject();
            // With a File present, size and modified come from disk, and File.length and
            // lastModified give 0 for a missing file. The preset values are therefore not used in
            // this branch.
            if (null != this.file) {
                jsonFile.put("name", (null != this.fileName) ? this.fileName : this.file.getName());
                jsonFile.put("size", this.file.length());
                jsonFile.put("modified", this.file.lastModified());
                jsonFile.put("filePath", this.file.getAbsolutePath());
            }
            else {
                jsonFile.put("name", this.fileName);
                jsonFile.put("size", this.fileSize);
                jsonFile.put("modified", this.lastModified);
            }

            // Optional fields are written only when set, so readers must treat each one as
            // possibly absent.
            if (md5 != null)
                jsonFile.put("md5", this.md5);
            if (key != null)
                jsonFile.put("key", this.key);
            if (isUrl)
                jsonFile.put("url", isUrl);
            // Written after the flag, so a non-null url string replaces the boolean under "url".
            if (url != null)
                jsonFile.put("url", this.url);
            if (this.thumbUrl != null)
                jsonFile.put("thumb", this.thumbUrl);
            if (0 != this.processed)
                jsonFile.put("processed", this.processed);

            // Skipped if an earlier put throws; the base object is then returned without a "file"
            // entry.
            json.put("file", jsonFile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public JSONObject toReplySourceJSON() {
        // Builds the same file object as toContentJSON, on top of the base reply-source JSON.
        JSONObject json = super.toReplySourceJSON();
        try {
            JSONObject jsonFile = new JSONObject();
            if (null != this.file) {
                jsonFile.put("name", (null != this.fileName) ? this.fileName : this.file.getName());
                jsonFile.put("size", this.file.length());
                jsonFile.put("modified", this.file.lastModified());
                jsonFile.put("filePath", this.file.getAbsolutePath());
            }
            else {
                jsonFile.put("name", this.fileName);
                jsonFile.put("size", this.fileSize);
                jsonFile.put("modified", this.lastModified);
            }

            if (md5 != null)
                jsonFile.put("md5", this.md5);
            if (key != null)
                jsonFile.put("key", this.key);
            if (isUrl)
                jsonFile.put("url", isUrl);
            if (url != null)
                jsonFile.put("url", this.url);
            if (this.thumbUrl != null)
                jsonFile.put("thumb", this.thumbUrl);
            if (0 != this.processed)
                jsonFile.put("processed", this.processed);

            json.put("file", jsonFile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            JSONObject jsonFile = new JSONObject();
            if (null != this.file) {
                jsonFile.put("name", (null != this.fileName) ? this.fileName : this.file.getName());
                // Unlike the two methods above, an empty or missing file falls back to the preset
                // size: a 0-byte local file with fileSize 2048 writes 2048. The modification time
                // still comes from disk.
                jsonFile.put("size", this.file.length() <= 0 ? this.fileSize : this.file.length());
                jsonFile.put("modified", this.file.lastModified());
                jsonFile.put("filePath", this.file.getAbsolutePath());
            }
            else {
                jsonFile.put("name", this.fileName);
                jsonFile.put("size", this.fileSize);
                jsonFile.put("modified", this.lastModified);
            }

            if (md5 != null)
                jsonFile.put("md5", this.md5);
            if (key != null)
                jsonFile.put("key", this.key);
            if (isUrl)
                jsonFile.put("url", isUrl);
            if (url != null)
                jsonFile.put("url", this.url);
            if (this.thumbUrl != null)
                jsonFile.put("thumb", this.thumbUrl);
            if (0 != this.processed)
                jsonFile.put("processed", this.processed);

            json.put("file", jsonFile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            // super.toString must yield JSON object text, which is parsed here and extended.
            JSONObject root = new JSONObject(super.toString());

            // toJSON is virtual, so subclasses such as ImageMessage add their width and height
            // here too.
            JSONObject jsonFile = toJSON().getJSONObject("file");

            // Local state that toJSON lacks is added: the status code, and processed even when it
            // is 0.
            jsonFile.put("fileStatus", fileStatus.status);
            if (this.url != null) {
                jsonFile.put("url", this.url);
            }
            if (this.thumbUrl != null) {
                jsonFile.put("thumb", this.thumbUrl);
            }

            jsonFile.put("processed", processed);
            // toJSON already wrote filePath for any non-null file; here it is written again only
            // when the file exists.
            if (null != getFile() && getFile().exists()) {
                jsonFile.put("filePath", getFile().getAbsolutePath());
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
