// Stand-in for the genie transport library, written for this project: int <-> byte conversions.
package genie.util;

/**
 * Big-endian (network order): the most significant byte comes first.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static byte[] toBytes(int value) {
        return new byte[] {
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value
        };
    }

    /**
     * Reads the first 4 bytes.
     */
    public static int toInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }
}
