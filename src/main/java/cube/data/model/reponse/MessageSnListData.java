/*
 * One page of message serial numbers with their timestamps, plus paging info.
 */
package cube.data.model.reponse;

import cube.data.model.common.BaseData;
import cube.service.common.model.PageInfo;

import java.util.List;

public class MessageSnListData extends BaseData {

    public PageInfo page;
    public List<MessageSn> messages;

    @Override
    public String toString() {
        return "MessageIdListData{" +
                "page=" + page +
                ", messages=" + messages +
                '}';
    }

    /**
     * MessageSn counts as equal to another only when both sn and timestamp match.
     */
    public static class MessageSn extends BaseData {
        public long timestamp;
        public long sn;

        /**
         * The cast keeps only the low 32 bits of sn; for example, sn 4294967297 hashes to 1. Equal
         * objects share sn, so they always share a hash.
         */
        @Override
        public int hashCode() {
            return (int) sn;
        }

        @Override
        public boolean equals(Object object) {
            // instanceof is false for null, so equals(null) returns false.
            if (!(object instanceof MessageSn))
                return false;

            MessageSn id = (MessageSn) object;
            return (this.sn == id.sn && this.timestamp == id.timestamp);
        }

        @Override
        public String toString() {
            // The text labels sn as cubeId.
            return "MessageId{" +
                    "cubeId=" + sn +
                    ", timestamp=" + timestamp +
                    '}';
        }
    }
}
