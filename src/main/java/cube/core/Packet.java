/*
 * Converts packets to and from a byte layout. Each type is written as a two-letter ASCII tag, then
 * fixed 16-byte zero-padded UTF-8 string fields, then per-type bytes and, for some types, a
 * trailing payload. encode switches on getType(), casts to the matching subclass and wraps the
 * bytes in a SendPacket. decode reads the two tag bytes from a SendPacket and rebuilds the
 * matching subclass. The two methods mirror each other, so a change to an offset or field width in
 * one branch must be made in the matching branch of the other. Both return null for a type or tag
 * they do not handle.
 */
package cube.core;

import genie.util.ByteUtils;

import java.nio.charset.Charset;

/**
 * base class for packets
 */
public class Packet
{
    /**
     * Each type handled by encode maps to a tag: FramePacket fr, ConfirmPacket co, ResetPacket re,
     * DifferentialFramePacket df, DescriptionPacket ds, CursorPacket cu, KeyPacket ke, ApplyPacket
     * ap, LeavePacket le.
     */
    public enum PacketType
    {
        FramePacket,
        ConfirmPacket,
        ResetPacket,
        DifferentialFramePacket,
        DescriptionPacket,
        CursorPacket,
        KeyPacket, ApplyPacket,
        LeavePacket
    }


    /**
     * Fixed at construction. encode casts on its value, so it must match the subclass that carries
     * it.
     */
    private PacketType type;
    protected String name;

    public Packet(PacketType type, String name)
    {
        this.type = type;
        // name must be non-null because toString is called on it. encode later keeps at most its
        // first 16 UTF-8 bytes.
        this.name = name.toString();
    }

