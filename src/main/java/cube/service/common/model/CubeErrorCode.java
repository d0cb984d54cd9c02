/*
 * Maps each known error to a fixed numeric code and an English message, and convert finds the
 * entry for a raw code received as an int.
 */
package cube.service.common.model;

/**
 * 错误码。服务器应答沿用 HTTP/SIP 的状态码，客户端自己产生的错误从 1000 开始。
 */
public enum CubeErrorCode {

    OK(200, "OK"),

    Unauthorized(401, "Unauthorized"),

    RequestTerminated(487, "Request terminated"),

    TransportError(503, "Transport error"),

    NetworkNotReachable(1001, "Network not reachable"),

    WorkerStateException(1002, "Worker state exception"),

    UnRegister(1003, "Not registered"),

    RegisterTimeout(1004, "Register timeout"),

    CallTimeout(1005, "Call timeout"),

    AnswerTimeout(1006, "Answer timeout"),

    TerminateTimeout(1007, "Terminate timeout"),

    AlreadyInCalling(1008, "Already in calling"),

    VoiceClipTooShort(1101, "Voice clip too short"),

    VideoClipTooShort(1102, "Video clip too short"),

    NoReceiver(1201, "No receiver"),

    MessageTimeout(1202, "Message timeout"),

    MessageNotExist(1203, "Message does not exist"),

    RecallError(1204, "Recall error"),

    OutOfLimit(1205, "File size out of limit"),

    ContentError(1206, "Content error"),

    RemoteDeskTopNotExist(1301, "Remote desktop does not exist"),

    LicenseServerError(1401, "License server error"),

    LicenseUpdateError(1402, "License update error"),

    LicenseOutDate(1403, "License out of date"),

    DeviceExist(1501, "Device already exists");

    /**
     * The codes are distinct across all entries, so returning the first match in convert is
     * unambiguous.
     */
    public final int code;

    public final String message;

    CubeErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The entry with this code, or null for a code that has none.
     */
    public static CubeErrorCode convert(int code) {
        // Scans values() in declaration order with one comparison per entry. For example,
        // convert(1005) returns CallTimeout, while convert(404) matches nothing and falls through
        // to null, so callers must check for null before reading code or message.
        for (CubeErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return null;
    }
}
