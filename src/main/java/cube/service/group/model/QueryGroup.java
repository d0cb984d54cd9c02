/*
 * Paged group query result: a State plus Data holding the groups and page information.
 */
package cube.service.group.model;

import cube.service.common.model.PageInfo;
import cube.service.common.model.State;

import java.util.List;

public class QueryGroup {
    public State state;
    public Data data;

    public static class Data {
        public List<Group> groups;
        public PageInfo page;
    }
}
