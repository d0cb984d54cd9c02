package cube.utils.dutil.download;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import cube.core.Logger2;
import cube.core.ThreadPool;
import cube.data.api.ApiFactory;
import cube.service.file.model.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Downloads files by url into fileInfo.path (a directory) under fileInfo.name. The bytes go to a
 * ".download" file beside the target first; a paused download keeps it, and the next download of
 * the same file asks the server for the rest with a Range header (ApiFactory.downloadFile). Each
 * download is known by its url, which pause and cancel take.
 */
public class DownloadUtil {

    private static final String TAG = "DownloadUtil";

    private static final String PART_SUFFIX = ".download";

    /**
     * Milliseconds between two progress reports.
     */
    private static final long PROGRESS_INTERVAL = 200;

    /**
     * Download events. onStartDownload comes on the thread that started the download, the others
     * on a worker thread or on the HTTP callback thread.
     */
    public interface OnDownloadListener {

        void onStartDownload();

        void onDownloading(long downloadedSize, long totalSize);

        /**
         * The download stopped on pause(url); the bytes so far are kept for a later download.
         * totalSize is -1 when the server had not answered yet.
         */
        void onDownloadPause(long downloadedSize, long totalSize);

        /**
         * The download stopped on cancel(url); file is the partial file, which the listener
         * removes.
         */
        void onDownloadCancel(File file);

        void onDownloadSuccess(File file);

        void onDownloadFailed(Exception e);
    }

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    static class InstanceHolder {

        private static final DownloadUtil instance = new DownloadUtil();

        private InstanceHolder() {
        }
    }

    public static DownloadUtil getInstance() {
        return InstanceHolder.instance;
    }

    private DownloadUtil() {
    }

    /**
     * A second download of a url that is still running is ignored.
     */
    public void download(FileInfo fileInfo, final OnDownloadListener listener) {
        final String url = fileInfo.url;
        File dir = new File(fileInfo.path);
        final Task task = new Task(url, new File(dir, fileInfo.name),
                new File(dir, fileInfo.name + PART_SUFFIX), listener);
        if (null != tasks.putIfAbsent(url, task)) {
            Logger2.debug(TAG, "already downloading " + url);
            return;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            finish(task);
            listener.onDownloadFailed(new IOException("cannot create " + dir.getPath()));
            return;
        }

        final long position = task.part.exists() ? task.part.length() : 0;
        listener.onStartDownload();
        ApiFactory.getInstance().downloadFile(url, position, new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull final Response<ResponseBody> response) {
                final ResponseBody body = response.body();
                if (!response.isSuccessful() || null == body) {
                    finish(task);
                    listener.onDownloadFailed(new IOException("HTTP " + response.code() + " " + response.message()));
                    return;
                }
                // 206 carries the rest after position; any other success carries the whole file.
                final long start = response.code() == 206 ? position : 0;
                ThreadPool.execute2(new Runnable() {
                    @Override
                    public void run() {
                        write(task, start, body);
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                finish(task);
                if (task.canceled) {
                    listener.onDownloadCancel(task.part);
                } else if (task.paused) {
                    listener.onDownloadPause(position, -1);
                } else {
                    listener.onDownloadFailed(t instanceof Exception ? (Exception) t : new Exception(t));
                }
            }
        });
    }

    /**
     * Stops the download of url and keeps what has arrived. Unknown urls are ignored.
     */
    public void pause(String url) {
        Task task = tasks.get(url);
        if (null != task) {
            task.paused = true;
            ApiFactory.getInstance().cancel(url);
        }
    }

    /**
     * Stops the download of url; the listener gets the partial file. Unknown urls are ignored.
     */
    public void cancel(String url) {
        Task task = tasks.get(url);
        if (null != task) {
            task.canceled = true;
            ApiFactory.getInstance().cancel(url);
        }
    }

    private void write(Task task, long start, ResponseBody body) {
        long length = body.contentLength();
        long total = length >= 0 ? start + length : -1;
        long downloaded = start;
        long lastReport = 0;
        try (InputStream in = body.byteStream();
             OutputStream out = new FileOutputStream(task.part, start > 0)) {
            byte[] buffer = new byte[8192];
            int count;
            while (!task.paused && !task.canceled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                downloaded += count;
                long now = SystemClock.elapsedRealtime();
                if (now - lastReport >= PROGRESS_INTERVAL) {
                    lastReport = now;
                    task.listener.onDownloading(downloaded, total);
                }
            }
        } catch (IOException e) {
            // Pausing or cancelling closes the stream under the reader; that is not a failure.
            if (!task.paused && !task.canceled) {
                finish(task);
                task.listener.onDownloadFailed(e);
                return;
            }
        }

        finish(task);
        if (task.canceled) {
            task.listener.onDownloadCancel(task.part);
        } else if (task.paused) {
            task.listener.onDownloadPause(downloaded, total);
        } else if ((task.target.exists() && !task.target.delete()) || !task.part.renameTo(task.target)) {
            task.listener.onDownloadFailed(new IOException("cannot write " + task.target.getPath()));
        } else {
            task.listener.onDownloading(downloaded, downloaded);
            task.listener.onDownloadSuccess(task.target);
        }
    }

    /**
     * Forgets the task and its HTTP call, so the url can be downloaded again.
     */
    private void finish(Task task) {
        tasks.remove(task.url, task);
        ApiFactory.getInstance().removeCall(task.url);
    }

    private static class Task {

        final String url;

        final File target;

        final File part;

        final OnDownloadListener listener;

        volatile boolean paused;

        volatile boolean canceled;

        Task(String url, File target, File part, OnDownloadListener listener) {
            this.url = url;
            this.target = target;
            this.part = part;
            this.listener = listener;
        }
    }
}
