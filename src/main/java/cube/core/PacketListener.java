/*
 * Callback through which a PacketQueue hands over packets ready to send.
 */
package cube.core;

import java.util.Queue;

/**
 * 数据包监听器。
 */
public interface PacketListener {

    public void onPacketsReady(PacketQueue queue, Queue<SendPacket> packets);
}
