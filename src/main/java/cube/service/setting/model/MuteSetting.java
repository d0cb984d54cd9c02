/*
 * Gson-mapped holder pairing a mute string with a muteMap under matching JSON names.
 */
package cube.service.setting.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class MuteSetting {

    @SerializedName("mute")
    public String mute;

    @SerializedName("muteMap")
    public Map<String, Long> muteMap;
}
