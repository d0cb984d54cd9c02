/*
 * History page response: the user it concerns, paging info and the messages.
 */
package cube.data.model.reponse;

import cube.data.model.common.BaseData;
import cube.service.common.model.PageInfo;
import cube.service.user.model.User;

import java.util.List;

public class HistoryMessageData extends BaseData {

    public User user;
    public PageInfo page;

    /**
     * Elements are typed Object, so callers must cast or convert each message.
     */
    public List<Object> messages;
}
