package cube.service.media;

/**
 * Kind of media being recorded for a voice or video message.
 */
public enum MediaRecordType {

    Audio,

    Video
}
