/*
 * Response payload holding one page of file records and the paging numbers that describe it.
 */
package cube.data.model.reponse;

import cube.data.model.common.BaseData;
import cube.service.file.model.FileInfo;

import java.util.List;

public class FileInfoListData extends BaseData {

    public Page page;
    public List<FileInfo> fileInfos;

    /**
     * Page holds offset, limit and total as ints, as received.
     */
    public static class Page {
        public int offset;
        public int limit;
        public int total;
    }
}
