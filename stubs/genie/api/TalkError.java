// Stand-in for the genie transport library, written for this project: a talk failure with its code.
package genie.api;

/**
 * Codes given by the stand-in TalkService: 1001 connect or handshake failed, 1002 connection
 * lost after contact. ConnectionServiceImpl itself uses 1020 for a hang-up.
 */
public class TalkError {

    private final int errorCode;

    public TalkError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String toString() {
        return "TalkError(" + this.errorCode + ")";
    }
}
