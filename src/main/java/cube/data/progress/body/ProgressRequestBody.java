/*
 * Wraps an OkHttp request body so that writing it out reports upload progress to ProgressListener
 * objects on the main thread. writeTo sends the delegate's bytes through a CountingSink. That sink
 * counts each chunk, posts onStart on the first chunk and posts throttled onProgress calls while
 * writing. It posts onSuccess once the count reaches the content length. When the length is
 * unknown, success is posted after the final flush instead; an IOException from the delegate posts
 * onError and is rethrown.
 */
package cube.data.progress.body;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import cube.core.MainThreadExecutor;
import cube.data.progress.ProgressListener;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * 上传进度的RequestBody
 */
public class ProgressRequestBody extends RequestBody {

    private RequestBody mDelegate;
    /**
     * Copied from the constructor's list into an array, so the list must not be null; an empty
     * array just makes every listener loop do nothing.
     */
    private ProgressListener[] mListeners;

    // 刷新间隔时间
    private int mRefreshTime;

    private BufferedSink mBufferedSink;

    public ProgressRequestBody(RequestBody delegate, List<ProgressListener> listeners, int refreshTime) {
        this.mDelegate = delegate;
        this.mListeners = listeners.toArray(new ProgressListener[listeners.size()]);
        this.mRefreshTime = refreshTime;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public long contentLength() {
        try {
            return mDelegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // -1 marks the length as unknown for CountingSink; it is also returned when the delegate
        // throws, and the upload then reports success through finishUnknownLength.
        return -1;
    }


    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        // 包装成具有进度的 BufferedSink
        CountingSink countingSink = new CountingSink(sink);
        // Rebuilt on every writeTo call, so a repeated write starts from a fresh CountingSink with
        // zero counters.
        mBufferedSink = Okio.buffer(countingSink);
        // 写入
        try {
            mDelegate.writeTo(mBufferedSink);

            // 必须调用flush，否则最后一部分数据可能不会被写入
            mBufferedSink.flush();
            // Acts only when the length is unknown; with a known length, write has already posted
            // success when processed reached total.
            countingSink.finishUnknownLength();
        } catch (IOException e) {
            e.printStackTrace();

            onError(e);

            throw e;
        }
    }

    public final class CountingSink extends ForwardingSink {
        // 当前写入字节数
        private long processed;
        // 总字节长度，避免多次调用contentLength()方法
        private long total;

        // 最后刷新时间
        private long lastRefreshTime;

        /**
         * Read and set only inside posted runnables on the main thread, so once a success runnable
         * has run, later queued reports from this sink return without calling listeners.
         */
        private boolean isExecuted;

        CountingSink(Sink delegate) {
            super(delegate);
        }

        // 长度未知时，写完后回调一次成功
        private void finishUnknownLength() {
            // total is -1 only after contentLength() reported an unknown length; a known total
            // leaves success to write.
            if (total >= 0) {
                return;
            }
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    if (isExecuted) {
                        return;
                    }
                    for (ProgressListener progressListener : mListeners) {
                        progressListener.onSuccess();
                    }
                    isExecuted = true;
                }
            });
        }

        @Override
        public void write(@NonNull Buffer source, long byteCount) throws IOException {
            try {
                super.write(source, byteCount);
            } catch (IOException e) {
                // 上传文件错误 抛出
                e.printStackTrace();

                throw e;
            }
            //总字节长度
            if (total == 0) {
                // total is still 0 only before the first chunk, so onStart is posted here once and
                // the length is then cached.
                onStart();

                //获取contentLength()
                total = contentLength();
            }

            // 当前写入字节数
            processed += byteCount;

            // lastRefreshTime starts at 0, so the first chunk normally counts as a refresh; with
            // mRefreshTime 500, writes at 1000 and 1300 ms give one report, and the next is due
            // from 1500 ms.
            long curTime = SystemClock.elapsedRealtime();

            // 当前时间与最后刷新时间相隔大于等于刷新间隔时
            final boolean isRefresh = curTime - lastRefreshTime >= mRefreshTime;
            // 当前字节写完时
            final boolean isFinish = processed == total;

            //每个刷新间隔或者写完完成时，回调一次进度
            if (isRefresh || isFinish) {

                lastRefreshTime = curTime;

                // Example: total 1000 written as 400, 400 and 200 bytes gives processed 400, 800
                // and 1000; only the third write sets isFinish, whatever the interval. With total
                // -1, isFinish is never true.
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        // 如果上传完成，不重复回调，即结束条件
                        // isFinish == true 结束条件 ，
                        // isExecuted == true 已结束
                        if (isExecuted) {
                            return;
                        }

                        for (ProgressListener progressListener : mListeners) {

                            // processed and total are read when the runnable runs, so a progress
                            // report can already include chunks written after it was posted.
                            if (isFinish) {
                                // 上传成功
                                progressListener.onSuccess();

                                isExecuted = true;
                            } else {
                                // 上传中
                                progressListener.onProgress(processed, total);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 开始上传
     */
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
