package cube.core;

/**
 * types of messages, each with its identification header
 */
public enum MessageType2
{
    Data(new byte[] {}),
    Verification(new byte[] {});
    
    public byte[] identification;
    
    private MessageType2(byte[] identification)
    {
        this.identification = identification;
    }
    
    public byte[] getIdentification()
    {
        return identification;
    }
    
}
