/*
 * Holds a one-byte verification code and a timestamp, and builds a network Message whose payload
 * is the Verification header followed by the code.
 */
package cube.core;

import genie.core.net.Message;

/**
 * verification message carrying a code and a timestamp
 */
public class VerificationMessage
{

    private long timestamp;
    private byte code;
    
    public VerificationMessage( byte code )
    {
        this.code = code;
    }
    
    public byte getCode()
    {
        return code;
    }
    
    
    public void setTimestamp( long timestamp )
    {
        this.timestamp = timestamp;
    }
    
    public long getTimestamp()
    {
        return timestamp;
    }
    
    public Message toMessage()
    {
        byte[] header = MessageType2.Verification.getIdentification();
        // The payload is one byte longer than the header. With the two-byte header the code sits
        // at index 2, and the timestamp is not included.
        byte[] payload = new byte[header.length + 1];
        
        for( int i = 0; i < header.length; i++ )
        {
            payload[i] = header[i];
        }
        
        payload[header.length] = code;
        
        
        return new Message( payload );
    }
}
