/*
 * Registers the device over HTTPS with the test server and checks how DeviceManager reports a
 * success and each kind of failure. The test class is itself the DeviceListener: onRegister and
 * onDeviceFailed append to thread-safe lists, and each test calls register with a base URL and
 * then polls those lists. setUp starts the engine and adds the listener; tearDown stops it.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cube.SdkHarness;
import cube.service.CubeEngine;
import cube.service.common.model.CubeConfig;
import cube.service.common.model.CubeError;
import cube.service.common.model.DeviceInfo;
import cube.service.device.DeviceListener;
import cube.service.device.DeviceService;
import cube.service.device.model.RegisterDevice;

/**
 * Device registration against the stand-in's HTTPS register endpoint, and the
 * failures DeviceManager tells apart.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest implements DeviceListener {

    private SdkHarness sdk;

    /**
     * Each entry holds the DeviceInfo and DeviceUser of one onRegister call, in that order.
     */
    private final List<Object[]> registered = new CopyOnWriteArrayList<>();

    private final List<CubeError> failed = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        devices().addDeviceListener(this);
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    static DeviceService devices() {
        return CubeEngine.getInstance().getDeviceService();
    }

    private String base() {
        // The harness server's HTTP port on the loopback address.
        return "https://127.0.0.1:" + sdk.server.getHttpPort();
    }

    @Test
    public void registerGivesIdAndTokenAndASecondRegisterIsDeviceExist() {
        devices().register(base());
        SdkHarness.await("onRegister", () -> !registered.isEmpty());
        DeviceInfo device = (DeviceInfo) registered.get(0)[0];
        RegisterDevice.DeviceUser user = (RegisterDevice.DeviceUser) registered.get(0)[1];
        assertEquals(CubeEngine.getInstance().getDeviceInfo().getDeviceId(), device.getDeviceId());
        assertEquals(user.cubeId, device.getCubeId());
        assertFalse(user.cubeId.isEmpty());
        // The issued token must be 32 characters long.
        assertEquals(32, user.cubeToken.length());
        assertTrue(user.create > 0);

        // A second register for the same device is refused with 1501 and its description, and
        // onRegister is not called again.
        devices().register(base());
        SdkHarness.await("onDeviceFailed", () -> !failed.isEmpty());
        assertEquals(1501, failed.get(0).code);
        assertEquals("Device already exists", failed.get(0).desc);
        assertEquals(1, registered.size());
    }

    @Test
    public void refusedRegisterPassesTheServersCodeAndDesc() {
        // A config with an empty appId replaces the harness one; the server's 400 and its
        // description must reach onDeviceFailed unchanged.
        CubeConfig noApp = new CubeConfig();
        noApp.setAppId("");
        noApp.setAppKey("test-key");
        noApp.setLicenseServer(sdk.server.getLicenseUrl());
        CubeEngine.getInstance().setCubeConfig(noApp);
        devices().register(base());
        SdkHarness.await("onDeviceFailed", () -> !failed.isEmpty());
        assertEquals(400, failed.get(0).code);
        assertEquals("appId is required", failed.get(0).desc);
    }

    @Test
    public void unreachableRegisterEndpointIsCodeZero() throws Exception {
        int closed;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the request cannot connect; that failure arrives with code 0, since no HTTP status
        // exists.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        devices().register("https://127.0.0.1:" + closed);
        SdkHarness.await("onDeviceFailed", () -> !failed.isEmpty());
        assertEquals(0, failed.get(0).code);
        assertTrue(registered.isEmpty());
    }

    @Override
    public void onRegister(DeviceInfo deviceInfo, RegisterDevice.DeviceUser user) {
        // Keeps both arguments together so a test can read them by index.
        registered.add(new Object[]{deviceInfo, user});
    }

    @Override
    public void onDeviceFailed(CubeError error) {
        failed.add(error);
    }
}
