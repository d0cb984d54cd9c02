package cube.core;

/**
 * Stops receiving a shared desktop ("le"); the name is the desktop id.
 */
public class LeavePacket extends Packet {

    public LeavePacket(String desktopId) {
        super(PacketType.LeavePacket, desktopId);
    }
}
