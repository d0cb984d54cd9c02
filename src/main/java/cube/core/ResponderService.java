package cube.core;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Watches the path to a conference's media host while a SIP call lasts: connect(host) probes the
 * host every few seconds (echo through InetAddress.isReachable), keeps the smallest and largest
 * round trip and the share of unanswered probes, and reports them to its listeners on the probe
 * thread. stop() ends the probing.
 */
public final class ResponderService {

    private static final String TAG = "fldyresponder";

    /**
     * Loss rate up to which the path counts as good.
     */
    public static final float DEFAULT_LOSS_THRESHOLD = 0.02f;

    /**
     * Loss rate above which the path counts as poor.
     */
    public static final float MAX_LOSS_THRESHOLD = 0.1f;

    /**
     * Round trip (ms) below which the path counts as good.
     */
    public static final long MIN_INTERVAL = 150;

    /**
     * Round trip (ms) from which the path counts as poor.
     */
    public static final long MAX_INTERVAL = 400;

    private static final long PROBE_PERIOD_MS = 5000;

    private static final int PROBE_TIMEOUT_MS = 2000;

    private static class Holder {
        private static final ResponderService INSTANCE = new ResponderService();
    }

    public static ResponderService getInstance() {
        return Holder.INSTANCE;
    }

    private final List<ResponderListener> listeners = new CopyOnWriteArrayList<>();

    private ScheduledExecutorService prober;

    private String host;

    private long minDelay = 0;

    private long maxDelay = 0;

    private int probes = 0;

    private int lost = 0;

    private ResponderService() {
    }

    public void addListener(ResponderListener listener) {
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ResponderListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts probing host, replacing any earlier host and its figures.
     */
    public synchronized void connect(final String host) {
        stop();
        if (null == host || host.isEmpty()) {
            return;
        }
        this.host = host;
        Logger2.info(TAG, "connect:" + host);
        prober = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ResponderService");
                thread.setDaemon(true);
                return thread;
            }
        });
        prober.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                probe(host);
            }
        }, 0, PROBE_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops probing and clears the figures. Does nothing when not connected.
     */
    public synchronized void stop() {
        if (null != prober) {
            prober.shutdownNow();
            prober = null;
            Logger2.info(TAG, "stop:" + host);
        }
        host = null;
        minDelay = 0;
        maxDelay = 0;
        probes = 0;
        lost = 0;
    }

    public synchronized long getMinDelay() {
        return minDelay;
    }

    public synchronized long getMaxDelay() {
        return maxDelay;
    }

    /**
     * Share of probes without answer, 0 before the first probe.
     */
    public synchronized float getPacketLossRate() {
        return probes == 0 ? 0f : (float) lost / probes;
    }

    private void probe(String target) {
        boolean reachable;
        long start = System.nanoTime();
        try {
            reachable = InetAddress.getByName(target).isReachable(PROBE_TIMEOUT_MS);
        } catch (Exception e) {
            Logger2.warn(TAG, "probe " + target + ": " + e.getMessage());
            reachable = false;
        }
        long delay = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

        long min;
        long max;
        float lossRate;
        synchronized (this) {
            if (!target.equals(host)) {
                // stop() or a new connect() came in meanwhile.
                return;
            }
            probes++;
            if (reachable) {
                if (minDelay == 0 || delay < minDelay) {
                    minDelay = delay;
                }
                if (delay > maxDelay) {
                    maxDelay = delay;
                }
            } else {
                lost++;
            }
            min = minDelay;
            max = maxDelay;
            lossRate = getPacketLossRate();
        }

        for (ResponderListener listener : listeners) {
            listener.onDelayUpdated(min, max);
            listener.onStatisticsUpdated(min, max, lossRate);
        }
    }
}
