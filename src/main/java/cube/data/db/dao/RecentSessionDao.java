/*
 * Declares the Room operations on RecentSession rows: plain, replacing and updating writes, a
 * delete, a full listing and three lookups by id, by id list or by time window.
 */
package cube.data.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import cube.data.model.db.RecentSession;

import java.util.List;

@Dao
public abstract class RecentSessionDao {

    /**
     * Uses Room's default ABORT strategy, so saving a row whose key already exists throws;
     * saveOrUpdate replaces it instead.
     */
    @Insert
    public abstract void save(RecentSession recentSession);

    @Update
    public abstract void update(RecentSession recentSession);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void saveOrUpdate(RecentSession recentSession);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void saveOrUpdate(List<RecentSession> recentSessions);

    @Delete
    public abstract void delete(RecentSession recentSession);

    /**
     * Rows with a higher topTime come first; rows with equal topTime are ordered newest time
     * first.
     */
    @Query("SELECT * FROM RecentSession order by topTime desc,time desc")
    public abstract List<RecentSession> findAll();

    @Query("SELECT * FROM RecentSession WHERE sessionId = :sessionId")
    public abstract RecentSession queryRecentSession(String sessionId);

    /**
     * The window is open at startTime and closed at endTime: with start 100 and end 200, a row at
     * 200 is included and one at 100 is not.
     */
    @Query("select * from RecentSession where time > :startTime and time <= :endTime order by time desc")
    public abstract List<RecentSession> queryRecentSession(long startTime,long endTime);

    /**
     * Ids without a row are skipped, and the result order is not fixed because the query has no
     * ORDER BY.
     */
    @Query("select * from RecentSession where sessionId in (:sessionIds)")
    public abstract List<RecentSession> queryRecentSession(List<String> sessionIds);
}
