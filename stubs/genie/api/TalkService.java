// Stand-in for the genie transport library, written for this project: the talk service over TCP.
//
// WIRE FORMAT (both directions, one TCP connection per host:port):
//   frame   = length body
//   length  = 4 bytes, big-endian signed int, 0..16777216 (16 MiB): the byte count of body
//   body    = UTF-8 JSON object with a "type" member, one of:
//     {"type":"hello","services":["UserService",...]}              client -> server, first frame;
//                                                                  may be sent again later to add services
//     {"type":"hello-ack","services":["UserService",...]}          server -> client, answers each hello
//                                                                  and lists the services it accepts
//                                                                  (normally the same list echoed)
//     {"type":"primitive","service":S,"sn":N,"action":A,"params":P} either way
//     {"type":"ack","service":S,"sn":N}                            server -> client
//   P = {"<param name>":{"t":"json","v":<JSON object>} | {"t":"bytes","v":"<standard base64>"}, ...}
//       (the params of an ActionDialect, in the order they were added; the SDK sends "param", the
//        server answers with "state" = {"code":int,"desc":string} and "data")
//   N = a long. The client numbers its primitives 1, 2, 3... per TalkService; the server MUST answer
//       each one with an "ack" repeating its service and sn. In server -> client primitives sn is
//       free (e.g. 0) and the client sends no ack. Unknown frame types are ignored.
// Session: the client connects, sends hello and waits up to 10 s for the first frame, which must
// be hello-ack (else onFailed code 1001). Then both sides send frames at will until one closes the
// socket. A connect or handshake failure gives onFailed(1001); a drop after contact gives
// onFailed(1002); the caller's own hangup closes the socket with no callback to its listeners.
// A spoken primitive with no ack within 20 s gives onSpeakTimeout. genie.core.talk.Frame encodes
// and decodes these frames (plain JVM, org.json).
package genie.api;

import genie.core.talk.Frame;
import genie.core.talk.Primitive;
import genie.core.talk.dialect.ActionDialect;
import genie.util.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Calls servers over TCP, speaks ActionDialects to their services and reports what happens to
 * the TalkListeners. Threads: each connection has a reader thread that gives onContacted (after a
 * later hello), onListened, onSpeakAck and onFailed(1002); a non-blocking call connects on its
 * own thread (which becomes the reader); onSpoke runs on the speaking thread, onSpeakTimeout on
 * the timer thread.
 */
public class TalkService {

    private static final int CONNECT_TIMEOUT = 10000;

    private static final int HANDSHAKE_TIMEOUT = 10000;

    private static final long SPEAK_TIMEOUT = 20000;

    private static final int ERROR_CONNECT_FAILED = 1001;

    private static final int ERROR_CONNECTION_LOST = 1002;

    private final List<TalkListener> listeners = new CopyOnWriteArrayList<>();

    /** Connections by "host:port", guarded by this. */
    private final Map<String, Speaker> speakers = new HashMap<>();

    /** Spoken primitives waiting for their ack, by sn. */
    private final Map<Long, Pending> pendings = new ConcurrentHashMap<>();

    /** Services whose events are not given to listeners (clearListener) until contacted again. */
    private final Set<String> muted = ConcurrentHashMap.newKeySet();

    private final AtomicLong lastSn = new AtomicLong(0);

    private final ScheduledExecutorService timer;

