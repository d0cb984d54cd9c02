/*
 * Declares file-manager operations on files addressed by string identifiers. They cover creating
 * directories, deleting, renaming, moving and copying lists of identifiers, searching, and
 * controlling uploads and downloads. Only the three queries (list, queryByName and queryById) take
 * a CubeCallback, which delivers a FileInfo list. Every other method returns nothing and takes no
 * callback. Callers can register FileManagerListener instances for those operations.
 */
package cube.service.file;

import cube.service.common.CubeCallback;
import cube.service.file.model.FileInfo;

import java.util.List;

/**
 * pauseUpload and resumeUpload each take an extra path string that pauseDownload and
 * resumeDownload lack.
 */
public interface FileManagerService {

    /**
     * 添加文件管理监听器。
     */
    void addFileManagerListener(FileManagerListener listener);

    /**
     * 移除文件管理监听器。
     */
    void removeFileManagerListener(FileManagerListener listener);

    /**
     * 根据父目录和目录名字新建目录。
     *
     * @param parentId 父目录标识。
     * @param name     目录名称。
     */
    void mkDir(String parentId, String name);

    /**
     * 删除多个文件。
     */
    void deleteFile(List<String> fileIds);

    /**
     * 文件重命名。
     */
    void rename(String fileId, String name);

    /**
     * 移动文件。
     */
    void move(List<String> fileIds, String targetId);

    /**
     * 复制文件。
     */
    void copy(List<String> fileIds, String targetId);

    /**
     * 列出父目录下所有的文件。
     */
    void list(String parentId, CubeCallback<List<FileInfo>> callback);

    /**
     * 根据文件名搜索。
     */
    void queryByName(String name, CubeCallback<List<FileInfo>> callback);

    /**
     * 根据文件 ID 列出所有多个文件。
     */
    void queryById(List<String> fileIds, CubeCallback<List<FileInfo>> callback);

    /**
     * 上传文件。
     */
    void upload(FileInfo fileInfo, String remoteId);

    /**
     * 暂停上传。
     */
    void pauseUpload(FileInfo fileInfo, String tmpPath);

    /**
     * 恢复上传。
     */
    void resumeUpload(FileInfo fileInfo, String localPath);

    /**
     * 取消上传。
     */
    void cancelUpload(FileInfo fileInfo);

    /**
     * 下载文件。
     */
    void download(FileInfo fileInfo);

    /**
     * 暂停下载。
     */
    void pauseDownload(FileInfo fileInfo);

    /**
     * 恢复下载。
     */
    void resumeDownload(FileInfo fileInfo);

    /**
     * 取消下载。
     */
    void cancelDownload(FileInfo fileInfo);
}
