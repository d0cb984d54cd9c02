/*
 * Response payload holding untyped message entries and a ResponseState.
 */
package cube.data.model.reponse;

import cube.data.model.common.BaseData;
import cube.data.model.common.ResponseState;

import java.util.List;

public class MessageListData extends BaseData {

    public List<Object> data;
    public ResponseState state;
}
