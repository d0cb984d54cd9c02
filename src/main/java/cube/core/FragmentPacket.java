package cube.core;

import java.util.List;

/**
 * A packet that carries one fragment of a larger unit (a frame). Layout after the name: tag
 * (16 bytes), indexA = sequence of the unit (the group id), indexB = index of this fragment,
 * indexC = number of fragments in the unit, one alignment byte, then the payload.
 */
public abstract class FragmentPacket extends Packet {

    protected String tag;

    protected byte indexA;

    protected byte indexB;

    protected byte indexC;

    protected byte[] payload;

    protected int payloadLength;

    protected FragmentPacket(PacketType type, String name, String tag, byte indexA, byte indexB, byte indexC,
                             byte[] payload, int payloadLength) {
        super(type, name);
        this.tag = tag;
        this.indexA = indexA;
        this.indexB = indexB;
        this.indexC = indexC;
        this.payload = payload;
        this.payloadLength = payloadLength;
    }

    public String getTag() {
        return this.tag;
    }

    /**
     * Sequence of the unit this fragment belongs to, 0 to 255.
     */
    public int getSequence() {
        return this.indexA & 0xFF;
    }

    /**
     * Number of fragments in the unit, 0 to 255.
     */
    public int getTotal() {
        return this.indexC & 0xFF;
    }

    /**
     * The group PacketQueueCache collects fragments under: the unit's sequence.
     */
    public Byte getGroupId() {
        return this.indexA;
    }

    public int getFragmentCount() {
        return getTotal();
    }

    /**
     * Joins the payloads of the fragments in list order; null for no fragments.
     */
    protected static byte[] concatPayloads(List<? extends FragmentPacket> fragments) {
        if (null == fragments || fragments.isEmpty()) {
            return null;
        }

        int length = 0;
        for (FragmentPacket fragment : fragments) {
            length += Math.min(fragment.payloadLength, fragment.payload.length);
        }

        byte[] data = new byte[length];
        int offset = 0;
        for (FragmentPacket fragment : fragments) {
            int size = Math.min(fragment.payloadLength, fragment.payload.length);
            System.arraycopy(fragment.payload, 0, data, offset, size);
            offset += size;
        }
        return data;
    }

    /**
     * The same fragment: same type, name, tag, sequence and fragment index. A fragment that
     * arrives twice is thereby recognised.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FragmentPacket)) {
            return false;
        }
        FragmentPacket fragment = (FragmentPacket) other;
        return getType() == fragment.getType() && this.name.equals(fragment.name) && this.tag.equals(fragment.tag)
                && this.indexA == fragment.indexA && this.indexB == fragment.indexB;
    }

    @Override
    public int hashCode() {
        int hash = getType().hashCode();
        hash = hash * 31 + this.name.hashCode();
        hash = hash * 31 + this.tag.hashCode();
        hash = hash * 31 + this.indexA;
        hash = hash * 31 + this.indexB;
        return hash;
    }
}
