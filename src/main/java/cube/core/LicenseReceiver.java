package cube.core;

import cube.impl.license.CubeLicense;

/**
 * 通知内核接收 License 的回调接口。
 */
public interface LicenseReceiver {

    /**
     * 设置 License 数据。
     *
     * @param license License 数据。
     */
    public void setLicense(CubeLicense license);

}
