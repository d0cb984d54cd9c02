/*
 * Measures throughput: addBytes accumulates counts from any thread, and each updateSpeed call made
 * at least a second after the last sample turns them into a KiB/s sample. It keeps the last ten
 * samples along with a running maximum, a smoothed average and the difference from a target.
 */
package cube.core;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 速度仪表。
 */
public class SpeedMeter {

    private long lastSampleTime = 0L;
    /**
     * getAndSet reads and zeroes the counter in one step, so bytes added during an update count
     * toward the next sample.
     */
    private AtomicLong byteCounter = new AtomicLong(0L);

    // 最近10次速度历史，单位KiB
    private LinkedList<Float> speedHistory;

    /**
     * 最大速度，单位：KiB。
     */
    private int maxSpeed = 0;

    /**
     * 平均速度，单位：KiB。
     */
    private int averageSpeed = 0;

    /**
     * 预设的目标速度。单位：KiB。
     */
    private int targetSpeed = 100;

    /**
     * 速度差值。
     */
    private int speedDelta = 0;

    public SpeedMeter() {
        this.speedHistory = new LinkedList<>();
    }

    /**
     * 统计指定的字节数。
     */
    public void addBytes(int count) {
        this.byteCounter.addAndGet(count);
    }

    public float getLastSpeed() {
        synchronized (this.speedHistory) {
            if (this.speedHistory.isEmpty()) {
                return 0.0f;
            }
            return this.speedHistory.getLast();
        }
    }

    public int getMaxSpeed() {
        return this.maxSpeed;
    }

    public int getAverageSpeed() {
        return this.averageSpeed;
    }

    public void setTargetSpeed(int speed) {
        this.targetSpeed = speed;
    }

    public int getTargetSpeed() {
        return this.targetSpeed;
    }

    public int getSpeedDelta() {
        return this.speedDelta;
    }

    /**
     * 更新速度统计。
     */
    public void updateSpeed(long now) {
        // 首次启动
        if (this.lastSampleTime == 0L) {
            // The first call only records the baseline time and produces no sample.
            this.lastSampleTime = now;
            return;
        }

        long timeSpanInterval = now - this.lastSampleTime;
        // Under a second nothing changes and bytes keep accumulating for the next sample.
        if (timeSpanInterval < 1000L) {
            // 时间间隔不足1秒，不计算速度
            return;
        }

        // 时间周期内累计的字节数
        long byteCount = this.byteCounter.getAndSet(0L);

        // 复位

        float tmpSpeed = (float) byteCount / 1024.0f / ((float) timeSpanInterval / 1000.0f);
        // 精确到 0.00KiB
        tmpSpeed = Math.round(tmpSpeed * 100) / 100f;
        // Samples are kept to two decimals, e.g. 51200 bytes over 2000 ms give 25.00 KiB/s; only
        // the newest ten are kept.
        synchronized (this.speedHistory) {
            this.speedHistory.add(tmpSpeed);
            if (this.speedHistory.size() > 10) {
                this.speedHistory.removeFirst();
            }
        }

        // 四舍五入精确到个位
        int tmp = Math.round(tmpSpeed);

        if (0 == this.averageSpeed) {
            this.averageSpeed = tmp;
        }
        else {
            // The new average is the mean of the old average and the rounded sample, e.g. 20 and
            // 30 give 25; an average of 0 restarts from the sample.
            this.averageSpeed = this.averageSpeed + tmp;
            this.averageSpeed = Math.round((float) this.averageSpeed * 0.5f);
        }
        if (tmp > this.maxSpeed) {
            this.maxSpeed = tmp;
        }

        // Both branches store target minus sample, so the delta is negative when the sample runs
        // faster, e.g. target 100 and sample 120 give -20.
        if (tmp > this.targetSpeed) {
            this.speedDelta = this.targetSpeed - tmp;
        }
        else if (tmp < this.targetSpeed) {
            this.speedDelta = this.targetSpeed - tmp;
        }
        else {
            // 无差值
            this.speedDelta = 0;
        }

        // 设置最后一次采样时间
        this.lastSampleTime = now;
    }
}
