/*
 * Singleton data access for stored Message rows, fetched by the long sn primary key; updateDB
 * swaps the Database2 used by later queries.
 */
package cube.data.db.old;

import cube.core.Database2;
import cube.data.model.db.Message;

public class MessageDao extends BaseDao {

    private static final MessageDao INSTANCE = new MessageDao();

    private MessageDao() {
    }

    public static MessageDao getInstance() {
        return INSTANCE;
    }

    public void updateDB(Database2 db){
        this.db = db;
    }

    public Message queryMessage(long sn) {
        return db.findById(Message.class, sn);
    }

}
