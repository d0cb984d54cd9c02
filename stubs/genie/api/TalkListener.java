// Stand-in for the genie transport library, written for this project: callbacks of the talk service.
package genie.api;

import genie.core.talk.Primitive;

import java.util.List;

/**
 * Events of a TalkService. They run on the connection's reader thread, the speaking thread, the
 * hanging-up thread or the timeout timer, as TalkService describes.
 */
public interface TalkListener {

    /** A primitive arrived from the server for the service. */
    void onListened(Speakable speakable, String service, Primitive primitive);

    /** A primitive was written to the socket. */
    void onSpoke(Speakable speakable, String service, Primitive primitive);

    /** The server acknowledged a spoken primitive. */
    void onSpeakAck(Speakable speakable, String service, Primitive primitive);

    /** A spoken primitive got no acknowledgement in time. */
    void onSpeakTimeout(Speakable speakable, String service, Primitive primitive);

    /** The server answered the handshake for these services. */
    void onContacted(Speakable speakable, List<String> services);

    /**
     * The other side ended the services of a contacted connection. This stand-in does not give it:
     * a dropped connection gives onFailed(1002), and the caller's own hangup gives no callback.
     */
    void onQuitted(Speakable speakable, List<String> services);

    /** Connecting failed, or a connection dropped. */
    void onFailed(Speakable speakable, List<String> services, TalkError error);
}
