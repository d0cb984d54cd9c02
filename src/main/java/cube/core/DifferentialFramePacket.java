package cube.core;

import genie.util.ByteUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * One fragment of a differential frame ("df"): the tiles that changed. The joined payloads hold
 * one record per tile: its tag (16 bytes, zero-padded UTF-8), the length of its data (4 bytes,
 * big-endian), then the data.
 */
public class DifferentialFramePacket extends FragmentPacket {

    private static final int TAG_LENGTH = 16;

    public DifferentialFramePacket(String name, String tag, byte indexA, byte indexB, byte indexC,
                                   byte[] payload, int payloadLength) {
        super(PacketType.DifferentialFramePacket, name, tag, indexA, indexB, indexC, payload, payloadLength);
    }

    /**
     * The tiles of a complete differential frame, in record order. Reading stops at a record whose
     * length runs past the end of the data.
     */
    public static List<Tile> assemble(List<DifferentialFramePacket> frames) {
        List<Tile> tiles = new ArrayList<>();
        byte[] data = concatPayloads(frames);
        if (null == data) {
            return tiles;
        }

        int offset = 0;
        while (offset + TAG_LENGTH + 4 <= data.length) {
            byte[] tagBytes = new byte[TAG_LENGTH];
            System.arraycopy(data, offset, tagBytes, 0, TAG_LENGTH);
            byte[] lengthBytes = new byte[4];
            System.arraycopy(data, offset + TAG_LENGTH, lengthBytes, 0, 4);
            int length = ByteUtils.toInt(lengthBytes);
            int begin = offset + TAG_LENGTH + 4;
            if (length < 0 || length > data.length - begin) {
                Logger2.warn("DifferentialFramePacket", "Bad tile length " + length + " at " + offset);
                break;
            }

            byte[] tileData = new byte[length];
            System.arraycopy(data, begin, tileData, 0, length);
            tiles.add(new Tile(new String(tagBytes, Charset.forName("UTF-8")).trim(), tileData));
            offset = begin + length;
        }
        return tiles;
    }
}
