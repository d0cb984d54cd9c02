/*
 * Lazily builds one Database2 from the engine's context using the holder idiom, then hands it to
 * the DAOs. Each DAO copies the database when its singleton is constructed. For that reason
 * updateDB must push a replacement to all three DAOs, or they would keep querying the previous
 * one.
 */
package cube.data.db.old;

import cube.core.Database2;
import cube.core.DatabaseCreator;
import cube.service.CubeEngine;

public class DatabaseHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private Database2 db;


    private DatabaseHelper() {
        Database2.Builder builder = new Database2.Builder();
        builder.setContext(CubeEngine.getInstance().getContext());
        db = DatabaseCreator.create(builder);
    }

    public static DatabaseHelper getInstance() {
        return DatabaseHelperHolder.INSTANCE;
    }

    static class DatabaseHelperHolder {
        private DatabaseHelperHolder() {
        }

        private static final DatabaseHelper INSTANCE = new DatabaseHelper();
    }

    public Database2 getDB() {
        return db;
    }

    public void updateDB(Database2 db) {
        this.db = db;

        //修改对应的Dao操作的DB
        DatabaseFactory.getMessageDao().updateDB(db);
        DatabaseFactory.getApiLogDao().updateDB(db);
        DatabaseFactory.getFileDao().updateDB(db);
    }
}
