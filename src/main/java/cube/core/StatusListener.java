/*
 * Callback interface that takes one integer code when a status changes.
 */
package cube.core;

public interface StatusListener
{

    void onStatusChanged(int newStatusCode);
}
