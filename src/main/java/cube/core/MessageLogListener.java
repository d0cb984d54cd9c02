package cube.core;

import cube.service.CubeEngine;
import cube.service.common.model.CubeError;
import cube.service.message.MessageListener;
import cube.service.message.model.MessageEntity;

import java.util.HashMap;
import java.util.List;

/**
 * Logs every message event under one tag and does nothing else. register adds the instance to the
 * engine's message service as a MessageListener and unregister removes it, so logging covers only
 * the time between those two calls. Transfer progress callbacks log the serial number with
 * processed and total counts, while most other callbacks log the whole entity through string
 * concatenation.
 */
public class MessageLogListener implements MessageListener {

    private static final String TAG = "MessageListenerRecord";

    /**
     * Uses the same engine message service whose listener list FileTransferManager walks for
     * progress, pause, cancel and failure events.
     */
    public void register() {
        CubeEngine.getInstance().getMessageService().addMessageListener(this);
    }

    public void unregister() {
        CubeEngine.getInstance().getMessageService().removeMessageListener(this);
    }

    @Override
    public void onMessageSent(MessageEntity messageEntity) {
        Logger2.debug(TAG, "onMessageSent --> " + "message:" + messageEntity);
    }

    @Override
    public void onMessageUploading(MessageEntity messageEntity, long l, long l1) {
        // l and l1 arrive as processed and length from FileTransferManager.onFileUploading.
        Logger2.debug(TAG, "onMessageUploading --> " + "sn:" + messageEntity.getSerialNumber() + " processed:" + l + " total:" + l1);
    }

    @Override
    public void onMessageUploadCompleted(MessageEntity messageEntity) {
        Logger2.debug(TAG, "onMessageUploadCompleted --> " + "sn:" + messageEntity.getSerialNumber());
    }

    @Override
    public void onMessageDownloading(MessageEntity messageEntity, long l, long l1) {
        // l and l1 arrive as processed and length from FileTransferManager.onFileDownloading.
        Logger2.debug(TAG, "onMessageDownloading --> " + "sn:" + messageEntity.getSerialNumber() + " processed:" + l + " total:" + l1);
    }

    @Override
    public void onMessageDownloadCompleted(MessageEntity messageEntity) {
        Logger2.debug(TAG, "onMessageDownloadCompleted --> " + "sn:" + messageEntity.getSerialNumber());
    }

    @Override
    public void onMessageRecalled(MessageEntity messageEntity) {
        Logger2.debug(TAG, "onMessageRecalled --> " + "message:" + messageEntity);
    }

    @Override
    public void onMessageReceived(MessageEntity messageEntity) {
        Logger2.debug(TAG, "onMessageReceived --> " + "message:" + messageEntity);
    }

    @Override
    public void onMessageCanceled(MessageEntity messageEntity) {
        Logger2.debug(TAG, "onMessageCanceled --> " + "message:" + messageEntity);
    }

    @Override
    public void onMessagePaused(MessageEntity messageEntity) {
        Logger2.debug(TAG, "onMessagePaused --> " + "message:" + messageEntity);
    }

    @Override
    public void onMessageResumed(MessageEntity messageEntity) {
        Logger2.debug(TAG, "onMessageResumed --> " + "message:" + messageEntity);
    }

    @Override
    public void onMessageSyncBegin() {
        Logger2.debug(TAG, "onMessageSyncBegin");
    }

    @Override
    public void onMessagesSyncing(HashMap<String, List<MessageEntity>> hashMap) {
        Logger2.debug(TAG, "onMessagesSyncing");
    }

    @Override
    public void onMessageSyncEnd() {
        Logger2.debug(TAG, "onMessageSyncEnd");
    }

    @Override
    public void onMessageFailed(MessageEntity messageEntity, CubeError error) {
        Logger2.debug(TAG, "onMessageFailed --> " + "message:" + messageEntity + " error:" + error);
    }

}
