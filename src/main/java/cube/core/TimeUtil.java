package cube.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Device time and server-corrected time. The offset (server minus device, in ms) is kept in
 * SpUtil and set by LicenseService from fetchServerTime.
 */
public final class TimeUtil {

    private static final int TIMEOUT_MS = 5000;

    private TimeUtil() {
    }

    /**
     * Uncorrected device time in milliseconds.
     */
    public static long currentTimeMillis() {
        return Clock.now();
    }

    /**
     * Device time corrected by the stored server offset.
     */
    public static long getCurrentTime() {
        return Clock.now() + SpUtil.getOffsetTime();
    }

    /**
     * Reads the server time from the HTTP Date header of the licence server (the address set in
     * CubeConfig and stored in SpUtil). Blocking; returns 0 when the time cannot be read.
     */
    public static long fetchServerTime() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SpUtil.getLicenseServer()).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.connect();
            // any status carries a Date header; the body is not needed
            connection.getResponseCode();
            return connection.getDate();
        } catch (IOException e) {
            Logger2.warn("fetchServerTime failed: " + e.getMessage());
            return 0;
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }
}
