/*
 * Response payload that wraps a single FileInfo.
 */
package cube.data.model.reponse;

import cube.data.model.common.BaseData;
import cube.service.file.model.FileInfo;

public class FileInfoData extends BaseData {
    public FileInfo fileInfo;
}
