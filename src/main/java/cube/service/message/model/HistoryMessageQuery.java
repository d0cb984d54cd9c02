/*
 * Public-field holder, extending BaseData, that groups a user, paging information and a list of
 * message entities.
 */
package cube.service.message.model;

import cube.data.model.common.BaseData;
import cube.service.common.model.PageInfo;
import cube.service.user.model.User;

import java.util.List;

public class HistoryMessageQuery  extends BaseData {

    public User user;

    public PageInfo page;

    public List<MessageEntity> messages;

}
