package cube.service.file;

import cube.service.common.model.CubeError;
import cube.service.file.model.FileInfo;

/**
 * 文件保存监听器。
 */
public interface FileSaveListener {

    /**
     * 保存成功回调
     * @param sourceFileInfo 源文件
     * @param newFileInfo 新文件
     */
    void onSaveSucceed(FileInfo sourceFileInfo, FileInfo newFileInfo);

    /**
     * 保存失败回调
     */
    void onSaveFailed(CubeError error);
}
