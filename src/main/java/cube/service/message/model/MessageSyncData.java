/*
 * Describes a sync request or result: serial number and timestamp pairs to sync, page counters,
 * and a time window with offset and count.
 */
package cube.service.message.model;

import java.util.List;

/**
 * 同步指定消息列表。
 */
public class MessageSyncData {

    public String identifier;

    public int pageTotal;

    public int pageCurrent;

    public List<SnsEntity> sns;

    public PageEntity page;

    public static class PageEntity {

        public String syncType;

        public long since;

        public long until;

        public int offset;

        public int count;
    }

    public static class SnsEntity {

        public long sn;

        public long timestamp;
    }
}
