/*
 * Checks that group requests the server refuses end in onGroupFailed instead of a success
 * callback. Each test logs in user 1001 on a fresh harness and registers a GroupJobsTest.Recorder.
 * It then issues one request and waits for the recorded "failed" event, reading the CubeError from
 * that event's third slot.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cube.SdkHarness;
import cube.service.common.model.CubeError;
import cube.service.group.GroupService;
import cube.service.group.GroupType;
import cube.service.group.model.GroupConfig;

/**
 * Group requests the server stand-in refuses: a non-200 ack reaches onGroupFailed with the
 * stand-in's code and desc.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupFailureTest {

    private SdkHarness sdk;
    private GroupService groups;
    /**
     * Reuses the group job tests' recorder, so every callback is kept under its name; JUnit builds
     * a new test object per test method, so events never carry over between tests.
     */
    private final GroupJobsTest.Recorder recorder = new GroupJobsTest.Recorder();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        sdk.login("1001", "Alice", "token-1001");
        groups = sdk.engine.getGroupService();
        groups.addGroupListener(recorder);
    }

    @After
    public void tearDown() {
        groups.removeGroupListener(recorder);
        sdk.stop();
    }

    @Test
    public void unknownGroupFails() {
        groups.destroy("no-such-group");
        GroupJobsTest.Event failed = recorder.await("failed");
        CubeError error = (CubeError) failed.third;
        assertEquals(404, error.code);
        assertEquals("No group no-such-group", error.desc);
        // A destroy of an unknown id has no group to report, so onGroupFailed gets a null group.
        assertNull(failed.group);
    }

    @Test
    public void refusedRequestFails() {
        groups.create(new GroupConfig(GroupType.NORMAL, "Mine"));
        String id = recorder.await("created").group.groupId;
        // The group was created with no members besides its creator 1001, and the server refuses
        // this quit with 403.
        groups.quit(id);
        assertEquals(403, ((CubeError) recorder.await("failed").third).code);
        // The refused quit must not also be reported as a successful quit.
        assertFalse(recorder.events.containsKey("quited"));
    }
}
