/*
 * Implements the engine's file service. Folder creation, rename, move, copy and delete go to the
 * server through ApiFactory, and successful results are copied into the local Room file table
 * before the registered FileManagerListener objects are told. An upload is first registered with
 * the server (name, parent, permission, content hash, length) and only then sent as a form upload;
 * downloads are handed to DownloadUtil. Both transfer paths save the FileInfo row at each state
 * change so paused work can be found again. Database writes and local lookups run on ThreadPool,
 * and local lookup results and failure reports are posted to the main thread; other listener
 * events fire on whatever thread delivers the network or transfer callback. updateLicense must run
 * before upload, because the upload URL is built from serverUrl.
 */
package cube.core;

import android.content.Context;
import android.support.annotation.NonNull;

import cube.data.api.ApiFactory;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.common.DataCallback;
import cube.data.model.common.ResultData;
import cube.data.model.mapper.FileMapper;
import cube.data.model.reponse.FileInfoData;
import cube.data.model.reponse.FileInfoListData;
import cube.data.repository.CubeRepository;
import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.file.FileManagerListener;
import cube.service.file.FileManagerService;
import cube.service.file.model.FileInfo;
import cube.utils.dutil.DUtil;
import cube.utils.dutil.callback.FileUploadCallback;
import cube.utils.dutil.download.DownloadUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class FileManagerImpl implements EngineModule, FileManagerService {
    private final static String TAG = "fldyFileManagerService";
    /**
     * Receives every event; addFileManagerListener keeps null and duplicate entries out, and stop
     * empties it. Every callback in this class reads this same list.
     */
    private List<FileManagerListener> listeners = new ArrayList<>();
    /**
     * Uploads that are running or paused, keyed by server fileId; entries are added on start and
     * pause and removed on finish, error or a successful cancel.
     */
    private Map<String, FileInfo> uploadingFiles = new HashMap<>();
    /**
     * Downloads that are running or paused, keyed by url, the same key that pauseDownload and
     * cancelDownload pass to DownloadUtil.
     */
    private Map<String, FileInfo> downloadingFiles = new HashMap<>();
    /**
     * Stays null until updateLicense runs; string concatenation in upload would then produce a URL
     * that begins with the text null.
     */
    private String serverUrl;
    private Context context;

    public FileManagerImpl(Context context) {
        this.context = context;
        Logger2.info(TAG, "FileManagerService:new");
    }

    @Override
    public void updateLicense(CubeLicense license) {
        serverUrl = "https://" + license.getStorageServer().getHost();
    }

    @Override
    public void start2() {
        Logger2.info(TAG, "FileManagerService:start");
        // FileTransferManager is registered through the engine's file service rather than by
        // adding it to this list directly.
        CubeEngine.getInstance().getFileManagerService().addFileManagerListener(FileTransferManager.getInstance());
        Logger2.info(TAG, "start:" + listeners.size());
    }

    @Override
    public void stop() {
        // Running transfers keep calling back after this, but their events then loop over an empty
        // list and reach no one.
        listeners.clear();
    }

    @Override
    public void addFileManagerListener(FileManagerListener fileManagerListener) {
        // contains compares with equals, so a listener equal to one already registered is ignored
        // rather than added twice.
        if (fileManagerListener != null && !listeners.contains(fileManagerListener)) {
            Logger2.info(TAG, "addFileManagerListener");
            listeners.add(fileManagerListener);
        }
        Logger2.info(TAG, "add:" + listeners.size());
    }

    @Override
    public void removeFileManagerListener(FileManagerListener fileManagerListener) {
        if (fileManagerListener != null) {
            // Removing a listener that was never added changes nothing.
            listeners.remove(fileManagerListener);
        }
    }

    @Override
    public void mkDir(final String parentId, final String dirName) {
        // A name that CollectionUtil.isEmpty rejects is reported to listeners with a null subject
        // and never sent to the server.
        if (CollectionUtil.isEmpty(dirName)) {
            notifyFailed(null, 0, "dirName不能为空");
            return;
        }
        // The parent is read from the local table so the listener event can carry it. If it is not
        // stored, parent is null and the folder is still requested. If the lookup fails, no
        // request is sent and nothing is reported.
        queryFileInfoById(parentId, new CubeCallback<FileInfo>() {
            @Override
            public void onSucceed(FileInfo parent) {
                ApiFactory.getInstance().createFolder(dirName, parentId, null, new DataCallback<ResultData<FileInfoData>>() {

                    @Override
                    public void onResponse(@NonNull Call<ResultData<FileInfoData>> call, @NonNull Response<ResultData<FileInfoData>> response) {
                        ResultData<FileInfoData> body = response.body();
                        if (body != null && body.state != null) {
                            // Only state code 200 counts as success; any other code goes to
                            // listeners with its desc and with the parent as the subject.
                            if (body.state.code == 200) {
                                FileInfo fileInfo = body.data.fileInfo;
                                // The row write is queued on ThreadPool before listeners are told.
                                // A listener that reads the table at once may therefore not see
                                // the new folder yet.
                                saveFileInfo(fileInfo);
                                if (!listeners.isEmpty()) {
                                    for (FileManagerListener listener : listeners) {
                                        listener.onFileAdded(fileInfo, parent);
                                    }
                                }
                            } else {
                                notifyFailed(parent, body.state.code, body.state.desc);
                            }
                        } else {
                            notifyFailed(parent, 0, "创建文件夹失败,无响应数据");
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResultData<FileInfoData>> call, @NonNull Throwable t) {
                        Logger2.info(TAG, "创建文件夹失败:" + t.getMessage());
                        // HTTP errors keep their status code and message; any other throwable,
                        // such as a connection failure, is reported with code 0.
                        if (t instanceof HttpException) {
                            HttpException e = (HttpException) t;
                            notifyFailed(parent, e.code(), e.message());
                        } else {
                            notifyFailed(parent, 0, t.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onFailed(CubeError error) {}
        });
    }

    @Override
    public void deleteFile(List<String> fileIds) {
        // An empty id list fails at once, without a request.
        if (CollectionUtil.isEmpty(fileIds)) {
            notifyFailed(null, 0, "fileIds不能为空");
            return;
        }
        ApiFactory.getInstance().deleteFile(fileIds, new DataCallback<ResultData<FileInfoListData>>() {
            @Override
            public void onResponse(Call<ResultData<FileInfoListData>> call, Response<ResultData<FileInfoListData>> response) {
                ResultData<FileInfoListData> body = response.body();
                if (body != null && body.state != null) {
                    if (body.state.code == 200) {
                        List<FileInfo> deletedFiles = body.data.fileInfos;
                        // Local rows for the deleted files are removed. The parent of the first
                        // deleted file is then looked up, and listeners receive that one folder
                        // for the whole batch.
                        deleteFileInfos(deletedFiles);
                        queryFileInfoById(deletedFiles.get(0).parentId, new CubeCallback<FileInfo>() {
                            @Override
                            public void onSucceed(FileInfo fileInfo) {
                                if (!listeners.isEmpty()) {
                                    for (FileManagerListener listener : listeners) {
                                        listener.onFileDeleted(deletedFiles, fileInfo);
                                    }
                                }
                            }

                            @Override
                            public void onFailed(CubeError error) {
                            }
                        });
                    } else {
                        notifyFailed(null, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(null, 0, "删除文件失败,无响应数据");
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoListData>> call, Throwable t) {
                if (t instanceof HttpException) {
                    HttpException e = (HttpException) t;
                    notifyFailed(null, e.code(), e.message());
                } else {
                    notifyFailed(null, 0, t.getMessage());
                }
            }
        });
    }

    @Override
    public void rename(final String fileId, final String newName) {
        // A null id or name returns silently, with no report to listeners.
        if (fileId == null || newName == null) {
            return;
        }
        // Holds only the id and the new name; it is the subject of the failure reports for a
        // non-200 state or an empty body.
        final FileInfo fileInfo = new FileInfo();
        fileInfo.fileId = fileId;
        fileInfo.name = newName;
        ApiFactory.getInstance().renameFile(fileId, newName, new DataCallback<ResultData<FileInfoData>>() {
            @Override
            public void onResponse(Call<ResultData<FileInfoData>> call, Response<ResultData<FileInfoData>> response) {
                ResultData<FileInfoData> body = response.body();
                if (body != null && body.state != null) {
                    if (body.state.code == 200) {
                        FileInfoData data = body.data;
                    if (!listeners.isEmpty()) {
                        // The lookup of the stored record is queued before the save below. Both
                        // run on ThreadPool, so whether the listener receives the old record
                        // depends on the order in which that pool runs them.
                        queryFileInfoById(fileId, new CubeCallback<FileInfo>() {
                            @Override
                            public void onSucceed(FileInfo oldInfo) {
                                for (FileManagerListener listener : listeners) {
                                    listener.onFileRenamed(oldInfo, data.fileInfo);
                                }
                            }

                            @Override
                            public void onFailed(CubeError error) {
                            }
                        });
                    }
                        // The server's renamed record replaces the stored one. When no listener is
                        // registered, this save is the only effect of a successful rename.
                        saveFileInfo(data.fileInfo);
                    } else {
                        notifyFailed(fileInfo, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(fileInfo, 0, "重命名文件或文件夹失败,无响应数据");
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoData>> call, Throwable t) {
                // Transport failures are reported with a null subject, unlike the state failures
                // above, which carry the id and new name.
                if (t instanceof HttpException) {
                    HttpException e = (HttpException) t;
                    notifyFailed(null, e.code(), e.message());
                } else {
                    notifyFailed(null, 0, t.getMessage());
                }
            }
        });
    }

    @Override
    public void move(final List<String> fileIds, final String parentId) {
        // An empty id list fails early; parentId is not checked here.
        if (CollectionUtil.isEmpty(fileIds)) {
            notifyFailed(null, 0, "移动文件不能为空");
            return;
        }
        ApiFactory.getInstance().moveFile(fileIds, parentId, new DataCallback<ResultData<FileInfoListData>>() {
            @Override
            public void onResponse(Call<ResultData<FileInfoListData>> call, Response<ResultData<FileInfoListData>> response) {
                ResultData<FileInfoListData> body = response.body();
                if (body != null && body.state != null) {
                    if (body.state.code == 200) {
                        List<FileInfo> movedFiles = body.data.fileInfos;
                        // Moved files are stored as the server returned them. The destination
                        // folder is then read locally for the event, and it is null when not
                        // stored.
                        saveFileInfos(movedFiles);
                        if (!listeners.isEmpty()) {
                            queryFileInfoById(parentId, new CubeCallback<FileInfo>() {
                                @Override
                                public void onSucceed(FileInfo fileInfo) {
                                    for (FileManagerListener listener : listeners) {
                                        listener.onFileMoved(movedFiles, fileInfo);
                                    }
                                }

                                @Override
                                public void onFailed(CubeError error) {
                                }
                            });
                        }
                    } else {
                        notifyFailed(null, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(null, 0, "移动文件失败,无响应数据");
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoListData>> call, Throwable t) {
                if (t instanceof HttpException) {
                    HttpException e = (HttpException) t;
                    notifyFailed(null, e.code(), e.message());
                } else {
                    notifyFailed(null, 0, t.getMessage());
                }
            }
        });
    }

    @Override
    public void copy(final List<String> fileIds, final String parentId) {
        if (CollectionUtil.isEmpty(fileIds)) {
            notifyFailed(null, 0, "复制文件不能为空");
            return;
        }
        ApiFactory.getInstance().copyFile(fileIds, parentId, new DataCallback<ResultData<FileInfoListData>>() {
            @Override
            public void onResponse(Call<ResultData<FileInfoListData>> call, Response<ResultData<FileInfoListData>> response) {
                ResultData<FileInfoListData> body = response.body();
                if (body != null && body.state != null) {
                    if (body.state.code == 200) {
                        List<FileInfo> fileInfos = body.data.fileInfos;
                        // Copies are stored as returned by the server and announced through the
                        // same onFileMoved event as a move, with null as the folder.
                        saveFileInfos(fileInfos);
                        if (!listeners.isEmpty()) {
                            for (FileManagerListener listener : listeners) {
                                listener.onFileMoved(fileInfos, null);
                            }
                        }
                    } else {
                        notifyFailed(null, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(null, 0, "拷贝文件失败,无响应数据");
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoListData>> call, Throwable t) {
                if (t instanceof HttpException) {
                    HttpException e = (HttpException) t;
                    notifyFailed(null, e.code(), e.message());
                } else {
                    notifyFailed(null, 0, t.getMessage());
                }
            }
        });
    }

    @Override
    public void list(final String fileId, final CubeCallback<List<FileInfo>> callback) {
        // Reads through CubeRepository on a pool thread, with at most 50 entries. The callback
        // runs on that pool thread, not the main thread; only an IOException is turned into
        // onFailed.
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                try {
                    List<FileInfo> fileInfoList = CubeRepository.getInstance().queryListFile(fileId, 50);
                    callback.onSucceed(fileInfoList);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailed(new CubeError(0, e.getMessage()));
                }
            }
        });
    }

    @Override
    public void queryByName(final String fileName, final CubeCallback<List<FileInfo>> callback) {
        // Searches by name key, with the same limit of 50 and the same threading and error
        // handling as list.
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                try {
                    List<FileInfo> fileInfoList = CubeRepository.getInstance().queryFileByKey(fileName, 50);
                    callback.onSucceed(fileInfoList);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailed(new CubeError(0, e.getMessage()));
                }
            }
        });
    }

    @Override
    public void queryById(List<String> fileIds, final CubeCallback<List<FileInfo>> callback) {
        // An empty id list, a non-200 state and an empty body all go to listeners through
        // notifyFailed and leave the callback uncalled; only a transport failure reaches
        // callback.onFailed.
        if (CollectionUtil.isEmpty(fileIds)) {
            notifyFailed(null, 0, "fileIds不能为空");
            return;
        }
        ApiFactory.getInstance().queryFileById(fileIds, new DataCallback<ResultData<FileInfoListData>>() {
            @Override
            public void onResponse(Call<ResultData<FileInfoListData>> call, Response<ResultData<FileInfoListData>> response) {
                ResultData<FileInfoListData> body = response.body();
                if (body != null && body.state != null) {
                    if (body.state.code == 200) {
                        List<FileInfo> fileInfos = body.data.fileInfos;
                        // Server results go back as they are and are not written to the local
                        // table.
                        callback.onSucceed(fileInfos);
                    } else {
                        notifyFailed(null, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(null, 0, "查询文件失败,无响应数据");
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoListData>> call, Throwable t) {
                callback.onFailed(new CubeError(0, t.getMessage()));
            }
        });
    }

    @Override
    public void upload(final FileInfo fileInfo, String parentId) {
        // The name and the local path must be set, and the path must point at an existing file;
        // both checks give the same message.
        if (fileInfo == null || fileInfo.name == null || fileInfo.path == null) {
            notifyFailed(null, 0, "fileInfo信息不完整");
            return;
        }
        File file = new File(fileInfo.path);
        if (!file.exists()) {
            notifyFailed(null, 0, "fileInfo信息不完整");
            return;
        }
        final File finalFile = file;
        // The hash and the byte length are sent when the upload is registered. The reply is merged
        // into fileInfo before uploadFile reads fileId and secondUpload from it.
        String hash = FileHashUtil.hash(file);
        // The caller's object is changed in place: sn 7 and name a.txt become 7_a.txt. That
        // prefixed name is both registered and sent as the form file name.
        fileInfo.name = fileInfo.sn + "_" + fileInfo.name;
        // Every upload goes to this one endpoint on the licensed storage host.
        fileInfo.url = serverUrl + "/v3/file/upload";

        ApiFactory.getInstance().createFileUpload(fileInfo.name, parentId, fileInfo.permission, hash, file.length(), new DataCallback<ResultData<FileInfoData>>() {

            @Override
            public void onResponse(@NonNull Call<ResultData<FileInfoData>> call, @NonNull Response<ResultData<FileInfoData>> response) {
                ResultData<FileInfoData> body = response.body();
                if (body != null && body.state != null) {
                    if (body.state.code == 200) {
                        FileInfo fileInfoAlter = body.data.fileInfo;
                        // Server values are copied onto the caller's object, so that same instance
                        // is what listeners, uploadingFiles and the table see from here on.
                        FileMapper.copyExistValueAToB(fileInfoAlter, fileInfo);
                        uploadFile(fileInfo, finalFile);
                    } else {
                        notifyFailed(fileInfo, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(fileInfo, 0, "上传文件失败,无响应数据");
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<FileInfoData>> call, @NonNull Throwable t) {
                // A failed registration ends the upload; no bytes are sent.
                notifyFailed(fileInfo, 0, "创建上传文件失败:" + t.getMessage());
            }
        });
    }

    private void uploadFile(final FileInfo fileInfo, File file) {
        // The same check guards resumeUpload, which passes the temp copy rather than the original
        // file.
        if (fileInfo == null || file == null || !file.exists()) {
            notifyFailed(fileInfo,0, "上传文件信息不完整");
            return;
        }

        // fileId and the stored token are sent as form fields. When secondUpload is true, no file
        // body is attached and only those fields are posted.
        DUtil.initFormUpload()
                .url(fileInfo.url)
                .addParam("fileId", fileInfo.fileId)
                .addParam("token", SpUtil.getCubeToken())
                .addFile("file", fileInfo.name, fileInfo.secondUpload ? null : file)
                .fileUploadBuild()
                .upload(new FileUploadCallback() {
            @Override
            public void onUploadStart() {
                Logger2.info("--onStart---");
                // The row is saved as soon as sending starts, so an upload that is interrupted
                // still has a record to resume from.
                uploadingFiles.put(fileInfo.fileId, fileInfo);
                saveFileInfos(Collections.singletonList(fileInfo));
            }

            @Override
            public void onUploadProgress(long currentSize, long totalSize, float progress) {
                // progress holds the byte count, not the fraction passed in as progress. For
                // example, 512 of 2048 bytes stores 512 and 2048.
                fileInfo.progress = currentSize;
                fileInfo.size = totalSize;
                if (!listeners.isEmpty()) {
                    for (FileManagerListener listener : listeners) {
                        listener.onFileUploading(fileInfo, currentSize, totalSize);
                    }
                }
                Logger2.info("--onProgress---" + currentSize + "==" + totalSize + "==" + progress);
            }

            @Override
            public void onUploadPause(FileInfo fileInfoAlter) {
                Logger2.info("--onUploadPause---" + fileInfoAlter);
                // The transfer layer's record is merged in. The entry stays in uploadingFiles and
                // is saved, so resumeUpload can continue from its fileId.
                FileMapper.copyExistValueAToB(fileInfoAlter, fileInfo);
                if (!listeners.isEmpty()) {
                    for (FileManagerListener listener : listeners) {
                        listener.onFilePaused(fileInfo, fileInfo.progress, fileInfo.size);
                    }
                }
                uploadingFiles.put(fileInfo.fileId, fileInfo);
                saveFileInfos(Collections.singletonList(fileInfo));
            }

            @Override
            public void onUploadFinish(FileInfo fileInfoAlter) {
                Logger2.info("--onFinish---" + fileInfoAlter);
                // The final record is merged before listeners are told, so they see the server's
                // values; the entry then leaves the map, and the row is saved.
                FileMapper.copyExistValueAToB(fileInfoAlter, fileInfo);
                if (!listeners.isEmpty()) {
                    for (FileManagerListener listener : listeners) {
                        listener.onFileUploadCompleted(fileInfo);
                    }
                }
                uploadingFiles.remove(fileInfo.fileId);
                saveFileInfos(Collections.singletonList(fileInfo));
            }

            @Override
            public void onUploadError(int code, String error) {
                Logger2.debug("--onError---" + code + "==" + error);
                // An error drops the map entry but still saves the row, so the last known progress
                // stays in the table.
                uploadingFiles.remove(fileInfo.fileId);
                saveFileInfos(Collections.singletonList(fileInfo));
                notifyFailed(fileInfo, code, "上传文件失败:" + error);
            }
        });

    }

    @Override
    public void pauseUpload(final FileInfo fileInfo, String parentId) {
        if (fileInfo == null) {
            notifyFailed(fileInfo, 0, "fileInfo不能为空");
            return;
        }
        // Only the server is asked to pause. Success raises no event here; a non-200 state or a
        // transport failure is reported.
        ApiFactory.getInstance().fileUploadPause(fileInfo.fileId, new DataCallback<ResultData>() {
            @Override
            public void onResponse(Call<ResultData> call, Response<ResultData> response) {
                ResultData body = response.body();
                if (body != null && body.state != null) {
                    if (body.state.code != 200) {
                        notifyFailed(fileInfo, body.state.code, body.state.desc);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultData> call, Throwable t) {
                notifyFailed(fileInfo, 0, "暂停上传文件失败");
            }
        });
    }

    @Override
    public void resumeUpload(final FileInfo fileInfo, String parentId) {
        // fileInfo must not be null. The original file at path must still exist, because the
        // remaining bytes are read from it.
        if (fileInfo.path == null) {
            notifyFailed(fileInfo, 0, "恢复上传文件信息不完整");
            return;
        }
        File file = new File(fileInfo.path);
        if (!file.exists()) {
            notifyFailed(fileInfo, 0, "恢复上传文件信息不完整");
            return;
        }
        // Without a fileId there is no server record to query, so the whole file goes through
        // upload again, name prefix included.
        if (fileInfo.fileId == null) {
            upload(fileInfo, fileInfo.parentId);
            return;
        }
        ApiFactory.getInstance().queryFileUploadProgress(fileInfo.fileId, new DataCallback<ResultData<FileInfoData>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<FileInfoData>> call, @NonNull Response<ResultData<FileInfoData>> response) {
                ResultData<FileInfoData> body = response.body();
                if (body != null && body.state != null) {
                    if (body.state.code == 200) {
                        FileInfo fileInfoAlter = body.data.fileInfo;
                        // Listeners get onFileResumed with the merged progress and size before any
                        // bytes are copied or sent.
                        FileMapper.copyExistValueAToB(fileInfoAlter, fileInfo);
                        for (FileManagerListener listener : listeners) {
                            listener.onFileResumed(fileInfo, fileInfo.progress, fileInfo.size);
                        }
                        // The server's byte count (a 0 there does not overwrite fileInfo's own
                        // count in the merge), so only the part not yet received is copied out and
                        // uploaded. The temp file replaces the original as the upload body, but
                        // fileInfo.path still points at the original.
                        File file = copyFromOffset(fileInfoAlter.progress, new File(fileInfo.path));
                        uploadFile(fileInfo, file);
                    } else {
                        notifyFailed(fileInfo, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(fileInfo, 0, "恢复上传文件失败,无响应数据");
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<FileInfoData>> call, @NonNull Throwable t) {
                notifyFailed(fileInfo, 0, "查询上传进度失败:" + t.getMessage());
            }
        });
    }

    // Writes the rest of the file after the given offset into a ".temp" file next to it.
    private File copyFromOffset(long offset, File from) {
        // If the .temp file already exists, createNewFile leaves it in place and FileOutputStream
        // truncates it, so earlier contents are not carried into the new copy.
        File to = new File(from.getPath() + ".temp");
        try {
            to.createNewFile();
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(to));
            RandomAccessFile randomAccessFile = new RandomAccessFile(from, "rw");
            // For example, offset 3000 on a 10000-byte file copies bytes 3000 to 9999, that is
            // 7000 bytes, in 1024-byte chunks. An offset at or past the end gives an empty file.
            randomAccessFile.seek(offset);
            int len = 0;
            byte[] bytes = new byte[1024];
            while ((len = randomAccessFile.read(bytes)) != -1) {
                bufferedOutputStream.write(bytes, 0, len);
            }
            randomAccessFile.close();
            bufferedOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return to;
    }

    @Override
    public void cancelUpload(final FileInfo fileInfo) {
        if (fileInfo == null || fileInfo.fileId == null) {
            notifyFailed(null, 0, "取消上传失败，fileId不能为空");
            return;
        }
        // Asks the server to cancel; the state branches below report failures with fileInfo as the
        // subject.
        ApiFactory.getInstance().fileUploadCancel(fileInfo.fileId, new DataCallback<ResultData<FileInfoData>>() {
            @Override
            public void onResponse(Call<ResultData<FileInfoData>> call, Response<ResultData<FileInfoData>> response) {
                ResultData<FileInfoData> body = response.body();
                if (body != null && body.state != null) {
                    if (body.state.code == 200) {
                        FileInfo fileInfoAlter = body.data.fileInfo;
                        FileMapper.copyExistValueAToB(fileInfoAlter, fileInfo);
                        // isUpload is set after the merge, so the server's value cannot override
                        // it, and before listeners receive onFileCanceled.
                        fileInfo.isUpload = true;
                        if (!listeners.isEmpty()) {
                            for (FileManagerListener listener : listeners) {
                                listener.onFileCanceled(fileInfo);
                            }
                        }
                        uploadingFiles.remove(fileInfo.fileId);
                        deleteFileInfoById(fileInfo.fileId);
                    } else {
                        notifyFailed(fileInfo, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(fileInfo, 0, "取消上传文件失败,无响应数据");
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoData>> call, Throwable t) {
                notifyFailed(fileInfo, 0, "取消上传失败:" + t.getMessage());
            }
        });
        // Right after the request is sent, ApiFactory.cancel is called for this fileId and the
        // local row is deleted without waiting for the server. A successful reply deletes the row
        // a second time.
        ApiFactory.getInstance().cancel(fileInfo.fileId);
        deleteFileInfoById(fileInfo.fileId);
    }

    @Override
    public void download(final FileInfo fileInfo) {
        // url, name and path must all be set; the message also asks for fileId, but fileId is not
        // checked.
        if (fileInfo == null || fileInfo.url == null || fileInfo.name == null || fileInfo.path == null) {
            notifyFailed(fileInfo, 0, "信息不完整，请补全包括fileId、url、name和path");
            return;
        }
        DownloadUtil.getInstance().download(fileInfo, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onStartDownload() {
                Logger2.debug("--onStartDownload---");
                // Keyed by url, which is the only handle pauseDownload and cancelDownload have on
                // a running download.
                downloadingFiles.put(fileInfo.url, fileInfo);
                // Stored as an upload is on its start, so a message's pause finds the row.
                saveFileInfos(Collections.singletonList(fileInfo));
            }

            @Override
            public void onDownloading(long downloadedSize, long totalSize) {
                Logger2.debug("--onDownloading---" + downloadedSize + "==" + totalSize);
                if (!listeners.isEmpty()) {
                    for (FileManagerListener listener : listeners) {
                        listener.onFileDownloading(fileInfo, downloadedSize, totalSize);
                    }
                }
            }

            @Override
            public void onDownloadPause(long downloadedSize, long totalSize) {
                Logger2.debug("--onDownloadPause---" + downloadedSize + "==" + totalSize);
                if (!listeners.isEmpty()) {
                    for (FileManagerListener listener : listeners) {
                        listener.onFilePaused(fileInfo, downloadedSize, totalSize);
                    }
                }
                // Listeners hear of the pause first. Progress and the pause flag are then stored,
                // so resumeDownload can hand the same record back to DownloadUtil.
                fileInfo.progress = downloadedSize;
                fileInfo.pause = true;
                downloadingFiles.put(fileInfo.url, fileInfo);
                saveFileInfos(Collections.singletonList(fileInfo));
            }

            @Override
            public void onDownloadCancel(File file) {
                Logger2.debug("--onCancel---");
                // The partial file and the row are both removed, so a cancelled download leaves
                // nothing to resume.
                FileUtil.deleteFile(file);
                deleteFileInfos(Collections.singletonList(fileInfo));
                downloadingFiles.remove(fileInfo.url);
                if (!listeners.isEmpty()) {
                    for (FileManagerListener listener : listeners) {
                        listener.onFileCanceled(fileInfo);
                    }
                }
            }

            @Override
            public void onDownloadSuccess(File file) {
                Logger2.debug("--onDownloadSuccess---" + file.getPath());
                // For example, a finished 2048-byte file sets progress and size to 2048. Name and
                // path are replaced by those of the file DownloadUtil wrote.
                fileInfo.progress = file.length();
                fileInfo.size = file.length();
                fileInfo.pause = false;
                fileInfo.name = file.getName();
                fileInfo.path = file.getPath();
                if (!listeners.isEmpty()) {
                    for (FileManagerListener listener : listeners) {
                        listener.onFileDownloadCompleted(fileInfo);
                    }
                }
                downloadingFiles.remove(fileInfo.url);
                saveFileInfos(Collections.singletonList(fileInfo));
            }

            @Override
            public void onDownloadFailed(Exception e) {
                Logger2.debug("--onDownloadFailed---" + e.getMessage());
                // Reported straight to listeners on the callback's thread rather than through
                // notifyFailed. The row is saved with the last progress it held.
                if (!listeners.isEmpty()) {
                    for (FileManagerListener listener : listeners) {
                        listener.onFileManagerFailed(fileInfo, new CubeError(0, e.getMessage()));
                    }
                }
                downloadingFiles.remove(fileInfo.url);
                saveFileInfos(Collections.singletonList(fileInfo));
            }
        });
    }

    @Override
    public void pauseDownload(FileInfo fileInfo) {
        if (fileInfo == null || fileInfo.url == null) {
            notifyFailed(null, 0, "cancel failed");
            return;
        }
        // Only DownloadUtil is told; the pause event and the saved state come later through
        // onDownloadPause.
        DownloadUtil.getInstance().pause(fileInfo.url);
    }

    @Override
    public void resumeDownload(FileInfo fileInfo) {
        if (fileInfo == null || fileInfo.url == null) {
            notifyFailed(null, 0, "cancel failed");
            return;
        }
        // Resuming starts download again with the same record; using the saved progress and pause
        // flag is left to DownloadUtil.
        download(fileInfo);
    }

    @Override
    public void cancelDownload(FileInfo fileInfo) {
        if (fileInfo == null || fileInfo.url == null) {
            notifyFailed(null, 0, "cancel failed");
            return;
        }
        // Cleanup of the file and the row happens later, in onDownloadCancel.
        DownloadUtil.getInstance().cancel(fileInfo.url);
    }

    private void notifyFailed(FileInfo fileInfo, int code, String error) {
        CubeError cubeError = new CubeError(code, error);
        Logger2.debug(TAG, "===notifyFailed===fileInfo:" + fileInfo + " error:" + cubeError);
        // isEmpty is checked now, but the loop runs later on the main thread over the live list,
        // so it sees listeners added or removed in between.
        if (!listeners.isEmpty()) {
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (FileManagerListener listener : listeners) {
                        listener.onFileManagerFailed(fileInfo, cubeError);
                    }
                }
            });
        }
    }

    // Looks up one file in the local database; passes null when it is not stored.
    private void queryFileInfoById(String fileId, CubeCallback<FileInfo> callback) {
        // The result arrives on the main thread. queryLocalByIds never calls onFailed, so the
        // onFailed branch below only forwards.
        queryLocalByIds(Collections.singletonList(fileId), new CubeCallback<List<FileInfo>>() {
            @Override
            public void onSucceed(List<FileInfo> fileInfos) {
                if (CollectionUtil.isNotEmpty(fileInfos)) {
                    callback.onSucceed(fileInfos.get(0));
                } else {
                    callback.onSucceed(null);
                }
            }

            @Override
            public void onFailed(CubeError error) {
                callback.onFailed(error);
            }
        });
    }

    private void saveFileInfo(final FileInfo fileInfo) {
        // Queued on ThreadPool and not awaited. The object is read when the task runs, so changes
        // made to it after this call may be what gets stored.
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                RoomDatabaseFactory.getFileDao().saveOrUpdate(fileInfo);
            }
        });
    }

    private void saveFileInfos(final List<FileInfo> fileInfos) {
        // Same queuing as saveFileInfo; each list element is read when the task runs, not when it
        // is queued.
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                RoomDatabaseFactory.getFileDao().saveOrUpdate(fileInfos);
            }
        });
    }

    private void deleteFileInfos(final List<FileInfo> fileInfos) {
        // An empty list is skipped without queuing a task.
        if (CollectionUtil.isNotEmpty(fileInfos)) {
            ThreadPool.execute2(new Runnable() {
                @Override
                public void run() {
                    RoomDatabaseFactory.getFileDao().delete(fileInfos);
                }
            });
        }
    }

    private void deleteFileInfoById(final String fileId) {
        // An empty id is skipped without queuing a task.
        if (CollectionUtil.isNotEmpty(fileId)) {
            ThreadPool.execute2(new Runnable() {
                @Override
                public void run() {
                    RoomDatabaseFactory.getFileDao().deleteFileById(Collections.singletonList(fileId));
                }
            });
        }
    }

    /**
     * Reads rows on ThreadPool and delivers them on the main thread. With an empty id list the
     * callback is never called, so callers that wait on it would wait forever.
     */
    public void queryLocalByIds(final List<String> fileIds, final CubeCallback<List<FileInfo>> callback) {
        if (CollectionUtil.isNotEmpty(fileIds)) {
            ThreadPool.execute2(new Runnable() {
                @Override
                public void run() {
                    final List<FileInfo> fileInfos = RoomDatabaseFactory.getFileDao().queryFileById(fileIds);
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucceed(fileInfos);
                        }
                    });
                }
            });
        }
    }
}
