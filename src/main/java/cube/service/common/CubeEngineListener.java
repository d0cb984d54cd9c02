/*
 * Listener for the engine lifecycle: start, state changes, stop, and failures reported as
 * CubeError.
 */
package cube.service.common;

import cube.service.common.model.CubeError;

public interface CubeEngineListener {
    void onStarted();
    void onStateChange(CubeState state);
    void onStopped();
    void onFailed(CubeError error);
}
