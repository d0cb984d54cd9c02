/*
 * Drives a logged-in user's recent-session list through RecentSessionService. A peer pushes
 * messages to the user and the user sends one, then the tests query, pin, clear the unread count
 * and delete sessions. The test class registers itself as RecentSessionListener, so change and
 * delete callbacks append "kind:sessionId" strings to changes, and the tests poll that list to
 * know a write has landed. setUp waits for the end of login's sync before any test sends, so
 * message counts start from zero.
 */
package cube.core;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cube.SdkHarness;
import cube.data.model.db.RecentSession;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.message.model.TextMessage;
import cube.service.recent.RecentSessionListener;
import cube.service.recent.RecentSessionService;

/**
 * Recent sessions: written as messages go and come, then queried, pinned,
 * read and deleted through RecentSessionService.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentSessionJobsTest implements RecentSessionListener {

    private SdkHarness sdk;

    private SdkHarness.Peer bob;

    /**
     * The nanoTime suffix makes the user id differ between test instances; setUp also builds the
     * token from it.
     */
    private final String me = "alice" + System.nanoTime();

    /**
     * Counts message callbacks by name; each push is followed by a wait for count("received") to
     * reach the number of pushes so far.
     */
    private final MessageJobsTest.Recorder events = new MessageJobsTest.Recorder();

    /**
     * Listener callbacks write this list while the test thread polls it, hence a thread-safe list;
     * tests clear it before an action so a later contains check sees only that action's events.
     */
    private final List<String> changes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        bob = sdk.peer("bob", "Bob", "bob-token");
        sdk.login(me, "Alice", me + "-token");
        MessageJobsTest.messages().addMessageListener(events);
        // Registered before the sync wait so no session event after login is missed.
        recent().addRecentSessionListener(this);
        SdkHarness.await("login's sync", () -> events.count("syncEnd") == 1);
    }

    @After
    public void tearDown() {
        bob.close();
        sdk.stop();
    }

    private static RecentSessionService recent() {
        return CubeEngine.getInstance().getRecentSessionService();
    }

    /**
     * Turns the asynchronous query into a direct call: the callback adds the list to answers, the
     * method polls until one arrives and returns the first. A failure throws AssertionError from
     * inside the callback.
     */
    private List<RecentSession> query() {
        List<List<RecentSession>> answers = new CopyOnWriteArrayList<>();
        recent().queryRecentSessions(new CubeCallback<List<RecentSession>>() {
            @Override
            public void onSucceed(List<RecentSession> sessions) {
                answers.add(sessions);
            }

            @Override
            public void onFailed(CubeError error) {
                throw new AssertionError(error.desc);
            }
        });
        SdkHarness.await("sessions", () -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void sessionsFollowMessagesAndCanBePinnedReadAndDeleted() throws Exception {
        String[] texts = {"hi", "are you there?"};
        for (int i = 0; i < texts.length; i++) {
            bob.send("MessageService", "push", new JSONObject().put("message", new TextMessage(texts[i], me, "bob").toJSON()));
            // The lambda needs an effectively final copy of the loop index; waiting for count n
            // before the next push keeps the two messages in order.
            int n = i + 1;
            SdkHarness.await("received", () -> events.count("received") == n);
        }
        // The arguments run text, receiver, sender, so this message goes out from the user to dave
        // and leaves dave's session with nothing unread.
        MessageJobsTest.messages().sendMessage(new TextMessage("lunch?", "dave", me));
        SdkHarness.await("dave's session", () -> changes.contains("changed:dave"));

        List<RecentSession> sessions = query();
        // Two sessions: dave first as the newest, then bob with both pushed messages unread and
        // the last one as content.
        assertEquals(2, sessions.size());
        assertEquals("dave", sessions.get(0).sessionId);
        assertEquals(0, sessions.get(0).unreadCount);
        assertEquals("bob", sessions.get(1).sessionId);
        assertEquals(2, sessions.get(1).unreadCount);
        assertEquals("are you there?", sessions.get(1).content);
        // The total of 2 is bob's 2 plus dave's 0.
        assertEquals(2, (int) MessageJobsTest.db(() -> recent().getAllUnreadCount()));

        // Pinned, bob's session comes first.
        recent().setRecentSessionTop(sessions.get(1), System.currentTimeMillis());
        // Each poll re-queries until bob heads the list, ahead of dave's newer message.
        SdkHarness.await("pinned", () -> query().get(0).sessionId.equals("bob"));

        changes.clear();
        recent().clearUnreadCount(me, "bob");
        SdkHarness.await("read", () -> changes.contains("changed:bob"));
        assertEquals(0, (int) MessageJobsTest.db(() -> recent().getUnreadCount("bob")));
        // After pinning, index 0 is bob, so this reads bob's cleared count.
        assertEquals(0, query().get(0).unreadCount);

        // sessions.get(0) is dave's entry from the first query, taken before the pin reordered the
        // list.
        recent().deleteRecentSession(sessions.get(0));
        SdkHarness.await("deleted", () -> changes.contains("deleted:dave"));
        assertEquals(1, query().size());
    }

    @Test
    public void pinningWithAnEarlierCopyKeepsWhatTheChatMovedOnTo() throws Exception {
        String[] texts = {"hi", "are you there?", "hello?"};
        RecentSession earlier = null;
        for (int i = 0; i < texts.length; i++) {
            bob.send("MessageService", "push", new JSONObject().put("message", new TextMessage(texts[i], me, "bob").toJSON()));
            String text = texts[i];
            // Waits until the single session shows this text, so each message is stored before the
            // next push.
            SdkHarness.await("stored", () -> query().size() == 1 && text.equals(query().get(0).content));
            if (i == 1) {
                earlier = query().get(0);
            }
        }
        assertEquals(2, earlier.unreadCount);
        changes.clear();
        recent().clearUnreadCount(me, "bob");
        SdkHarness.await("read", () -> changes.contains("changed:bob"));

        changes.clear();
        recent().setRecentSessionTop(earlier, 1234L);
        SdkHarness.await("pinned", () -> changes.contains("changed:bob"));
        RecentSession stored = query().get(0);
        assertEquals(1234L, stored.topTime);
        assertEquals("hello?", stored.content);
        assertEquals(0, stored.unreadCount);
    }

    /**
     * Additions are not recorded; the tests wait on changed and deleted events only.
     */
    @Override
    public void onRecentSessionAdded(List<RecentSession> added) {
    }

    @Override
    public void onRecentSessionDeleted(List<RecentSession> deleted) {
        record("deleted", deleted);
    }

    @Override
    public void onRecentSessionChanged(List<RecentSession> sessions) {
        record("changed", sessions);
    }

    /**
     * Adds one entry per session, so a callback carrying several sessions yields several strings.
     */
    private void record(String what, List<RecentSession> sessions) {
        for (RecentSession s : sessions) {
            changes.add(what + ":" + s.sessionId);
        }
    }
}
