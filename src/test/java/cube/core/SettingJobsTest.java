/*
 * Exercises SettingService for one user signed in twice: the engine under test, and a peer with
 * the same id and token acting as that user's other device. A Recorder registered as
 * SettingListener keeps each callback's arguments by name. Each test calls a service method,
 * awaits the matching callback, and often has the peer await the server's "-sync" message for the
 * same change. Because the recorder keeps only the last call per name, waiting after each step
 * keeps one change's event from being mistaken for another's.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cube.SdkHarness;
import cube.service.common.model.CubeError;
import cube.service.setting.Setting;
import cube.service.setting.SettingListener;
import cube.service.setting.SettingService;

/**
 * The setting jobs through SettingService as the engine joins it, against the server
 * stand-in; a peer logged in as the same user is that user's other device.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    /** Keeps the last call of each SettingListener callback by name: its arguments. */
    static final class Recorder implements SettingListener {
        /**
         * Callbacks write from SDK threads while the test thread polls; a second call under the
         * same name overwrites the first.
         */
        final Map<String, Object[]> events = new ConcurrentHashMap<>();

        /**
         * Polls until the name is present, then removes it, so a later await on the same name
         * waits for a fresh call.
         */
        Object[] await(String name) {
            SdkHarness.await(name, () -> events.containsKey(name));
            return events.remove(name);
        }

        /**
         * Two-argument callbacks store the map first and the session id second, which the tests
         * read as [0] and [1].
         */
        @Override public void onNotifyConfigUpdated(Setting.NotifyConfig c) { events.put("notify", new Object[]{c}); }
        @Override public void onDisturbConfigUpdated(Setting.DisturbConfig c) { events.put("disturb", new Object[]{c}); }
        @Override public void onDeviceTokenUpdated(String t) { events.put("token", new Object[]{t}); }
        @Override public void onTopSessionAdded(Map<String, Long> m, String id) { events.put("topAdded", new Object[]{m, id}); }
        @Override public void onTopSessionRemoved(Map<String, Long> m, String id) { events.put("topRemoved", new Object[]{m, id}); }
        @Override public void onMuteSessionAdded(Map<String, Long> m, String id) { events.put("muteAdded", new Object[]{m, id}); }
        @Override public void onMuteSessionRemoved(Map<String, Long> m, String id) { events.put("muteRemoved", new Object[]{m, id}); }
        @Override public void onSettingSynced(Setting s, long t) { events.put("synced", new Object[]{s, t}); }
        @Override public void onSettingFailed(CubeError e) { events.put("failed", new Object[]{e}); }
    }

    private SdkHarness sdk;
    private SdkHarness.Peer otherDevice;
    private SettingService settings;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        sdk.login("1001", "Alice", "token-1001");
        // The peer logs in as user 1001 too, so it receives the sync messages meant for the user's
        // other devices.
        otherDevice = sdk.peer("1001", "Alice", "token-1001");
        settings = sdk.engine.getSettingService();
        settings.addSettingListener(recorder);
    }

    @After
    public void tearDown() {
        // The listener comes off before the peer and the SDK stop.
        settings.removeSettingListener(recorder);
        otherDevice.close();
        sdk.stop();
    }

    @Test
    public void updateNotifyDisturbAndDeviceToken() throws Exception {
        Setting.NotifyConfig notify = new Setting.NotifyConfig();
        notify.isAlerts = true;
        notify.isSound = false;
        settings.updateNotifyConfig(notify);
        Setting.NotifyConfig notified = (Setting.NotifyConfig) recorder.await("notify")[0];
        assertTrue(notified.isAlerts);
        assertFalse(notified.isSound);
        // The test's own object never sets updateTime, so a positive value shows the callback got
        // a config stamped on the way.
        assertTrue(notified.updateTime > 0);
        // The other device receives the same isSound value of false.
        assertFalse(otherDevice.await("SettingService", "update-notify-config-sync").getBoolean("isSound"));

        Setting.DisturbConfig disturb = new Setting.DisturbConfig();
        disturb.isNotDisturb = true;
        disturb.startTime = "22:00";
        // A window from 22:00 to 07:00 crosses midnight; the test only compares the strings.
        disturb.endTime = "07:00";
        settings.updateDisturbConfig(disturb);
        Setting.DisturbConfig disturbed = (Setting.DisturbConfig) recorder.await("disturb")[0];
        assertTrue(disturbed.isNotDisturb);
        assertEquals("07:00", disturbed.endTime);
        assertEquals("22:00", otherDevice.await("SettingService", "update-disturb-config-sync").getString("startTime"));

        settings.updateDeviceTokenConfig("push-token-1");
        assertEquals("push-token-1", recorder.await("token")[0]);

        // A change the other device makes reaches this one as the -sync.
        otherDevice.send("SettingService", "update-disturb-config", new JSONObject().put("isNotDisturb", false));
        // The earlier await removed the first disturb entry, so this one waits for the config that
        // came from the other device.
        assertFalse(((Setting.DisturbConfig) recorder.await("disturb")[0]).isNotDisturb);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pinAndMuteSessions() {
        settings.addTopSession("1002");
        Object[] top = recorder.await("topAdded");
        assertEquals("1002", top[1]);
        assertTrue(((Map<String, Long>) top[0]).containsKey("1002"));
        // Waiting for the other device's sync shows the add has gone out through the server before
        // the removal is sent.
        otherDevice.await("SettingService", "add-top-sync");
        settings.removeTopSession("1002");
        // 1002 was the only pinned session, so the map left after removing it is empty.
        assertTrue(((Map<String, Long>) recorder.await("topRemoved")[0]).isEmpty());

        settings.addMuteSession("g-1");
        Object[] mute = recorder.await("muteAdded");
        assertEquals("g-1", mute[1]);
        assertTrue(((Map<String, Long>) mute[0]).containsKey("g-1"));
        settings.removeMuteSession("g-1");
        assertEquals("g-1", recorder.await("muteRemoved")[1]);
    }

    @Test
    public void syncAndReadSettings() {
        settings.addTopSession("1002");
        settings.updateDeviceTokenConfig("push-token-2");
        // Only the token callback is awaited before syncing; the topMap check below expects the
        // earlier pin in the synced setting as well.
        recorder.await("token");

        settings.syncSetting();
        Object[] synced = recorder.await("synced");
        Setting setting = (Setting) synced[0];
        assertEquals("push-token-2", setting.deviceToken);
        assertTrue(setting.topMap.containsKey("1002"));
        // The second callback argument equals the synced setting's own updateTime.
        assertEquals(setting.updateTime, (long) (Long) synced[1]);
        // getSetting afterwards returns the synced values.
        assertEquals("push-token-2", settings.getSetting().deviceToken);
        assertEquals(setting.updateTime, settings.getSetting().updateTime);
    }
}
