/*
 * Callbacks for whiteboard playback: prepared, started with a duration, paused, and stopped.
 */
package cube.service.whiteboard;

public interface WhiteboardPlayListener {

    /**
     * 播放准备就绪。
     */
    void onPrepared();

    void onStarted(long duration);

    void onPaused();

    /**
     * 停止播放。
     */
    void onStopped();
}
