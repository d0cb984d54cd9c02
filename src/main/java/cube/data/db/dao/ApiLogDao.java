package cube.data.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import cube.data.model.db.ApiLog;

/**
 * One row per apiKey, holding when that sync was last requested and answered.
 */
@Dao
public abstract class ApiLogDao {

    /**
     * Throws when a row with the same apiKey is already stored; saveOrUpdate replaces it instead.
     */
    @Insert
    public abstract void save(ApiLog apiLog);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void saveOrUpdate(ApiLog apiLog);

    @Delete
    public abstract void delete(ApiLog apiLog);

    @Update
    public abstract void update(ApiLog apiLog);

    /**
     * Null when no row has this apiKey.
     */
    @Query("SELECT * FROM ApiLog WHERE apiKey = :apiKey")
    public abstract ApiLog queryApiLog(String apiKey);
}
