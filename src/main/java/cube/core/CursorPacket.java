package cube.core;

/**
 * Cursor position on the shared desktop ("cu"), in pixels.
 */
public class CursorPacket extends Packet {

    protected int cursorX;

    protected int cursorY;

    public CursorPacket(String name, int cursorX, int cursorY) {
        super(PacketType.CursorPacket, name);
        this.cursorX = cursorX;
        this.cursorY = cursorY;
    }
}
