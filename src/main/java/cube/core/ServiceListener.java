package cube.core;

import cube.impl.license.CubeLicense;
import cube.service.common.model.CubeError;

/**
 * 服务监听器接口。
 */
public interface ServiceListener {

    /**
     * License 数据更新事件。
     *
     * @param license 已更新过的 License 。
     */
    void onLicenseUpdated(CubeLicense license);

    /**
     * 故障事件。
     *
     * @param error
     */
    void onError(CubeError error);

}
