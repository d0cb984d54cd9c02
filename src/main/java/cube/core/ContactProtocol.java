/*
 * Action names for top-flag updates and their acknowledgements, matched in
 * ContactManager.onMessage.
 */
package cube.core;

public class ContactProtocol extends ProtocolConstants {

    /**
     * 更新置顶状态。
     */
    public static final String updateTop = "update-top";
    public static final String updateTopAck = "update-top-ack";
}
