package cube.service.media;

/**
 * Call quality from the RTC round-trip time: PERFECT up to 40 ms, GOOD up to 80 ms, NORMAL up to
 * 120 ms, BAD above.
 */
public enum CubeMediaQuality {

    PERFECT,

    GOOD,

    NORMAL,

    BAD
}
