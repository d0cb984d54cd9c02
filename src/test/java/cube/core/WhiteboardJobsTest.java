/*
 * Runs each whiteboard job end to end. start logs in 2001 through the harness, opens peer 2002 and
 * registers a Recorder on WhiteboardService. Tests then drive create, join, quit, destroy,
 * invites, drawing and queries, and check both the Recorder's events and the notifications the
 * peer receives. For drawing, bridge() fetches the JsBridge interface from the shadowed WebView.
 * awaitCommand polls it, answers every command with setResult and returns the wanted one. Query
 * results go into a Result whose single reference holds either the data or the CubeError. tearDown
 * removes the listener, closes the peer and stops the harness, in that order.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import cube.SdkHarness;
import cube.data.model.reponse.WhiteBoardData;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.group.GroupType;
import cube.service.user.model.User;
import cube.service.whiteboard.WhiteboardListener;
import cube.service.whiteboard.WhiteboardService;
import cube.service.whiteboard.model.Whiteboard;
import cube.service.whiteboard.model.WhiteboardConfig;

/**
 * The whiteboard jobs: each through WhiteboardService as the engine joins it, against
 * the server stand-in, with a second party as a peer. Robolectric's WebView runs no JavaScript, so
 * the tests take the part of the whiteboard page: they call the JsBridge interface the view
 * registers (getCommands, setResult, require) as the page's script does.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardJobsTest {

    /** What a WhiteboardListener callback got: the board, the from/user argument, the third one. */
    static final class Event {
        /**
         * Null in a failure that names no board.
         */
        final Whiteboard board;
        final User user;
        /**
         * The invited users' list, the other user, or the CubeError, depending on the callback;
         * null for created, destroyed, joined and quited.
         */
        final Object third;

        Event(Whiteboard board, User user, Object third) {
            this.board = board;
            this.user = user;
            this.third = third;
        }
    }

    /** Keeps the last call of each WhiteboardListener callback by name. */
    static final class Recorder implements WhiteboardListener {
        /**
         * One slot per callback name: a second call before await overwrites the first, so only the
         * latest is seen.
         */
        final Map<String, Event> events = new ConcurrentHashMap<>();

        private void put(String name, Whiteboard w, User u, Object third) {
            events.put(name, new Event(w, u, third));
        }

        Event await(String name) {
            SdkHarness.await(name, () -> events.containsKey(name));
            // Removing the entry lets a later await of the same name wait for a new call instead
            // of returning the old one.
            return events.remove(name);
        }

        @Override public void onWhiteboardCreated(Whiteboard w, User u) { put("created", w, u, null); }
        @Override public void onWhiteboardDestroyed(Whiteboard w, User u) { put("destroyed", w, u, null); }
        @Override public void onWhiteboardJoined(Whiteboard w, User u) { put("joined", w, u, null); }
        @Override public void onWhiteboardQuited(Whiteboard w, User u) { put("quited", w, u, null); }
        @Override public void onWhiteboardInvited(Whiteboard w, User u, List<User> l) { put("invited", w, u, l); }
        @Override public void onWhiteboardAcceptInvited(Whiteboard w, User u, User o) { put("accepted", w, u, o); }
        @Override public void onWhiteboardRejectInvited(Whiteboard w, User u, User o) { put("rejected", w, u, o); }
        /**
         * Failures have no user argument, so the error goes in the third slot.
         */
        @Override public void onWhiteboardFailed(Whiteboard w, CubeError e) { put("failed", w, null, e); }
    }

    /** The callback of a query, kept for the main thread to wait on. */
    static final class Result<T> implements CubeCallback<T> {
        /**
         * Data and error share one reference, so the caller casts by what it expects; a null
         * success value would never end the wait.
         */
        final AtomicReference<Object> got = new AtomicReference<>();

        @Override public void onSucceed(T data) { got.set(data); }
        @Override public void onFailed(CubeError error) { got.set(error); }

        Object await() {
            SdkHarness.await("query result", () -> got.get() != null);
            return got.get();
        }
    }

    private SdkHarness sdk;
    private SdkHarness.Peer peer;
    private WhiteboardService boards;
    private final Recorder recorder = new Recorder();

    /**
     * The peer is opened after login, so both parties are connected before any whiteboard call.
     */
    void start(boolean apiOn443) throws Exception {
        sdk = SdkHarness.start(apiOn443);
        sdk.login("2001", "Alice", "token-2001");
        peer = sdk.peer("2002", "Bob", "token-2002");
        boards = sdk.engine.getWhiteboardService();
        boards.addWhiteboardListener(recorder);
    }

    @After
    public void tearDown() {
        if (boards != null) {
            boards.removeWhiteboardListener(recorder);
        }
        if (peer != null) {
            peer.close();
        }
        sdk.stop();
    }

    /** Creates a board through the SDK; returns it. */
    private Whiteboard create(String name, String bindGroupId) {
        WhiteboardConfig config = new WhiteboardConfig(GroupType.SHARE_WB, name);
        // A null bindGroupId creates a board bound to no group.
        config.bindGroupId = bindGroupId;
        boards.create(config);
        // The returned board is the one from onWhiteboardCreated, carrying the id the server
        // assigned.
        return recorder.await("created").board;
    }

    /** The page's side of the bridge the view registered. */
    static JsBridge.BridgeInterface bridge(WhiteboardService boards) {
        // Robolectric's WebView shadow keeps the objects passed to addJavascriptInterface by name,
        // so the view's bridge can be fetched and called directly.
        return (JsBridge.BridgeInterface) shadowOf((WhiteboardView) boards.getView())
                .getJavascriptInterface("__AndroidJavascriptBridge__");
    }

    /** Polls getCommands as the page does until a command of that name arrives; returns it. */
    private static JSONObject awaitCommand(JsBridge.BridgeInterface bridge, List<JSONObject> seen, String cmd)
            throws Exception {
        // Polls for up to 15 seconds, 20 ms apart; idle runs queued main-looper work so commands
        // the SDK posts reach the bridge.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            SdkHarness.idle();
            JSONArray batch = new JSONArray(bridge.getCommands());
            for (int i = 0; i < batch.length(); i++) {
                JSONObject request = batch.getJSONObject(i);
                seen.add(request);
                // Every command is answered by its serial, as the page does, so the SDK's pending
                // calls complete whether or not the test asked for them.
                bridge.setResult(request.getLong("serial"), new JSONObject().put("cmd", request.getString("cmd")).toString());
            }
            // Commands are kept in seen until asked for, so one that arrived while waiting for
            // another is found by a later call. Removing inside the for-each is safe only because
            // the method returns at once.
            for (JSONObject request : seen) {
                if (request.getString("cmd").equals(cmd)) {
                    seen.remove(request);
                    return request.getJSONObject("params");
                }
            }
        }
        // Reached only after the deadline with no matching command.
        throw new AssertionError("the page got no " + cmd);
    }

    @Test
    public void createQuitJoinDestroyWhiteboard() throws Exception {
        start(false);
        Whiteboard board = create("Plan", null);
        assertEquals("Plan", board.displayName);
        WhiteboardView view = (WhiteboardView) boards.getView();
        // Creating a board loads the bundled whiteboard page into a new view.
        assertEquals("file:///android_asset/whiteboard/index.html", shadowOf(view).getLastLoadedUrl());

        peer.send("WhiteboardService", "join-whiteboard", new JSONObject().put("whiteboardId", board.whiteboardId));
        // The peer's join is heard as joined with the peer as user.
        assertEquals("2002", recorder.await("joined").user.cubeId);
        boards.quit(board.whiteboardId);
        assertEquals("2001", recorder.await("quited").user.cubeId);
        assertEquals("2001", peer.await("WhiteboardService", "quit-whiteboard-notify")
                .getJSONObject("from").getString("cubeId"));

        boards.join(board.whiteboardId);
        Event joined = recorder.await("joined");
        assertEquals("2001", joined.user.cubeId);
        // Two members on rejoin: 2002 stayed after 2001 quit.
        assertEquals(2, joined.board.members.size());
        // Joining builds a fresh view rather than reusing the one from create.
        assertNotSame(view, boards.getView());

        boards.destroy(board.whiteboardId);
        assertEquals(board.whiteboardId, recorder.await("destroyed").board.whiteboardId);
        assertEquals(board.whiteboardId, peer.await("WhiteboardService", "destroy-whiteboard-notify")
                .getJSONObject("whiteboard").getString("whiteboardId"));
    }

    @Test
    public void inviteRejectAndAccept() throws Exception {
        start(false);
        peer.send("WhiteboardService", "create-whiteboard", new JSONObject().put("whiteboard",
                new JSONObject().put("displayName", "Bob's").put("type", "share_wb")));
        String id = peer.await("WhiteboardService", "create-whiteboard-ack").getJSONObject("whiteboard")
                .getString("whiteboardId");
        JSONObject invite = new JSONObject().put("whiteboardId", id).put("members", new JSONArray().put("2001"));

        peer.send("WhiteboardService", "invite-whiteboard", invite);
        Event invited = recorder.await("invited");
        assertEquals("2002", invited.user.cubeId);
        // The inviter comes as user and the invited list as third, here holding only 2001.
        assertEquals("2001", ((User) ((List<?>) invited.third).get(0)).cubeId);

        boards.rejectInvite(id, "2002");
        Event rejected = recorder.await("rejected");
        // In a reject the user is this engine's user and the third argument is the inviter.
        assertEquals("2001", rejected.user.cubeId);
        assertEquals("2002", ((User) rejected.third).cubeId);
        assertEquals("2001", peer.await("WhiteboardService", "reject-whiteboard-invite-notify")
                .getJSONObject("from").getString("cubeId"));

        // The first invite was rejected, so bob invites again before alice accepts; the await also
        // clears the earlier invited slot.
        peer.send("WhiteboardService", "invite-whiteboard", invite);
        recorder.await("invited");
        boards.acceptInvite(id, "2002");
        Event accepted = recorder.await("accepted");
        assertEquals("2001", accepted.user.cubeId);
        assertEquals("2002", ((User) accepted.third).cubeId);
        assertEquals(id, accepted.board.whiteboardId);
        assertEquals("2001", peer.await("WhiteboardService", "accept-whiteboard-invite-notify")
                .getJSONObject("from").getString("cubeId"));
    }

    @Test
    public void drawTogetherThroughTheBridge() throws Exception {
        start(false);
        Whiteboard board = create("Sketch", null);
        peer.send("WhiteboardService", "join-whiteboard", new JSONObject().put("whiteboardId", board.whiteboardId));
        recorder.await("joined");
        JsBridge.BridgeInterface page = bridge(boards);
        List<JSONObject> seen = new ArrayList<>();

        // A stroke drawn on this page goes to the other member.
        JSONObject stroke = new JSONObject().put("type", "stroke").put("color", "#0000ff")
                .put("points", new JSONArray("[[1,2],[3,4]]"));
        // The page sends a stroke with require, as its script does; the engine relays it to the
        // other member wrapped as command with a from.
        page.require("vg-cmd", new JSONObject().put("whiteboardId", board.whiteboardId).put("stroke", stroke).toString());
        JSONObject relayed = peer.await("WhiteboardService", "vg-cmd-whiteboard-notify");
        assertEquals("2001", relayed.getJSONObject("from").getString("cubeId"));
        assertEquals("#0000ff", relayed.getJSONObject("command").getJSONObject("stroke").getString("color"));

        // A stroke of the other member reaches this page as executeCommand.
        peer.send("WhiteboardService", "vg-cmd-whiteboard", new JSONObject().put("whiteboardId", board.whiteboardId)
                .put("stroke", new JSONObject().put("type", "stroke").put("color", "#ff0000")));
        // The other member's stroke reaches the page as executeCommand, with the command passed as
        // JSON text, parsed below.
        JSONObject executed = awaitCommand(page, seen, "executeCommand");
        assertEquals("2002", executed.getString("from"));
        assertEquals(board.whiteboardId, executed.getString("whiteboardId"));
        assertEquals("#ff0000", new JSONObject(executed.getString("command")).getJSONObject("stroke").getString("color"));

        // Tools, undo, pages and zoom reach the page.
        boards.selectPencil();
        boards.undo();
        boards.gotoPage(3);
        boards.zoom(2f);
        // The four calls are queued before any await; seen keeps the ones that come first, so each
        // await finds its own command.
        assertEquals(board.whiteboardId, awaitCommand(page, seen, "selectPencil").getString("whiteboardId"));
        awaitCommand(page, seen, "undo");
        assertEquals(3, awaitCommand(page, seen, "gotoPage").getInt("page"));
        assertEquals(2.0, awaitCommand(page, seen, "zoom").getDouble("ratio"), 0.001);
        // The ratio is kept on the engine side as well, so getZoomRatio reads 2 without asking the
        // page.
        assertEquals(2f, boards.getZoomRatio(), 0.001f);
    }

    @Test
    public void queryWhiteboardsByUserAndByGroup() throws Exception {
        start(true);
        Whiteboard board = create("Team board", "team-7");
        create("Other board", "team-8");

        Result<WhiteBoardData> byUser = new Result<>();
        // Page 1 with a size of 1 gives one of the two boards; the test expects it to be the first
        // one created.
        boards.queryWhiteboardByCubeId("2001", 1, 1, byUser);
        List<Whiteboard> mine = ((WhiteBoardData) byUser.await()).whiteboards;
        assertEquals(1, mine.size());
        assertEquals(board.whiteboardId, mine.get(0).whiteboardId);

        Result<WhiteBoardData> byGroup = new Result<>();
        // Only the board bound to team-7 matches, and it comes back with its SHARE_WB type.
        boards.queryWhiteboardByGroupId(Collections.singletonList("team-7"), "2001", byGroup);
        List<Whiteboard> found = ((WhiteBoardData) byGroup.await()).whiteboards;
        assertEquals(1, found.size());
        assertEquals("Team board", found.get(0).displayName);
        assertEquals(GroupType.SHARE_WB, found.get(0).type);
    }
}
