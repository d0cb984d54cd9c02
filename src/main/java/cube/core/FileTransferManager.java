/*
 * Bridges file messages and the file manager service: upload2 and download2 turn a FileMessage
 * into a FileInfo, remember both under the message's serial number and start the transfer. The
 * file manager then reports progress, pause, resume, completion, cancel and failure through the
 * FileManagerListener methods, which find the message by that serial number in uploadMessages or
 * downloadMessages and return early for any they do not hold. Those callbacks update the message,
 * save or re-enqueue it through the message service, and fan out to its MessageListeners. Pause,
 * resume and cancel first read the stored FileInfo from the Room database through queryFiles, then
 * call the file manager service.
 */
package cube.core;

import android.util.LongSparseArray;

import cube.data.db.RoomDatabaseFactory;
import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.file.FileManagerListener;
import cube.service.file.model.FileInfo;
import cube.service.message.FileMessageStatus;
import cube.service.message.MessageListener;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;
import cube.service.message.model.FileMessage;
import cube.service.message.model.ImageMessage;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.VideoClipMessage;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class FileTransferManager implements FileManagerListener {

    /**
     * Storage endpoint base; setLicense replaces it with https plus the license's storage host, so
     * neither this scheme nor this port is kept.
     */
    private String serverUrl = "http://203.0.113.10:6011";

    /**
     * Keyed by message serial number; the same value is FileInfo.sn, which is how listener
     * callbacks map a transfer back to its message.
     */
    private LongSparseArray<FileMessage> uploadMessages = new LongSparseArray<>();

    private LongSparseArray<FileMessage> downloadMessages = new LongSparseArray<>();

    /**
     * FileInfo built for each transfer, by serial number; uploadFileId reads the fileId it carries
     * later.
     */
    private LongSparseArray<FileInfo> fileInfos = new LongSparseArray<>();

    static class InstanceHolder {

        private static FileTransferManager instance = new FileTransferManager();

        private InstanceHolder() {
        }
    }

    public static FileTransferManager getInstance() {
        return InstanceHolder.instance;
    }

    private FileTransferManager() {

    }

    public void setLicense(CubeLicense license) {
        serverUrl = "https://" + (license.getStorageServer().getHost());
    }

    private void updateMessage(FileMessage fileMessage) {
        // Hands a message whose upload finished back to the message service's file-message queue
        // through enqueueFileMessage on the MessageServiceImpl implementation.
        MessageServiceImpl mm = (MessageServiceImpl) CubeEngine.getInstance().getMessageService();
        mm.enqueueFileMessage(fileMessage);
    }

    public void upload2(FileMessage fileMessage) {
        File f = fileMessage.getFile();
        FileInfo fi = new FileInfo();

        fi.name = f.getName();
        fi.path = f.getPath();
        fi.sn = fileMessage.getSerialNumber();
        fi.url = serverUrl + "/v3/file/upload";
        fi.isUpload = true;

        // Registered before the upload starts so that the first progress callback already finds
        // the message.
        uploadMessages.put(fi.sn, fileMessage);
        fileInfos.put(fi.sn, fi);

        CubeEngine.getInstance().getFileManagerService().upload(fi, fi.parentId);
    }

    public void download2(FileMessage fileMessage) {
        FileInfo fi = new FileInfo();
        // Downloads store the serial number as fileId; pauseDownload2, resumeDownload2 and
        // cancelDownload2 query by the same string.
        fi.fileId = String.valueOf(fileMessage.getSerialNumber());
        fi.name = fileMessage.getFileName();
        fi.path = SpUtil.getFilePath();
        fi.url = fileMessage.getUrl();
        fi.sn = fileMessage.getSerialNumber();
        fi.isUpload = false;
        // A thumbnail request fetches thumbUrl into the thumb directory; otherwise the full file
        // goes to the file directory. Example: an ImageMessage with isThumb true downloads its
        // thumbUrl into SpUtil.getThumbPath().
        if (fileMessage instanceof ImageMessage) {
            ImageMessage im = (ImageMessage) fileMessage;
            if (im.isThumb()) {
                fi.url = im.getThumbUrl();
                fi.path = SpUtil.getThumbPath();
            }
        } else if (fileMessage instanceof VideoClipMessage) {
            VideoClipMessage vcm = (VideoClipMessage) fileMessage;
            if (vcm.isThumb()) {
                fi.url = vcm.getThumbUrl();
                fi.path = SpUtil.getThumbPath();
            }
        }
        downloadMessages.put(fi.sn, fileMessage);
        fileInfos.put(fi.sn, fi);

        CubeEngine.getInstance().getFileManagerService().download(fi);
    }

    /**
     * Pause, resume and cancel look up the stored FileInfo by its fileId (uploadFileId) on a
     * background thread and act on the first match. If no record is found, or the query fails, nothing happens,
     * except in resume.
     */
    public void pauseUpload2(FileMessage fileMessage) {
        queryFiles(Collections.singletonList(uploadFileId(fileMessage)), new CubeCallback<List<FileInfo>>() {

            @Override
            public void onSucceed(List<FileInfo> files) {
                handleFiles(files);
            }

            @Override
            public void onFailed(CubeError error) {

            }

            private void handleFiles(List<FileInfo> files) {
                if (CollectionUtil.isNotEmpty(files)) {
                    CubeEngine.getInstance().getFileManagerService().pauseUpload(files.get(0), files.get(0).parentId);
                }
            }
        });
    }

    /**
     * The fileId an upload's FileInfo row is stored under: the one the storage server gave it on
     * createUpload (held in fileInfos), or the serial number while there is none.
     */
    private String uploadFileId(FileMessage fileMessage) {
        FileInfo fi = fileInfos.get(fileMessage.getSerialNumber());
        return fi != null && fi.fileId != null ? fi.fileId : String.valueOf(fileMessage.getSerialNumber());
    }

    public void resumeUpload2(FileMessage fileMessage) {
        // Unlike pause and cancel, an empty result here restarts the transfer with upload2, which
        // registers the message and a new FileInfo again under the same serial number.
        queryFiles(Collections.singletonList(uploadFileId(fileMessage)), new CubeCallback<List<FileInfo>>() {
            @Override
            public void onSucceed(List<FileInfo> files) {
                handleFiles(files);
            }

            @Override
            public void onFailed(CubeError error) {

            }

            private void handleFiles(List<FileInfo> files) {
                if (CollectionUtil.isNotEmpty(files)) {
                    CubeEngine.getInstance().getFileManagerService().resumeUpload(files.get(0), files.get(0).parentId);
                } else {
                    upload2(fileMessage);
                }
            }
        });
    }

    public void cancelUpload2(FileMessage fileMessage) {
        queryFiles(Collections.singletonList(uploadFileId(fileMessage)), new CubeCallback<List<FileInfo>>() {
            @Override
            public void onSucceed(List<FileInfo> files) {
                handleFiles(files);
            }

            @Override
            public void onFailed(CubeError error) {

            }

            private void handleFiles(List<FileInfo> files) {
                if (CollectionUtil.isNotEmpty(files)) {
                    CubeEngine.getInstance().getFileManagerService().cancelUpload(files.get(0));
                }
            }
        });
    }

    public void pauseDownload2(FileMessage fileMessage) {
        // Download lookups use the serial number directly, matching the fileId set in download2.
        queryFiles(Collections.singletonList(String.valueOf(fileMessage.getSerialNumber())), new CubeCallback<List<FileInfo>>() {
            @Override
            public void onSucceed(List<FileInfo> files) {
                handleFiles(files);
            }

            @Override
            public void onFailed(CubeError error) {

            }

            private void handleFiles(List<FileInfo> files) {
                if (CollectionUtil.isNotEmpty(files)) {
                    CubeEngine.getInstance().getFileManagerService().pauseDownload(files.get(0));
                }
            }
        });
    }

    public void resumeDownload2(FileMessage fileMessage) {
        queryFiles(Collections.singletonList(String.valueOf(fileMessage.getSerialNumber())), new CubeCallback<List<FileInfo>>() {
            @Override
            public void onSucceed(List<FileInfo> files) {
                handleFiles(files);
            }

            @Override
            public void onFailed(CubeError error) {

            }

            private void handleFiles(List<FileInfo> files) {
                if (CollectionUtil.isNotEmpty(files)) {
                    CubeEngine.getInstance().getFileManagerService().resumeDownload(files.get(0));
                }
            }
        });
    }

    public void cancelDownload2(FileMessage fileMessage) {
        queryFiles(Collections.singletonList(String.valueOf(fileMessage.getSerialNumber())), new CubeCallback<List<FileInfo>>() {
            @Override
            public void onSucceed(List<FileInfo> files) {
                handleFiles(files);
            }

            @Override
            public void onFailed(CubeError error) {

            }

            private void handleFiles(List<FileInfo> files) {
                if (CollectionUtil.isNotEmpty(files)) {
                    CubeEngine.getInstance().getFileManagerService().cancelDownload(files.get(0));
                }
            }
        });
    }

    @Override
    public void onFileAdded(FileInfo fileInfo, FileInfo fileInfo1) {

    }

    @Override
    public void onFileDeleted(List<FileInfo> list, FileInfo fileInfo) {

    }

    @Override
    public void onFileRenamed(FileInfo fileInfo, FileInfo fileInfo1) {

    }

    @Override
    public void onFileMoved(List<FileInfo> list, FileInfo fileInfo) {

    }

    /**
     * 监听Manager上传文件
     * 通知消息发送者正在上传文件
     */
    @Override
    public void onFileUploading(FileInfo fileInfo, long processed, long length) {
        // A transfer not started through upload2 has no entry and produces no listener call.
        if (fileInfo == null || uploadMessages.get(fileInfo.sn) == null) {
            return;
        }
        MessageServiceImpl mm = (MessageServiceImpl) CubeEngine.getInstance().getMessageService();
        List<MessageListener> listeners = mm.getListeners();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onMessageUploading(uploadMessages.get(fileInfo.sn), processed, length);
        }
    }

    /**
     * 监听Manager文件暂停状态
     * 通知消息文件暂停
     */
    @Override
    public void onFilePaused(FileInfo fileInfo, long processed, long length) {
        if (fileInfo == null) {
            return;
        }
        // isUpload, set in upload2 or download2, chooses which map holds the message, so pauses of
        // both uploads and downloads are reported.
        FileMessage fm = fileInfo.isUpload ? uploadMessages.get(fileInfo.sn) : downloadMessages.get(fileInfo.sn);
        if (fm == null) {
            return;
        }
        MessageServiceImpl mm = (MessageServiceImpl) CubeEngine.getInstance().getMessageService();
        List<MessageListener> listeners = mm.getListeners();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onMessagePaused(fm);
        }
    }

    /**
     * 监听Manager文件继续传输状态
     * 通知消息文件继续传输
     */
    @Override
    public void onFileResumed(FileInfo fileInfo, long processed, long length) {
        if (fileInfo == null) {
            return;
        }
        FileMessage fm = fileInfo.isUpload ? uploadMessages.get(fileInfo.sn) : downloadMessages.get(fileInfo.sn);
        if (fm == null) {
            return;
        }
        MessageServiceImpl mm = (MessageServiceImpl) CubeEngine.getInstance().getMessageService();
        List<MessageListener> listeners = mm.getListeners();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onMessageResumed(fm);
        }
    }

    /**
     * 监听Manager上传文件结束
     * 将结果通知给消息发送者
     */
    @Override
    public void onFileUploadCompleted(FileInfo fileInfo) {
        if (fileInfo == null || uploadMessages.get(fileInfo.sn) == null) {
            return;
        }
        FileMessage fileMessage = uploadMessages.get(fileInfo.sn);
        // The uploaded URL is stored, and images and video clips also get a thumbnail URL made
        // from it by appending a fixed query suffix per type; other types get only the URL.
        fileMessage.setUrl(fileInfo.url);
        if (fileMessage.getType() == MessageType.Image) {
            String thumbUrl = fileInfo.url + "?imageView2/0/w/200/h/100";
            ((ImageMessage) fileMessage).setThumbUrl(thumbUrl);
        } else if (fileMessage.getType() == MessageType.VideoClip){
            String thumbUrl = fileInfo.url + "?vFrame/jpg/offset/0.01";
            ((VideoClipMessage) fileMessage).setThumbUrl(thumbUrl);
        }
        // Upload completion calls no listener here; the message goes back through the message
        // service instead.
        updateMessage(fileMessage);
    }

    /**
     * 监听Manager下载进度
     * 通知消息文件下载进度
     */
    @Override
    public void onFileDownloading(FileInfo fileInfo, long processed, long length) {
        if (fileInfo == null || downloadMessages.get(fileInfo.sn) == null) {
            return;
        }
        MessageServiceImpl mm = (MessageServiceImpl) CubeEngine.getInstance().getMessageService();
        List<MessageListener> listeners = mm.getListeners();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onMessageDownloading(downloadMessages.get(fileInfo.sn), processed, length);
        }
    }

    /**
     * 文件下载完成
     */
    @Override
    public void onFileDownloadCompleted(FileInfo fileInfo) {
        if (fileInfo == null || downloadMessages.get(fileInfo.sn) == null) {
            return;
        }
        FileMessage fileMessage = downloadMessages.get(fileInfo.sn);
        // Clearing the thumb flag after a thumbnail finishes means a later download2 of the same
        // message takes the full-file URL and file directory.
        fileMessage.setFileStatus(FileMessageStatus.Succeed);
        // fileInfo.path is the file written into the directory chosen in download2, so a thumbnail
        // lands in the thumb directory and a full file in the file directory.
        File file = new File(fileInfo.path);
        if (fileMessage instanceof ImageMessage) {
            if (((ImageMessage) fileMessage).isThumb()) {
                ((ImageMessage) fileMessage).setThumb(false);
                ((ImageMessage) fileMessage).setThumbFile(file);
            } else {
                ((ImageMessage) fileMessage).setFile(file);
            }
        } else if (fileMessage instanceof VideoClipMessage) {
            if (((VideoClipMessage) fileMessage).isThumb()) {
                ((VideoClipMessage) fileMessage).setThumb(false);
                ((VideoClipMessage) fileMessage).setThumbFile(file);
            } else {
                ((VideoClipMessage) fileMessage).setFile(file);
            }
        } else {
            fileMessage.setFile(file);
        }
        // The stored name becomes the downloaded file's name, and the message is marked receipted
        // and saved before listeners hear of it.
        fileMessage.setFileName(file.getName());
        fileMessage.setReceipted(true);
        CubeEngine.getInstance().getMessageService().saveMessage(fileMessage);
        MessageServiceImpl ms = (MessageServiceImpl) CubeEngine.getInstance().getMessageService();
        List<MessageListener> listeners = ms.getListeners();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onMessageDownloadCompleted(fileMessage);
        }
    }

    /**
     * 通知消息文件传输已取消
     */
    @Override
    public void onFileCanceled(FileInfo fileInfo) {
        if (fileInfo == null) {
            return;
        }
        FileMessage fm = fileInfo.isUpload ? uploadMessages.get(fileInfo.sn) : downloadMessages.get(fileInfo.sn);
        if (fm == null) {
            return;
        }
        MessageServiceImpl mm = (MessageServiceImpl) CubeEngine.getInstance().getMessageService();
        List<MessageListener> listeners = mm.getListeners();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onMessageCanceled(fm);
        }
    }

    /**
     * 文件传输失败，保存消息状态
     * 同时将结果通知给消息监听者
     */
    @Override
    public void onFileManagerFailed(FileInfo fileInfo, CubeError error) {
        if (fileInfo == null) {
            return;
        }
        FileMessage fm = fileInfo.isUpload ? uploadMessages.get(fileInfo.sn) : downloadMessages.get(fileInfo.sn);
        if (fm == null) {
            return;
        }
        // The message status goes back to Sending or Receiving, its serial number is passed to
        // untrackSending, and it is saved before listeners are told, so a listener reading storage
        // sees the failed state.
        fm.setFileStatus(FileMessageStatus.Failed);
        fm.setStatus(fileInfo.isUpload ? MessageStatus.Sending: MessageStatus.Receiving);
        MessageServiceImpl mm = (MessageServiceImpl) CubeEngine.getInstance().getMessageService();
        List<MessageListener> listeners = mm.getListeners();
        mm.untrackSending(fm.getSerialNumber());
        CubeEngine.getInstance().getMessageService().saveMessage(fm);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onMessageFailed(fm, error);
        }
    }

    /**
     * 根据ID查询文件
     */
    public void queryFiles(List<String> ids, final CubeCallback<List<FileInfo>> callback) {
        // When CollectionUtil reports the id list as empty, returns without calling either
        // callback method.
        if (!CollectionUtil.isNotEmpty(ids)) {
            return;
        }
        TaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // The Room query runs on TaskExecutor and the result is posted through
                // CallbackDispatcher, so onSucceed runs on that dispatcher's thread; only
                // onSucceed is called from here.
                List<FileInfo> list = RoomDatabaseFactory.getFileDao().queryFileById(ids);
                CallbackDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSucceed(list);
                    }
                });
            }
        });
    }
}
