/*
 * Callbacks for connection up/down changes and for an integer tick count.
 */
package cube.core;

public interface ConnectionListener3 {

    void onConnectionChange(boolean connected);

    void onTimeTick(int count);

}
