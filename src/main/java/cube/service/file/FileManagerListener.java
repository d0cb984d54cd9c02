package cube.service.file;

import cube.service.common.model.CubeError;
import cube.service.file.model.FileInfo;

import java.util.List;

/**
 * 文件管理监听器。Results of the FileManagerService calls that take no callback arrive here.
 */
public interface FileManagerListener {

    /**
     * 新建了文件或目录。
     *
     * @param fileInfo 新建的文件。
     * @param parent   父目录，本地没有记录时为 null 。
     */
    void onFileAdded(FileInfo fileInfo, FileInfo parent);

    /**
     * 删除了文件。
     *
     * @param fileInfos 被删除的文件。
     * @param parent    第一个被删除文件的父目录，本地没有记录时为 null 。
     */
    void onFileDeleted(List<FileInfo> fileInfos, FileInfo parent);

    /**
     * 文件重命名。
     *
     * @param oldFileInfo 重命名前的文件，本地没有记录时为 null 。
     * @param newFileInfo 重命名后的文件。
     */
    void onFileRenamed(FileInfo oldFileInfo, FileInfo newFileInfo);

    /**
     * 移动（或复制）了文件。
     *
     * @param fileInfos 移动或复制后的文件。
     * @param parent    目标目录，复制时为 null 。
     */
    void onFileMoved(List<FileInfo> fileInfos, FileInfo parent);

    /**
     * 上传进度。
     */
    void onFileUploading(FileInfo fileInfo, long processed, long length);

    /**
     * 上传或下载已暂停。
     */
    void onFilePaused(FileInfo fileInfo, long processed, long length);

    /**
     * 上传或下载已恢复。
     */
    void onFileResumed(FileInfo fileInfo, long processed, long length);

    /**
     * 上传完成。
     */
    void onFileUploadCompleted(FileInfo fileInfo);

    /**
     * 下载进度。
     */
    void onFileDownloading(FileInfo fileInfo, long processed, long length);

    /**
     * 下载完成。
     */
    void onFileDownloadCompleted(FileInfo fileInfo);

    /**
     * 上传或下载已取消。
     */
    void onFileCanceled(FileInfo fileInfo);

    /**
     * 文件操作失败。
     *
     * @param fileInfo 相关的文件，可能为 null 。
     * @param error    错误信息。
     */
    void onFileManagerFailed(FileInfo fileInfo, CubeError error);
}
