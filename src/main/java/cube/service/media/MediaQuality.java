package cube.service.media;

/**
 * Transport quality of the media path, from ResponderService's delay and loss figures.
 */
public enum MediaQuality {

    Unknown,

    Good,

    Normal,

    Poor
}
