package cube.core;

/**
 * types of messages, each with its identification header
 */
public enum MessageType2
{
    Data(new byte[] {'D', 'T'}),
    Verification(new byte[] {'V', 'F'});
    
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
