package cube.service.media;

/**
 * Follows a voice clip recording.
 */
public interface VoiceRecordListener {

    /**
     * The input level changed; volume is in decibels (0 for silence).
     */
    void onVolumeChange(int volume);
}
