package cube.core;

/**
 * Delay and loss figures of ResponderService's probes of the media host.
 */
public interface ResponderListener {

    /**
     * self is the smallest and peer the largest round trip measured so far, in milliseconds.
     */
    void onDelayUpdated(long self, long peer);

    /**
     * As onDelayUpdated, with the share of probes that got no answer (0 to 1).
     */
    void onStatisticsUpdated(long self, long peer, float lossRate);
}
