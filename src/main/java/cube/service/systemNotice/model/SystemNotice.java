/*
 * Plain data holder for a notice record, with its id, both users and the creation and update
 * times.
 */
package cube.service.systemNotice.model;

import cube.service.user.model.User;

public class SystemNotice {

    //系统通知编号
    public long noticeId;
    //消息发起者
    public User sender;
    //消息处理接受者
    public User receiver;
    //创建时间
    public long createTime;
    //更新时间
    public long updateTime;
}
