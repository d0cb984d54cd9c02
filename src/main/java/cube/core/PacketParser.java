/*
 * Static helpers that classify a raw byte array by its two leading identification bytes and split
 * it into a sequenced packet or a verification message.
 */
package cube.core;

/**
 * 数据包解析器。
 */
public class PacketParser {

    /**
     * Only the first two bytes are compared with each type's identification; no match returns
     * null, and an array shorter than two bytes throws.
     */
    public static MessageType2 parseType(byte[] data) {
        byte b0 = data[0];
        byte b1 = data[1];
        if (b0 == MessageType2.Data.identification[0] && b1 == MessageType2.Data.identification[1]) {
            return MessageType2.Data;
        }
        else if (b0 == MessageType2.Verification.identification[0]
                && b1 == MessageType2.Verification.identification[1]) {
            return MessageType2.Verification;
        }

        return null;
    }

    public static SendPacket parsePacket(byte[] data) {
        // After the identification come one high sequence byte, one low sequence byte, then the
        // payload; e.g. a 2-byte identification and a 10-byte array leave a 6-byte payload.
        int begin = MessageType2.Data.identification.length;
        byte highSeq = data[begin];
        byte lowSeq = data[begin + 1];
        byte[] payload = new byte[data.length - 2 - begin];
        System.arraycopy(data, begin + 2, payload, 0, payload.length);
        return new SendPacket(highSeq, lowSeq, payload);
    }

    public static VerificationMessage parseVerification(byte[] data) {
        // Reads the one byte that follows the verification identification.
        byte first = data[MessageType2.Verification.identification.length];
        return new VerificationMessage(first);
    }
}
