package cube.core;

/**
 * Asks to receive a shared desktop ("ap"); the name is the desktop id.
 */
public class ApplyPacket extends Packet {

    public ApplyPacket(String desktopId) {
        super(PacketType.ApplyPacket, desktopId);
    }
}
