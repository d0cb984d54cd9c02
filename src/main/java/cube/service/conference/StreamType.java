package cube.service.conference;

/**
 * Source of a conference media stream.
 */
public enum StreamType {

    /**
     * The member's camera.
     */
    Camera
}
