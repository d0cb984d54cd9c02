/*
 * Defines the command strings of the message protocol, grouped by operation: push, recall, delete,
 * message sync and message pull, each with its ack and, for push and recall, sync and notify
 * variants. The class is final and only adds constants to those of ProtocolConstants.
 */
package cube.core;

public final class MessageCommands extends ProtocolConstants {

    public static final String PUSH = "push";
    public static final String PUSH_ACK = "push-ack";
    public static final String PUSH_SYNC = "push-sync";

    public static final String PUSH_NOTIFY = "push-notify";

    public static final String RECALL = "recall";
    public static final String RECALL_ACK = "recall-ack";
    public static final String RECALL_SYNC = "recall-sync";
    public static final String RECALL_NOTIFY = "recall-notify";

    public static final String DELETE = "delete";
    public static final String DELETE_ACK = "delete-ack";

    public static final String MESSAGE_SYNC = "message-sync";
    public static final String MESSAGE_SYNC_ACK = "message-sync-ack";

    public static final String MESSAGE_PULL = "message-pull";
    public static final String MESSAGE_PULL_ACK = "message-pull-ack";

}
