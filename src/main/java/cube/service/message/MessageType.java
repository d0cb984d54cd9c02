package cube.service.message;

/**
 * Message types. {@link #type} is the "type" value a message carries on the wire and in the
 * local Message and RecentSession rows.
 */
public enum MessageType {

    Text("text"),

    Custom("custom"),

    Card("card"),

    File("file"),

    Image("image"),

    VoiceClip("voice"),

    VideoClip("video"),

    Whiteboard("whiteboard"),

    WhiteboardClip("wb-clip"),

    Reply("reply"),

    RichContent("rich"),

    Location("location"),

    History("history"),

    Receipt("receipt"),

    UnKnown("unknown");

    public final String type;

    MessageType(String type) {
        this.type = type;
    }

    /**
     * A null or unlisted value gives UnKnown, so a message of a newer type still parses.
     */
    public static MessageType parse(String type) {
        for (MessageType messageType : MessageType.values()) {
            if (messageType.type.equals(type)) {
                return messageType;
            }
        }
        return UnKnown;
    }
}
