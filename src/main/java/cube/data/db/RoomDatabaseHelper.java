/*
 * Reports whether the database name configured for a given id differs from the name SpUtil holds,
 * and forwards database updates through one eagerly created shared instance.
 */
package cube.data.db;

import cube.core.SpUtil;

public class RoomDatabaseHelper {
    private static RoomDatabaseHelper INSTANCE = new RoomDatabaseHelper();
    private RoomDatabaseHelper(){}

    public static RoomDatabaseHelper getInstance(){
        return INSTANCE;
    }

    public boolean isDBChanged(String cubeId){
        // Returns false before BaseRoomDatabase is initialised, so callers see no change until a
        // database exists.
        return BaseRoomDatabase.isInit() && !DatabaseConfig.getDataBaseName(cubeId).equals(SpUtil.getDatabaseName());
    }

    public void updateDB(){
        BaseRoomDatabase.getInstance().updateDB();
    }
}
