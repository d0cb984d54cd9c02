package cube.core;

/**
 * A key event ("ke"): its text (also the packet's name field on the wire), key code and modifiers.
 */
public class KeyPacket extends Packet {

    protected String text;

    protected int keyCode;

    protected int modifiers;

    public KeyPacket(String text, int keyCode, int modifiers) {
        super(PacketType.KeyPacket, text);
        this.text = text;
        this.keyCode = keyCode;
        this.modifiers = modifiers;
    }
}