    public PacketType getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Builds a new byte array whose size is fixed for each type, plus any payload length. It fills
     * the array field by field at offsets counted from the two tag bytes and wraps it in a
     * SendPacket. A packet whose type has no branch yields null.
     */
    public static SendPacket encode(Packet packet)
    {
        PacketType type = packet.getType();
        if (type == PacketType.FramePacket)
        {
            FramePacket fp = (FramePacket) packet;
            // The name is copied byte by byte into a 16-byte field. Shorter names are padded with
            // zeros, and longer ones keep only their first 16 bytes. decode strips the padding
            // with trim().
            byte[] buff1 = new byte[16];
            byte[] src1 = fp.getName().getBytes(Charset.forName("UTF-8"));
            for (int i = 0; i < buff1.length; i++)
            {
                byte v = 0;
                if (i < src1.length)
                {
                    v = src1[i];
                }
                buff1[i] = v;
            }
            byte[] buff2 = new byte[16];
            byte[] src2 = fp.tag.getBytes(Charset.forName("UTF-8"));
            for (int i = 0; i < buff2.length; i++)
            {
                byte v = 0;
                if (i < src2.length)
                {
                    v = src2[i];
                }
                buff2[i] = v;
            }
            // Frame layout is 2 tag bytes, 16 name bytes, 16 tag-string bytes, three index bytes
            // and one zero byte, with the payload starting at offset 38. A 100-byte payload gives
            // a 138-byte array.
            byte[] data = new byte[2 + buff1.length + buff2.length + 4 + fp.payload.length];
            data[0] = 'f';
            data[1] = 'r';
            System.arraycopy(buff1, 0, data, 2, buff1.length);
            System.arraycopy(buff2, 0, data, 2 + buff1.length, buff2.length);
            data[2 + buff1.length + buff2.length] = fp.indexA;
            data[2 + buff1.length + buff2.length + 1] = fp.indexB;
            data[2 + buff1.length + buff2.length + 1 + 1] = fp.indexC;
            // Keeps the fixed header at 38 bytes, so decode can take the payload length as the
            // total minus 38.
            data[2 + buff1.length + buff2.length + 1 + 1 + 1] = 0;// alignment
            System.arraycopy(fp.payload, 0, data, 2 + buff1.length + buff2.length + 4, fp.payload.length);

            return new SendPacket(data);
        } else if (type == PacketType.ConfirmPacket)
        {
            ConfirmPacket cp = (ConfirmPacket) packet;

            // Here System.arraycopy copies min(length, 16) bytes into a fresh array, which Java
            // zero-fills. The result is the same padded field as the loop in the frame branch.
            byte[] buff1 = new byte[16];
            byte[] src1 = cp.name.getBytes(Charset.forName("UTF-8"));
            System.arraycopy(src1, 0, buff1, 0, (src1.length > buff1.length ? buff1.length : src1.length));
            byte[] buff2 = new byte[16];
            byte[] src2 = cp.tag.getBytes(Charset.forName("UTF-8"));
            System.arraycopy(src2, 0, buff2, 0, (src2.length > buff2.length ? buff2.length : src2.length));

            // Confirm layout is 36 bytes: the tag, the name at offset 2, the tag string at 18,
            // indexA at 34 and indexB at 35. There is no payload.
            byte[] data = new byte[2 + buff1.length + buff2.length + 2];
            data[0] = 'c';
            data[1] = 'o';
            System.arraycopy(buff1, 0, data, 2, buff1.length);
            System.arraycopy(buff2, 0, data, 2 + buff1.length, buff2.length);
            data[2 + buff1.length + buff2.length] = cp.indexA;
            data[2 + buff1.length + buff2.length + 1] = cp.indexB;

            return new SendPacket(data);
        } else if (type == PacketType.DifferentialFramePacket)
        {
            // Differential frames use the frame layout byte for byte. Only the two-letter tag
            // differs.
            DifferentialFramePacket fp = (DifferentialFramePacket) packet;
            byte[] buff1 = new byte[16];
            byte[] src1 = fp.getName().getBytes(Charset.forName("UTF-8"));
            for (int i = 0; i < buff1.length; i++)
            {
                byte v = 0;
                if (i < src1.length)
                {
                    v = src1[i];
                }
                buff1[i] = v;
            }
            byte[] buff2 = new byte[16];
            byte[] src2 = fp.tag.getBytes(Charset.forName("UTF-8"));
            for (int i = 0; i < buff2.length; i++)
            {
                byte v = 0;
                if (i < src2.length)
                {
                    v = src2[i];
                }
                buff2[i] = v;
            }
            byte[] data = new byte[2 + buff1.length + buff2.length + 4 + fp.payload.length];
            data[0] = 'd';
            data[1] = 'f';
            System.arraycopy(buff1, 0, data, 2, buff1.length);
            System.arraycopy(buff2, 0, data, 2 + buff1.length, buff2.length);
            data[2 + buff1.length + buff2.length] = fp.indexA;
            data[2 + buff1.length + buff2.length + 1] = fp.indexB;
            data[2 + buff1.length + buff2.length + 1 + 1] = fp.indexC;
            data[2 + buff1.length + buff2.length + 1 + 1 + 1] = 0;// alignment
            System.arraycopy(fp.payload, 0, data, 2 + buff1.length + buff2.length + 4, fp.payload.length);

            return new SendPacket(data);
        } else if (type == PacketType.CursorPacket)
        {
            CursorPacket cp = (CursorPacket) packet;
            // Cursor layout is 26 bytes: the tag, the name field at 2, cursorX at offset 18 and
            // cursorY at 22. Four bytes are reserved for each ByteUtils.toBytes result.
            byte[] data = new byte[2 + 16 + 4 + 4];
            data[0] = 'c';
            data[1] = 'u';
            byte[] buff1 = new byte[16];
            for(int i=0;i<buff1.length;i++)
            {
                buff1[i] = 0;
            }
            byte[] src = cp.name.getBytes(Charset.forName("UTF-8"));
            System.arraycopy(src, 0, buff1, 0, (src.length > buff1.length ? buff1.length : src.length));
            System.arraycopy(buff1, 0, data, 2, 16);
            byte[] buff2 = ByteUtils.toBytes(cp.cursorX);
            System.arraycopy(buff2, 0, data, 2 + 16, buff2.length);
            byte[] buff3 = ByteUtils.toBytes(cp.cursorY);
            System.arraycopy(buff3, 0, data, 2 + 16 + 4, buff3.length);

            return new SendPacket(data);
        }
        else if (type == PacketType.KeyPacket)
        {
            KeyPacket kp = (KeyPacket) packet;
            // Key layout matches the cursor layout: the text field, then keyCode at 18 and
            // modifiers at 22. Text beyond 16 UTF-8 bytes is dropped.
            byte[] data = new byte[2 + 16 + 4 + 4];
            data[0] = 'k';
            data[1] = 'e';
            byte[] buff1 = new byte[16];
            for(int i=0;i<buff1.length;i++)
            {
                buff1[i] = 0;
            }
            byte[] src = kp.text.getBytes(Charset.forName("UTF-8"));
            System.arraycopy(src, 0, buff1, 0, (src.length > buff1.length ? buff1.length : src.length));
            System.arraycopy(buff1, 0, data, 2, 16);
            byte[] buff2 = ByteUtils.toBytes(kp.keyCode);
            System.arraycopy(buff2, 0, data, 2 + 16, buff2.length);
            byte[] buff3 = ByteUtils.toBytes(kp.modifiers);
            System.arraycopy(buff3, 0, data, 2 + 16 + 4, buff3.length);

            return new SendPacket(data);
        } else if (type == PacketType.DescriptionPacket)
        {
            DescriptionPacket dp = (DescriptionPacket) packet;

            // The payload length is written as an int at offset 18, so decode can size the payload
            // from that field. The payload starts at 22, so 10 data bytes give a 32-byte array.
            int payloadLength = dp.getData().length;

            byte[] data = new byte[2 + 16 + 4 + payloadLength];
            data[0] = 'd';
            data[1] = 's';
            byte[] buff1 = new byte[16];
            for(int i=0;i<buff1.length;i++)
            {
                buff1[i] = 0;
            }
            byte[] src = dp.name.getBytes(Charset.forName("UTF-8"));
            System.arraycopy(src, 0, buff1, 0, (src.length > buff1.length ? buff1.length : src.length));
            System.arraycopy(buff1, 0, data, 2, 16);
            byte[] buff2 = ByteUtils.toBytes(payloadLength);
            System.arraycopy(buff2, 0, data, 2 + 16, buff2.length);
            System.arraycopy(dp.getData(), 0, data, 2 + 16 + 4, payloadLength);

            return new SendPacket(data);
        }
        else if (type == PacketType.ApplyPacket)
        {
            ApplyPacket ap = (ApplyPacket) packet;
            // Apply carries only the name, 18 bytes in total.
            byte[] data = new byte[2 + 16];
            data[0] = 'a';
            data[1] = 'p';
            byte[] buff1 = new byte[16];
            for(int i=0;i<buff1.length;i++)
            {
                buff1[i] = 0;
            }
            byte[] src = ap.name.getBytes(Charset.forName("UTF-8"));
            System.arraycopy(src, 0, buff1, 0, (src.length > buff1.length ? buff1.length : src.length));
            System.arraycopy(buff1, 0, data, 2, 16);

            return new SendPacket(data);
        }
        else if (type == PacketType.LeavePacket)
        {
            LeavePacket lp = (LeavePacket) packet;
            // Leave has the same 18-byte name-only layout as apply, and only the tag tells them
            // apart.
            byte[] data = new byte[2 + 16];
            data[0] = 'l';
            data[1] = 'e';
            byte[] buff1 = new byte[16];
            for(int i=0;i<buff1.length;i++)
            {
                buff1[i] = 0;
            }
            byte[] src = lp.name.getBytes(Charset.forName("UTF-8"));
            System.arraycopy(src, 0, buff1, 0, (src.length > buff1.length ? buff1.length : src.length));
            System.arraycopy(buff1, 0, data, 2, 16);

            return new SendPacket(data);
        }
        else if (type == PacketType.ResetPacket)
        {
            ResetPacket rp = (ResetPacket) packet;
            // Reset is 34 bytes: the name field at 2 and the value field at 18, each cut or
            // zero-padded to 16 UTF-8 bytes.
            byte[] data = new byte[2 + 16 + 16];
            data[0] = 'r';
            data[1] = 'e';
            byte[] buff1 = new byte[16];
            for(int i=0;i<buff1.length;i++)
            {
                buff1[i] = 0;
            }
            byte[] src = rp.name.getBytes(Charset.forName("UTF-8"));
            System.arraycopy(src, 0, buff1, 0, (src.length > buff1.length ? buff1.length : src.length));
            System.arraycopy(buff1, 0, data, 2, 16);

            byte[] buff2 = new byte[16];
            for(int i=0;i<buff2.length;i++)
            {
                buff2[i] = 0;
            }
            byte[] src2 = rp.value.getBytes(Charset.forName("UTF-8"));
            System.arraycopy(src2, 0, buff2, 0, (src2.length > buff2.length ? buff2.length : src2.length));
            System.arraycopy(buff2, 0, data, 2 + 16, 16);

            return new SendPacket(data);
        }
        return null;
    }


