/*
 * Callbacks for whiteboard recording: start reports a duration, and stop delivers the recorded
 * clip as a message.
 */
package cube.service.whiteboard;

import cube.service.message.model.WhiteboardClipMessage;

public interface WhiteboardRecordListener {

    /**
     * 开始录像。
     *
     * @param duration 录像时长。
     */
    void onStarted(long duration);

    /**
     * 停止录像。
     */
    void onStopped(WhiteboardClipMessage clipMessage);
}
