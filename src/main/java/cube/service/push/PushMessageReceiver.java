package cube.service.push;

import cube.service.push.model.PushMessage;

/**
 * Receive a push message.
 */
public interface PushMessageReceiver {

    /**
     * Callback for receive a push message.
     *
     * @param message
     */
    public void onMessageReceived(PushMessage message);
}
