/*
 * Keeps one process-wide Room database whose file name is derived from the stored cube id, so each
 * user gets a separate database file. getInstance builds it lazily and refuses to build it before
 * a cube id is stored, and updateDB swaps in a handle for the current id. BaseRoomDatabase_Impl
 * supplies the abstract DAO getters.
 */
package cube.data.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;
import android.text.TextUtils;

import cube.core.SpUtil;
import cube.data.db.dao.ApiLogDao;
import cube.data.db.dao.FileDao;
import cube.data.db.dao.MessageDao;
import cube.data.db.dao.RecentSessionDao;
import cube.data.model.db.ApiLog;
import cube.data.model.db.Message;
import cube.data.model.db.RecentSession;
import cube.service.CubeEngine;
import cube.service.file.model.FileInfo;

@Database(entities = {ApiLog.class, FileInfo.class, Message.class, RecentSession.class}, version = 1, exportSchema = true)
public abstract class BaseRoomDatabase extends RoomDatabase {
    private static volatile BaseRoomDatabase INSTANCE;
    private static boolean isInit = false;

    // Runs for every instance, including the one Room.databaseBuilder creates, and stores the
    // derived database name for the current cube id.
    protected BaseRoomDatabase() {
        SpUtil.setDatabaseName(DatabaseConfig.getDataBaseName(SpUtil.getCubeId()));
    }

    // Uses double-checked locking: INSTANCE is volatile, so a thread that reads it as non-null
    // also sees the fully built database, and the second null test stops two threads from both
    // building one.
    public static BaseRoomDatabase getInstance() {
        if (INSTANCE == null) {
            synchronized (BaseRoomDatabase.class) {
                if (INSTANCE == null) {
                    initInstance();
                }
            }
        }
        return INSTANCE;
    }

    // Builds a new handle for whatever cube id is stored now and then closes the current one, so a
    // user switch opens the file named for that id.
    public synchronized void updateDB() {
        synchronized (BaseRoomDatabase.class) {
            initInstance();
        }
        close();
    }

    // Throws RuntimeException when the stored cube id is null or empty; otherwise it replaces
    // INSTANCE with a database named for that id. isInit is only set here and is not cleared
    // anywhere in this class.
    private static void initInstance() {
        String cubeId = SpUtil.getCubeId();
        if (TextUtils.isEmpty(cubeId)) {
            throw new RuntimeException("初始化数据库失败，请先进行用户信息初始化！");
        }
        Context context = CubeEngine.getInstance().getContext();
        String dataBaseName = DatabaseConfig.getDataBaseName(cubeId);
        INSTANCE = Room.databaseBuilder(context, BaseRoomDatabase.class, dataBaseName)
                .build();
        isInit = true;
    }

    public static boolean isInit() {
        return isInit;
    }

    public abstract MessageDao getMessageDao();

    public abstract ApiLogDao getApiLogDao();

    public abstract FileDao getFileDao();

    public abstract RecentSessionDao getRecentSessionDao();
}
