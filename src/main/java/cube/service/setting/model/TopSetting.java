/*
 * Gson-mapped holder pairing a top string with a topMap under matching JSON names.
 */
package cube.service.setting.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class TopSetting {

    @SerializedName("top")
    public String top;

    @SerializedName("topMap")
    public Map<String, Long> topMap;
}
