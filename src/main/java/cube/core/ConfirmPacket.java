package cube.core;

/**
 * Confirms one fragment ("co"): the fragment's tag, its unit's sequence (indexA) and its index
 * (indexB).
 */
public class ConfirmPacket extends Packet {

    protected String tag;

    protected byte indexA;

    protected byte indexB;

    public ConfirmPacket(String name, String tag, byte indexA, byte indexB) {
        super(PacketType.ConfirmPacket, name);
        this.tag = tag;
        this.indexA = indexA;
        this.indexB = indexB;
    }
}
