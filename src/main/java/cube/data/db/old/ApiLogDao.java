/*
 * Singleton data access for ApiLog rows keyed by apiKey; updateDB points the shared instance at a
 * new Database2, and later lookups use that database.
 */
package cube.data.db.old;

import cube.core.Database2;
import cube.data.model.db.ApiLog;

public class ApiLogDao extends BaseDao {
    private static final ApiLogDao INSTANCE = new ApiLogDao();

    private ApiLogDao() {
    }

    public static ApiLogDao getInstance() {
        return INSTANCE;
    }

    public void updateDB(Database2 db) {
        this.db = db;
    }

    public ApiLog queryApiLog(String apiKey) {
        return findById(ApiLog.class, apiKey);
    }
}
