package cube.core;

/**
 * A description ("ds"): a name and a block of data of its own length.
 */
public class DescriptionPacket extends Packet {

    private byte[] data;

    public DescriptionPacket(String name, byte[] data) {
        super(PacketType.DescriptionPacket, name);
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }
}
