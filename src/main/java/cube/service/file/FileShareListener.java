package cube.service.file;

import cube.service.common.model.CubeError;
import cube.service.file.model.FileInfo;

/**
 * Callback for a share request. Success also receives the share link.
 */
public interface FileShareListener {

    /**
     * 文件分享成功回调
     * @param fileInfo 文件
     */
    void onShareSucceed(FileInfo fileInfo, String shareUrl);

    /**
     * 文件分享失败回调
     * @param error
     */
    void onShareFailed(CubeError error);
}
