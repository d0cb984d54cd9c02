/*
 * Exercises InstructionService for logged-in user 1001 against connected peer 1002. It sends
 * instructions to users, groups and devices and learns from the peer's feedback which devices
 * carried them out. It also receives an instruction from the peer, answers it and queries the last
 * one. Recorder serves both as the listener and as the CubeCallback for queryLastInstruction,
 * storing each call's arguments under a name that await removes.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cube.SdkHarness;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.instruction.InstructionListener;
import cube.service.instruction.InstructionService;
import cube.service.instruction.model.Instruction;
import cube.service.instruction.model.InstructionFeedback;
import cube.service.instruction.model.InstructionRequestedResult;
import cube.service.user.model.User;

/**
 * The instruction jobs through InstructionService as the engine joins it, against the
 * server stand-in, with a second party (a peer) on the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class InstructionJobsTest {

    /** Keeps the last call of each InstructionListener callback and of a query callback by name. */
    static final class Recorder implements InstructionListener, CubeCallback<Instruction> {
        /**
         * Arguments in call order: requested and responded hold {user, payload}; the failure and
         * query callbacks hold a single element.
         */
        final Map<String, Object[]> events = new ConcurrentHashMap<>();

        Object[] await(String name) {
            SdkHarness.await(name, () -> events.containsKey(name));
            return events.remove(name);
        }

        @Override public void onInstructionRequested(User u, Instruction i) { events.put("requested", new Object[]{u, i}); }
        @Override public void onInstructionResponded(User u, InstructionRequestedResult r) { events.put("responded", new Object[]{u, r}); }
        @Override public void onInstructionFailed(CubeError e) { events.put("failed", new Object[]{e}); }
        @Override public void onSucceed(Instruction i) { events.put("last", new Object[]{i}); }
        @Override public void onFailed(CubeError e) { events.put("lastFailed", new Object[]{e}); }
    }

    private SdkHarness sdk;
    private SdkHarness.Peer peer;
    private InstructionService instructions;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        sdk.login("1001", "Alice", "token-1001");
        peer = sdk.peer("1002", "Bob", "token-1002");
        instructions = sdk.engine.getInstructionService();
        instructions.addInstructionListener(recorder);
    }

    @After
    public void tearDown() {
        instructions.removeInstructionListener(recorder);
        peer.close();
        sdk.stop();
    }

    /** The peer answers the go-notify it got with a feedback of that code; returns the go-notify. */
    private JSONObject peerAnswers(int code) throws Exception {
        JSONObject notify = peer.await("InstructionService", "go-notify");
        // Clears what the peer has received once the go-notify is read, before the feedback goes
        // out.
        peer.received().clear();
        // The feedback echoes the instruction object from the notify; code 200 puts the peer's
        // device under succeedDevices, and 500 as used below puts it under failedDevices.
        JSONObject feedback = new JSONObject().put("instruction", notify.getJSONObject("instruction")).put("code", code);
        peer.send("InstructionService", "feedback", new JSONObject().put("feedback", feedback));
        return notify;
    }

    /** The responded callback's user and the devices under succeed (code 200) or failed. */
    private void assertResponded(boolean succeeded) {
        Object[] responded = recorder.await("responded");
        assertEquals("1002", ((User) responded[0]).cubeId);
        InstructionRequestedResult result = (InstructionRequestedResult) responded[1];
        // The peer's device id is peer-1002, and it must be first in the list the outcome selects.
        assertEquals("peer-1002", (succeeded ? result.succeedDevices : result.failedDevices).get(0).getDeviceId());
        assertNull(succeeded ? result.failedDevices : result.succeedDevices);
    }

    @Test
    public void sendToUsersAndLearnWhoExecuted() throws Exception {
        instructions.sendInstructionToUsers(Collections.singletonList("1002"), new Instruction("open", "door"));
        JSONObject notify = peerAnswers(200);
        // The notify names the sender 1001 under user and carries the constructor's pair, key open
        // with value door, under attributes.
        assertEquals("1001", notify.getJSONObject("user").getString("cubeId"));
        assertEquals("door", notify.getJSONObject("instruction").getJSONObject("attributes").getString("open"));
        assertResponded(true);
    }

    @Test
    public void sendToGroupAndDevices() throws Exception {
        // Both users are members, so an instruction to the group reaches the peer; the id comes
        // from the peer's own ack.
        JSONObject group = new JSONObject().put("displayName", "Team").put("type", "normal")
                .put("members", new JSONArray(Arrays.asList("1001", "1002")));
        peer.send("GroupService", "create-group", new JSONObject().put("group", group));
        String groupId = peer.await("GroupService", "create-group-ack").getJSONObject("group").getString("groupId");
        // Clears the frames produced by creating the group before any instruction is sent.
        peer.received().clear();

        instructions.sendInstructionToGroups(Collections.singletonList(groupId), new Instruction("open", "door"));
        peerAnswers(200);
        assertResponded(true);

        instructions.sendInstructionToDevices(Collections.singletonList("peer-1002"), new Instruction("lock", "door"));
        // Feedback code 500 puts peer-1002 under failedDevices, which assertResponded(false)
        // checks.
        assertEquals("door", peerAnswers(500).getJSONObject("instruction").getJSONObject("attributes").getString("lock"));
        assertResponded(false);
    }

    @Test
    public void receiveInstructionFeedBackAndQueryLast() throws Exception {
        JSONObject instruction = new JSONObject().put("sn", 77).put("expires", 0)
                .put("attributes", new JSONObject().put("ring", "bell"));
        peer.send("InstructionService", "go", new JSONObject().put("instruction", instruction)
                .put("cubeIds", new JSONArray(Collections.singletonList("1001"))));
        Object[] requested = recorder.await("requested");
        assertEquals("1002", ((User) requested[0]).cubeId);
        Instruction received = (Instruction) requested[1];
        assertEquals("bell", received.getInstruction("ring"));

        InstructionFeedback feedback = new InstructionFeedback();
        feedback.instruction = received;
        feedback.code = 200;
        // Answering with the received Instruction keeps its sn, which the peer sees as 77 in
        // feedback-notify.
        instructions.sendFeedback(feedback);
        JSONObject notify = peer.await("InstructionService", "feedback-notify");
        assertEquals("1001", notify.getJSONObject("user").getString("cubeId"));
        assertEquals(77, notify.getJSONObject("feedback").getJSONObject("instruction").getLong("sn"));

        // The recorder is also the query callback, so the answer lands under "last", or under
        // "lastFailed" on error.
        instructions.queryLastInstruction(recorder);
        assertEquals("bell", ((Instruction) recorder.await("last")[0]).getInstruction("ring"));
    }
}
