/*
 * Singleton data access for FileInfo rows, looked up by the sn string as primary key; updateDB
 * swaps the Database2 that queries run against.
 */
package cube.data.db.old;

import cube.core.Database2;
import cube.service.file.model.FileInfo;

public class FileDao extends BaseDao {

    private static final FileDao INSTANCE = new FileDao();

    private FileDao() {
    }

    public static FileDao getInstance() {
        return INSTANCE;
    }

    public void updateDB(Database2 db){
        this.db = db;
    }

    public FileInfo queryFileInfo(String sn) {
        return db.findById(FileInfo.class, sn);
    }
}
