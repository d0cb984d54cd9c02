/*
 * Builds one multipart form POST from the given fields and optional file, wraps it so the callback
 * hears write progress, and sends it asynchronously on the shared DUtil HTTP client. upload()
 * calls onUploadStart on the caller's thread, then builds the request; a missing url, a request
 * that cannot be built, a transport failure, a non-2xx status and a reply that fails the checks in
 * handleResult all end in reportError. A reply with state code 200 and a fileInfo ends in
 * onUploadPause or onUploadFinish. Every error and result is posted to the main thread. The fields
 * never change after construction, so each upload() call sends the same form again as a new call.
 */
package cube.utils.dutil.upload;

import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import cube.core.Logger2;
import cube.core.MainThreadExecutor;
import cube.data.model.common.ResultData;
import cube.data.model.reponse.FileInfoData;
import cube.data.progress.ProgressListener;
import cube.data.progress.body.ProgressRequestBody;
import cube.service.file.model.FileInfo;
import cube.utils.GsonUtil;
import cube.utils.dutil.DUtil;
import cube.utils.dutil.callback.FileUploadCallback;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One multipart/form-data POST. The server answers {"state":{"code","desc"},"data":{"fileInfo"}};
 * code 200 with a paused fileInfo means the upload was paused, otherwise it finished.
 */
public class FileUploadRequest {

    private static final String TAG = "FileUploadRequest";

    /**
     * Milliseconds between two progress reports.
     */
    private static final int PROGRESS_INTERVAL = 200;

    /**
     * Checked for null at the start of upload(); an unparsable value is caught when the Request is
     * built.
     */
    private final String url;

    /**
     * Stored as passed, not copied, so fields added to the builder's map after fileUploadBuild()
     * still reach a later upload(). It must not be null, because buildBody iterates it.
     */
    private final Map<String, String> params;

    /**
     * Form field name of the file part; it is read only when file is not null.
     */
    private final String fileKey;

    /**
     * When this is null, the file part is named with file.getName().
     */
    private final String fileName;

    private final File file;

    FileUploadRequest(String url, Map<String, String> params, String fileKey, String fileName, File file) {
        this.url = url;
        this.params = params;
        this.fileKey = fileKey;
        this.fileName = fileName;
        this.file = file;
    }

    /**
     * onUploadStart runs before any check, so even a request with no url reports start and then an
     * error.
     */
    public void upload(final FileUploadCallback callback) {
        callback.onUploadStart();

        if (null == this.url) {
            reportError(callback, 0, "no upload url");
            return;
        }
        Request request;
        try {
            request = new Request.Builder().url(this.url).post(buildBody(callback)).build();
        } catch (IllegalArgumentException | IllegalStateException e) {
            // A malformed url, or a form with no part at all.
            reportError(callback, 0, String.valueOf(e.getMessage()));
            return;
        }

        // enqueue returns at once, and the Callback methods run on the client's own threads. Each
        // outcome is therefore handed to reportError or handleResult, which post to the main
        // thread.
        DUtil.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                reportError(callback, 0, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody body = response.body();
                String text;
                try {
                    // string() reads the whole body into memory. A read failure here is reported
                    // with code 0, not the HTTP status.
                    text = null != body ? body.string() : null;
                } catch (IOException e) {
                    reportError(callback, 0, String.valueOf(e.getMessage()));
                    return;
                }
                // A non-2xx status reports the HTTP code and reason phrase. A 2xx with no body
                // reports its own 2xx code.
                if (!response.isSuccessful() || null == text) {
                    reportError(callback, response.code(), response.message());
                    return;
                }
                handleResult(callback, text);
            }
        });
    }

    /**
     * Params go in first, in the map's iteration order, then the file part. With neither, build()
     * throws IllegalStateException, which upload() reports.
     */
    private RequestBody buildBody(final FileUploadCallback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : this.params.entrySet()) {
            builder.addFormDataPart(param.getKey(), param.getValue());
        }
        if (null != this.file) {
            String name = null != this.fileName ? this.fileName : this.file.getName();
            builder.addFormDataPart(this.fileKey, name,
                    RequestBody.create(MediaType.parse("application/octet-stream"), this.file));
        }
        MultipartBody multipartBody = builder.build();
        long length;
        try {
            // If the length cannot be computed it becomes -1. onProgress then yields fraction 0,
            // and onSuccess reports -1 as both current and total.
            length = multipartBody.contentLength();
        } catch (IOException e) {
            length = -1;
        }
        final long total = length;

        // Progress is reported on the main thread, where the outcome is reported too.
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onStart() {
                Logger2.debug(TAG, "writing " + url);
            }

            @Override
            public void onProgress(long current, long total) {
                // The total parameter here hides the outer total. Sending 50 of 200 bytes gives
                // 0.25; an unknown total of -1 gives 0.
                callback.onUploadProgress(current, total, total > 0 ? (float) current / total : 0f);
            }

            @Override
            public void onSuccess() {
                callback.onUploadProgress(total, total, 1f);
            }

            @Override
            public void onError(Exception e) {
                // The call fails with the same exception, and onFailure reports it.
                Logger2.debug(TAG, "write failed: " + e.getMessage());
            }
        };
        return new ProgressRequestBody(multipartBody, Collections.singletonList(progressListener), PROGRESS_INTERVAL);
    }

    /**
     * Checks run in order: parse, state present, state code 200, fileInfo present. The first that
     * fails decides the error, so a reply with code 500 and no data reports 500, not a missing
     * fileInfo.
     */
    private void handleResult(final FileUploadCallback callback, String text) {
        final ResultData<FileInfoData> result;
        try {
            result = GsonUtil.toBean(text, new TypeToken<ResultData<FileInfoData>>() {}.getType());
        } catch (RuntimeException e) {
            reportError(callback, 0, "unreadable reply: " + e.getMessage());
            return;
        }
        if (null == result || null == result.state) {
            reportError(callback, 0, "reply without state");
            return;
        }
        if (result.state.code != 200) {
            // The server's own state code and description become the callback's error code and
            // text.
            reportError(callback, result.state.code, result.state.desc);
            return;
        }
        if (null == result.data || null == result.data.fileInfo) {
            reportError(callback, 0, "reply without fileInfo");
            return;
        }
        final FileInfo fileInfo = result.data.fileInfo;
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                // The pause flag on a successful reply decides between the two outcomes. Both
                // count as success.
                if (fileInfo.pause) {
                    callback.onUploadPause(fileInfo);
                } else {
                    callback.onUploadFinish(fileInfo);
                }
            }
        });
    }

    /**
     * Code 0 marks failures found on this side: no url, build or I/O errors, and unreadable or
     * incomplete replies. Any other code comes from HTTP or from the server's state.
     */
    private void reportError(final FileUploadCallback callback, final int code, final String error) {
        Logger2.debug(TAG, "upload failed " + code + ": " + error);
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                callback.onUploadError(code, error);
            }
        });
    }
}
