/*
 * Starts the engine on the Robolectric application, checks the exact class behind each service
 * getter, then shuts down. The listener records started, stopped and failed into a list that is
 * read only after ShadowLooper.idleMainLooper() has run pending main-looper work. tearDown removes
 * the listener and shuts the engine down if a test left it started, so the singleton is stopped
 * for the next test.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cube.service.CubeEngine;
import cube.service.common.CubeEngineListener;
import cube.service.common.CubeState;
import cube.service.common.model.CubeError;

/**
 * The host app's start: startup builds every module ModuleRegistry names, through the engine's own
 * code, and shutdown stops them.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    private final List<String> events = new ArrayList<>();

    private final CubeEngineListener listener = new CubeEngineListener() {
        @Override
        public void onStarted() {
            events.add("started");
        }

        @Override
        public void onStateChange(CubeState state) {
        }

        @Override
        public void onStopped() {
            events.add("stopped");
        }

        @Override
        public void onFailed(CubeError error) {
            events.add("failed");
        }
    };

    @After
    public void tearDown() {
        CubeEngine.getInstance().removeCubeEngineListener(listener);
        if (CubeEngine.getInstance().isStarted()) {
            CubeEngine.getInstance().shutdown();
        }
    }

    @Test
    public void startupBuildsEveryServiceAndShutdownStops() {
        CubeEngine engine = CubeEngine.getInstance();
        engine.addCubeEngineListener(listener);

        assertTrue(engine.startup(RuntimeEnvironment.getApplication()));
        // onStarted arrives through the main looper, so it is idled before events is read.
        ShadowLooper.idleMainLooper();
        assertEquals("started", events.get(0));

        // Each pair holds a getter's result and the class it must be; getClass equality rejects
        // subclasses and wrappers.
        Object[][] expected = {
                {engine.getUserService(), UserServiceImpl.class},
                {engine.getCallService(), CallServiceImpl.class},
                {engine.getGroupService(), GroupServiceImpl.class},
                {engine.getMediaService(), RtcMediaService.class},
                {engine.getDeviceService(), DeviceManager.class},
                {engine.getMessageService(), MessageServiceImpl.class},
                {engine.getContactService(), ContactManager.class},
                {engine.getSettingService(), SettingServiceImpl.class},
                {engine.getConferenceService(), ConferenceServiceImpl.class},
                {engine.getWhiteboardService(), WhiteboardServiceImpl.class},
                {engine.getFileManagerService(), FileManagerImpl.class},
                {engine.getLiveChannelService(), LiveChannelManager.class},
                {engine.getInstructionService(), InstructionManager.class},
                {engine.getShareDesktopService(), ShareDesktopServiceImpl.class},
                {engine.getRecentSessionService(), RecentSessionServiceImpl.class},
        };
        for (Object[] pair : expected) {
            assertEquals(pair[1], pair[0].getClass());
        }

        engine.shutdown();
        ShadowLooper.idleMainLooper();
        assertFalse(engine.isStarted());
        // stopped must be the last event recorded.
        assertEquals("stopped", events.get(events.size() - 1));
    }

    @Test
    public void secondStartupIsRefusedAndServicesNeedAStartedEngine() {
        CubeEngine engine = CubeEngine.getInstance();
        try {
            // Before startup every getter tried here throws with this message.
            engine.getUserService();
            fail("a service before startup");
        } catch (RuntimeException expected) {
            assertEquals("CubeEngine is not startup", expected.getMessage());
        }

        assertTrue(engine.startup(RuntimeEnvironment.getApplication()));
        Object users = engine.getUserService();
        engine.addCubeEngineListener(listener);

        // A second startup returns false, keeps the engine started, keeps the same service
        // instance and does not report onFailed.
        assertFalse(engine.startup(RuntimeEnvironment.getApplication()));
        ShadowLooper.idleMainLooper();
        assertTrue(engine.isStarted());
        // Compared by identity, so a rebuilt service of the same class would fail.
        assertTrue(users == engine.getUserService());
        assertFalse(events.contains("failed"));
    }
}
