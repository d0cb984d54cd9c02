/*
 * Runs the engine through one start and one stop against a CubeServerStub started on this machine,
 * printing each listener callback and the runtime class behind every service getter. The config
 * and the listener are set on the engine before startup. The main looper is idled after startup
 * and again after shutdown, so that work posted to Robolectric's main looper, such as callbacks
 * delivered there, runs before the next step.
 */
package cube.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cube.server.CubeServerStub;
import cube.service.CubeEngine;
import cube.service.common.CubeEngineListener;
import cube.service.common.CubeState;
import cube.service.common.model.CubeConfig;
import cube.service.common.model.CubeError;

/**
 * The host app's part, and no more: configure the engine (its licence server is the server
 * stand-in's, on this machine), start it, look at its services, stop it. Robolectric is the Android host. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        // The server starts first because its licence URL is needed for the config; it is stopped
        // only after the engine has shut down.
        CubeServerStub server = CubeServerStub.start(0, 0, 0);
        CubeConfig config = new CubeConfig();
        config.setAppId("example-app");
        config.setAppKey("example-key");
        config.setLicenseServer(server.getLicenseUrl());

        CubeEngine engine = CubeEngine.getInstance();
        engine.setCubeConfig(config);
        engine.addCubeEngineListener(new CubeEngineListener() {
            @Override
            public void onStarted() {
                System.out.println("onStarted");
            }

            @Override
            public void onStateChange(CubeState state) {
                System.out.println("onStateChange " + state);
            }

            @Override
            public void onStopped() {
                System.out.println("onStopped");
            }

            @Override
            public void onFailed(CubeError error) {
                System.out.println("onFailed " + error);
            }
        });

        // The value startup returns is only printed and the run goes on whatever it is; a failure
        // shows up only through the onFailed line.
        System.out.println("startup: " + engine.startup(RuntimeEnvironment.getApplication()));
        ShadowLooper.idleMainLooper();

        // Each getter is read after startup has been idled through, and the loop below prints the
        // runtime class of each result to show which implementation backs each service.
        Object[] services = {engine.getUserService(), engine.getCallService(), engine.getGroupService(),
                engine.getMediaService(), engine.getDeviceService(), engine.getMessageService(),
                engine.getContactService(), engine.getSettingService(), engine.getConferenceService(),
                engine.getWhiteboardService(), engine.getFileManagerService(),
                engine.getLiveChannelService(), engine.getInstructionService(),
                engine.getShareDesktopService(), engine.getRecentSessionService()};
        for (Object service : services) {
            System.out.println("service " + service.getClass().getName());
        }

        // Shutdown comes before the server stops, and the looper is idled again so that anything
        // shutdown posts to the main looper, such as onStopped, runs inside the test.
        engine.shutdown();
        ShadowLooper.idleMainLooper();
        server.stop();
    }
}
