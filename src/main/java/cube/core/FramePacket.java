package cube.core;

import java.util.List;

/**
 * One fragment of a full frame ("fr"). The joined payloads of a frame are one tile, drawn where
 * the tag says (see Tile).
 */
public class FramePacket extends FragmentPacket {

    public FramePacket(String name, String tag, byte indexA, byte indexB, byte indexC, byte[] payload,
                       int payloadLength) {
        super(PacketType.FramePacket, name, tag, indexA, indexB, indexC, payload, payloadLength);
    }

    /**
     * The frame's data: the fragments' payloads joined in list order, or null for no fragments.
     */
    public static byte[] concatFramePayloads(List<FramePacket> frames) {
        return concatPayloads(frames);
    }
}
