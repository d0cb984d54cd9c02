/*
 * Callbacks for one file operation: start, progress as complete of total, completion, or failure
 * with a CubeError; Serializable so implementers can be serialized.
 */
package cube.service.file;

import cube.service.common.model.CubeError;
import cube.service.file.model.FileInfo;

import java.io.Serializable;

/**
 * 文件状态变化监听。
 */
public interface FileStatusListener extends Serializable {

    void onStarted(FileInfo fileInfo);

    /**
     * 进度
     * @param fileInfo
     */
    void onProgress(FileInfo fileInfo, long complete, long total);

    void onCompleted(FileInfo fileInfo);

    void onFileStatusFailed(CubeError error);
}
