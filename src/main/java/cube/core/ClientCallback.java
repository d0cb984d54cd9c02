package cube.core;

/**
 * Provides call-back functions for a Client-Instance
 */
public interface ClientCallback {
    void onPacket( Tile tile);

    /** Callback when the client receives an update of the cursor position
     * @param x pixel position of the cursor
     * @param y pixel position of the cursor
     */
    void onCursorMoved(int x, int y);

    void onStart();

    void onStop();

    void onReset();
}
