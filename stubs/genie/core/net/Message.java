// Stand-in for the genie transport library, written for this project: one datagram's payload.
package genie.core.net;

public class Message {

    private final byte[] payload;

    public Message(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return this.payload;
    }
}
