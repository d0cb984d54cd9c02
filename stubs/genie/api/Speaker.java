// Stand-in for the genie transport library, written for this project: one TCP connection of the talk service.
package genie.api;

import genie.core.talk.Frame;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One TCP connection to host:port and the services contacted over it. TalkService drives it.
 */
class Speaker implements Speakable, Servable {

    private final String host;

    private final int port;

    private final List<String> services = new CopyOnWriteArrayList<>();

    private final AtomicBoolean ended = new AtomicBoolean(false);

    private volatile boolean contacted = false;

    private Socket socket;

    private volatile boolean closed = false;

    private final Object writeLock = new Object();

    private volatile InputStream in;

    private volatile OutputStream out;

    Speaker(String host, int port) {
        this.host = host;
        this.port = port;
    }

    static String key(String host, int port) {
        return host + ":" + port;
    }

    String getKey() {
        return key(this.host, this.port);
    }

    String getHost() {
        return this.host;
    }

    int getPort() {
        return this.port;
    }

    /**
     * Connects the socket. Fails when close() came first or comes meanwhile.
     */
    void open(int connectTimeout) throws IOException {
        Socket s = new Socket();
        synchronized (this) {
            if (this.closed) {
                throw new IOException("Hung up before connecting");
            }
            this.socket = s;
        }
        s.connect(new InetSocketAddress(this.host, this.port), connectTimeout);
        s.setTcpNoDelay(true);
        this.in = new BufferedInputStream(s.getInputStream());
        this.out = new BufferedOutputStream(s.getOutputStream());
    }

    void setReadTimeout(int timeout) throws IOException {
        this.socket.setSoTimeout(timeout);
    }

    void write(Frame frame) throws IOException {
        synchronized (this.writeLock) {
            if (this.closed || this.out == null) {
                throw new IOException("Connection closed");
            }
            Frame.write(this.out, frame);
        }
    }

    Frame read() throws IOException {
        return Frame.read(this.in);
    }

    /**
     * Closes the socket; a blocked read or connect then fails.
     */
    void close() {
        Socket s;
        synchronized (this) {
            this.closed = true;
            s = this.socket;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // Closing anyway.
            }
        }
    }

    /**
     * True for the first caller only: that caller reports how the connection ended.
     */
    boolean markEnded() {
        return this.ended.compareAndSet(false, true);
    }

    boolean isEnded() {
        return this.ended.get();
    }

    void addServices(List<String> list) {
        for (String service : list) {
            if (!this.services.contains(service)) {
                this.services.add(service);
            }
        }
        this.contacted = true;
    }

    boolean isContacted() {
        return this.contacted;
    }

    List<String> getServices() {
        return new ArrayList<>(this.services);
    }

    @Override
    public String toString() {
        return "Speaker(" + getKey() + " " + this.services + ")";
    }
}
