package cube.data.db;

import cube.data.db.dao.ApiLogDao;
import cube.data.db.dao.FileDao;
import cube.data.db.dao.MessageDao;
import cube.data.db.dao.RecentSessionDao;

/**
 * Single access point to the DAOs of the current user's database. Each call goes through
 * BaseRoomDatabase.getInstance(), so after a user switch (updateDB) callers get the new file's
 * DAOs; a DAO kept across that switch still points at the closed database.
 */
public class RoomDatabaseFactory {

    public static ApiLogDao getApiLogDao() {
        return BaseRoomDatabase.getInstance().getApiLogDao();
    }

    public static MessageDao getMessageDao() {
        return BaseRoomDatabase.getInstance().getMessageDao();
    }

    public static FileDao getFileDao() {
        return BaseRoomDatabase.getInstance().getFileDao();
    }

    public static RecentSessionDao getRecentSessionDao() {
        return BaseRoomDatabase.getInstance().getRecentSessionDao();
    }
}
