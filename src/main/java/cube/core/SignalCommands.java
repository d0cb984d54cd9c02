/*
 * Holds the signaling command names as string constants and inherits whatever ProtocolConstants
 * declares. Most commands come in families: a base name, an "-ack" reply and, for some, "-sync"
 * and "-notify" variants.
 */
package cube.core;

/**
 * 信令命令定义。
 */
public class SignalCommands extends ProtocolConstants {

    public final static String LICENSE = "license";
    public final static String LOGIN = "login";
    /**
     * Each value is the literal command text, so changing a string changes the command itself,
     * while renaming a constant only affects Java callers.
     */
    public final static String LOGIN_ACK = "login-ack";
    public final static String LOGIN_SYNC = "login-sync";
    public final static String LOGIN_NOTIFY = "login-notify";
    public final static String LOGOUT = "logout";
    public final static String LOGOUT_ACK = "logout-ack";
    public final static String LOGOUT_SYNC = "logout-sync";
    public final static String LOGOUT_NOTIFY = "logout-notify";
    public final static String UPDATE = "update";
    public final static String UPDATE_ACK = "update-ack";
    public final static String UPDATE_SYNC = "update-sync";
    public final static String LOCATION = "location";
    public final static String LOCATION_ACK = "location-ack";
    public final static String SLEEP = "sleep";
    public final static String SLEEP_ACK = "sleep-ack";
    public final static String WAKEUP = "wakeup";
    public final static String WAKEUP_ACK = "wakeup-ack";
    public final static String QUERY_DEVICE = "query-device";
    public final static String QUERY_DEVICE_ACK = "query-device-ack";
    public final static String QUERY_DEVICE_BY_ID = "query-device-by-id";
    public final static String QUERY_DEVICE_BY_ID_ACK = "query-device-by-id-ack";
    /**
     * This pair follows the same base-plus-ack pattern as the other requests.
     */
    public final static String CHB = "chb";
    public final static String CHB_ACK = "chb-ack";
    /**
     * The two license notifications have no request or ack constant declared here.
     */
    public final static String LICENSE_NOTIFY = "license-notify";
    public final static String UPDATE_LICENSE_NOTIFY = "update-license-notify";

}
