/*
 * Exercises MessageService end to end. alice is the engine's user under a fresh id per test, and
 * bob is a peer that pushes messages and inspects what reaches him. The Recorder logs each
 * listener callback as a name, in arrival order, next to its message. Helpers wait on those
 * counts, on bob's received frames, or on database rows, which db reads through Room on a worker
 * thread. Most tests call login(), which waits for the sync after login. The sync and history
 * tests log in themselves so they can act before or around that sync.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import cube.SdkHarness;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.Message;
import cube.service.CubeEngine;
import cube.service.common.model.CubeError;
import cube.service.message.MessageService;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.CardMessage;
import cube.service.message.model.CustomMessage;
import cube.service.message.model.HistoryMessageQuery;
import cube.service.message.model.LocationMessage;
import cube.service.message.model.ReceiptMessage;
import cube.service.message.model.ReplyMessage;
import cube.service.message.model.TextMessage;
import cube.service.message.MessageStatus;
import cube.service.common.CubeCallback;
import cube.service.recent.RecentSessionService;

/**
 * Messages over the signaling stand-in: alice is the engine's user,
 * bob a second client of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    private SdkHarness sdk;

    private SdkHarness.Peer bob;

    /** A new user each test: the database stays open between tests, one file per user. */
    private final String me = "alice" + System.nanoTime();

    /**
     * A new Recorder per test instance, so counts start at zero in every test.
     */
    private final Recorder events = new Recorder();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(true);
        bob = sdk.peer("bob", "Bob", "bob-token");
    }

    @After
    public void tearDown() {
        bob.close();
        sdk.stop();
    }

    static MessageService messages() {
        return CubeEngine.getInstance().getMessageService();
    }

    /** Room refuses the main thread, so the database is read on a worker, as the SDK reads it. */
    static <T> T db(Callable<T> call) {
        // supplyAsync runs the call on a pool thread, and join blocks the test thread until it
        // finishes. Checked exceptions are wrapped in AssertionError because a Supplier cannot
        // throw them; join rethrows them wrapped in a CompletionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).join();
    }

    static Message stored(long sn) {
        // Returns null when no row has that serial number; awaitStored checks for this before
        // reading the status.
        return db(() -> RoomDatabaseFactory.getMessageDao().queryMessage(sn));
    }

    /** Logs alice in and waits for the offline sync that follows every login to end. */
    private void login() throws Exception {
        sdk.login(me, "Alice", me + "-token");
        // The listener is added after login, yet it still sees that login's sync, because the sync
        // starts later (see syncDeliversHeldMessages).
        messages().addMessageListener(events);
        awaitSyncEnds(1);
    }

    private void awaitSyncEnds(int n) {
        // Uses >=, so an extra sync that ends first does not make the wait miss its target.
        SdkHarness.await("sync end " + n, () -> events.count("syncEnd") >= n);
    }

    /** Bob pushes texts to alice and waits for the stand-in to take each. */
    private void bobSends(String... texts) throws Exception {
        for (String text : texts) {
            // Each text is addressed to alice and sent as bob's push, serialized with toJSON.
            bob.send("MessageService", "push", new JSONObject().put("message", new TextMessage(text, me, "bob").toJSON()));
        }
        // Counts every push-ack bob has received since he connected. The count matches
        // texts.length only when this is bob's first batch in the test, which holds for every
        // caller here.
        SdkHarness.await("bob's pushes", () -> bob.received().stream()
                .filter(r -> r.action.equals("push-ack")).count() == texts.length);
    }

    static JSONObject pushedOfType(SdkHarness.Peer peer, String type) {
        return pushed(peer, d -> d.optString("type").equals(type));
    }

    /** The first push-notify the peer got that matches, waiting for it. */
    static JSONObject pushed(SdkHarness.Peer peer, Predicate<JSONObject> match) {
        // Matches push-notify frames whose data passes the given test. After the wait, at least
        // one match exists, so findFirst returns a value.
        Predicate<SdkHarness.Received> hit = r -> r.action.equals("push-notify") && match.test(r.data);
        SdkHarness.await("push-notify", () -> peer.received().stream().anyMatch(hit));
        return peer.received().stream().filter(hit).findFirst().get().data;
    }

    private void awaitStored(long sn, MessageStatus status) {
        // Keeps polling until the row exists and its stored status code equals the given status's
        // code.
        SdkHarness.await("stored " + sn, () -> stored(sn) != null && stored(sn).status == status.status);
    }

    @Test
    public void sendEachKindAndReceiveFromPeer() throws Exception {
        login();
        TextMessage text = new TextMessage("hello bob", "bob", me);
        CardMessage card = new CardMessage("Meeting", "at ten", "icon.png", "bob", me);
        card.addCardContent(new CardMessage.CardContent("agenda", "agenda.png", "https://127.0.0.1/agenda"));
        card.addCardContent(new CardMessage.CardContent("minutes", "minutes.png", "https://127.0.0.1/minutes"));
        CustomMessage custom = new CustomMessage("bob", me);
        custom.setBody("{\"kind\":\"ping\"}");
        ReplyMessage reply = new ReplyMessage(text, new TextMessage("see above"), "bob", me);
        LocationMessage location = new LocationMessage(0);
        location.setReceiver("bob");
        location.setLat(31.2);
        location.setLng(121.5);
        location.setAddress("The Bund");
        // All five are sent before any wait. Each serial number is then awaited on its own, so the
        // order of the sent callbacks does not matter.
        MessageEntity[] all = {text, card, custom, reply, location};
        for (MessageEntity m : all) {
            messages().sendMessage(m);
        }

        for (MessageEntity m : all) {
            SdkHarness.await("sent", () -> events.has("sent", m.getSerialNumber()));
        }
        // Only the location message's row is awaited, because it was the last one sent.
        awaitStored(location.getSerialNumber(), MessageStatus.Succeed);
        assertEquals(me, pushedOfType(bob, "text").getJSONObject("from").getString("name"));
        assertEquals("Meeting", pushedOfType(bob, "card").getString("title"));
        // The copy of the card passed to onMessageSent keeps its two contents in the order they
        // were added.
        CardMessage sentCard = (CardMessage) events.all("sent").stream()
                .filter(m -> m.getSerialNumber() == card.getSerialNumber()).findFirst().get();
        assertEquals(Arrays.asList("agenda", "minutes"), sentCard.getCardContents().stream()
                .map(CardMessage.CardContent::getName).collect(Collectors.toList()));
        assertEquals("{\"kind\":\"ping\"}", pushedOfType(bob, "custom").getString("body"));
        // The reply reaches bob with the quoted text message nested under "reply".
        assertEquals("see above", pushedOfType(bob, "reply").getJSONObject("reply").getString("content"));
        assertEquals("The Bund", pushedOfType(bob, "location").getString("address"));

        bobSends("hi alice");
        // The received message is the first "received" callback, because bob has pushed nothing
        // else in this test.
        MessageEntity received = events.await("received");
        assertEquals("hi alice", ((TextMessage) received).getContent());
        awaitStored(received.getSerialNumber(), MessageStatus.Succeed);
    }

    @Test
    public void receiptMarksChatReadAndClearsUnread() throws Exception {
        login();
        bobSends("one", "two");
        SdkHarness.await("received", () -> events.count("received") == 2);
        RecentSessionService recent = CubeEngine.getInstance().getRecentSessionService();
        // getUnreadCount reads the database, so it runs on a worker thread. Bob's two texts make
        // the count 2.
        SdkHarness.await("two unread", () -> db(() -> recent.getUnreadCount("bob")) == 2);

        ReceiptMessage receipt = new ReceiptMessage("bob", me);
        messages().sendMessage(receipt);

        // The receipt produces the first "sent" callback, because nothing else was sent in this
        // test.
        assertEquals(receipt.getSerialNumber(), events.await("sent").getSerialNumber());
        for (MessageEntity m : events.all("received")) {
            // After the receipt, every received message's row is marked receipted and the unread
            // count drops to 0.
            assertTrue(stored(m.getSerialNumber()).receipted);
        }
        assertEquals(0, (int) db(() -> recent.getUnreadCount("bob")));
    }

    @Test
    public void forwardHistoryBundleAndResendStoredMessage() throws Exception {
        login();
        TextMessage first = new TextMessage("first", "bob", me);
        TextMessage second = new TextMessage("second", "bob", me);
        messages().sendMessage(first);
        messages().sendMessage(second);
        SdkHarness.await("both sent", () -> events.count("sent") == 2);
        awaitStored(second.getSerialNumber(), MessageStatus.Succeed);

        // Both serial numbers go to bob in one "history" push. The histories array keeps the given
        // order, so "second" is at index 1.
        messages().sendHistoryMessage(Collections.singletonList("bob"),
                Arrays.asList(first.getSerialNumber(), second.getSerialNumber()));
        JSONObject bundle = pushedOfType(bob, "history");
        assertEquals(2, bundle.getJSONArray("histories").length());
        assertEquals("second", bundle.getJSONArray("histories").getJSONObject(1).getString("content"));
        // The bundle raises a third sent callback after the two texts.
        SdkHarness.await("bundle sent", () -> events.count("sent") == 3);

        // A message left Failed in the database goes out again under its own serial number.
        TextMessage failed = new TextMessage("again", "bob", me);
        failed.setStatus(MessageStatus.Failed);
        // Saved directly on a worker thread, so reSendMessage finds a stored row whose status is
        // Failed.
        db(() -> messages().saveMessage(failed));
        messages().reSendMessage(failed.getSerialNumber());
        SdkHarness.await("resent", () -> events.has("sent", failed.getSerialNumber()));
        // Bob's push is looked up by serial number, which shows the resent message kept its own.
        assertEquals("again", pushed(bob, d -> d.optLong("sn") == failed.getSerialNumber()).getString("content"));
        awaitStored(failed.getSerialNumber(), MessageStatus.Succeed);
    }

    @Test
    public void recallThenDeleteMessage() throws Exception {
        login();
        TextMessage text = new TextMessage("oops", "bob", me);
        messages().sendMessage(text);
        events.await("sent");

        messages().recallMessage(text.getSerialNumber());
        assertTrue(events.await("recalled").isRecalled());
        // Bob gets a recall-notify carrying the recalled serial number.
        assertEquals(text.getSerialNumber(), bob.await("MessageService", "recall-notify").getLong("sn"));

        // alice's other device asks the stand-in what it still lists for her.
        SdkHarness.Peer otherDevice = sdk.peer(me, "Alice", me + "-token");
        try {
            // Before the delete, the server still lists the recalled message for alice.
            assertTrue(serverLists(otherDevice, text.getSerialNumber()));
            messages().deleteMessage(text.getSerialNumber());
            SdkHarness.await("row gone", () -> stored(text.getSerialNumber()) == null);
            // Deleting removes the local row, and after that the server stops listing the serial
            // number as well.
            SdkHarness.await("server forgets", () -> !serverLists(otherDevice, text.getSerialNumber()));
        } finally {
            otherDevice.close();
        }
    }

    /** Whether message-sync from that client of alice lists the serial number. */
    static boolean serverLists(SdkHarness.Peer peer, long sn) {
        // Clearing first makes the await below return this sync's ack rather than an older one.
        peer.received().clear();
        try {
            peer.send("MessageService", "message-sync", new JSONObject().put("since", 0).put("until", 0));
            // Checks the ack's sns array as JSON text for an entry whose "sn" equals the serial
            // number.
            return peer.await("MessageService", "message-sync-ack").getJSONArray("sns").toString()
                    .contains("\"sn\":" + sn);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void syncDeliversHeldMessages() throws Exception {
        // Bob pushes before alice logs in, so the server holds both messages for the sync.
        bobSends("while you were away", "and this");
        sdk.login(me, "Alice", me + "-token");
        // The login time is recorded so the test can wait past the delayed sync that login
        // schedules.
        long loggedIn = System.currentTimeMillis();
        messages().addMessageListener(events);
        // It reads the sync log from the database first, so not on the main thread.
        db(() -> {
            messages().syncMessages();
            return null;
        });

        awaitSyncEnds(1);
        // syncBegin is the first callback recorded.
        assertEquals("syncBegin", events.names.get(0));
        // The first syncing batch lists two messages under alice's id, and each one must already
        // have a database row.
        List<MessageEntity> synced = events.synced.get(0).get(me);
        assertEquals(2, synced.size());
        for (MessageEntity m : synced) {
            assertNotNull(stored(m.getSerialNumber()));
        }
        // The sync that login schedules a second later runs too, or is skipped while this one runs.
        SdkHarness.await("login's sync", () -> System.currentTimeMillis() - loggedIn > 1500
                && events.count("syncBegin") == events.count("syncEnd"));
    }

    @Test
    public void queryHistoryPagesOneChat() throws Exception {
        bobSends("h1", "h2", "h3");
        sdk.login(me, "Alice", me + "-token");
        messages().addMessageListener(events);
        // Asked at once, before the sync that follows login, the rows come from v3/message/pull.
        HistoryMessageQuery page = history(1);
        // Three stored rows with a page size of 2. Offset 1 returns two rows, newest first, and
        // offset 2 returns the remaining one.
        assertEquals(3, page.page.total);
        assertEquals(2, page.messages.size());
        assertTrue(page.messages.get(0).getTimestamp() >= page.messages.get(1).getTimestamp());
        assertEquals(1, history(2).messages.size());
        // Waits for login's sync to finish before the test ends.
        awaitSyncEnds(1);
    }

    /** One page of two of the chat with bob; the call blocks on HTTP, so it runs on a worker. */
    private HistoryMessageQuery history(int offset) throws Exception {
        List<HistoryMessageQuery> answers = new CopyOnWriteArrayList<>();
        // The query delivers its callback before returning, because answers is checked right after
        // join. Exactly one answer is expected.
        db(() -> {
            messages().queryHistoryMessage("bob", 0, Long.MAX_VALUE, offset, 2,
                    new CubeCallback<HistoryMessageQuery>() {
                        @Override
                        public void onSucceed(HistoryMessageQuery query) {
                            answers.add(query);
                        }

                        @Override
                        public void onFailed(CubeError error) {
                            throw new AssertionError(error.desc);
                        }
                    });
            return null;
        });
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /** Records the callbacks as they come (the SDK's log listener logs the others). */
    static final class Recorder extends MessageLogListener {
        /**
         * Parallel lists: names.get(i) is the callback name for entities.get(i). Sync callbacks
         * store a null entity.
         */
        final List<String> names = new CopyOnWriteArrayList<>();
        final List<MessageEntity> entities = new CopyOnWriteArrayList<>();
        final List<CubeError> errors = new CopyOnWriteArrayList<>();
        /**
         * The batch maps passed to onMessagesSyncing, kept in arrival order.
         */
        final List<HashMap<String, List<MessageEntity>>> synced = new CopyOnWriteArrayList<>();

        int count(String name) {
            return all(name).size();
        }

        List<MessageEntity> all(String name) {
            List<MessageEntity> list = new ArrayList<>();
            // Collects the entity at every index whose name matches, preserving arrival order.
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(name)) {
                    list.add(entities.get(i));
                }
            }
            return list;
        }

        boolean has(String name, long sn) {
            return all(name).stream().anyMatch(m -> m.getSerialNumber() == sn);
        }

        /** The message of the first callback of that name, waiting for it. */
        MessageEntity await(String name) {
            // Returns the entity of the first matching callback, found with indexOf.
            SdkHarness.await(name, () -> names.contains(name));
            return entities.get(names.indexOf(name));
        }

        /**
         * The entity is appended before the name. A reader that sees a name at index i can
         * therefore always read the entity at i.
         */
        private void add(String name, MessageEntity m) {
            entities.add(m);
            names.add(name);
        }

        @Override
        public void onMessageSent(MessageEntity message) {
            add("sent", message);
        }

        @Override
        public void onMessageReceived(MessageEntity message) {
            add("received", message);
        }

        @Override
        public void onMessageRecalled(MessageEntity message) {
            add("recalled", message);
        }

        @Override
        public void onMessageFailed(MessageEntity message, CubeError error) {
            // The error is appended before the failed entry, so a poll that sees n failures always
            // finds n errors.
            errors.add(error);
            add("failed", message);
        }

        @Override
        public void onMessageSyncBegin() {
            add("syncBegin", null);
        }

        @Override
        public void onMessagesSyncing(HashMap<String, List<MessageEntity>> messages) {
            // The batch is stored, and a "syncing" name is logged so batches can be counted with
            // the other callbacks.
            synced.add(messages);
            add("syncing", null);
        }

        @Override
        public void onMessageSyncEnd() {
            add("syncEnd", null);
        }
    }
}
