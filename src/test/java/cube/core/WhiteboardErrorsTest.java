/*
 * Checks the failure side of WhiteboardService. start(apiOn443) boots the harness with or without
 * its HTTP API on port 443, logs in 2001 and registers a Recorder shared with WhiteboardJobsTest.
 * Server refusals must reach onWhiteboardFailed, with a null board when none exists and the named
 * board otherwise, carrying the server's code (404, 403). Drawing calls with no view must leave no
 * zoom. Queries must report a refused token (401) or an unreachable API (code 0) through the
 * callback's onFailed. tearDown removes the listener before stopping the harness.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import cube.SdkHarness;
import cube.data.model.reponse.WhiteBoardData;
import cube.service.common.model.CubeError;
import cube.service.whiteboard.WhiteboardService;

/**
 * The checks the whiteboard jobs rest on: a refused request reaches onWhiteboardFailed with or
 * without the board, drawing calls need a view, and a refused or unreachable query reaches onFailed.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardErrorsTest {

    private SdkHarness sdk;
    private WhiteboardService boards;
    private final WhiteboardJobsTest.Recorder recorder = new WhiteboardJobsTest.Recorder();

    /**
     * apiOn443 says whether the harness serves its HTTP API on 443, where the whiteboard queries
     * are sent.
     */
    void start(boolean apiOn443) throws Exception {
        sdk = SdkHarness.start(apiOn443);
        sdk.login("2001", "Alice", "token-2001");
        boards = sdk.engine.getWhiteboardService();
        boards.addWhiteboardListener(recorder);
    }

    @After
    public void tearDown() {
        // boards is null if start failed before the service was read; the listener is only removed
        // when it was added.
        if (boards != null) {
            boards.removeWhiteboardListener(recorder);
        }
        sdk.stop();
    }

    @Test
    public void refusalWithoutBoardGivesNullBoard() throws Exception {
        start(false);
        boards.join("no-such-board");
        WhiteboardJobsTest.Event failed = recorder.await("failed");
        // The board does not exist, so the failure carries no board and the server's 404.
        assertNull(failed.board);
        assertEquals(404, ((CubeError) failed.third).code);
    }

    @Test
    public void refusalWithBoardNamesIt() throws Exception {
        start(false);
        SdkHarness.Peer peer = sdk.peer("2002", "Bob", "token-2002");
        peer.send("WhiteboardService", "create-whiteboard", new JSONObject().put("whiteboard",
                new JSONObject().put("displayName", "Bob's")));
        String id = peer.await("WhiteboardService", "create-whiteboard-ack").getJSONObject("whiteboard")
                .getString("whiteboardId");
        // The board belongs to bob (2002), so alice's destroy is refused with 403 and the failure
        // names that board.
        boards.destroy(id);
        WhiteboardJobsTest.Event failed = recorder.await("failed");
        assertEquals(id, failed.board.whiteboardId);
        assertEquals(403, ((CubeError) failed.third).code);
        peer.close();
    }

    @Test
    public void drawingCallsWithoutViewDoNothing() throws Exception {
        start(false);
        boards.zoom(3f);
        // No board was created or joined, so there is no WhiteboardView, the zoom is dropped and
        // no ratio is kept.
        assertNull(boards.getZoomRatio());
        assertFalse(boards.getView() instanceof WhiteboardView);
    }

    @Test
    public void queryWithUnknownTokenFails() throws Exception {
        start(true);
        // Overwrites the token from login after the fact, so the query sends a token the server
        // never issued and gets 401.
        SpUtil.saveCredentials("2001", "Alice", "token-never-issued");
        WhiteboardJobsTest.Result<WhiteBoardData> result = new WhiteboardJobsTest.Result<>();
        boards.queryWhiteboardByCubeId("2001", 1, 10, result);
        assertEquals(401, ((CubeError) result.await()).code);
    }

    @Test
    public void queryWithServerUnreachableFailsWithCodeZero() throws Exception {
        // The API side of the stand-in is not on 443 here, so https://127.0.0.1 is not reached.
        start(false);
        WhiteboardJobsTest.Result<WhiteBoardData> result = new WhiteboardJobsTest.Result<>();
        boards.queryWhiteboardByCubeId("2001", 1, 10, result);
        assertEquals(0, ((CubeError) result.await()).code);
        WhiteboardJobsTest.Result<WhiteBoardData> byGroup = new WhiteboardJobsTest.Result<>();
        boards.queryWhiteboardByGroupId(Collections.singletonList("g1"), "2001", byGroup);
        assertEquals(0, ((CubeError) byGroup.await()).code);
    }
}
