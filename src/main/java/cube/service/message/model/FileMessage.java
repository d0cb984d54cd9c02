/*
 * Describes a file attachment for a message: a local File, cached name, size and modification
 * time, an MD5 digest, a key, a url and a transfer status. Getters prefer the stored values and
 * fall back to the file on disk while those are unset. The JSON writers do the reverse and read
 * the live file whenever one is set. The digest is computed once from an existing file when none
 * was preset, and setFileStatus keeps the inherited message status in step with the file transfer
 * state.
 */
package cube.service.message.model;

import cube.core.FileHashUtil;
import cube.core.Logger2;
import cube.service.message.FileMessageStatus;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FileMessage extends MessageEntity {

    private static final long serialVersionUID = 6809051717209957707L;

    /**
     * Inserted before the extension by getThumbName.
     */
    protected String THUMB_SUFFIX = ".thumb";

    private File file = null;

    private String fileName = null;

    private long fileSize = 0;

    private long lastModified = 0;

    private String url;

    private boolean isUrl = false;

    /**
     * Free-form progress counter; it is only stored and written out by toString.
     */
    private long processed = 0;

    private boolean isThumb = false;

    private String md5 = null;             // 文件摘要

    private String key = null;             // 文件密钥

    private FileMessageStatus fileStatus = FileMessageStatus.None;

    public FileMessage() {
        super(MessageType.File, 0);
    }

    public FileMessage(long sn) {
        super(MessageType.File, sn);
    }

    /**
     * Lets subclasses choose their own message type. The digest is computed right after the file
     * is assigned, so initMd5 sees it.
     */
    protected FileMessage(MessageType messageType, File file, Receiver receiver,  Sender sender, long sn) {
        super(messageType, receiver, sender, sn);
        this.file = file;
        this.initMd5();
    }

    /**
     * Constructor a file message.
     *
     * @param file 文件。
     */
    public FileMessage(File file) {
        super(MessageType.File, 0);
        this.file = file;
        this.initMd5();
    }

    /**
     * Constructor a file message.
     *
     * @param file 文件。
     * @param to 目标 Id 。
     * @param from 来源 Id 。
     */
    public FileMessage(File file, String to, String from) {
        super(MessageType.File, new Receiver(to), new Sender(from), 0);
        this.file = file;
        this.initMd5();
    }

    /**
     * Constructor a file message.
     *
     * @param file 文件。
     * @param receiver 目标实体。
     * @param sn 本地唯一值。
     */
    public FileMessage(File file, Receiver receiver, Sender sender, long sn) {
        super(MessageType.File, receiver, sender, sn);
        this.file = file;
        this.initMd5();
    }

    /**
     * If this is called before setFile, the given md5 is kept, because initMd5 only hashes when
     * md5 is still null. The given name, size and time are also kept, because setFile copies file
     * metadata only when all three are unset.
     */
    public void presetInfo(String fileName, long fileSize, long lastModified, String md5, String key) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.lastModified = lastModified;
        this.md5 = md5;
        this.key = key;
    }

    public void setFile(File file) {
        if (null == file)
            return;

        this.file = file;
        // The metadata is taken from disk only if none of name, size and modification time was
        // set. If any one of them was preset, all three stay as they are.
        if (this.file.exists() && null == this.fileName && this.fileSize <= 0 && this.lastModified <= 0) {
            this.fileName = this.file.getName();
            this.fileSize = this.file.length();
            this.lastModified = this.file.lastModified();
        }

        this.initMd5();
    }

    public File getFile() {
        return this.file;
    }

    public String getFileName() {
        // A name stored by presetInfo or setFileName wins. Otherwise the name of an existing file
        // is used, and null if there is neither.
        if (null == this.fileName && null != this.file && this.file.exists()) {
            return this.file.getName();
        }
        else {
            return this.fileName;
        }
    }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public long getFileSize() {
        // A size of 0 or below counts as unset and falls back to the file length when the file
        // exists.
        if (this.fileSize <= 0 && null != this.file && this.file.exists()) {
            return this.file.length();
        }
        else {
            return this.fileSize;
        }
    }

    public long getFileLastModified() {
        if (this.lastModified <= 0 && null != this.file && this.file.exists()) {
            return this.file.lastModified();
        }
        else {
            return this.lastModified;
        }
    }

    public long getProcessed() {
        return this.processed;
    }

    public void setProcessed(long processed) {
        this.processed = processed;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isUrl() {
        return isUrl;
    }

    /**
     * Overload of setUrl that takes a boolean; it sets the isUrl flag, not the url string.
     */
    public void setUrl(boolean url) {
        this.isUrl = url;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Requires fileName to be non-null. The suffix goes before the last dot, so "photo.jpg"
     * becomes "photo.thumb.jpg". A name with no dot, or whose only dot is at index 0 such as
     * ".cfg", is returned unchanged.
     */
    public String getThumbName() {
        StringBuilder builder = new StringBuilder(this.fileName);
        int pos = this.fileName.lastIndexOf(".");
        if (pos > 0)
            return builder.insert(pos, this.THUMB_SUFFIX).toString();
        return this.fileName;
    }

    public FileMessageStatus getFileStatus() { return this.fileStatus; }

    /**
     * Downloading maps to Receiving and Uploading to Sending, while Succeed and Failed map to the
     * message states of the same name. Any other file status leaves the message status alone but
     * is still stored.
     */
    public void setFileStatus(FileMessageStatus status) {
        if (status == FileMessageStatus.Downloading) {
            this.setStatus(MessageStatus.Receiving);
        }
        else if (status == FileMessageStatus.Uploading) {
            this.setStatus(MessageStatus.Sending);
        }
        else if (status == FileMessageStatus.Succeed) {
            this.setStatus(MessageStatus.Succeed);
        }
        else if (status == FileMessageStatus.Failed) {
            this.setStatus(MessageStatus.Failed);
        }
        this.fileStatus = status;
    }

    public String getMd5() { return this.md5; }

    private void initMd5() {
        // Hashes only once: an existing digest, a null file or a missing file leaves md5 as it is.
        if (null == this.md5 && null != this.file && this.file.exists()) {
            this.md5 = FileHashUtil.computeMd5(this.file);
        }
    }

    @Override
    public JSONObject toContentJSON() {
        JSONObject message = super.toContentJSON();

        try {
            JSONObject fileInfo = new JSONObject();
            // With a file set, the live name, length and time are written even if presetInfo
            // stored other values. The stored fields are used only when file is null.
            if (null != this.file) {
                fileInfo.put("name", this.file.getName());
                fileInfo.put("size", this.file.length());
                fileInfo.put("modified", this.file.lastModified());
                fileInfo.put("filePath", this.file.getAbsolutePath());
            }
            else {
                fileInfo.put("name", this.fileName);
                fileInfo.put("size", this.fileSize);
                fileInfo.put("modified", this.lastModified);
            }

            if (null != this.md5) {
                fileInfo.put("md5", this.md5);
            }

            if (null != this.key) {
                fileInfo.put("key", this.key);
            }

            // When isUrl is true and url is also set, the later put overwrites the boolean with
            // the url string under the same key.
            if (this.isUrl) {
                fileInfo.put("url", this.isUrl);
            }

            if (null != this.url) {
                fileInfo.put("url", this.url);
            }

            message.put("file", fileInfo);
        } catch (JSONException e) {
            // The exception is only printed, and the message is returned without the "file" entry.
            e.printStackTrace();
        }

        return message;
    }

    @Override
    public JSONObject toReplySourceJSON() {
        JSONObject message = super.toReplySourceJSON();

        try {
            JSONObject fileInfo = new JSONObject();
            if (null != this.file) {
                fileInfo.put("name", this.file.getName());
                fileInfo.put("size", this.file.length());
                fileInfo.put("modified", this.file.lastModified());
                fileInfo.put("filePath", this.file.getAbsolutePath());
            }
            else {
                fileInfo.put("name", this.fileName);
                fileInfo.put("size", this.fileSize);
                fileInfo.put("modified", this.lastModified);
            }

            if (null != this.md5) {
                fileInfo.put("md5", this.md5);
            }

            if (null != this.key) {
                fileInfo.put("key", this.key);
            }

            if (this.isUrl) {
                fileInfo.put("url", this.isUrl);
            }

            if (null != this.url) {
                fileInfo.put("url", this.url);
            }

            message.put("file", fileInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject message = super.toJSON();

        try {
            JSONObject fileInfo = new JSONObject();
            if (null != this.file) {
                fileInfo.put("name", this.file.getName());
                fileInfo.put("size", this.file.length());
                fileInfo.put("modified", this.file.lastModified());
                fileInfo.put("filePath", this.file.getAbsolutePath());
            }
            else {
                fileInfo.put("name", this.fileName);
                fileInfo.put("size", this.fileSize);
                fileInfo.put("modified", this.lastModified);
            }

            if (null != this.md5) {
                fileInfo.put("md5", this.md5);
            }

            if (null != this.key) {
                fileInfo.put("key", this.key);
            }

            if (this.isUrl) {
                fileInfo.put("url", this.isUrl);
            }

            if (null != this.url) {
                fileInfo.put("url", this.url);
            }

            message.put("file", fileInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

    @Override
    public String toString() {
        try {
            JSONObject fileAll = new JSONObject(super.toString());
            // Reuses toJSON to build the file object, then adds fileStatus and processed, which
            // toJSON leaves out, before merging it into the base string's JSON. A failure anywhere
            // returns null.
            JSONObject file = this.toJSON().getJSONObject("file");

            file.put("fileStatus", this.fileStatus.status);

            if (null != this.url) {
                file.put("url", url);
            }

            file.put("processed", this.processed);

            if (null != this.getFile() && this.getFile().exists()) {
                file.put("filePath", this.getFile().getAbsolutePath());
            }

            fileAll.put("file", file);

            return fileAll.toString();
        } catch (JSONException e) {
            Logger2.log(e);
        }

        return null;
    }
}
