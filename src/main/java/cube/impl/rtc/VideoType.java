package cube.impl.rtc;

/**
 * Video source given to RTCService.open.
 */
public enum VideoType {

    /**
     * The device camera.
     */
    CAMERA("camera"),

    /**
     * The device screen (screen-share conferences).
     */
    SCREEN("screen");

    public final String type;

    VideoType(String type) {
        this.type = type;
    }
}
