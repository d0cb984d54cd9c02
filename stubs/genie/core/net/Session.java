// Stand-in for the genie transport library, written for this project: a datagram connector's session.
package genie.core.net;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The link from a DatagramConnector to one remote address. Ids are unique in the process.
 */
public class Session {

    private static final AtomicLong LAST_ID = new AtomicLong(0);

    private final long id;

    private final InetSocketAddress address;

    Session(InetSocketAddress address) {
        this.id = LAST_ID.incrementAndGet();
        this.address = address;
    }

    public long getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return "Session#" + this.id + "(" + this.address + ")";
    }
}
