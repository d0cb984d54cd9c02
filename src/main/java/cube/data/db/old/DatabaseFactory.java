/*
 * Static access point that returns the shared singleton instance of each DAO: API log, message and
 * file.
 */
package cube.data.db.old;

public class DatabaseFactory {

    public static ApiLogDao getApiLogDao() {
        return ApiLogDao.getInstance();
    }

    public static MessageDao getMessageDao() {
        return MessageDao.getInstance();
    }

    public static FileDao getFileDao() {
        return FileDao.getInstance();
    }
}
