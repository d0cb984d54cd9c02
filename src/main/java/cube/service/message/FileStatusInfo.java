/*
 * Holds a snapshot of one file transfer: the message serial number, the file name and size, save
 * and download paths, separate download and upload progress counters, and an integer status code.
 * Every field is public and also has a plain getter and setter, so a direct write and a setter
 * call change the same value. Nothing is validated or derived.
 */
package cube.service.message;

/**
 * 用于传递文件处理进度
 */
public class FileStatusInfo {

    public long sn;

    public String fileName;

    /**
     * Download and upload progress are kept apart so one object can report either direction; no
     * unit is fixed by this class.
     */
    public long downloadProgress;

    public long uploadProgress;

    /**
     * Integer status with no mapping in this class; any value is stored as given.
     */
    public int fileDownloadStatus;

    public long fileSize;

    public String fileSavePath;

    public String fileDownloadPath;

    public long getSn() {
        return sn;
    }

    public void setSn(long sn) {
        this.sn = sn;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(long downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public long getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(long uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public void setFileDownloadStatus(int fileDownloadStatus) {
        this.fileDownloadStatus = fileDownloadStatus;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileDownloadStatus() {
        return fileDownloadStatus;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public String getFileDownloadPath() {
        return fileDownloadPath;
    }

    public void setFileDownloadPath(String fileDownloadPath) {
        this.fileDownloadPath = fileDownloadPath;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null name prints as 'null'.
        return "FileStatusInfo{" +
                "sn=" + sn +
                ", fileName='" + fileName + '\'' +
                ", downloadProgress=" + downloadProgress +
                ", uploadProgress=" + uploadProgress +
                ", fileDownloadStatus=" + fileDownloadStatus +
                ", fileSize=" + fileSize +
                ", fileSavePath='" + fileSavePath + '\'' +
                ", fileDownloadPath='" + fileDownloadPath + '\'' +
                '}';
    }
}
