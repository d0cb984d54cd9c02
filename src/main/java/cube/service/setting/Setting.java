/*
 * Per-user preference record in public fields: maps of session pin and mute times, notification
 * and do-not-disturb configs, a device token and an update time. Each nested config keeps its own
 * updateTime, so one part can be stamped apart from the whole record. toString renders every field
 * and nests the configs' own toString output.
 */
package cube.service.setting;

import cube.data.model.common.BaseData;

import java.util.Map;

public class Setting extends BaseData {

    /**
     * 指定会话的置顶时刻。
     */
    public Map<String, Long> topMap;

    /**
     * 指定会话的免打扰开启时刻。
     */
    public Map<String, Long> muteMap;

    /**
     * Holds the notification switches; stays null until assigned.
     */
    public NotifyConfig notify;
    /**
     * Holds the do-not-disturb window, whose start and end are kept as plain strings, not parsed
     * times.
     */
    public DisturbConfig disturb;

    /**
     * 设备的唯一标识。
     */
    public String deviceToken;

    /**
     * 最后一次更新时间。
     */
    public long updateTime;

    /**
     * Sets nothing, so both maps, both configs and the token start null and updateTime starts at
     * zero; readers have to allow for unset parts.
     */
    public Setting() {
    }

    /**
     * 消息通知配置。
     */
    public static class NotifyConfig {

        /**
         * 是否开启新消息通知。
         */
        public boolean isAlerts;

        /**
         * 是否显示消息详情。
         */
        public boolean isDetails;

        /**
         * 是否开启声音。
         */
        public boolean isSound;

        /**
         * 是否开启振动。
         */
        public boolean isVibrate;

        /**
         * 最后一次更新时间。
         */
        public long updateTime;

        public NotifyConfig() {
        }

        @Override
        public String toString() {
            return "NotifyConfig{" +
                    "isAlerts=" + isAlerts +
                    ", isDetails=" + isDetails +
                    ", isSound=" + isSound +
                    ", isVibrate=" + isVibrate +
                    ", updateTime=" + updateTime +
                    '}';
        }
    }


    /**
     * 免打扰配置。
     */
    public static class DisturbConfig {

        /**
         * 免打扰是否开启。
         */
        public boolean isNotDisturb;

        /**
         * 起始时间。
         */
        public String startTime;

        /**
         * 结束时间。
         */
        public String endTime;

        /**
         * 最后一次更新时间。
         */
        public long updateTime;

        public DisturbConfig() {
        }

        @Override
        public String toString() {
            return "DisturbConfig{" +
                    "isNotDisturb=" + isNotDisturb +
                    ", startTime='" + startTime + '\'' +
                    ", endTime='" + endTime + '\'' +
                    ", updateTime=" + updateTime +
                    '}';
        }
    }

    @Override
    public String toString() {
        // String concatenation prints each map through its own toString and prints any null part
        // as the text null.
        return "Setting{" +
                "topMap=" + topMap +
                ", muteMap=" + muteMap +
                ", notify=" + notify +
                ", disturb=" + disturb +
                ", deviceToken='" + deviceToken + '\'' +
                ", updateTime=" + updateTime +
                '}';
    }
}
