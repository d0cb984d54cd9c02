package cube.service.message;

/**
 * Transfer state of a file message's attachment. {@link #status} is written as
 * "file.fileStatus" in the stored message JSON.
 */
public enum FileMessageStatus {

    /**
     * No transfer started; also the value for a missing or unknown status.
     */
    None(0),

    Uploading(1),

    Downloading(2),

    Succeed(3),

    Failed(4);

    public final int status;

    FileMessageStatus(int status) {
        this.status = status;
    }

    public static FileMessageStatus parse(int status) {
        for (FileMessageStatus fileStatus : FileMessageStatus.values()) {
            if (fileStatus.status == status) {
                return fileStatus;
            }
        }
        return None;
    }
}
