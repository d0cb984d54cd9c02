// Stand-in for the genie transport library, written for this project: a UDP connector.
package genie.core.net;

import genie.util.log.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.util.Arrays;

/**
 * Exchanges datagrams with one remote address over a connected java.net.DatagramSocket. Each
 * Message is one datagram: its payload is the datagram's data, nothing is added.
 */
public class DatagramConnector {

    private static final int ERROR_CONNECT_FAILED = 1;

    private static final int ERROR_WRITE_FAILED = 2;

    private static final int ERROR_RECEIVE_FAILED = 3;

    /** Largest UDP payload. */
    private static final int MAX_DATAGRAM = 65507;

    private MessageHandler handler;

    private volatile DatagramSocket socket;

    private volatile Session session;

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
    }

    /**
     * Opens a socket bound to the remote address, then gives sessionCreated and sessionOpened and
     * starts the receiving thread. A failure gives notifyConnectionFailed. Does nothing while
     * connected.
     */
    public void connect(InetSocketAddress address) {
        Session newSession = new Session(address);
        DatagramSocket newSocket;
        synchronized (this) {
            if (this.socket != null) {
                return;
            }
            try {
                if (address.isUnresolved()) {
                    throw new IOException("Unresolved address " + address);
                }
                newSocket = new DatagramSocket();
                newSocket.connect(address);
            } catch (IOException e) {
                Logger.d(DatagramConnector.class, "Connect " + address + " failed: " + e);
                this.handler.notifyConnectionFailed(ERROR_CONNECT_FAILED, newSession, null);
                return;
            }
            this.socket = newSocket;
            this.session = newSession;
        }

        this.handler.sessionCreated(newSession);
        this.handler.sessionOpened(newSession);

        Thread receiver = new Thread(() -> receive(newSocket, newSession), "genie-datagram-" + newSession.getId());
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * Closes the socket and gives sessionClosed and sessionDestroyed. Does nothing when not
     * connected.
     */
    public void disconnect() {
        close(null);
    }

    /**
     * Closes the current socket, or only the given one when it is still current.
     */
    private void close(DatagramSocket only) {
        DatagramSocket oldSocket;
        Session oldSession;
        synchronized (this) {
            if (only != null && this.socket != only) {
                return;
            }
            oldSocket = this.socket;
            oldSession = this.session;
            this.socket = null;
            this.session = null;
        }
        if (oldSocket == null) {
            return;
        }
        oldSocket.close();
        this.handler.sessionClosed(oldSession);
        this.handler.sessionDestroyed(oldSession);
    }

    /**
     * The current session, or null when not connected.
     */
    public Session getSession() {
        return this.session;
    }

    /**
     * Sends the message's payload as one datagram to the remote address and gives messageSent.
     * False when not connected or the send failed (that gives notifyConnectionFailed).
     */
    public boolean write(Message message) {
        DatagramSocket current = this.socket;
        Session currentSession = this.session;
        if (current == null) {
            return false;
        }
        byte[] payload = message.getPayload();
        try {
            current.send(new DatagramPacket(payload, payload.length));
        } catch (IOException e) {
            Logger.d(DatagramConnector.class, "Write to " + currentSession + " failed: " + e);
            this.handler.notifyConnectionFailed(ERROR_WRITE_FAILED, currentSession, message);
            return false;
        }
        this.handler.messageSent(currentSession, message);
        return true;
    }

    /**
     * Hands each datagram to messageReceived until the socket closes. An ICMP "port unreachable"
     * gives errorOccurred and receiving goes on; any other failure gives errorOccurred and
     * disconnects.
     */
    private void receive(DatagramSocket datagramSocket, Session ownSession) {
        byte[] buffer = new byte[MAX_DATAGRAM];
        while (!datagramSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                datagramSocket.receive(packet);
            } catch (PortUnreachableException e) {
                if (datagramSocket.isClosed()) {
                    break;
                }
                this.handler.errorOccurred(ERROR_RECEIVE_FAILED, ownSession);
                continue;
            } catch (IOException e) {
                if (datagramSocket.isClosed()) {
                    break;
                }
                Logger.d(DatagramConnector.class, "Receive on " + ownSession + " failed: " + e);
                this.handler.errorOccurred(ERROR_RECEIVE_FAILED, ownSession);
                close(datagramSocket);
                break;
            }
            byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
            try {
                this.handler.messageReceived(ownSession, new Message(data));
            } catch (RuntimeException e) {
                Logger.d(DatagramConnector.class, "Handler failed on a datagram: " + e);
            }
        }
    }
}
