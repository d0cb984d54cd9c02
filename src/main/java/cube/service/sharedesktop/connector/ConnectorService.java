/*
 * Contract for a packet connector: connect to a socket address, disconnect, send or resend
 * packets, either of which may throw IOException, and set a packet listener and a connection
 * listener.
 */
package cube.service.sharedesktop.connector;

import cube.core.SendPacket;
import cube.service.sharedesktop.connector.listener.ConnectionListener;
import cube.service.sharedesktop.connector.listener.ConnectorPacketListener;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Connector service.
 */
public interface ConnectorService {

    public void connect(InetSocketAddress address);

    public void disconnect();

    public void send(SendPacket packet) throws IOException;

    public void resend(SendPacket packet) throws IOException;

    public void setPacketListener(ConnectorPacketListener listener);

    public void setConnectionListener(ConnectionListener listener);
}
