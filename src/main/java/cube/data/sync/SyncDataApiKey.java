/*
 * Holds the string keys that identify sync targets; only the offline-message key exists.
 */
package cube.data.sync;

public class SyncDataApiKey {

    //离线消息
    public static final String OFFLINE_MESSAGE = "offline_message";

}
