/*
 * Holds one page of pulled messages with its identifier and page position.
 */
package cube.service.message.model;

import java.util.List;

/**
 * 消息列表数据。
 */
public class MessagePullData {

    public String identifier;

    public int pageTotal;

    public int pageCurrent;

    public List<Object> messages;
}