    /**
     * Dispatches on the first two bytes and reads fields at the same offsets encode writes. If the
     * data is shorter than two bytes, or shorter than the matched type's fixed header, an array
     * copy or index throws instead of returning null. Only the description branch checks its
     * length field.
     */
    public static Packet decode(SendPacket packet)
    {
        byte[] data = packet.getData();
        byte[] buff = new byte[2];
        System.arraycopy(data, 0, buff, 0, buff.length);
        // A leading c is shared by confirm and cursor, and a leading d by differential frame and
        // description, so both bytes must be compared.
        if (buff[0] == 'f' && buff[1] == 'r')
        {
            byte[] buff1 = new byte[16];
            System.arraycopy(data, 2, buff1, 0, buff1.length);
            byte[] buff2 = new byte[16];
            System.arraycopy(data, 2 + buff1.length, buff2, 0, buff2.length);
            byte indexA = data[2 + buff1.length + buff2.length];
            byte indexB = data[2 + buff1.length + buff2.length + 1];
            byte indexC = data[2 + buff1.length + buff2.length + 1 + 1];
            // The payload is whatever follows the 38-byte header, so a 138-byte array yields 100
            // payload bytes. Fewer than 38 bytes gives a negative size and an exception.
            byte[] payload = new byte[data.length - buff1.length - buff2.length - 2 - 4];
            System.arraycopy(data, 2 + buff1.length + buff2.length + 4, payload, 0, payload.length);
            // trim() removes the zero padding, since it treats characters up to a space as
            // whitespace. It also removes any real leading or trailing spaces in the name or tag.
            FramePacket fp = new FramePacket(new String(buff1, Charset.forName("UTF-8")).trim(), new String(buff2, Charset.forName("UTF-8")).trim(),
                    indexA, indexB, indexC, payload, payload.length);

            return fp;
        } else if (buff[0] == 'c' && buff[1] == 'o')
        {
            byte[] buff1 = new byte[16];
            System.arraycopy(data, 2, buff1, 0, buff1.length);
            byte[] buff2 = new byte[16];
            System.arraycopy(data, 2 + buff1.length, buff2, 0, buff2.length);
            // Only the two index bytes after the strings are read, and any extra trailing bytes
            // are ignored.
            byte indexA = data[2 + buff1.length + buff2.length];
            byte indexB = data[2 + buff1.length + buff2.length + 1];

            ConfirmPacket cp = new ConfirmPacket(new String(buff1, Charset.forName("UTF-8")).trim(), new String(buff2,
                    Charset.forName("UTF-8")).trim(), indexA, indexB);

            return cp;
        } else if (buff[0] == 'd' && buff[1] == 'f')
        {
            byte[] buff1 = new byte[16];
            System.arraycopy(data, 2, buff1, 0, buff1.length);
            byte[] buff2 = new byte[16];
            System.arraycopy(data, 2 + buff1.length, buff2, 0, buff2.length);
            byte indexA = data[2 + buff1.length + buff2.length];
            byte indexB = data[2 + buff1.length + buff2.length + 1];
            byte indexC = data[2 + buff1.length + buff2.length + 1 + 1];
            // The length comes out as in the frame branch: the total minus 38.
            byte[] payload = new byte[data.length - buff1.length - buff2.length - 2 - 4];
            System.arraycopy(data, 2 + buff1.length + buff2.length + 4, payload, 0, payload.length);
            DifferentialFramePacket fp = new DifferentialFramePacket(new String(buff1, Charset.forName("UTF-8")).trim(), new String(buff2, Charset.forName("UTF-8")).trim(),
                    indexA, indexB, indexC, payload, payload.length);

            return fp;
        }
        else if (buff[0] == 'c' && buff[1] == 'u')
        {
            byte[] buff1 = new byte[16];
            System.arraycopy(data, 2, buff1, 0, buff1.length);
            byte[] buff2 = new byte[4];
            System.arraycopy(data, 2 + buff1.length, buff2, 0, buff2.length);
            byte[] buff3 = new byte[4];
            System.arraycopy(data, 2 + buff1.length + buff2.length, buff3, 0, buff3.length);

            // Each coordinate is rebuilt with ByteUtils.toInt from the four bytes at offsets 18
            // and 22.
            CursorPacket cp = new CursorPacket(new String(buff1, Charset.forName("UTF-8")).trim(), ByteUtils.toInt(buff2),
                    ByteUtils.toInt(buff3));

            return cp;
        }
        else if (buff[0] == 'k' && buff[1] == 'e')
        {
            byte[] buff1 = new byte[16];
            System.arraycopy(data, 2, buff1, 0, buff1.length);
            byte[] buff2 = new byte[4];
            System.arraycopy(data, 2 + buff1.length, buff2, 0, buff2.length);
            byte[] buff3 = new byte[4];
            System.arraycopy(data, 2 + buff1.length + buff2.length, buff3, 0, buff3.length);

            // keyCode and modifiers come from offsets 18 and 22, as in the cursor branch.
            KeyPacket kp = new KeyPacket(new String(buff1, Charset.forName("UTF-8")).trim(), ByteUtils.toInt(buff2),
                    ByteUtils.toInt(buff3));

            return kp;
        }
        else if (buff[0] == 'd' && buff[1] == 's')
        {
            byte[] buff1 = new byte[16];
            System.arraycopy(data, 2, buff1, 0, buff1.length);
            byte[] buff2 = new byte[4];
            System.arraycopy(data, 2 + buff1.length, buff2, 0, buff2.length);

            int size = ByteUtils.toInt(buff2);
            // Rejects a negative length, or one larger than the bytes after the 22-byte header.
            // With 30 bytes of data, 8 bytes remain, so a stated size of 10 returns null while 8
            // is accepted. Bytes beyond size are ignored.
            if (size < 0 || size > data.length - (2 + buff1.length + buff2.length))
            {
                return null;
            }

            byte[] payload = new byte[size];
            System.arraycopy(data, 2 + buff1.length + buff2.length, payload, 0, payload.length);

            DescriptionPacket dp = new DescriptionPacket(new String(buff1, Charset.forName("UTF-8")).trim(), payload);

            return dp;
        }
        else if (buff[0] == 'a' && buff[1] == 'p')
        {
            byte[] buff1 = new byte[16];
            System.arraycopy(data, 2, buff1, 0, buff1.length);

            // Apply and leave read only the 16-byte name field.
            ApplyPacket ap = new ApplyPacket(new String(buff1, Charset.forName("UTF-8")).trim());

            return ap;
        }
        else if (buff[0] == 'l' && buff[1] == 'e')
        {
            byte[] buff1 = new byte[16];
            System.arraycopy(data, 2, buff1, 0, buff1.length);

            LeavePacket lp = new LeavePacket(new String(buff1, Charset.forName("UTF-8")).trim());

            return lp;
        }
        else if (buff[0] == 'r' && buff[1] == 'e')
        {
            byte[] buff1 = new byte[16];
            System.arraycopy(data, 2, buff1, 0, buff1.length);
            byte[] buff2 = new byte[16];
            System.arraycopy(data, 2 + buff1.length, buff2, 0, buff2.length);

            // Both strings are trimmed, so spaces at either end of the value are lost.
            ResetPacket rp = new ResetPacket(new String(buff1, Charset.forName("UTF-8")).trim(), new String(buff2,
                    Charset.forName("UTF-8")).trim());

            return rp;
        }
        // Unknown tags return null, so callers must check the result before using it.
        return null;
    }
}
