/*
 * Wraps an OkHttp response body so that reading it reports download progress to ProgressListener
 * objects on the main thread. source() wraps the delegate's source in a CountingSource once and
 * caches the buffered result, so every consumer reads through the same counter. Each read adds the
 * bytes returned and posts onStart on the first read. It throttles onProgress by mRefreshTime and
 * posts onSuccess when the count reaches the content length or the stream ends. A failed read
 * posts onError and rethrows.
 */
package cube.data.progress.body;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import cube.core.MainThreadExecutor;
import cube.data.progress.ProgressListener;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * 下载进度的ResponseBody
 */

public class ProgressResponseBody extends ResponseBody {

    private ResponseBody mDelegate;
    private ProgressListener[] mListeners;

    // 刷新间隔时间
    private int mRefreshTime;

    private BufferedSource mBufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, List<ProgressListener> listeners, int refreshTime) {
        mDelegate = responseBody;
        mListeners = listeners.toArray(new ProgressListener[listeners.size()]);
        mRefreshTime = refreshTime;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public long contentLength() {
        return mDelegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (mBufferedSource == null) {
            // Created only on the first call; a new wrapper per call would restart the counters at
            // zero.
            mBufferedSource = Okio.buffer(new CountingSource(mDelegate.source()));
        }
        return mBufferedSource;
    }


    public final class CountingSource extends ForwardingSource {
        // 当前读取字节数
        private long processed;
        // 总字节长度，避免多次调用contentLength()方法
        private long total;

        private long lastRefreshTime;  //最后一次刷新的时间

        /**
         * Read and set only inside posted runnables, so after a success runnable has run, any
         * later queued report returns without calling listeners.
         */
        private boolean isExecuted;


        public CountingSource(Source source) {
            super(source);
        }

        @Override
        public long read(@NonNull Buffer sink, long byteCount) throws IOException {
            long bytesRead = 0;

            try {
                bytesRead = super.read(sink, byteCount);
            } catch (IOException e) {
                e.printStackTrace();

                onError(e);

                throw e;
            }

            //总字节长度
            if (total == 0) {
                // Before the first read total is 0, so onStart is posted once and the length is
                // cached; an unknown length caches -1.
                onStart();

                //获取contentLength()
                total = contentLength();
            }

            // 增加当前读取的字节数，如果读取完成了bytesRead会返回-1
            processed += bytesRead != -1 ? bytesRead : 0;

            if (mListeners != null) {
                // As with uploads, lastRefreshTime starts at 0, so the first read normally counts
                // as a refresh.
                long curTime = SystemClock.elapsedRealtime();

                // 当前时间与最后刷新时间相隔大于等于刷新间隔时
                final boolean isRefresh = curTime - lastRefreshTime >= mRefreshTime;
                //读取完成了
                final boolean doneFlag = bytesRead == -1;
                // 当前字节读完时
                final boolean isFinish = processed == total;

                //每个刷新间隔或者读完时，回调一次进度
                if (isRefresh || doneFlag || isFinish) {

                    lastRefreshTime = curTime;

                    // When total is -1, end of stream is the only finish signal, because processed
                    // never equals a negative total. Example: reads of 300, 200 and then -1 post
                    // success on the third read. With total 500, the 200-byte read already
                    // finishes, and the runnable posted for the later -1 read returns on
                    // isExecuted.
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            // 如果下载完成，不重复回调，即结束条件
                            // isFinish == true 结束条件 ，
                            // isExecuted == true 已结束
                            if (isExecuted) {
                                return;
                            }

                            for (ProgressListener progressListener : mListeners) {
                                if (isFinish || doneFlag) {
                                    // 下载成功
                                    progressListener.onSuccess();

                                    isExecuted = true;
                                } else {
                                    // 下载中
                                    progressListener.onProgress(processed, total);
                                }
                            }
                        }
                    });
                }
            }

            // -1 at end of stream is passed back unchanged, which is why the count above adds 0
            // for it.
            return bytesRead;
        }
    }

    private void onStart() {
        if (mListeners == null || mListeners.length <= 0) {
            return;
        }

        // 回主线程
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (ProgressListener progressListener : mListeners) {
                    progressListener.onStart();
                }
            }
        });
    }

    /**
     * 返回异常回调操作
     */
    private void onError(final IOException e) {
        if (mListeners == null || mListeners.length <= 0) {
            return;
        }

        // 回主线程
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (ProgressListener progressListener : mListeners) {
                    progressListener.onError(e);
                }
            }
        });
    }

}
