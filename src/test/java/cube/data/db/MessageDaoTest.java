package cube.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cube.core.SpUtil;
import cube.data.db.dao.MessageDao;
import cube.data.model.db.Message;
import cube.service.CubeEngine;

/**
 * Stores messages in the logged-in user's database the way MessageServiceImpl and the sync tasks
 * do, through RoomDatabaseFactory. Room refuses queries on the main thread, so the DAO calls run
 * on a worker thread, as they do in the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDaoTest {
    private static final String ME = "10001";
    private static final String PEER = "20002";
    private static final String OTHER = "30003";
    private static final String GROUP = "g-1";

    private final ExecutorService dbThread = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        dbThread.shutdownNow();
        CubeEngine.getInstance().shutdown();
    }

    @Test
    public void storesBySnAndCountsUnreadPerChat() throws Exception {
        // The engine holds the context that SpUtil and BaseRoomDatabase read; the stored cube id
        // picks the database file.
        CubeEngine.getInstance().startup(RuntimeEnvironment.getApplication());
        SpUtil.saveCredentials(ME, "me", "token");
        MessageDao dao = onDbThread(RoomDatabaseFactory::getMessageDao);

        Message sent = message(1L, ME, PEER, null, false);
        sent.json = "{\"sn\":1,\"content\":\"hi\"}";
        sent.status = 1;
        onDbThread(() -> {
            dao.save(sent);
            dao.saveOrUpdate(message(2L, PEER, ME, null, false));
            dao.saveOrUpdate(message(3L, PEER, ME, null, true));
            dao.saveOrUpdate(message(4L, OTHER, ME, null, false));
            dao.saveOrUpdate(message(5L, PEER, GROUP, GROUP, false));
            dao.saveOrUpdate(message(6L, ME, GROUP, GROUP, false));
            return null;
        });

        // save, then queryMessage(sn) gives the stored row back; an unknown sn gives null.
        Message stored = onDbThread(() -> dao.queryMessage(1L));
        assertEquals(ME, stored.sender);
        assertEquals(PEER, stored.receiver);
        assertNull(stored.groupId);
        assertEquals(sent.json, stored.json);
        assertEquals(1, stored.status);
        assertNull(onDbThread(() -> dao.queryMessage(99L)));

        // Unread in a peer chat counts only the peer's unreceipted messages (not mine, not the
        // receipted one, not another peer's, not the group's); in a group, anyone's but mine.
        assertEquals(1, countUnread(dao, PEER));
        assertEquals(1, countUnread(dao, GROUP));

        // saveOrUpdate with a stored sn replaces that row: still six rows, the new status and
        // receipt flag are read back, and the receipted message no longer counts as unread.
        Message acked = message(2L, PEER, ME, null, true);
        acked.status = 2;
        onDbThread(() -> {
            dao.saveOrUpdate(acked);
            return null;
        });
        assertEquals(6, (int) onDbThread(() -> dao.findAll().size()));
        Message replaced = onDbThread(() -> dao.queryMessage(2L));
        assertEquals(2, replaced.status);
        assertTrue(replaced.receipted);
        assertEquals(0, countUnread(dao, PEER));

        // delete(sn), as deleteMessage uses it, removes only that row.
        onDbThread(() -> {
            dao.delete(5L);
            return null;
        });
        assertNull(onDbThread(() -> dao.queryMessage(5L)));
        assertEquals(0, countUnread(dao, GROUP));
        assertEquals(5, (int) onDbThread(() -> dao.findAll().size()));
    }

    private int countUnread(MessageDao dao, String chatId) throws Exception {
        return onDbThread(() -> dao.queryUnreadNumber(chatId, SpUtil.getCubeId(), false));
    }

    private <T> T onDbThread(Callable<T> task) throws Exception {
        return dbThread.submit(task).get();
    }

    private static Message message(long sn, String sender, String receiver, String groupId,
                                   boolean receipted) {
        Message message = new Message();
        message.sn = sn;
        message.type = "text";
        message.sender = sender;
        message.receiver = receiver;
        message.groupId = groupId;
        message.sendTimestamp = 1000L + sn;
        message.timestamp = 1000L + sn;
        message.receipted = receipted;
        return message;
    }
}
