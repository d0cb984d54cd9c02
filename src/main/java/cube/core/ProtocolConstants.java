/*
 * Shared wire constants: the success status code, JSON key names, and the service names. The
 * service names are used both as keys when registering ConnectionListener2 objects and as the
 * service argument of ConnectionManager.send. Subclasses add per-service action names.
 */
package cube.core;

/**
 * 协议层的基础参数定义。
 */
public class ProtocolConstants {

    /**
     * Compared against the ack's code, e.g. in ContactManager.processUpdateTopAck.
     */
    public final static int successCode = 200;

    public final static String paramKey = "param";

    public final static String stateKey = "state";

    public final static String dataKey = "data";

    public final static String codeKey = "code";

    public final static String descKey = "desc";

    public final static String userService = "UserService";

    public final static String messageService = "MessageService";

    public final static String instructionService = "InstructionService";

    public final static String whiteboardService = "WhiteboardService";

    public final static String shareDesktopService = "ShareDesktopService";

    public final static String conferenceService = "ConferenceService";

    public final static String licenseService = "LicenseService";

    public final static String groupService = "GroupService";

    public final static String signalingService = "SignalingService";

    public final static String contactService = "ContactService";

    public final static String settingService = "SettingService";

}
