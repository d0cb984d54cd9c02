// Stand-in for the sharing side of a shared desktop (a device that can't be had), written for this
// project. It answers a viewer over the desktop-share datagram link and sends it the frame of a
// plain image it builds. A sharer (a test) starts one, then announces it to the server stand-in with
// create-sd {sd: {sharePort: getPort(), receivePort: getPort(), ...}} (see Desktops).
//
// Wire, as the SDK's PacketParser and Packet read it:
//   datagram     = Data id 'D','T' + seqHigh + seqLow + packet | Verification id 'V','F' + seqLow
//   packet "ap"  = 'a','p' + name (the desktop id, 16 bytes, zero-padded UTF-8); "le" the same
//   packet "fr"  = 'f','r' + name(16) + tag(16) + frame sequence + fragment index + fragment count
//                  + 0 + fragment of the tile data
//   tag          = "column,row,columns,rows"
//   tile data    = gzip(width LE16, height LE16, LZ4 block of the RGBA bytes)
// Every data datagram is acknowledged with the Verification of its seqLow. On loopback nothing is
// lost, so it sends each datagram once.
package cube.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import net.jpountz.lz4.LZ4Factory;

public final class SharingDesktop {

    private static final byte[] DATA = {'D', 'T'};

    private static final byte[] VERIFICATION = {'V', 'F'};

    private static final int NAME_LENGTH = 16;

    /** Small, so that each tile spans several datagrams as a large screen's tiles do. */
    private static final int FRAGMENT_SIZE = 24;

    private final DatagramSocket socket;

    private final int columns;

    private final int rows;

    private final int tileWidth;

    private final int tileHeight;

    private final int[] colors;

    /** Viewer and sequence (seqHigh/seqLow) of the data datagrams received, to drop repeats. */
    private final Set<String> seen = new HashSet<>();

    /** What viewers sent: the tag and name of each packet, e.g. "ap:12". */
    private final List<String> received = new CopyOnWriteArrayList<>();

    private int nextSequence = 0;

    private int nextFrame = 0;

    private SharingDesktop(int columns, int rows, int tileWidth, int tileHeight, int[] colors) throws IOException {
        this.columns = columns;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.colors = colors;
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread reader = new Thread(this::receive, "sharing-desktop-" + socket.getLocalPort());
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Starts a desktop of columns x rows tiles of tileWidth x tileHeight pixels on a free loopback
     * port; tile (column, row) is filled with colors[row * columns + column] (ARGB).
     */
    public static SharingDesktop start(int columns, int rows, int tileWidth, int tileHeight, int... colors)
            throws IOException {
        if (colors.length != columns * rows) {
            throw new IllegalArgumentException("one colour per tile is needed");
        }
        return new SharingDesktop(columns, rows, tileWidth, tileHeight, colors);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    /**
     * The name (desktop id) of the first packet with that tag ("ap", "le") a viewer sent, waiting
     * up to 15 s.
     */
    public String await(String tag) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String packet : received) {
                if (packet.startsWith(tag + ":")) {
                    return packet.substring(tag.length() + 1);
                }
            }
        }
        throw new AssertionError("the sharing desktop got no " + tag);
    }

    private void receive() {
        byte[] buffer = new byte[65507];
        while (!socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
                byte[] data = Arrays.copyOf(datagram.getData(), datagram.getLength());
                if (data.length > 4 && data[0] == DATA[0] && data[1] == DATA[1]) {
                    handle(data, datagram.getSocketAddress());
                }
                // A Verification acknowledges one of ours: nothing is resent, so nothing to do.
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.out.println("sharing desktop: receive failed: " + e);
                }
            }
        }
    }

    private synchronized void handle(byte[] data, SocketAddress viewer) throws IOException {
        socket.send(new DatagramPacket(new byte[] {VERIFICATION[0], VERIFICATION[1], data[3]}, 3, viewer));
        if (!seen.add(viewer + "/" + data[2] + "/" + data[3]) || data.length < 4 + 2 + NAME_LENGTH) {
            return;
        }
        String tag = new String(data, 4, 2, StandardCharsets.UTF_8);
        String name = new String(data, 6, NAME_LENGTH, StandardCharsets.UTF_8).trim();
        received.add(tag + ":" + name);
        if ("ap".equals(tag)) {
            sendFrame(name, viewer);
        }
    }

    /** Sends every tile of the image as "fr" fragments, all under one frame sequence. */
    private void sendFrame(String name, SocketAddress viewer) throws IOException {
        byte frame = (byte) nextFrame++;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                byte[] tile = encodeTile(colors[row * columns + column]);
                int count = (tile.length + FRAGMENT_SIZE - 1) / FRAGMENT_SIZE;
                String tag = column + "," + row + "," + columns + "," + rows;
                for (int i = 0; i < count; i++) {
                    byte[] part = Arrays.copyOfRange(tile, i * FRAGMENT_SIZE, Math.min(tile.length, (i + 1) * FRAGMENT_SIZE));
                    ByteArrayOutputStream packet = new ByteArrayOutputStream();
                    packet.write('f');
                    packet.write('r');
                    packet.write(padded(name));
                    packet.write(padded(tag));
                    packet.write(new byte[] {frame, (byte) i, (byte) count, 0});
                    packet.write(part);
                    sendData(packet.toByteArray(), viewer);
                }
            }
        }
    }

    private void sendData(byte[] packet, SocketAddress viewer) throws IOException {
        byte[] datagram = new byte[4 + packet.length];
        datagram[0] = DATA[0];
        datagram[1] = DATA[1];
        datagram[2] = (byte) (nextSequence & 0x7F);
        datagram[3] = (byte) nextSequence;
        nextSequence = (nextSequence + 1) & 0xFF;
        System.arraycopy(packet, 0, datagram, 4, packet.length);
        socket.send(new DatagramPacket(datagram, datagram.length, viewer));
    }

    /** gzip of width and height (LE16) and the LZ4 block of a plain tile's RGBA bytes. */
    private byte[] encodeTile(int argb) throws IOException {
        byte[] rgba = new byte[tileWidth * tileHeight * 4];
        for (int i = 0; i < rgba.length; i += 4) {
            rgba[i] = (byte) (argb >> 16);
            rgba[i + 1] = (byte) (argb >> 8);
            rgba[i + 2] = (byte) argb;
            rgba[i + 3] = (byte) (argb >>> 24);
        }
        byte[] block = LZ4Factory.fastestInstance().fastCompressor().compress(rgba);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(new byte[] {(byte) tileWidth, (byte) (tileWidth >> 8), (byte) tileHeight, (byte) (tileHeight >> 8)});
            gzip.write(block);
        }
        return out.toByteArray();
    }

    private static byte[] padded(String text) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), NAME_LENGTH);
    }
}
