/*
 * Generic result callback: onSucceed delivers data of type T, onFailed a CubeError.
 */
package cube.service.common;

import cube.service.common.model.CubeError;

public interface CubeCallback<T> {
    void onSucceed(T data);
    void onFailed(CubeError error);
}
