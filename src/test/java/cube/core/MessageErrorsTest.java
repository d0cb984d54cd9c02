/*
 * Checks message failures with alice logged in under a unique id and bob connected as a peer.
 * setUp waits for the sync that follows login, so later callbacks are not mixed with it.
 * awaitFailure(n) waits for the nth onMessageFailed and returns that call's error. It relies on
 * the Recorder appending each error and each failed entry in the same call, so the two lists stay
 * aligned by index. One test covers requests the client refuses on its own; the other covers
 * refusals returned by the server.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static cube.core.MessageJobsTest.messages;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cube.SdkHarness;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.message.MessageStatus;
import cube.service.message.model.HistoryMessageQuery;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.TextMessage;

/**
 * The failures the message jobs check: what the client refuses itself and what the stand-in
 * refuses, each reaching MessageListener.onMessageFailed or the query's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageErrorsTest {

    private SdkHarness sdk;

    private SdkHarness.Peer bob;

    /**
     * The nanoTime suffix gives each test instance a fresh user id.
     */
    private final String me = "alice" + System.nanoTime();

    private final MessageJobsTest.Recorder events = new MessageJobsTest.Recorder();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        bob = sdk.peer("bob", "Bob", "bob-token");
        sdk.login(me, "Alice", me + "-token");
        messages().addMessageListener(events);
        // Exactly one syncEnd is expected here, the one from login.
        SdkHarness.await("login's sync", () -> events.count("syncEnd") == 1);
    }

    @After
    public void tearDown() {
        bob.close();
        sdk.stop();
    }

    /**
     * Polls the failed count, then takes the error at index n-1. Example: the third failure is
     * read from errors.get(2).
     */
    private CubeError awaitFailure(int n) {
        SdkHarness.await("failure " + n, () -> events.count("failed") == n);
        return events.errors.get(n - 1);
    }

    @Test
    public void clientRefusesWhatItCannotSend() throws Exception {
        TextMessage nobody = new TextMessage("to whom?");
        messages().sendMessage(nobody);
        assertEquals(CubeErrorCode.NoReceiver.code, awaitFailure(1).code);
        // The listener receives the same message object that was passed to sendMessage, and its
        // status has become Failed.
        assertEquals(nobody, events.all("failed").get(0));
        assertEquals(MessageStatus.Failed, nobody.getStatus());

        messages().reSendMessage(424242L);
        // Resending a serial number with no stored row fails with MessageNotExist, and a null
        // message reaches the listener.
        assertEquals(CubeErrorCode.MessageNotExist.code, awaitFailure(2).code);
        assertNull(events.all("failed").get(1));

        messages().sendHistoryMessage(Collections.<String>emptyList(), Collections.singletonList(1L));
        // Forwarding history to an empty receiver list fails with code 0 and a null message.
        assertEquals(0, awaitFailure(3).code);
        assertNull(events.all("failed").get(2));

        List<CubeError> refused = new CopyOnWriteArrayList<>();
        // Refused before any request, so it may be asked on the main thread.
        messages().queryHistoryMessage("bob", 0, 0, 0, 10, new CubeCallback<HistoryMessageQuery>() {
            @Override
            public void onSucceed(HistoryMessageQuery data) {
            }

            @Override
            public void onFailed(CubeError error) {
                refused.add(error);
            }
        });
        assertEquals("offset starting from 1", refused.get(0).desc);
    }

    @Test
    public void serverRefusalsReachTheListener() throws Exception {
        // No such group on the server: the push-ack's code comes back and the row is marked Failed.
        TextMessage lost = new TextMessage("anyone?", "g-none", me);
        messages().sendMessage(lost);
        // The server's 404 arrives on the listener with the same serial number as the sent
        // message.
        assertEquals(404, awaitFailure(1).code);
        assertEquals(lost.getSerialNumber(), events.all("failed").get(0).getSerialNumber());
        SdkHarness.await("stored failed",
                () -> MessageJobsTest.stored(lost.getSerialNumber()).status == MessageStatus.Failed.status);

        // Only the sender recalls a message.
        bob.send("MessageService", "push", new JSONObject().put("message", new TextMessage("mine", me, "bob").toJSON()));
        MessageEntity fromBob = events.await("received");
        messages().recallMessage(fromBob.getSerialNumber());
        // Recalling bob's message is refused with 403, and a null message reaches the listener.
        assertEquals(403, awaitFailure(2).code);
        assertNull(events.all("failed").get(1));
    }
}
