package cube.core;

import cube.service.message.model.FileMessage;

/**
 * Hands file messages to the file transfer. The message service calls upload before pushing a
 * file message and download when the receiver accepts one; both only queue the transfer and
 * return whether it was queued.
 */
public interface FileSender {

    boolean dispatchUpload(FileMessage fileMessage);

    boolean dispatchDownload(FileMessage fileMessage);

    default boolean upload(FileMessage fileMessage) {
        return dispatchUpload(fileMessage);
    }

    default boolean download(FileMessage fileMessage) {
        return dispatchDownload(fileMessage);
    }
}
