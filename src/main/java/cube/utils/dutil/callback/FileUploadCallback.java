package cube.utils.dutil.callback;

import cube.service.file.model.FileInfo;

/**
 * Events of one form upload. onUploadStart comes on the thread that started the upload, the others
 * on the main thread in the order they happened.
 */
public interface FileUploadCallback {

    void onUploadStart();

    /**
     * Bytes of the request body written so far, its total, and their ratio from 0 to 1.
     */
    void onUploadProgress(long currentSize, long totalSize, float progress);

    /**
     * The server stopped the upload because it was paused; fileInfo is the state it kept.
     */
    void onUploadPause(FileInfo fileInfo);

    /**
     * The server stored the file; fileInfo is its record of it.
     */
    void onUploadFinish(FileInfo fileInfo);

    /**
     * code is the server's state code, the HTTP status, or 0 when the request did not complete.
     */
    void onUploadError(int code, String error);
}
