// Stand-in for the genie transport library, written for this project: events of a DatagramConnector.
package genie.core.net;

/**
 * Called by DatagramConnector. Error codes are DatagramConnector's: 1 connect failed, 2 write
 * failed, 3 receive failed.
 */
public interface MessageHandler {

    void sessionCreated(Session session);

    void sessionOpened(Session session);

    void sessionClosed(Session session);

    void sessionDestroyed(Session session);

    /** A datagram arrived (receiving thread). */
    void messageReceived(Session session, Message message);

    /** A message went out (writing thread). */
    void messageSent(Session session, Message message);

    /** Receiving failed. */
    void errorOccurred(int errorCode, Session session);

    /** Connecting failed (message null) or a message could not be written. */
    void notifyConnectionFailed(int errorCode, Session session, Message message);
}
