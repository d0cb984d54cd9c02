/*
 * Holds the one OkHttp client and the Retrofit-built ApiService that ApiFactory uses, together
 * with the server addresses they depend on. The client is built in the constructor with a
 * base-URL-rewriting interceptor, a body-level logging interceptor, 20-second timeouts and the
 * platform trust store. Retrofit and the service are created lazily on the first getApiService
 * call. updateLicense replaces the cube, file and storage hosts from a license and rebuilds
 * Retrofit if it already exists. Requests carrying an api_tag header are redirected by the
 * interceptor to the file or storage host.
 */
package cube.data.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cube.core.Logger2;
import cube.impl.license.CubeLicense;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManager {

    private static final String TAG = "ApiManager";

    /**
     * Values are in seconds; READ_TIME_OUT is used for both reads and writes.
     */
    private static final int READ_TIME_OUT = 20;
    private static final int CONNECT_TIME_OUT = 20;

    private Retrofit mRetrofit;
    private OkHttpClient mOkHttpClient;
    private ApiService mApiService;


    /**
     * Maps an api_tag header value to a base URL. initAllBaseUrl fills in the file and storage
     * entries, and the interceptor reads the map on each request.
     */
    private Map<String, String> baseUrlMap = new HashMap<>();

    /**
     * Used as the Retrofit base URL until updateLicense supplies one from the license; FILE_URL
     * and STORAGE_URL stay null until then.
     */
    private String BASE_URL = "http://api.example";
    private String FILE_URL;
    private String STORAGE_URL;

    public static ApiManager getInstance() {
        return ApiManagerHolder.mInstance;
    }

    /**
     * Holder idiom: the JVM creates mInstance when this class is first initialized, which the
     * first getInstance call triggers, and class initialization is thread-safe.
     */
    static class ApiManagerHolder {
        private ApiManagerHolder() {
        }

        private static ApiManager mInstance = new ApiManager();
    }

    private ApiManager() {
        initOkHttp();
    }

    private void initOkHttp() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // OkHttp runs application interceptors in the order they are added, so the URL rewrite
        // happens first and the logger records the rewritten request.
        builder.addInterceptor(getBaseUrlInterceptor());
        builder.addInterceptor(getLogInterceptor());
        builder.connectTimeout(CONNECT_TIME_OUT, TimeUnit.SECONDS);
        builder.readTimeout(READ_TIME_OUT, TimeUnit.SECONDS);
        builder.writeTimeout(READ_TIME_OUT, TimeUnit.SECONDS);

        builder.retryOnConnectionFailure(true);
        setSSL(builder);

        mOkHttpClient = builder.build();
    }

    private Interceptor getLogInterceptor() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(@NonNull String message) {
                Logger2.log("OkHttp:", message);
            }
        });
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        return loggingInterceptor;
    }

    private Interceptor getBaseUrlInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(@NonNull Chain chain) throws IOException {
                Request oldRequest = chain.request();
                HttpUrl oldHttpUrl = oldRequest.url();
                Request.Builder builder = oldRequest.newBuilder();

                // Only requests tagged with api_tag are rewritten, and only the first tag value
                // counts.
                List<String> apiTags = oldRequest.headers("api_tag");
                if (apiTags != null && !apiTags.isEmpty()) {
                    //移除header里的标记，不对服务器端显示，自己拼接好，
                    builder.removeHeader("api_tag");
                    String apiTag = apiTags.get(0);
                    HttpUrl newUrl;
                    // A tag missing from the map falls back to the request's own URL, so only the
                    // header is dropped.
                    if (baseUrlMap.containsKey(apiTag)) {
                        String baseUrl = baseUrlMap.get(apiTag);
                        newUrl = HttpUrl.parse(baseUrl);
                    } else {
                        newUrl = oldHttpUrl;
                    }

                    HttpUrl finalUrl = oldHttpUrl.newBuilder().scheme(newUrl.scheme())
                            .host(newUrl.host())
                            .port(newUrl.port())
                            .build();
                    Logger2.log("Url", "intercept: " + finalUrl.toString());
                    Request newRequest = builder.url(finalUrl).build();
                    return chain.proceed(newRequest);
                } else {
                    return chain.proceed(oldRequest);
                }

            }
        };
    }

    private void initRetrofit() {
        Retrofit.Builder builder = new Retrofit.Builder();
        // Reads the current BASE_URL, so this must run again whenever BASE_URL changes; the same
        // OkHttpClient is reused each time.
        builder.baseUrl(BASE_URL);
        builder.client(mOkHttpClient);
        builder.addConverterFactory(GsonConverterFactory.create());
        mRetrofit = builder.build();
        mApiService = mRetrofit.create(ApiService.class);
    }

    private void initAllBaseUrl() {
        baseUrlMap.put("file", FILE_URL);
        baseUrlMap.put("storage", STORAGE_URL);
    }

    public ApiService getApiService() {
        if (mApiService == null) {
            synchronized (this) {
                // The second check under the lock keeps concurrent first callers from building
                // Retrofit twice.
                if (mApiService == null) {
                    initRetrofit();
                    initAllBaseUrl();
                }
            }
        }
        return mApiService;
    }

    public void updateLicense(CubeLicense license) {
        // Only the hosts come from the license: every server is addressed over https with its
        // default port.
        String cubeServer = "https://%s";
        String baseUrl = String.format(cubeServer, license.getCubeServer().getHost());
        String fileSvrUrl = String.format(cubeServer, license.getFileServer().getHost());
        String storageUrl = String.format(cubeServer, license.getStorageServer().getHost());
        if (!TextUtils.equals(BASE_URL, baseUrl) || !TextUtils.equals(FILE_URL, fileSvrUrl) || !TextUtils.equals(STORAGE_URL, storageUrl)) {
            Logger2.log("url have change! \n" +
                    "old-->:" +
                    "BASE_URL:" + BASE_URL +
                    " FILE_URL:" + FILE_URL +
                    " STORAGE_URL:" + STORAGE_URL +
                    "\n" +
                    "new-->:" +
                    "BASE_URL:" + baseUrl +
                    " FILE_URL:" + fileSvrUrl +
                    " STORAGE_URL:" + storageUrl);
            BASE_URL = baseUrl;
            FILE_URL = fileSvrUrl;
            STORAGE_URL = storageUrl;
            // If no service exists yet, nothing is rebuilt here, and the lazy build in
            // getApiService will read the new URLs.
            if (mApiService != null) {
                initRetrofit();
                initAllBaseUrl();
            }
        }
    }

    private void setSSL(OkHttpClient.Builder builder) {
        try {
            // platform trust store; OkHttp's default hostname verification stays in place
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                    break;
                }
            }
            // If there is no X509TrustManager, or one of the caught exceptions occurs, the builder
            // keeps OkHttp's default TLS setup.
            if (trustManager == null) {
                return;
            }

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            Logger2.log(TAG, e);
        }
    }

}
