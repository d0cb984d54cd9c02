package cube.core;

import cube.service.message.model.FileMessage;

/**
 * The message service's file sender: every transfer goes through the shared
 * FileMessageDispatcher queues, which limit how many run at once.
 */
public class DefaultFileSender implements FileSender {

    @Override
    public boolean dispatchUpload(FileMessage fileMessage) {
        return FileMessageDispatcher.getInstance().dispatchUpload(fileMessage);
    }

    @Override
    public boolean dispatchDownload(FileMessage fileMessage) {
        return FileMessageDispatcher.getInstance().dispatchDownload(fileMessage);
    }
}
