/*
 * Response payload carrying recent contacts as untyped entries.
 */
package cube.data.model.reponse;

import cube.data.model.common.BaseData;

import java.util.List;

public class RecentContactData extends BaseData {
    public List<Object> recents;
}
