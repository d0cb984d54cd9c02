/*
 * Response payload carrying a list of whiteboards.
 */
package cube.data.model.reponse;

import cube.data.model.common.BaseData;
import cube.service.whiteboard.model.Whiteboard;

import java.util.List;

public class WhiteBoardData extends BaseData {
    public List<Whiteboard> whiteboards;

    /**
     * Prints the list through its own toString.
     */
    @Override
    public String toString() {
        return "WhiteBoardData{" +
                "whiteboards=" + whiteboards +
                '}';
    }
}
