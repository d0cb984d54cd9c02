/*
 * Connection lifecycle callbacks, each given the Session; failures add an error code and estimates
 * add an attempt count.
 */
package cube.service.sharedesktop.connector.listener;

import genie.core.net.Session;

/**
 * Connection listener.
 */
public interface ConnectionListener {

    public void onConnectionOpened(Session session);

    public void onConnectionClosed(Session session);

    public void onConnectionFailed(int errorCode, Session session);

    public void onConnectionEstimated(Session session, int attempt);
}
