/*
 * A reset packet with an extra value string, which Packet encodes as a second 16-byte field.
 */
package cube.core;

public class ResetPacket extends Packet{


    protected String value;

    public ResetPacket(String name, String value)
    {
        super(PacketType.ResetPacket, name);
        this.value = value;
    }

    public String getValue(){
        return value;
    }

}
