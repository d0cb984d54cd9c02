/*
 * Plain holder of the total, per-page count and offset for a page of messages.
 */
package cube.service.common.model;

/**
 * 消息页面信息。
 */
public class PageInfo {

    /**
     * 指示总数量。
     */
    public long total;

    /**
     * 当前页数量。
     */
    public long count;

    /**
     * 起始偏移。
     */
    public long offset;

    public long since;

    public long until;
}
