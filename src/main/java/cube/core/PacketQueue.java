/*
 * Keeps outgoing packets ordered by their high sequence byte and decides when runs of them are
 * ready to send. enqueue inserts each packet in key order and records the largest key and its
 * index. A FlushTask, scheduled on the given executor by setListener or takeReadyPackets, walks
 * the queue from scanIndex and collects packets whose keys are consecutive (including 127 to 0)
 * into readyQueue. It then passes them to the PacketListener, or wakes a thread blocked in
 * takeReadyPackets. Once timeout ms have passed since the cycle began, it drops the packets
 * already handed out, expires stale ones through the TimeoutListener and resets the scan state.
 * The sendQueue monitor is held for every access to the queues and the scan state; lock serves
 * only for wait and notify.
 */
package cube.core;

import genie.core.net.Session;
import genie.util.log.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 数据包队列。
 */
public class PacketQueue {

    // 所属数据会话
    private Session session;

    // 队列ID
    private Long queueId;

    // 发送队列
    private LinkedList<SendPacket> sendQueue;

    // 当前最大优先级
    private byte lastPriority = 0;
    // 最大优先级所在的索引
    private int maxPriorityIndex = 0;

    // 触发处理所需的最少数据包数量
    private volatile int minBatch = 1;

    // 待处理的数据包
    private LinkedList<SendPacket> readyQueue;

    // 待处理的数据包集合
    private HashSet<SendPacket> pendingSet;

    // 扫描位置
    private int scanIndex = 0;

    // 最后一次刷新时间
    private long lastFlushTime;

    // 包超时时长，单位：毫秒
    private long timeout;

    // 最大优先级差值
    private final int maxPriorityGap = 102;

    // 线程池
    private ScheduledExecutorService scheduler;

    // 刷新任务
    private FlushTask flushTask;

    // 定时任务的 Future
    private ScheduledFuture<?> flushFuture;

    // 用于等待和通知的锁对象
    private Object lock;

    /**
     * Set by close; takeReadyPackets checks it both before and after waiting, so a closed queue
     * returns null.
     */
    private boolean closed = false;

    // 发送回调
    private PacketListener listener;

    // 超时回调
    private TimeoutListener timeoutListener;

    /**
     * 构造函数。
     */
    public PacketQueue(Long queueId, long timeout, ScheduledExecutorService scheduler, Session session) {
        // The timeout is in milliseconds and bounds the wait in takeReadyPackets, decides when the
        // last packet becomes ready, and sets how often stale packets are purged.
        this.queueId = queueId;
        this.timeout = timeout;
        this.scheduler = scheduler;
        this.session = session;
        this.sendQueue = new LinkedList<>();
        this.readyQueue = new LinkedList<>();
        this.pendingSet = new HashSet<>();
        this.lock = new Object();
    }

    /**
     * 获取队列 ID。
     */
    public Long getId() {
        return this.queueId;
    }

    /**
     * 获取所属 Session。
     */
    public Session getSession() {
        return this.session;
    }

    /**
     * 获取正在等待发送的数据包。
     */
    public Queue<SendPacket> getPendingPackets() {
        LinkedList<SendPacket> packets = new LinkedList<>();
        synchronized (this.sendQueue) {
            packets.addAll(this.sendQueue);
        }
        return packets;
    }

    public void setMinBatch(int min) {
        this.minBatch = min;
    }

    public int getMinBatch() {
        return this.minBatch;
    }

