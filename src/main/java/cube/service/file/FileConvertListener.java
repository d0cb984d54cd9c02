package cube.service.file;

import cube.service.common.model.CubeError;
import cube.service.whiteboard.model.WhiteboardFile;

/**
 * 文件转换监听器。
 */
public interface FileConvertListener {

    /**
     * 文件转换成功回调
     */
    void onSucceed(WhiteboardFile file);

    /**
     * 文件转换失败回调
     */
    void onFailed(CubeError error);
}
