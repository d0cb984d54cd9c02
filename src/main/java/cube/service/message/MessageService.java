package cube.service.message;

import cube.service.common.CubeCallback;
import cube.service.message.model.HistoryMessageQuery;
import cube.service.message.model.MessageEntity;

import java.util.List;

/**
 * Sending, receiving, storing and syncing messages. Obtained from CubeEngine.getMessageService().
 */
public interface MessageService {

    void addMessageListener(MessageListener listener);

    void removeMessageListener(MessageListener listener);

    /**
     * Stores the message and pushes it; a file message without a URL uploads its file first. The
     * outcome arrives as onMessageSent or onMessageFailed.
     */
    void sendMessage(MessageEntity message);

    /**
     * Pushes the stored message with this serial number again, keeping its serial number.
     */
    void reSendMessage(long sn);

    /**
     * Sends each recipient in to one history message holding the stored messages listed in sns.
     */
    void sendHistoryMessage(List<String> to, List<Long> sns);

    void recallMessage(long sn);

    /**
     * Deletes the message's local file and record, and asks the server to delete it.
     */
    void deleteMessage(long sn);

    /**
     * Pause, resume and cancel act on the file transfer of a stored file message.
     */
    void pauseMessage(long sn);

    void resumeMessage(long sn);

    void cancelMessage(long sn);

    /**
     * Starts downloading the attachment of a stored file message, or only its thumbnail when
     * operate asks for one. Returns whether the work was scheduled.
     */
    boolean acceptMessage(long sn, MessageOperate operate);

    /**
     * Fetches the messages that arrived while this client was offline.
     */
    void syncMessages();

    /**
     * Pages through one chat's messages in a time range; the callback gets the page.
     */
    void queryHistoryMessage(String chatId, long sinceTimestamp, long untilTimestamp, int offset,
                             int count, CubeCallback<HistoryMessageQuery> cubeCallback);

    /**
     * Builds a message from its JSON text, or returns null when the text is not a message.
     */
    MessageEntity parseMessage(String json);

    /**
     * Stores the message locally. Returns false when the message has no valid serial number.
     */
    boolean saveMessage(MessageEntity message);
}
