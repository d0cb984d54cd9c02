package cube.data.db;

/**
 * Each cube id has its own database file, so one user never reads another user's rows.
 */
public class DatabaseConfig {

    public static String getDataBaseName(String cubeId) {
        return "cube_" + cubeId + ".db";
    }
}
