/*
 * Callback told of each packet a PacketQueue drops as timed out.
 */
package cube.core;

/**
 * 超时监听器。
 */
public interface TimeoutListener {

    public void onTimeout(PacketQueue queue, SendPacket packet);

}
