/*
 * Lets the engine start, stop and push licenses to each service module.
 */
package cube.core;

import cube.impl.license.CubeLicense;

public interface EngineModule {

    void start2();

    void stop();

    void updateLicense(CubeLicense license);

}
