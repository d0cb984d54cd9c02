package cube.core;

/**
 * The device clock, in milliseconds since the epoch. Message send times and expiry checks use it.
 */
public final class Clock {

    private Clock() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
