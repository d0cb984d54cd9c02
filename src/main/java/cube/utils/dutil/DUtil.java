package cube.utils.dutil;

import cube.utils.dutil.upload.FormUploadBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Entry point of the file transfer helpers: multipart form uploads over OkHttp. Downloads are in
 * {@link cube.utils.dutil.download.DownloadUtil}.
 */
public final class DUtil {

    private static final int CONNECT_TIME_OUT = 30;

    private static final int TRANSFER_TIME_OUT = 120;

    private static volatile OkHttpClient httpClient;

    private DUtil() {
    }

    /**
     * Starts describing a multipart/form-data upload: target url, text fields and the file part.
     */
    public static FormUploadBuilder initFormUpload() {
        return new FormUploadBuilder();
    }

    /**
     * The client all uploads share, built on first use. It keeps the platform's trust store and
     * hostname checks.
     */
    public static OkHttpClient getHttpClient() {
        if (null == httpClient) {
            synchronized (DUtil.class) {
                if (null == httpClient) {
                    httpClient = new OkHttpClient.Builder()
                            .connectTimeout(CONNECT_TIME_OUT, TimeUnit.SECONDS)
                            .readTimeout(TRANSFER_TIME_OUT, TimeUnit.SECONDS)
                            .writeTimeout(TRANSFER_TIME_OUT, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return httpClient;
    }
}
