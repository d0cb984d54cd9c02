package cube.data.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import cube.data.model.db.Message;
import cube.data.model.reponse.MessageSnListData;
import cube.service.message.model.MessageSyncData;

import java.util.List;

/**
 * In the chat queries, userId is a peer's cube id or a group id: a row belongs to a peer's chat
 * when it has no groupId and the peer is its sender or receiver, and to a group's chat when its
 * groupId is that id.
 */
@Dao
public abstract class MessageDao {

    /**
     * Throws when a row with the same sn is already stored; saveOrUpdate replaces it instead.
     */
    @Insert
    public abstract void save(Message message);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void saveOrUpdate(Message message);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void saveOrUpdate(List<Message> message);

    @Delete
    public abstract void delete(Message message);

    @Delete
    public abstract void delete(List<Message> message);

    @Update
    public abstract void update(Message message);

    @Query("SELECT * FROM Message WHERE sn = :sn")
    public abstract Message queryMessage(long sn);

    @Query("select * from Message where sn in (:sns)")
    public abstract List<Message> queryMessages(List<Long> sns);

    /**
     * The chat's rows up to timestamp whose receipted flag equals receipted, newest first.
     */
    @Query("select * from Message where (groupId is null and ((sender = :userId or receiver = :userId)) or (groupId is not null and groupId = :userId)) and receipted == :receipted and timestamp <= :timestamp order by timestamp desc")
    public abstract List<Message> queryMessages(String userId, long timestamp, boolean receipted);

    @Query("select * from message where sender = :sender and status = :status and sendTimestamp > :timestamp")
    public abstract List<Message> queryMessages(String sender, int status, long timestamp);

    /**
     * The chat's rows in the half-open window (oldest, more], newest first.
     */
    @Query("select * from message where (groupId is null and ((sender = :userId or receiver = :userId)) or (groupId is not null and groupId = :userId)) and timestamp > :oldest and timestamp <= :more order by timestamp desc")
    public abstract List<Message> queryMessages(String userId, long oldest, long more);

    @Query("select sn, timestamp from message where timestamp > :oldest and timestamp <= :more order by timestamp desc")
    public abstract List<MessageSnListData.MessageSn> queryMessages(long oldest, long more);

    @Query("select sn, timestamp from message where timestamp > :oldest and timestamp <= :more order by timestamp desc")
    public abstract List<MessageSyncData.SnsEntity> queryMessagesForTcp(long oldest, long more);

    @Query("SELECT * FROM Message where (groupId is null and ((sender = :userId or receiver = :userId)) or (groupId is not null and groupId = :userId)) and receipted == :receipted")
    public abstract List<Message> queryUnreadMessages(String userId, boolean receipted);

    /**
     * Counts the chat's rows that the other side sent: from the peer itself, or in a group from
     * anyone but owner.
     */
    @Query("SELECT count(*) FROM Message where (groupId is null and (sender = :userId) or (groupId is not null and groupId = :userId and sender != :owner)) and receipted == :receipted")
    public abstract int queryUnreadNumber(String userId, String owner, boolean receipted);

    @Query("SELECT count(*) FROM Message where sender != :owner and receipted == :receipted")
    public abstract int queryUnreadNumber(String owner, boolean receipted);

    @Query("SELECT * FROM Message where sn in (:sns)")
    public abstract List<Message> queryMessageList(List<Long> sns);

    @Query("SELECT * FROM Message order by timestamp desc")
    public abstract List<Message> findAll();

    /**
     * Deletes by primary key only, so an sn with no stored row changes nothing.
     */
    public void delete(long sn) {
        Message message = new Message();
        message.sn = sn;
        delete(message);
    }
}
