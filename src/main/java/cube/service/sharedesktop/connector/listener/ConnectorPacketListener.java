/*
 * Callbacks for sent, received and failed packets; each passes the originating ConnectorService,
 * so one listener can tell several connectors apart.
 */
package cube.service.sharedesktop.connector.listener;

import cube.core.SendPacket;
import cube.service.sharedesktop.connector.ConnectorService;

/**
 * Connector packet listener.
 */
public interface ConnectorPacketListener {

    public void onPacketSent(ConnectorService connector, SendPacket sendPacket);

    public void onPacketReceived(ConnectorService connector, SendPacket sendPacket);

    public void onPacketFailed(ConnectorService connector, SendPacket sendPacket);


}
