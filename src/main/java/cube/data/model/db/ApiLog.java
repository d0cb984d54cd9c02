/*
 * Room entity recording, per API key, a hash value and the last request and response timestamps.
 * Room builds rows through the public no-argument constructor. The two @Ignore constructors are
 * for application code, and the shorter one leaves both timestamps at 0.
 */
package cube.data.model.db;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.io.Serializable;

@Entity
public class ApiLog implements Serializable {
    /**
     * Primary key: there is at most one row per apiKey, and it is the row that
     * ApiLogDao.queryApiLog fetches.
     */
    @NonNull
    @PrimaryKey
    public String apiKey;

    public String hashCode;

    public long lastRequestTimestamp;

    public long lastResponseTimestamp;

    public ApiLog() {
    }

    @Ignore
    public ApiLog(@NonNull String apiKey, String hashCode) {
        this.apiKey = apiKey;
        this.hashCode = hashCode;
    }

    @Ignore
    public ApiLog(@NonNull String apiKey, String hashCode, long lastRequestTimestamp,
                  long lastResponseTimestamp) {
        this.apiKey = apiKey;
        this.hashCode = hashCode;
        this.lastRequestTimestamp = lastRequestTimestamp;
        this.lastResponseTimestamp = lastResponseTimestamp;
    }

    @Override
    public String toString() {
        return "ApiLog{" +
                "apiKey='" + apiKey + '\'' +
                ", hashCode='" + hashCode + '\'' +
                ", lastRequestTimestamp=" + lastRequestTimestamp +
                ", lastResponseTimestamp=" + lastResponseTimestamp +
                '}';
    }
}
