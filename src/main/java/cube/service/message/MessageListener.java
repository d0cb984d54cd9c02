package cube.service.message;

import cube.service.common.model.CubeError;
import cube.service.message.model.MessageEntity;

import java.util.HashMap;
import java.util.List;

/**
 * Message events. The message service calls these on the main thread.
 */
public interface MessageListener {

    /**
     * The server acknowledged the message.
     */
    void onMessageSent(MessageEntity message);

    /**
     * A message from another party or from another of this user's devices arrived.
     */
    void onMessageReceived(MessageEntity message);

    void onMessageRecalled(MessageEntity message);

    /**
     * Sending, recalling or syncing failed. The message is null when the failure concerns no single
     * message, such as a failed sync.
     */
    void onMessageFailed(MessageEntity message, CubeError error);

    /**
     * Upload progress of a file message: bytes processed so far of total.
     */
    void onMessageUploading(MessageEntity message, long processed, long total);

    void onMessageUploadCompleted(MessageEntity message);

    /**
     * Download progress of a file message: bytes processed so far of total.
     */
    void onMessageDownloading(MessageEntity message, long processed, long total);

    void onMessageDownloadCompleted(MessageEntity message);

    void onMessagePaused(MessageEntity message);

    void onMessageResumed(MessageEntity message);

    void onMessageCanceled(MessageEntity message);

    void onMessageSyncBegin();

    /**
     * Messages fetched by the offline sync, keyed by the cube id they were synced for.
     */
    void onMessagesSyncing(HashMap<String, List<MessageEntity>> messages);

    void onMessageSyncEnd();
}
