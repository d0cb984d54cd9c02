package cube.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Network state helpers over ConnectivityManager's active network.
 */
public final class NetworkUtils {

    /**
     * Kind of the active network; value is what the login action sends as "nettype".
     */
    public enum NetworkType {
        NONE("none"),
        WIFI("wifi"),
        MOBILE("mobile"),
        ETHERNET("ethernet"),
        OTHER("other");

        public final String value;

        NetworkType(String value) {
            this.value = value;
        }
    }

    private NetworkUtils() {
    }

    private static NetworkInfo getActiveInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (null != cm) ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * True when there is an active network that is available.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return null != info && info.isAvailable();
    }

    public static boolean isAvailable(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * True when the active network is connected and can pass data.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return null != info && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkConnected(context);
    }

    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = getActiveInfo(context);
        if (null == info || !info.isConnected()) {
            return NetworkType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            default:
                return NetworkType.OTHER;
        }
    }

    /**
     * Readable state of the active network for logs, e.g. "wifi connected".
     */
    public static String getNetworkStatus(Context context) {
        NetworkInfo info = getActiveInfo(context);
        if (null == info) {
            return "no active network";
        }
        return getNetworkType(context).value + " " + info.getState().name().toLowerCase(Locale.US);
    }

    /**
     * First non-loopback address of an interface that is up, IPv4 only when useIPv4 is set.
     * Returns null when there is none.
     */
    public static String getLocalIpAddress(boolean useIPv4) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (null == interfaces) {
                return null;
            }
            for (NetworkInterface ni : Collections.list(interfaces)) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    boolean v4 = address instanceof Inet4Address;
                    if (useIPv4 && !v4) {
                        continue;
                    }
                    String ip = address.getHostAddress();
                    // drop the IPv6 zone suffix, e.g. "fe80::1%wlan0"
                    int zone = ip.indexOf('%');
                    return zone < 0 ? ip : ip.substring(0, zone);
                }
            }
        } catch (SocketException e) {
            Logger2.error("getLocalIpAddress", e);
        }
        return null;
    }
}
