/*
 * Response payload carrying a list of groups.
 */
package cube.data.model.reponse;

import cube.data.model.common.BaseData;
import cube.service.group.model.Group;

import java.util.List;

public class GroupListData extends BaseData {
    public List<Group> groups;
}
