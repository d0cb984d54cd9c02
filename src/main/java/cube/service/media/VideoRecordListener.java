package cube.service.media;

/**
 * Follows a video clip recording.
 */
public interface VideoRecordListener {

    /**
     * Called about once a second while recording, with the seconds recorded so far.
     */
    void onRecordProgress(int seconds);
}
