/*
 * Declares the Room operations on FileInfo rows: replacing inserts, deletes for one or many rows,
 * lookups by one id, by a list of ids or by a name pattern, and one concrete helper that deletes
 * by id.
 */
package cube.data.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import cube.service.file.model.FileInfo;

import java.util.List;

@Dao
public abstract class FileDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void saveOrUpdate(FileInfo fileInfo);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void saveOrUpdate(List<FileInfo> fileInfo);

    @Delete
    public abstract void delete(FileInfo fileInfo);

    @Delete
    public abstract void delete(List<FileInfo> fileInfo);

    @Query("SELECT * FROM FileInfo WHERE fileId = :fileId")
    public abstract FileInfo queryFileInfo(String fileId);

    @Query("select * from fileinfo where fileId in (:fileIds)")
    public abstract List<FileInfo> queryFileById(List<String> fileIds);

    /**
     * The caller supplies any % or _ wildcards in keyword; without them this is a whole-name
     * match.
     */
    @Query("SELECT * FROM FileInfo WHERE name LIKE :keyword")
    public abstract List<FileInfo> queryFileByKey(String keyword);

    /**
     * Reads the matching rows first and then deletes them as two separate calls. Ids with no row
     * are simply skipped, and a row added between the two calls is not removed.
     */
    public void deleteFileById(List<String> fileIds){
        List<FileInfo> fileInfos = queryFileById(fileIds);
        delete(fileInfos);
    }
}
