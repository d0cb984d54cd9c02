/*
 * Carries one page of history messages together with its PageInfo, as a Serializable object.
 */
package cube.service.message;

import java.io.Serializable;
import java.util.List;

public class HistoryMessageQuery implements Serializable {
    public List<MessageEntity> messages;
    public PageInfo page;
}
