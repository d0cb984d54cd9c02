package cube.service.message;

/**
 * Which devices a message is synced to. {@link #type} is written as "sync" in the message JSON.
 */
public enum SyncType {

    /**
     * Every device of the sender and of the receivers.
     */
    ALL("all");

    public final String type;

    SyncType(String type) {
        this.type = type;
    }
}
