/*
 * Wraps a Setting together with a separate update timestamp.
 */
package cube.service.setting.model;

import cube.service.setting.Setting;

public class SettingData {

    public Setting setting;

    public long updateTime;
}
