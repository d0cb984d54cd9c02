package cube.core;

/**
 * One datagram of the desktop-share link: seqHigh, seqLow and the payload (an encoded Packet).
 * On the wire it is the Data identification, seqHigh, seqLow, then the payload (see
 * PacketParser.parsePacket). A packet built for sending gets its sequence from PacketSender when
 * it is first written; a received packet carries the sequence it arrived with.
 */
public class SendPacket {

    private byte seqHigh;

    private byte seqLow;

    private boolean sequenced;

    private byte[] data;

    /**
     * Time of the last send, or of the creation for a packet not sent yet (a received packet:
     * its arrival).
     */
    private long lastSent;

    /**
     * How many times PacketSender has written it.
     */
    private int attempts;

    /**
     * A packet to send; the sequence is assigned by PacketSender.
     */
    public SendPacket(byte[] data) {
        this.data = data;
        this.sequenced = false;
        this.lastSent = TimeUtil.currentTimeMillis();
    }

    /**
     * A received packet.
     */
    public SendPacket(byte seqHigh, byte seqLow, byte[] data) {
        this.seqHigh = seqHigh;
        this.seqLow = seqLow;
        this.data = data;
        this.sequenced = true;
        this.lastSent = TimeUtil.currentTimeMillis();
    }

    public byte[] getData() {
        return this.data;
    }

    public byte getSeqHigh() {
        return this.seqHigh;
    }

    public byte getSeqLow() {
        return this.seqLow;
    }

    public boolean isSequenced() {
        return this.sequenced;
    }

    public void setSequence(byte seqHigh, byte seqLow) {
        this.seqHigh = seqHigh;
        this.seqLow = seqLow;
        this.sequenced = true;
    }

    public long getLastSent() {
        return this.lastSent;
    }

    public int getAttempts() {
        return this.attempts;
    }

    /**
     * Records one write at the given time.
     */
    public void markSent(long time) {
        this.lastSent = time;
        ++this.attempts;
    }

    /**
     * Forgets earlier writes, so a requeued packet gets its full number of attempts again.
     */
    public void resetAttempts() {
        this.attempts = 0;
    }

    /**
     * The datagram: identification, seqHigh, seqLow, payload.
     */
    public byte[] toDatagram() {
        byte[] header = MessageType2.Data.getIdentification();
        byte[] datagram = new byte[header.length + 2 + this.data.length];
        System.arraycopy(header, 0, datagram, 0, header.length);
        datagram[header.length] = this.seqHigh;
        datagram[header.length + 1] = this.seqLow;
        System.arraycopy(this.data, 0, datagram, header.length + 2, this.data.length);
        return datagram;
    }

    @Override
    public String toString() {
        return "SendPacket{seq=" + this.seqHigh + "/" + this.seqLow + ", length=" + this.data.length
                + ", attempts=" + this.attempts + "}";
    }
}