    public void setTimeoutListener(TimeoutListener listener) {
        this.timeoutListener = listener;
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
        // Only the first call from here or from takeReadyPackets schedules FlushTask: first run
        // after 500 ms, then 200 ms after each run ends.
        if (null == this.flushTask) {
            this.flushTask = new FlushTask();
            this.flushFuture = this.scheduler.scheduleWithFixedDelay(this.flushTask,
                                                                     500,
                                                                     200,
                                                                     TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Blocks until FlushTask or close notifies, or until timeout ms pass (0 waits with no limit),
     * then drains readyQueue; the result may be empty when the wait simply ran out.
     */
    public Queue<SendPacket> takeReadyPackets() throws InterruptedException {
        if (this.closed)
            return null;

        if (null == this.flushTask) {
            this.flushTask = new FlushTask();
            this.flushFuture = this.scheduler.scheduleWithFixedDelay(this.flushTask,
                                                                     500,
                                                                     200,
                                                                     TimeUnit.MILLISECONDS);
        }

        synchronized (this.lock) {
            // 等待通知或超时
            this.lock.wait(this.timeout);
        }

        if (this.closed) {
            return null;
        }

        LinkedList<SendPacket> queue = new LinkedList<>();
        // readyQueue is shared with FlushTask, so it is copied and cleared under the same monitor
        // that task holds.
        synchronized (this.sendQueue) {
            queue.addAll(this.readyQueue);
            this.readyQueue.clear();
        }

        return queue;
    }

    /**
     * 添加数据包。
     */
    public void enqueue(SendPacket packet) {
        // The high sequence byte is the ordering key, a signed value from -128 to 127.
        byte priority = packet.getSeqHigh();
        synchronized (this.sendQueue) {
            // The first packet into an empty queue restarts the purge clock.
            if (this.sendQueue.isEmpty()) {
                this.lastFlushTime = System.currentTimeMillis();
                this.sendQueue.add(packet);
                this.lastPriority = priority;
                this.maxPriorityIndex = 0;
                return;
            }

            // 优先级差值过大时，只扫描最大优先级之后的位置
            int scanBegin = 0;
            // 插入位置
            int i = -1;
            // The difference is taken in int, so 127 and -128 give 255 without overflow; a gap
            // above 102 counts as a wrapped sequence, e.g. maximum 125 and new key 2 differ by
            // 123, so only positions after the maximum are searched.
            if (Math.abs(lastPriority - priority) > this.maxPriorityGap) {
                // 如果当前已处于最后一个优先级，那么可以作为直接插入位置
                if (this.maxPriorityIndex == this.sendQueue.size() - 1) {
                    // When the maximum is already last, the packet is appended, e.g. [120, 125]
                    // plus 2 gives [120, 125, 2]; scanBegin then equals size and the loop is
                    // skipped.
                    i = this.maxPriorityIndex + 1;
                }
                scanBegin = this.maxPriorityIndex + 1;
            }

            int size = this.sendQueue.size();
            for (int j = scanBegin; j < size; ++j) {
                SendPacket current = this.sendQueue.get(j);
                SendPacket next = ((j + 1) < size) ? this.sendQueue.get(j + 1) : null;

                // The first element whose key is not below the new one ends the search; an equal
                // key leaves i at -1, so a packet whose key is already in the searched range is
                // not inserted.
                if (priority <= current.getSeqHigh()) {
                    if (priority < current.getSeqHigh()) {
                        // 小于当前优先级，那么可以作为插入位置
                        i = j;
                    }
                    // 等于当前优先级，那么跳过，不作为插入位置
                    break;
                }

                // 判断下一元素，如果下一元素为空，那么追加到末尾
                if (null == next) {
                    i = j + 1;
                    break;
                }

                // Fits between a smaller and a larger key, e.g. [3, 5, 9] plus 7 passes 3, then at
                // 5 sees 7 < 9 and inserts at index 2, giving [3, 5, 7, 9].
                if (priority < next.getSeqHigh()) {
                    // 插入到两个节点之间
                    i = j + 1;
                    break;
                }
            }

            // 将数据包插入，并修改最大优先级及位置
            if (i >= 0) {
                this.sendQueue.add(i, packet);
                // The maximum is rebuilt by a full pass that starts from 0, so negative keys never
                // become the maximum and an all-negative queue keeps 0 at index 0.
                this.lastPriority = (byte) 0;
                this.maxPriorityIndex = 0;
                int index = 0;
                for (SendPacket cp : this.sendQueue) {
                    byte p = cp.getSeqHigh();
                    if (p > this.lastPriority) {
                        // 寻找最大优先级
                        this.lastPriority = p;
                        this.maxPriorityIndex = index;
                    }
                    ++index;
                }
            }
        }
    }

    public void close() {
        this.closed = true;
        this.listener = null;

        if (null != this.flushTask) {
            this.flushFuture.cancel(false);
            this.flushTask = null;
            this.flushFuture = null;
        }

        // Wakes a thread blocked in takeReadyPackets so it sees closed and returns null.
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    /**
     * 刷新任务。
     */
    public class FlushTask implements Runnable {

        @Override
        public void run() {
            long now = TimeUtil.currentTimeMillis();

            synchronized (sendQueue) {
                // 发送队列为空不进行处理
                if (sendQueue.isEmpty()) {
                    return;
                }
                // 需数据包数量不足最小值时不扫描
                boolean enough = (sendQueue.size() - scanIndex) >= minBatch;

                SendPacket current;
                SendPacket next;
                // Scanning needs at least minBatch packets from scanIndex on; e.g. size 5,
                // scanIndex 3 and minBatch 3 leave only 2, so this pass collects nothing.
                for (int i = scanIndex, size = sendQueue.size(); enough && i < size; ++i) {
                    current = sendQueue.get(i);
                    next = ((i + 1) < size) ? sendQueue.get(i+1) : null;

                    if (null != next) {
                        // 如果优先级连续，那么跳转到下一条
                        if (current.getSeqHigh() + 1 == next.getSeqHigh()) {
                            // Adjacent pairs overlap, so pendingSet keeps a packet from entering
                            // readyQueue twice before the next purge.
                            if (!pendingSet.contains(current)) {
                                readyQueue.add(current);
                                pendingSet.add(current);
                            }

                            if (!pendingSet.contains(next)) {
                                readyQueue.add(next);
                                pendingSet.add(next);
                            }

                            // The next pass resumes at this pair's second element, so its link to
                            // the following packet is checked.
                            scanIndex = i + 1;
                            continue;
                        }

                        // 127 + 1 is 128 in int and never equals a byte, so the wrap from 127 to 0
                        // needs its own test.
                        if (current.getSeqHigh() == (byte) 127 && next.getSeqHigh() == 0) {
                            if (!pendingSet.contains(current)) {
                                readyQueue.add(current);
                                pendingSet.add(current);
                            }

                            if (!pendingSet.contains(next)) {
                                readyQueue.add(next);
                                pendingSet.add(next);
                            }

                            scanIndex = i + 1;
                            continue;
                        }

                        // 优先级不连续，那么停止扫描
                        break;
                    }

                    // 最后一个元素已经超时，那么追加到就绪队列
                    if ((now - current.getLastSent()) >= timeout) {
                        // Only the last element gets here; it becomes ready once at least timeout
                        // ms have passed since it was last sent.
                        if (!pendingSet.contains(current)) {
                            readyQueue.add(current);
                            pendingSet.add(current);
                        }
                        // scanIndex stays on this element, so later passes look at it again once
                        // more packets follow it.
                        scanIndex = i;
                    }
                }
            }

            synchronized (sendQueue) {
                if (!readyQueue.isEmpty()) {
                    if (null != listener) {
                        // The listener receives the live readyQueue, which is cleared as soon as
                        // it returns, so it must take or copy the packets during the call.
                        listener.onPacketsReady(PacketQueue.this, readyQueue);
                        readyQueue.clear();
                    }
                    else {
                        // Without a listener, waiters in takeReadyPackets are woken and drain
                        // readyQueue themselves.
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                }
            }

            // 进行超时处理
            if ((now - lastFlushTime) >= timeout) {
                // Runs once timeout ms have passed since the cycle began, that is since the first
                // enqueue into an empty queue or the last purge.
                synchronized (sendQueue) {
                    // 移除所有已进入就绪的包
                    for (SendPacket packet : pendingSet) {
                        sendQueue.remove(packet);
                    }

                    // 移除已超时的数据包
                    if (!sendQueue.isEmpty()) {
                        for (Iterator<SendPacket> iter = sendQueue.iterator(); iter.hasNext(); ) {
                            SendPacket packet = iter.next();
                            // A packet is expired only when strictly older than timeout; each one
                            // is removed, reported and logged.
                            if ((now - packet.getLastSent()) > timeout) {
                                iter.remove();

                                if (null != timeoutListener) {
                                    // Called while the sendQueue monitor is held, so enqueue and
                                    // other flush steps wait until it returns.
                                    timeoutListener.onTimeout(PacketQueue.this, packet);
                                }

                                Logger.d(this.getClass(), "Packet timeout: "
                                        + packet.getSeqHigh() + "/" + packet.getSeqLow());
                            }
                        }
                    }

                    // 重置信息
                    pendingSet.clear();
                    // Clearing pendingSet and scanIndex lets the next passes rescan the remaining
                    // packets from the head.
                    scanIndex = 0;
                    lastFlushTime = now;
                    lastPriority = 0;
                    maxPriorityIndex = 0;

                    // 寻找最大优先级以及位置
                    byte priority;
                    int index = 0;

                    for (SendPacket packet : sendQueue) {
                        priority = packet.getSeqHigh();
                        if (priority > lastPriority) {
                            lastPriority = priority;
                            maxPriorityIndex = index;
                        }
                        ++index;
                    }
                }
            }
        }
    }
}
