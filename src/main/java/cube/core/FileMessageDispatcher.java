/*
 * Schedules file-message uploads and downloads so that at most maxConcurrent of each run at once,
 * handing every transfer to FileTransferManager. dispatchUpload and dispatchDownload add a message
 * to a concurrent queue and, if no drain task is running for that direction, start one on
 * TaskExecutor. The drain task polls the queue and starts one worker per message while that
 * direction's counter is below the limit. Each worker sets the message's file status, runs the
 * transfer, then decrements the counter under the dispatcher's monitor. The volatile flags guard
 * against starting a second drain task for a direction, and pause, resume and cancel go straight
 * to FileTransferManager without touching the queues.
 */
package cube.core;

import cube.service.message.FileMessageStatus;
import cube.service.message.model.FileMessage;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 文件消息调度器
 */
public class FileMessageDispatcher implements FileSender {

    /**
     * Limit per direction: with 6, a seventh queued upload waits in the queue until one of the six
     * running workers finishes and decrements uploadCount.
     */
    private int maxConcurrent = 6;

    /**
     * Number of running upload workers; read and changed only while holding the dispatcher's
     * monitor, as is downloadCount.
     */
    private int uploadCount;

    private int downloadCount;

    /**
     * True while an upload drain task exists; volatile so the unsynchronized first check in
     * dispatchUpload sees a value set on another thread.
     */
    private volatile boolean uploading;

    private volatile boolean downloading;

    private ConcurrentLinkedQueue<FileMessage> uploadQueue = new ConcurrentLinkedQueue<>();

    private ConcurrentLinkedQueue<FileMessage> downloadQueue = new ConcurrentLinkedQueue<>();

    private FileMessageDispatcher() {

    }

    /**
     * Claims the upload flag for a replacement drain task under the monitor; returns false when a
     * dispatch call already set it, so only one of them starts a task.
     */
    private synchronized boolean restartUpload() {
        if (uploading) {
            return false;
        }
        uploading = true;
        return true;
    }

    private synchronized boolean restartDownload() {
        if (downloading) {
            return false;
        }
        downloading = true;
        return true;
    }

    /**
     * The holder class is initialized on first call, so the single instance is created lazily and
     * exactly once by JVM class initialization, even with concurrent first calls.
     */
    public static FileMessageDispatcher getInstance() {
        return FileMessageDispatcher.InstanceHolder.instance;
    }

    static class InstanceHolder {
        private static FileMessageDispatcher instance = new FileMessageDispatcher();

        private InstanceHolder() {

        }
    }

    @Override
    public boolean dispatchUpload(FileMessage fileMessage) {
        Logger2.debug("dispatchUploadFile");
        // Queueing before checking the flag means a drain task that is ending sees this message
        // either in its loop or in its restart check.
        uploadQueue.offer(fileMessage);
        if (!uploading) {
            // Re-checked under the monitor so two callers that both saw false start only one drain
            // task.
            synchronized (this) {
                if (!uploading) {
                    uploading = true;
                    TaskExecutor.execute(new UploadTask());
                    Logger2.debug("startUploadTask");
                }
            }
        }
        return true;
    }

    @Override
    public boolean dispatchDownload(FileMessage fileMessage) {
        Logger2.debug("dispatchDownloadFile");
        downloadQueue.offer(fileMessage);
        if (!downloading) {
            synchronized (this) {
                if (!downloading) {
                    downloading = true;
                    TaskExecutor.execute(new DownloadTask());
                    Logger2.debug("startDownloadTask");
                }
            }
        }
        return true;
    }

    /**
     * Pause, resume and cancel skip the queues and counters; FileTransferManager looks up the
     * stored record and acts on it.
     */
    public void pauseUpload(FileMessage fileMessage) {
        FileTransferManager.getInstance().pauseUpload2(fileMessage);
    }

    public void resumeUpload(FileMessage fileMessage) {
        FileTransferManager.getInstance().resumeUpload2(fileMessage);
    }

    public void cancelUpload(FileMessage fileMessage) {
        FileTransferManager.getInstance().cancelUpload2(fileMessage);
    }

    public void pauseDownload(FileMessage fileMessage) {
        FileTransferManager.getInstance().pauseDownload2(fileMessage);
    }

    public void resumeDownload(FileMessage fileMessage) {
        FileTransferManager.getInstance().resumeDownload2(fileMessage);
    }

    public void cancelDownload(FileMessage fileMessage) {
        FileTransferManager.getInstance().cancelDownload2(fileMessage);
    }

    class UploadTask implements Runnable {

        @Override
        public void run() {
            uploading = true;
            // The loop ends only when the queue is empty; while all slots are taken it keeps
            // re-entering the monitor and re-checking until a worker's decrement frees one.
            while (!uploadQueue.isEmpty()) {
                synchronized (FileMessageDispatcher.this) {
                    if (uploadCount < maxConcurrent) {
                        FileMessage fileMessage = uploadQueue.poll();
                        Logger2.debug("uploadCount:" + uploadCount + " sn:" + fileMessage.getSerialNumber());
                        TaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                fileMessage.setFileStatus(FileMessageStatus.Uploading);
                                FileTransferManager.getInstance().upload2(fileMessage);
                                synchronized (FileMessageDispatcher.this) {
                                    uploadCount--;
                                }
                            }
                        });
                        // Incremented after submitting the worker, but the worker's decrement
                        // needs this same monitor, so it cannot run before this increment.
                        uploadCount++;
                    }
                }
            }
            uploading = false;
            // A message queued while the flag was still set is drained by a new task.
            if (!uploadQueue.isEmpty() && restartUpload()) {
                TaskExecutor.execute(new UploadTask());
            }
        }
    }

    class DownloadTask implements Runnable {

        @Override
        public void run() {
            downloading = true;
            while (!downloadQueue.isEmpty()) {
                synchronized (FileMessageDispatcher.this) {
                    if (downloadCount < maxConcurrent) {
                        FileMessage fileMessage = downloadQueue.poll();
                        Logger2.debug("downloadCount:" + downloadCount + " sn:" + fileMessage.getSerialNumber());
                        TaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                fileMessage.setFileStatus(FileMessageStatus.Downloading);
                                FileTransferManager.getInstance().download2(fileMessage);
                                synchronized (FileMessageDispatcher.this) {
                                    downloadCount--;
                                }
                            }
                        });
                        downloadCount++;
                    }
                }
            }
            // Same hand-off as for uploads, using restartDownload to claim the flag.
            downloading = false;
            if (!downloadQueue.isEmpty() && restartDownload()) {
                TaskExecutor.execute(new DownloadTask());
            }
        }
    }

}
