/*
 * Carries one sync request (a key, a time window, the transport and a force flag) from
 * SyncDataTask, through its handler thread, to SyncDataWorker.
 */
package cube.data.sync;

import java.io.Serializable;

public class SyncDataModel implements Serializable {

    public String apiKey;
    public long startTime;
    public long endTime;
    public SyncDataType dataType;
    public boolean isForceSync = false;

    public SyncDataModel(String apiKey, long startTime, long endTime, SyncDataType dataType, boolean isForceSync) {
        this.apiKey = apiKey;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dataType = dataType;
        this.isForceSync = isForceSync;
    }

    @Override
    public String toString() {
        return "SyncDataModel{" +
                "apiKey='" + apiKey + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", dataType=" + dataType +
                ", isForceSync=" + isForceSync +
                '}';
    }

    /**
     * 是否是同步离线消息
     */
    public boolean isSyncOfflineMessage() {
        // apiKey must be non-null or this throws NullPointerException; only the offline-message
        // key makes SyncDataWorker do anything.
        return apiKey.equals(SyncDataApiKey.OFFLINE_MESSAGE);
    }


}
