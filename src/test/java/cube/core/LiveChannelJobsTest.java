/*
 * Opens and closes a live channel through LiveChannelService and checks each reply. A Reply
 * callback stores each outcome under "ok" or "failed", and each test calls a service method and
 * then waits for that key. setUp logs user 1001 in before fetching the service, which is why the
 * expected channel name and founder are "1001". One test closes the channel it opened and checks
 * both replies carry the same channel id. The other closes with no channel open and expects a 404
 * error.
 */
package cube.core;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cube.SdkHarness;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.live.LiveChannel;
import cube.service.live.LiveChannelService;

/**
 * The live channel job through LiveChannelService as the engine joins it, against
 * the server stand-in's /live/channel endpoints on the main API host.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChannelJobsTest {

    /** Keeps what a callback got: "ok" with the channel or "failed" with the error. */
    static final class Reply implements CubeCallback<LiveChannel> {
        /**
         * A concurrent map, because the SDK may deliver callbacks on a different thread from the
         * one polling in await.
         */
        final Map<String, Object> events = new ConcurrentHashMap<>();

        /**
         * Waits until the key appears, then removes it. A later "ok" in the same test, such as the
         * close after the open, therefore waits for a fresh reply instead of returning the old
         * one.
         */
        Object await(String name) {
            SdkHarness.await(name, () -> events.containsKey(name));
            return events.remove(name);
        }

        @Override public void onSucceed(LiveChannel c) { events.put("ok", c); }
        @Override public void onFailed(CubeError e) { events.put("failed", e); }
    }

    private SdkHarness sdk;
    private LiveChannelService live;
    private final Reply reply = new Reply();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(true);
        sdk.login("1001", "Alice", "token-1001");
        live = sdk.engine.getLiveChannelService();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void openAndCloseChannel() {
        live.openLiveChannel(reply);
        LiveChannel opened = (LiveChannel) reply.await("ok");
        assertEquals("1001", opened.getChannelName());
        assertEquals("1001", opened.getFounder());
        // The expected URL embeds the id the server assigned, so it can only be built after the
        // open reply arrives.
        assertEquals("rtsp://127.0.0.1/live/" + opened.getChannelId() + "?vf=sdr", opened.getLiveUrl());

        live.closeLiveChannel(reply);
        // Closing replies with the channel that was closed, so its id must match the one from the
        // open.
        assertEquals(opened.getChannelId(), ((LiveChannel) reply.await("ok")).getChannelId());
    }

    @Test
    public void closingNoOpenChannelFails() {
        live.closeLiveChannel(reply);
        CubeError error = (CubeError) reply.await("failed");
        // The server refuses the close with code 404 and a description naming the user whose
        // channel it looked for.
        assertEquals(404, error.code);
        assertEquals("No open channel 1001", error.desc);
    }
}
