/*
 * Runs the desktop-sharing flow end to end. Bob, a peer, announces a desktop whose frames a
 * SharingDesktop serves on its own port, and the engine logged in as 2001 joins and watches it,
 * quits, takes or refuses invitations, and queries over the HTTP API. Recorder keeps the last call
 * of each listener callback for the test thread to await, and Result does the same for a query
 * callback. The Surface shadow gives RemoteView a bitmap to draw into, so the test checks drawn
 * tiles by reading pixels.
 */
package cube.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextureView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import cube.SdkHarness;
import cube.data.model.reponse.QueryShareDeskeTopData;
import cube.impl.sharedesktop.remoteview.RemoteView;
import cube.server.SharingDesktop;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.sharedesktop.ShareDesktopListener;
import cube.service.sharedesktop.ShareDesktopService;
import cube.service.sharedesktop.model.ShareDesktop;
import cube.service.user.model.User;

/**
 * The desktop-sharing jobs through ShareDesktopService as the engine joins it,
 * against the server stand-in, with a second party (the sharer, a peer) and its sharing device
 * (stubs' SharingDesktop). Robolectric has no TextureView surface, so the test gives the remote
 * view one (Surface below) to draw on. The render pool keeps its last tile for the whole process,
 * so onRemoteDesktopLoading is heard for the first tile only: the watching test runs first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareDesktopJobsTest.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShareDesktopJobsTest {

    /**
     * Opaque ARGB colours with alpha FF; the tiles are drawn in them and getPixel is compared
     * against them.
     */
    static final int RED = 0xFFFF0000;
    static final int GREEN = 0xFF00FF00;
    static final int BLUE = 0xFF0000FF;
    static final int WHITE = 0xFFFFFFFF;
    static final int YELLOW = 0xFFFFFF00;
    static final int CYAN = 0xFF00FFFF;

    /** The display surface of the remote view: lockCanvas gives a canvas on one bitmap. */
    @Implements(TextureView.class)
    public static class Surface extends ShadowTextureView {
        /**
         * Static and volatile because the render loop draws into it while the test thread reads
         * pixels; it is created once and kept across tests.
         */
        static volatile Bitmap screen;

        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            if (screen == null) {
                // 32 by 24 matches the size the test passes to onSurfaceTextureAvailable.
                screen = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            }
            // Every lock returns a new Canvas on the same bitmap, so drawings accumulate there.
            return new Canvas(screen);
        }

        /**
         * Nothing is posted; the bitmap already holds what was drawn.
         */
        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
        }
    }

    /** What a ShareDesktopListener callback got: the desktop, a user and a third argument. */
    static final class Event {
        final ShareDesktop sd;
        final User user;
        /**
         * Holds the second user, an "owner/member" string or a CubeError, depending on the
         * callback.
         */
        final Object third;

        Event(ShareDesktop sd, User user, Object third) {
            this.sd = sd;
            this.user = user;
            this.third = third;
        }
    }

    /** Keeps the last call of each ShareDesktopListener callback by name. */
    static final class Recorder implements ShareDesktopListener {
        /**
         * Callbacks write from SDK threads while the test polls; a second call under one name
         * replaces the first.
         */
        final Map<String, Event> events = new ConcurrentHashMap<>();

        private void put(String name, ShareDesktop sd, User user, Object third) {
            events.put(name, new Event(sd, user, third));
        }

        /**
         * Removing the event on return makes a later await on the same name wait for a new call.
         */
        Event await(String name) {
            SdkHarness.await(name, () -> events.containsKey(name));
            return events.remove(name);
        }

        @Override public void onShareDesktopCreated(ShareDesktop sd, User u) { put("created", sd, u, null); }
        @Override public void onShareDesktopDestroyed(ShareDesktop sd, User u) { put("destroyed", sd, u, null); }
        @Override public void onShareDesktopApplied(ShareDesktop sd, User u) { put("applied", sd, u, null); }
        @Override public void onShareDesktopAcceptApplied(ShareDesktop sd, User u, User o) { put("acceptApplied", sd, u, o); }
        @Override public void onShareDesktopRejectApplied(ShareDesktop sd, User u, User o) { put("rejectApplied", sd, u, o); }
        @Override public void onShareDesktopApplyJoined(ShareDesktop sd, User u, User o) { put("applyJoined", sd, u, o); }
        /**
         * This callback gets ids rather than users, so they are joined as "owner/member";
         * a_joinWatchAndQuit expects "2002/2001".
         */
        @Override public void onShareDesktopConnectShared(ShareDesktop sd, String owner, String member) {
            put("connectShared", sd, null, owner + "/" + member);
        }
        @Override public void onShareDesktopQuited(ShareDesktop sd, User u) { put("quited", sd, u, null); }
        @Override public void onShareDesktopInvited(ShareDesktop sd, User u) { put("invited", sd, u, null); }
        @Override public void onShareDesktopInviteJoined(ShareDesktop sd, User u, User o) { put("inviteJoined", sd, u, o); }
        @Override public void onShareDesktopRejectInvited(ShareDesktop sd, User u, User o) { put("rejected", sd, u, o); }
        @Override public void onShareDesktopFailed(CubeError e) { put("failed", null, null, e); }
        @Override public void onRemoteDesktopShared(ShareDesktop sd) { put("shared", sd, null, null); }
        @Override public void onRemoteDesktopRevoked(ShareDesktop sd) { put("revoked", sd, null, null); }
        @Override public void onRemoteDesktopLoading() { put("loading", null, null, null); }
        @Override public void onRemoteDesktopPlay() { put("play", null, null, null); }
    }

    /** The callback of a query, kept for the main thread to wait on. */
    static final class Result<T> implements CubeCallback<T> {
        /**
         * Set from the callback thread and holds either the data or the CubeError, so callers cast
         * what await returns.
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
    private SharingDesktop sharer;
    private ShareDesktopService desktops;
    private final Recorder recorder = new Recorder();

    void start(boolean apiOn443) throws Exception {
        sdk = SdkHarness.start(apiOn443);
        sdk.login("2001", "Alice", "token-2001");
        peer = sdk.peer("2002", "Bob", "token-2002");
        desktops = sdk.engine.getShareDesktopService();
        desktops.addShareDesktopListener(recorder);
    }

    @After
    public void tearDown() {
        // Each field may be unset when start failed or the test started no sharer.
        if (desktops != null) {
            desktops.removeShareDesktopListener(recorder);
        }
        if (peer != null) {
            peer.close();
        }
        if (sharer != null) {
            sharer.close();
        }
        sdk.stop();
    }

    /** The peer shares its desktop (the sharing device on its port), inviting those named; the id. */
    static String share(SdkHarness.Peer peer, SharingDesktop sharer, String... members) throws Exception {
        // Both sharePort and receivePort are the sharing device's port; members is empty when none
        // are named.
        peer.send("ShareDesktopService", "create-sd", new JSONObject().put("sd", new JSONObject()
                .put("displayName", "Bob's desktop").put("sharePort", sharer.getPort())
                .put("receivePort", sharer.getPort()).put("members", new JSONArray(Arrays.asList(members)))));
        // The id comes from the server's create-sd-ack to the peer.
        return peer.await("ShareDesktopService", "create-sd-ack").getJSONObject("sd").getString("desktopId");
    }

    @Test
    public void a_joinWatchAndQuit() throws Exception {
        start(false);
        // Three columns by two rows of 10 by 12 pixel tiles, coloured in this order, fill 30 by 24
        // of the 32 by 24 screen.
        sharer = SharingDesktop.start(3, 2, 10, 12, RED, GREEN, BLUE, WHITE, YELLOW, CYAN);
        String id = share(peer, sharer);
        // Cast to RemoteView so the test can hand it a surface directly.
        RemoteView view = (RemoteView) desktops.getRemoteView();
        // The display gives the view its surface, which starts the render loop.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 32, 24);

        desktops.join(id);
        // Joining reports owner 2002 and member 2001, the sharing device reports the id under
        // "ap", and the peer is notified that 2001 joined.
        Event connected = recorder.await("connectShared");
        assertEquals(id, connected.sd.desktopId);
        assertEquals("2002/2001", connected.third);
        assertEquals(id, sharer.await("ap"));
        assertEquals("2001", peer.await("ShareDesktopService", "join-sd-notify").getJSONObject("from").getString("cubeId"));

        // Loading is heard before play; per the class comment only the first test gets it.
        recorder.await("loading");
        recorder.await("play");
        // Every tile of the frame, the last one included, reaches the view as its render loop ticks.
        int[] colors = {RED, GREEN, BLUE, WHITE, YELLOW, CYAN};
        SdkHarness.await("every tile drawn", () -> {
            // Each poll advances the main looper by 41 ms, one frame at 24 per second, so the
            // render loop ticks.
            ShadowLooper.idleMainLooper(1000 / 24, TimeUnit.MILLISECONDS);
            for (int i = 0; i < colors.length; i++) {
                // Samples each tile's centre: for i = 4, column 1 and row 1 give x = 5 + 10 = 15
                // and y = 6 + 12 = 18, which should be YELLOW.
                if (Surface.screen.getPixel(5 + i % 3 * 10, 6 + i / 3 * 12) != colors[i]) {
                    return false;
                }
            }
            return true;
        });

        desktops.quit(id);
        // Quitting is reported with the user 2001, the sharing device reports the id under "le",
        // and the peer gets the quit notice.
        Event quited = recorder.await("quited");
        assertEquals("2001", quited.user.cubeId);
        assertEquals(id, sharer.await("le"));
        assertEquals("2001", peer.await("ShareDesktopService", "quit-sd-notify").getJSONObject("from").getString("cubeId"));
    }

    @Test
    public void b_inviteRejectAcceptCreateAndDestroy() throws Exception {
        start(false);
        SdkHarness.Peer carol = sdk.peer("2003", "Carol", "token-2003");
        sharer = SharingDesktop.start(1, 1, 8, 8, BLUE);
        // Naming 2001 as a member makes the engine hear created, with Bob as the user.
        String id = share(peer, sharer, "2001");
        Event created = recorder.await("created");
        assertEquals(id, created.sd.desktopId);
        assertEquals("2002", created.user.cubeId);

        desktops.rejectInvite(id, "2002");
        // The rejecting user is 2001 and the third argument is the inviter 2002.
        Event rejected = recorder.await("rejected");
        assertEquals("2001", rejected.user.cubeId);
        assertEquals("2002", ((User) rejected.third).cubeId);
        assertEquals("2001", peer.await("ShareDesktopService", "reject-sd-invite-notify").getJSONObject("from").getString("cubeId"));

        // Bob invites 2001 again so there is an invitation left to accept.
        peer.send("ShareDesktopService", "invite-sd", new JSONObject().put("desktopId", id).put("members", new JSONArray().put("2001")));
        Event invited = recorder.await("invited");
        assertEquals("2002", invited.user.cubeId);
        desktops.acceptInvite(id, "2002");
        Event accepted = recorder.await("inviteJoined");
        assertEquals("2001", accepted.user.cubeId);
        assertEquals("2002", ((User) accepted.third).cubeId);
        assertEquals("2001", peer.await("ShareDesktopService", "accept-sd-invite-notify").getJSONObject("from").getString("cubeId"));

        desktops.join(id);
        // After joining, 2001 invites Carol; the engine hears invited with itself as the user and
        // Carol gets the notice with the desktop id.
        recorder.await("connectShared");
        desktops.invite(id, Collections.singletonList("2003"));
        assertEquals("2001", recorder.await("invited").user.cubeId);
        assertEquals(id, carol.await("ShareDesktopService", "invite-sd-notify").getJSONObject("sd").getString("desktopId"));

        // Destroying is reported with Bob as the user, and the sharing device again reports "le".
        peer.send("ShareDesktopService", "destroy-sd", new JSONObject().put("desktopId", id));
        Event destroyed = recorder.await("destroyed");
        assertEquals(id, destroyed.sd.desktopId);
        assertEquals("2002", destroyed.user.cubeId);
        assertEquals(id, sharer.await("le"));
        carol.close();
    }

    @Test
    public void c_queryAndSyncShareDesktops() throws Exception {
        // Query and sync go over the HTTP API, so this test starts it on 443.
        start(true);
        sharer = SharingDesktop.start(1, 1, 8, 8, BLUE);
        String id = share(peer, sharer, "2001");

        Result<QueryShareDeskeTopData> query = new Result<>();
        // The id is passed as a Long, so it must be a numeric string.
        desktops.queryShareDesktop(Collections.singletonList(Long.valueOf(id)), query);
        List<ShareDesktop> found = ((QueryShareDeskeTopData) query.await()).getSds();
        assertEquals(1, found.size());
        // The queried desktop carries the sharing device's port as its receivePort.
        assertEquals(sharer.getPort(), found.get(0).receivePort);

        Result<List<ShareDesktop>> sync = new Result<>();
        desktops.syncShareDesktop(sync);
        @SuppressWarnings("unchecked")
        List<ShareDesktop> mine = (List<ShareDesktop>) sync.await();
        // Sync returns the one desktop 2001 belongs to.
        assertEquals(1, mine.size());
        assertEquals(id, mine.get(0).desktopId);
    }
}
