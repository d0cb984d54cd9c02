/*
 * Runs sync requests off the caller's thread. start wraps its arguments in a SyncDataModel and
 * posts it to a handler bound to one dedicated HandlerThread, whose looper hands each model to
 * SyncDataWorker.syncData. Requests therefore run one at a time, in the order they were posted.
 */
package cube.data.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public class SyncDataTask {

    private volatile SyncDataHandler mSyncDataHandler;
    private static SyncDataTask mInstance = new SyncDataTask();
    private volatile Looper mLooper;

    /**
     * The thread is created and started only here, in the eager singleton, so it exists once the
     * class loads and is never recreated.
     */
    private SyncDataTask() {
        HandlerThread handlerThread = new HandlerThread("SyncDataThread", Process.THREAD_PRIORITY_URGENT_DISPLAY);
        handlerThread.start();
        mLooper = handlerThread.getLooper();
        //放到这个Looper上
        mSyncDataHandler = new SyncDataHandler(mLooper);
    }

    public static SyncDataTask getInstance() {
        return mInstance;
    }

    final class SyncDataHandler extends Handler {

        public SyncDataHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            SyncDataModel syncDataModel = (SyncDataModel) msg.obj;
            SyncDataWorker.getInstance().syncData(syncDataModel);
        }
    }

    /**
     * 发消息
     */
    private void sendMessage(SyncDataModel syncDataModel) {
        Message msg = mSyncDataHandler.obtainMessage();
        msg.obj = syncDataModel;
        mSyncDataHandler.sendMessage(msg);
    }

    /**
     * After the looper quits, messages already due are still handled but later posts are refused;
     * since the thread is never rebuilt, start then has no effect.
     */
    public void quitSafely() {
        mLooper.quitSafely();
    }

    /**
     * 开启同步任务
     * @param apiKey  标志
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param dataType 同步类型   HTTP或者TCP
     * @param isForceSync 是否强制同步(不管时间间隔直接请求接口)
     */
    public void start(String apiKey, long startTime, long endTime, SyncDataType dataType, boolean isForceSync) {
        SyncDataModel syncDataModel = new SyncDataModel(apiKey, startTime, endTime, dataType, isForceSync);
        sendMessage(syncDataModel);
    }

}
