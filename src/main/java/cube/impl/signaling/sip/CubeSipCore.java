package cube.impl.signaling.sip;

/**
 * A SIP user agent with one account and one call at a time. SipSignalingManager loads the
 * implementation, cube.sip.CubeSipCoreImpl, by reflection (public no-argument constructor).
 *
 * Codes read by SipCoreEventListener:
 * registration state 1 in progress, 2 registered, 3 none, 4 failed;
 * call status 0 invite, 1 ringing, 2 progress, 3 in call, 4 ended, 5 failed (getStateCode holds
 * the SIP status code then); call direction 2 outgoing, 1 incoming.
 */
public interface CubeSipCore {

    /**
     * Prepares the core for transport "tcp" or "udp" with the server and the local address.
     */
    void init(CubeSipCoreListener listener, String serverAddress, int serverPort,
              String localAddress, int localPort, String transport);

    /**
     * As above for transport "tls", with the client key and certificate files.
     */
    void init(CubeSipCoreListener listener, String serverAddress, int serverPort,
              String localAddress, int localPort, String transport, String keyPath, String certPath);

    /**
     * Starts the event loop; 0 on success.
     */
    int startCore();

    void stopCore();

    /**
     * Frees everything; the core cannot be started again.
     */
    void destroy();

    void register(String username, String password);

    void unregister();

    int getRegistrationState();

    /**
     * Calls callee with the local offer sdp.
     */
    void sendInvite(String callee, String sdp);

    /**
     * Answers the incoming call with the local answer sdp.
     */
    void sendAnswer(String sdp);

    /**
     * Ends, cancels or rejects the current call.
     */
    void sendTerminate();

    int getCallStatus();

    int getCallDirection();

    String getCalleeNumber();

    String getLocalSDP();

    String getRemoteSDP();

    int getStateCode();
}