    TalkService() {
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "genie-talk-timer");
            t.setDaemon(true);
            return t;
        });
    }

    public void addListener(TalkListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(TalkListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Calls host:port for the services. With block the connect and handshake run on this thread
     * and the result tells whether the server answered; otherwise they run on a new thread and
     * true means the attempt started. If a connection to host:port is already in contact, a hello
     * for the services not yet contacted is sent over it. False when a call to host:port is still
     * connecting, or there is nothing new to ask for.
     */
    public boolean call(String host, int port, List<String> services, boolean block) {
        final List<String> wanted = new ArrayList<>(services);
        final Speaker speaker;
        boolean reuse = false;
        synchronized (this) {
            Speaker old = this.speakers.get(Speaker.key(host, port));
            if (old != null) {
                if (!old.isContacted()) {
                    return false;
                }
                wanted.removeAll(old.getServices());
                if (wanted.isEmpty()) {
                    return false;
                }
                speaker = old;
                reuse = true;
            } else {
                speaker = new Speaker(host, port);
                this.speakers.put(speaker.getKey(), speaker);
            }
        }

        if (reuse) {
            try {
                speaker.write(Frame.hello(wanted));
                return true;
            } catch (IOException e) {
                end(speaker, speaker.getServices(), ERROR_CONNECTION_LOST);
                return false;
            }
        }

        if (block) {
            if (!contact(speaker, wanted)) {
                return false;
            }
            startThread(speaker, () -> listen(speaker));
            return true;
        }

        startThread(speaker, () -> {
            if (contact(speaker, wanted)) {
                listen(speaker);
            }
        });
        return true;
    }

    /**
     * True while a connection is in contact with the service.
     */
    public boolean isCalled(String service) {
        return find(service) != null;
    }

    /**
     * Writes the dialect as a primitive of the service and waits (on the timer) for its ack.
     * False when the service is not called or the write failed (the connection is then lost).
     */
    public boolean speak(String service, ActionDialect dialect) {
        Speaker speaker = find(service);
        if (speaker == null) {
            return false;
        }
        Primitive primitive = dialect.translate();
        final long sn = this.lastSn.incrementAndGet();
        ScheduledFuture<?> future = this.timer.schedule(() -> timedOut(sn), SPEAK_TIMEOUT, TimeUnit.MILLISECONDS);
        Pending pending = new Pending(speaker, service, primitive, future);
        this.pendings.put(sn, pending);
        try {
            speaker.write(Frame.primitive(service, sn, primitive));
        } catch (IOException e) {
            this.pendings.remove(sn);
            future.cancel(false);
            end(speaker, speaker.getServices(), ERROR_CONNECTION_LOST);
            return false;
        }
        tell(l -> l.onSpoke(speaker, service, primitive));
        return true;
    }

    /**
     * Closes the connection to host:port, with no callback to the listeners. With now the
     * socket closes at once; otherwise a thread first waits (up to the ack timeout) for the acks
     * of primitives already spoken over it. Nothing happens when no call to host:port is open.
     */
    public void hangup(String host, int port, boolean now) {
        final Speaker speaker;
        synchronized (this) {
            speaker = this.speakers.remove(Speaker.key(host, port));
        }
        if (speaker == null || !speaker.markEnded()) {
            return;
        }
        if (now) {
            quit(speaker);
            return;
        }
        startThread(speaker, () -> {
            long deadline = System.currentTimeMillis() + SPEAK_TIMEOUT;
            while (hasPending(speaker) && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            quit(speaker);
        });
    }

    /**
     * Stops giving the service's events (primitives, acks, timeouts) to the listeners until the
     * service is contacted again. The connection stays up.
     */
    public void clearListener(String service) {
        this.muted.add(service);
    }

    /**
     * The connections now in contact.
     */
    public synchronized List<Servable> getServers() {
        List<Servable> servers = new ArrayList<>();
        for (Speaker speaker : this.speakers.values()) {
            if (speaker.isContacted()) {
                servers.add(speaker);
            }
        }
        return servers;
    }

    /**
     * Hangs up every connection now and stops the timer.
     */
    void destroy() {
        List<Speaker> all;
        synchronized (this) {
            all = new ArrayList<>(this.speakers.values());
        }
        for (Speaker speaker : all) {
            hangup(speaker.getHost(), speaker.getPort(), true);
        }
        this.timer.shutdownNow();
        this.pendings.clear();
    }

    private synchronized Speaker find(String service) {
        for (Speaker speaker : this.speakers.values()) {
            if (speaker.isContacted() && speaker.getServices().contains(service)) {
                return speaker;
            }
        }
        return null;
    }

    private void startThread(Speaker speaker, Runnable task) {
        Thread thread = new Thread(task, "genie-talk-" + speaker.getKey());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Connects, says hello and reads the hello-ack. On failure the call ends with code 1001.
     */
    private boolean contact(Speaker speaker, List<String> services) {
        Frame answer;
        try {
            speaker.open(CONNECT_TIMEOUT);
            speaker.write(Frame.hello(services));
            speaker.setReadTimeout(HANDSHAKE_TIMEOUT);
            answer = speaker.read();
            if (answer == null || !Frame.HELLO_ACK.equals(answer.type)) {
                throw new IOException("No handshake answer, got " + (answer == null ? "end of stream" : answer.type));
            }
            speaker.setReadTimeout(0);
        } catch (IOException e) {
            Logger.d(TalkService.class, "Call " + speaker.getKey() + " failed: " + e);
            end(speaker, services, ERROR_CONNECT_FAILED);
            return false;
        }
        received(speaker, answer);
        return true;
    }

    /**
     * Reads frames until the socket ends; then the connection is lost (code 1002) unless it was
     * hung up.
     */
    private void listen(Speaker speaker) {
        try {
            Frame frame;
            while ((frame = speaker.read()) != null) {
                received(speaker, frame);
            }
        } catch (IOException e) {
            if (!speaker.isEnded()) {
                Logger.d(TalkService.class, "Connection " + speaker.getKey() + " dropped: " + e);
            }
        }
        end(speaker, speaker.getServices(), ERROR_CONNECTION_LOST);
    }

    private void received(Speaker speaker, Frame frame) {
        if (speaker.isEnded() && !Frame.ACK.equals(frame.type)) {
            return;
        }
        switch (frame.type) {
            case Frame.HELLO_ACK:
                speaker.addServices(frame.services);
                this.muted.removeAll(frame.services);
                tell(l -> l.onContacted(speaker, new ArrayList<>(frame.services)));
                break;
            case Frame.PRIMITIVE:
                if (!this.muted.contains(frame.service)) {
                    tell(l -> l.onListened(speaker, frame.service, frame.primitive));
                }
                break;
            case Frame.ACK:
                Pending pending = this.pendings.remove(frame.sn);
                if (pending != null) {
                    pending.future.cancel(false);
                    if (!this.muted.contains(pending.service)) {
                        tell(l -> l.onSpeakAck(speaker, pending.service, pending.primitive));
                    }
                }
                break;
            default:
                Logger.d(TalkService.class, "Ignored frame type " + frame.type + " from " + speaker.getKey());
                break;
        }
    }

    private void timedOut(long sn) {
        Pending pending = this.pendings.remove(sn);
        if (pending != null && !this.muted.contains(pending.service)) {
            tell(l -> l.onSpeakTimeout(pending.speaker, pending.service, pending.primitive));
        }
    }

    private boolean hasPending(Speaker speaker) {
        for (Pending pending : this.pendings.values()) {
            if (pending.speaker == speaker) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends a connection that failed, unless a hangup or an earlier failure ended it first.
     */
    private void end(Speaker speaker, List<String> services, int code) {
        if (!speaker.markEnded()) {
            return;
        }
        synchronized (this) {
            this.speakers.remove(speaker.getKey(), speaker);
        }
        speaker.close();
        TalkError error = new TalkError(code);
        tell(l -> l.onFailed(speaker, services, error));
    }

    private void quit(Speaker speaker) {
        speaker.close();
    }

    /**
     * Gives an event to every listener; one listener's exception does not stop the others or
     * the connection.
     */
    private void tell(Consumer<TalkListener> event) {
        for (TalkListener listener : this.listeners) {
            try {
                event.accept(listener);
            } catch (RuntimeException e) {
                Logger.d(TalkService.class, "Listener failed: " + e);
            }
        }
    }

    private static final class Pending {
        final Speaker speaker;
        final String service;
        final Primitive primitive;
        final ScheduledFuture<?> future;

        Pending(Speaker speaker, String service, Primitive primitive, ScheduledFuture<?> future) {
            this.speaker = speaker;
            this.service = service;
            this.primitive = primitive;
            this.future = future;
        }
    }
}
