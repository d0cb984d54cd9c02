/*
 * Decides whether a sync request runs and which transport performs it. Offline-message requests
 * run at once when forced; otherwise they run only if the ApiLog row for their key is missing or
 * older than SPACE_TIMESTAMP. The HTTP path writes that row back through saveApiLog when it
 * finishes, which throttles the next unforced request.
 */
package cube.data.sync;

import cube.core.Logger2;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.ApiLog;

public class SyncDataWorker {

    //60秒更新一次
    private final static long SPACE_TIMESTAMP = 60 * 1000;
    private static SyncDataWorker instance = new SyncDataWorker();

    public static SyncDataWorker getInstance() {
        return instance;
    }

    private SyncDataWorker() {

    }

    /**
     * 开始同步数据任务
     */
    public synchronized void syncData(SyncDataModel syncDataModel) {
        Logger2.log("同步数据的Model：" + syncDataModel);
        // Requests with any other key are logged and then ignored.
        if (syncDataModel.isSyncOfflineMessage()) {
            //同步离线消息
            if (syncDataModel.isForceSync) {
                syncOfflineMessage(syncDataModel);
            } else {
                if (isNeedSyncData(syncDataModel.apiKey)) {
                    syncOfflineMessage(syncDataModel);
                }
            }
        }
    }

    /**
     * 是否需要同步(根据时间限制)
     * @param apiKey api标志
     */
    private boolean isNeedSyncData(String apiKey) {
        ApiLog apiLog = RoomDatabaseFactory.getApiLogDao().queryApiLog(apiKey);
        //没有请求过Api，则需要同步
        if (apiLog == null) {
            return true;
        }
        //上次的相应时间
        long lastResponseTimestamp = apiLog.lastResponseTimestamp;
        // The comparison is strict. With a last response at 1,000,000 ms, a call at 1,060,000
        // skips the sync and one at 1,060,001 runs it.
        if (System.currentTimeMillis() - lastResponseTimestamp > SPACE_TIMESTAMP ) {
            return true;
        }
        return false;
    }

    /**
     * 保存同步的标志
     */
    public void saveApiLog(String apiKey) {
        ApiLog apiLog = new ApiLog();
        apiLog.apiKey = apiKey;
        apiLog.lastResponseTimestamp = System.currentTimeMillis();
        RoomDatabaseFactory.getApiLogDao().saveOrUpdate(apiLog);
    }

    /**
     * 同步离线消息
     */
    private void syncOfflineMessage(SyncDataModel syncDataModel) {
        // Any dataType other than Tcp, including null, takes the HTTP path.
        if (syncDataModel.dataType == SyncDataType.Tcp) {
            //走tcp
            SyncMessageTcp.getInstance().syncMessage(null, syncDataModel.startTime, syncDataModel.endTime);
        } else {
            //走http
            SyncMessageHttp.getInstance().syncMessageHttp(syncDataModel.startTime, syncDataModel.endTime);
        }
    }


}
