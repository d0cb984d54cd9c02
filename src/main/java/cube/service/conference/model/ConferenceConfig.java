package cube.service.conference.model;

import cube.service.group.GroupType;
import cube.service.group.model.GroupConfig;

/**
 * Settings for ConferenceService.create. Adds nothing to GroupConfig; only passes the conference
 * type and display name on.
 */
public class ConferenceConfig extends GroupConfig {

    /**
     * @param type        conference type, one of the conference GroupTypes.
     * @param displayName 会议名称。
     */
    public ConferenceConfig(GroupType type, String displayName) {
        super(type, displayName);
    }
}
