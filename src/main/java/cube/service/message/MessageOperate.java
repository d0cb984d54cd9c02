package cube.service.message;

/**
 * What MessageService.acceptMessage should fetch for a received file message: the thumbnail of
 * an image or of a video clip, instead of the full file.
 */
public enum MessageOperate {

    ImageThumbnail,

    VideoThumbnail
}
