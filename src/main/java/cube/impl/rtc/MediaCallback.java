package cube.impl.rtc;

/**
 * Video rendering figures reported by the RTC engine to listeners that implement this interface.
 */
public interface MediaCallback {

    /**
     * Size and frame rates of the received video.
     */
    void onRemoteVideoFPS(int width, int height, int currentFps, int averageFps);

    /**
     * The received frame rate fell below lowFps.
     */
    void onFrameRateWarning(int currentFps, int averageFps, int lowFps);

    /**
     * The received frame rate is back above lowFps.
     */
    void onFrameRateRecovering(int currentFps, int averageFps, int lowFps);
}
