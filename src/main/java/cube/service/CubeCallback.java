package cube.service;

/**
 * Completion callback for an asynchronous operation: onSucceed with the result, or onFailed.
 */
public interface CubeCallback<T> {
    void onSucceed(T data);
    void onFailed(CubeError error);
}
