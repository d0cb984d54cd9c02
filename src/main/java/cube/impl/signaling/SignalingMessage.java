/*
 * Immutable value carrying a signaling message type, a callee number and an optional payload of
 * any object type. The constructors accept any type string without checking it against the five
 * constants declared here.
 */
package cube.impl.signaling;

public class SignalingMessage {

    public final static String INVITE = "invite";

    public final static String INCALL = "incall";

    public final static String RINGING = "ringing";

    public final static String END = "end";

    public final static String CANDIDATE = "candidate";

    private String type;

    private String calleeNumber;

    private Object payload;

    /**
     * Leaves payload null, so getPayload returns null for messages built this way.
     */
    public SignalingMessage(String type, String callee) {
        this.type = type;
        this.calleeNumber = callee;
    }

    public SignalingMessage(String type, String callee, Object payload) {
        this.type = type;
        this.calleeNumber = callee;
        this.payload = payload;
    }

    public String getType() {
        return type;
    }

    public String getCalleeNumber() {
        return calleeNumber;
    }

    public Object getPayload() {
        return this.payload;
    }
}
