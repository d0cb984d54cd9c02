package cube.service.media;

/**
 * Media consult carried by SignalingService consult / consult-notify:
 * {version, media: "video"|"voice", operation: "open"|"close"}.
 */
public class Consult {

    public int version;

    public String media;

    public String operation;
}
