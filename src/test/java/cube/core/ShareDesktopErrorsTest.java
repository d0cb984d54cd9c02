/*
 * Checks how ShareDesktopService reports failures: requests the server refuses, a query sent with
 * a token the server never issued, and queries when the HTTP API cannot be reached. It reuses the
 * Recorder, Result and share helper from ShareDesktopJobsTest. Each test calls start itself
 * because the tests differ in whether the API listens on 443.
 */
package cube.core;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import cube.SdkHarness;
import cube.data.model.reponse.QueryShareDeskeTopData;
import cube.server.SharingDesktop;
import cube.service.common.model.CubeError;
import cube.service.sharedesktop.ShareDesktopService;
import cube.service.sharedesktop.model.ShareDesktop;

/**
 * The checks the desktop-sharing jobs rest on: a refused request reaches onShareDesktopFailed with
 * the server's code, a refused query goes to the listeners and the callback, and an
 * unreachable API reaches the callbacks' onFailed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDesktopErrorsTest {

    private SdkHarness sdk;
    private ShareDesktopService desktops;
    private final ShareDesktopJobsTest.Recorder recorder = new ShareDesktopJobsTest.Recorder();

    void start(boolean apiOn443) throws Exception {
        sdk = SdkHarness.start(apiOn443);
        sdk.login("2001", "Alice", "token-2001");
        desktops = sdk.engine.getShareDesktopService();
        desktops.addShareDesktopListener(recorder);
    }

    @After
    public void tearDown() {
        // desktops stays null when start fails before the service is fetched.
        if (desktops != null) {
            desktops.removeShareDesktopListener(recorder);
        }
        sdk.stop();
    }

    /**
     * Each call awaits and removes the failed event, so consecutive calls each need a new failure.
     */
    private int failedCode() {
        return ((CubeError) recorder.await("failed").third).code;
    }

    @Test
    public void refusedRequestsReachOnShareDesktopFailed() throws Exception {
        start(false);
        desktops.join("no-such-desktop");
        // An unknown desktop id gives 404, and so does quit with a null id.
        assertEquals(404, failedCode());
        desktops.quit(null);
        assertEquals(404, failedCode());

        SdkHarness.Peer peer = sdk.peer("2002", "Bob", "token-2002");
        SharingDesktop sharer = SharingDesktop.start(1, 1, 8, 8, 0xFF0000FF);
        String id = ShareDesktopJobsTest.share(peer, sharer);
        desktops.invite(id, Collections.singletonList("2003"));
        // Bob's desktop has no members, so inviting, accepting, rejecting and quitting as 2001
        // each gets 403.
        assertEquals(403, failedCode());
        desktops.acceptInvite(id, "2002");
        assertEquals(403, failedCode());
        desktops.rejectInvite(id, "2002");
        assertEquals(403, failedCode());
        desktops.quit(id);
        assertEquals(403, failedCode());
        peer.close();
        sharer.close();
    }

    @Test
    public void queryWithUnknownTokenReachesListeners() throws Exception {
        start(true);
        // Overwrites the saved credentials so the query carries a token the server never issued;
        // the 401 reaches both the listener and the callback.
        SpUtil.saveCredentials("2001", "Alice", "token-never-issued");
        ShareDesktopJobsTest.Result<QueryShareDeskeTopData> query = new ShareDesktopJobsTest.Result<>();
        desktops.queryShareDesktop(Collections.singletonList(1L), query);
        assertEquals(401, failedCode());
        assertEquals(401, ((CubeError) query.await()).code);
    }

    @Test
    public void queryAndSyncWithServerUnreachableFail() throws Exception {
        // The API side of the stand-in is not on 443 here, so https://127.0.0.1 is not reached.
        start(false);
        ShareDesktopJobsTest.Result<QueryShareDeskeTopData> query = new ShareDesktopJobsTest.Result<>();
        desktops.queryShareDesktop(Collections.singletonList(1L), query);
        // With no HTTP response, the error code on both callbacks is 0.
        assertEquals(0, ((CubeError) query.await()).code);
        ShareDesktopJobsTest.Result<List<ShareDesktop>> sync = new ShareDesktopJobsTest.Result<>();
        desktops.syncShareDesktop(sync);
        assertEquals(0, ((CubeError) sync.await()).code);
    }
}
