/*
 * Declares a single attach hook that implementers supply, called with a MessageState.
 */
package cube.core;

public interface CallbackBinder {

    void attach(MessageState state);
}
