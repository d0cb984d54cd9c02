/*
 * Response payload that carries a list of conferences alongside whatever BaseData holds.
 */
package cube.data.model.reponse;

import cube.data.model.common.BaseData;
import cube.service.conference.model.Conference;

import java.util.List;

public class ConferenceData extends BaseData {
    public List<Conference> conferences;

    @Override
    public String toString() {
        // The text output labels the list mConferences.
        return "ConferenceData{" +
                "mConferences=" + conferences +
                '}';
    }
}
