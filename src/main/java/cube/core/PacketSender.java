package cube.core;

import genie.core.net.DatagramConnector;
import genie.core.net.Message;
import genie.core.net.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reliable sending over one datagram session. Packets wait in a send queue until a round
 * (ConnectorServiceImpl's tick) writes them. Each written packet stays in flight until the peer
 * acknowledges its seqLow with a Verification message; one not acknowledged within
 * RESEND_INTERVAL is resent, and once its resends are used up it times out. Acknowledgements for
 * received packets are queued and written at the start of the next round.
 */
public class PacketSender {

    /**
     * Outcome of a round.
     */
    public enum SendState {
        /** Nothing was lost. */
        Default,
        /** Some in-flight packets were not acknowledged in time and were resent. */
        Resend,
        /** More packets were lost than acknowledged in the round: the estimate is negative. */
        Estimate
    }

    /**
     * Milliseconds an in-flight packet waits for its acknowledgement before it counts as lost.
     */
    private static final long RESEND_INTERVAL = 300;

    /**
     * How many recent received sequences are kept to recognise a packet the peer sent again.
     * Below 256, so a seqLow that comes round again is not taken for a duplicate.
     */
    private static final int RECEIVED_HISTORY = 128;

    private final Session session;

    /**
     * Most packets in flight at once.
     */
    private int bandwidthWindow = 1;

    /**
     * Counts written packets; seqHigh is it modulo 128 (the receiver orders by seqHigh and wraps
     * from 127 to 0), seqLow modulo 256 (the acknowledgement code).
     */
    private int nextSequence = 0;

    private final LinkedList<SendPacket> sendQueue = new LinkedList<>();

    private final LinkedList<SendPacket> inFlight = new LinkedList<>();

    private final ArrayList<SendPacket> timedOut = new ArrayList<>();

    private final ConcurrentLinkedQueue<VerificationMessage> receipts = new ConcurrentLinkedQueue<>();

    private final LinkedList<Integer> received = new LinkedList<>();

    private int ackedInRound = 0;

    /**
     * Packets acknowledged minus packets lost in the last round.
     */
    private volatile int estimate = 0;

    public PacketSender(Session session) {
        this.session = session;
    }

    public synchronized void setBandwidthWindow(int windowSize) {
        this.bandwidthWindow = Math.max(1, windowSize);
    }

    /**
     * Packets acknowledged minus packets lost in the last round; negative while the link loses
     * more than it delivers.
     */
    public int getEstimate() {
        return this.estimate;
    }

    /**
     * Queues a packet behind those already waiting.
     */
    public synchronized void enqueue(SendPacket packet) {
        this.sendQueue.addLast(packet);
    }

    /**
     * Queues a packet ahead of all waiting ones, with its attempts reset. A packet that was
     * already written keeps its sequence, so the receiver can still put it in place.
     */
    public synchronized void requeueFirst(SendPacket packet) {
        this.inFlight.remove(packet);
        packet.resetAttempts();
        this.sendQueue.addFirst(packet);
    }

    /**
     * The in-flight packet whose seqLow the verification acknowledges, or null.
     */
    public synchronized SendPacket findPacket(VerificationMessage message) {
        for (SendPacket packet : this.inFlight) {
            if (packet.getSeqLow() == message.getCode()) {
                return packet;
            }
        }
        return null;
    }

    /**
     * Takes an acknowledged packet out of flight. False when it was not in flight any more (a
     * repeated acknowledgement).
     */
    public synchronized boolean addAckWait(SendPacket packet) {
        if (this.inFlight.remove(packet)) {
            ++this.ackedInRound;
            return true;
        }
        return false;
    }

    /**
     * Queues the acknowledgement of a received packet for the next round.
     */
    public void enqueueReceived(VerificationMessage verification) {
        this.receipts.add(verification);
    }

    /**
     * Remembers a received packet's sequence. False when the same sequence arrived recently,
     * that is, the peer sent the packet again because our acknowledgement was lost.
     */
    public synchronized boolean addRetransmit(SendPacket packet) {
        Integer key = ((packet.getSeqHigh() & 0xFF) << 8) | (packet.getSeqLow() & 0xFF);
        if (this.received.contains(key)) {
            return false;
        }
        this.received.addLast(key);
        if (this.received.size() > RECEIVED_HISTORY) {
            this.received.removeFirst();
        }
        return true;
    }

    /**
     * One round: writes the queued acknowledgements, resends the in-flight packets not
     * acknowledged within RESEND_INTERVAL (a packet already resent maxResends times times out
     * instead), then writes waiting packets while fewer than the allowed number are in flight.
     * The allowance is the bandwidth window while resendCount is positive and is halved for each
     * step resendCount goes down from 1 (at least one packet).
     */
    public SendState sendRound(int maxResends, int resendCount, long now, DatagramConnector connector) {
        VerificationMessage receipt;
        while (null != (receipt = this.receipts.poll())) {
            receipt.setTimestamp(now);
            connector.write(receipt.toMessage());
        }

        boolean resent = false;
        int lost = 0;
        synchronized (this) {
            for (Iterator<SendPacket> iter = this.inFlight.iterator(); iter.hasNext(); ) {
                SendPacket packet = iter.next();
                if (now - packet.getLastSent() < RESEND_INTERVAL) {
                    continue;
                }

                ++lost;
                if (packet.getAttempts() > maxResends) {
                    iter.remove();
                    this.timedOut.add(packet);
                    Logger2.debug("PacketSender", "Packet timed out on " + this.session + ": " + packet);
                } else {
                    write(packet, now, connector);
                    resent = true;
                }
            }

            int allowed = this.bandwidthWindow;
            if (resendCount <= 0) {
                allowed = Math.max(1, this.bandwidthWindow >> Math.min(30, 1 - resendCount));
            }
            while (this.inFlight.size() < allowed && !this.sendQueue.isEmpty()) {
                SendPacket packet = this.sendQueue.removeFirst();
                if (!packet.isSequenced()) {
                    packet.setSequence((byte) (this.nextSequence & 0x7F), (byte) this.nextSequence);
                    this.nextSequence = (this.nextSequence + 1) & 0xFF;
                }
                this.inFlight.addLast(packet);
                write(packet, now, connector);
            }

            this.estimate = this.ackedInRound - lost;
            this.ackedInRound = 0;
        }

        if (this.estimate < 0) {
            return SendState.Estimate;
        }
        return resent ? SendState.Resend : SendState.Default;
    }

    private void write(SendPacket packet, long now, DatagramConnector connector) {
        packet.markSent(now);
        connector.write(new Message(packet.toDatagram()));
    }

    /**
     * The packets that timed out since the last call, or null when none did.
     */
    public synchronized List<SendPacket> drainTimedOut() {
        if (this.timedOut.isEmpty()) {
            return null;
        }
        List<SendPacket> result = new ArrayList<>(this.timedOut);
        this.timedOut.clear();
        return result;
    }
}
