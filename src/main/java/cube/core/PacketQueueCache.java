/*
 * Gathers fragment packets into per-group lists keyed by their group id byte, and flags a group
 * ready once its list holds as many distinct packets as the fragment count. A caller polls
 * findReadyKey, then takes the list with removeKey. createdTimes records when each group first
 * appeared, so evictOldest can drop the oldest unfinished group once more than maxSize groups are
 * held.
 */
package cube.core;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PacketQueueCache<T extends FragmentPacket> {

    private int maxSize = 10;

    private ConcurrentHashMap<Byte, LinkedList<T>> queues;

    private ConcurrentHashMap<Byte, Long> createdTimes;

    private ConcurrentHashMap<Byte, Boolean> readyFlags;

    public PacketQueueCache() {
        this.queues = new ConcurrentHashMap<Byte, LinkedList<T>>();
        this.createdTimes = new ConcurrentHashMap<Byte, Long>();
        this.readyFlags = new ConcurrentHashMap<Byte, Boolean>();
    }

    public synchronized void enqueue(T packet) {
        Byte key = packet.getGroupId();
        LinkedList<T> queue = this.queues.get(key);
        // Create new key
        if (null == queue) {
            queue = new LinkedList<T>();
            this.queues.put(key, queue);
            this.createdTimes.put(key, System.currentTimeMillis());
        }

        // Skip duplicates
        if (!queue.contains(packet)) {
            queue.add(packet);
        }

        // Check if ready
        if (queue.size() == packet.getFragmentCount()) {
            this.readyFlags.put(key, true);
        }
    }

    public Byte findReadyKey() {
        Enumeration<Byte> ke = this.readyFlags.keys();
        while (ke.hasMoreElements()) {
            // Returns the first key the enumeration yields, which need not be the oldest ready
            // group.
            return ke.nextElement();
        }
        return null;
    }

    public long getCreatedTime(Byte key) {
        // Unboxing throws NullPointerException for a key that is not held.
        return this.createdTimes.get(key);
    }

    public LinkedList<T> removeKey(Byte key) {
        this.readyFlags.remove(key);
        this.createdTimes.remove(key);
        return this.queues.remove(key);
    }

    /**
     * 超过上限时丢弃最早创建且尚未完整的分包队列。
     */
    public void evictOldest() {
        if (this.queues.size() <= this.maxSize) {
            return;
        }

        Byte oldestKey = null;
        long minTimestamp = Long.MAX_VALUE;

        for (Map.Entry<Byte, Long> e : this.createdTimes.entrySet()) {
            if (e.getValue() < minTimestamp) {
                minTimestamp = e.getValue();
                oldestKey = e.getKey();
            }
        }

        // If the oldest group is already ready, this call evicts nothing and leaves it for
        // removeKey.
        if (!this.readyFlags.containsKey(oldestKey)) {
            this.queues.remove(oldestKey);
            this.createdTimes.remove(oldestKey);
        }
    }
}
