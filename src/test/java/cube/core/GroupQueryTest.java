/*
 * Checks GroupService's callback-based queries: listing the user's groups page by page and
 * fetching one group's details. Also checks the errors these queries deliver when the group is
 * unknown, when the token is refused and when the server is down. Groups are first created over
 * the socket, and their ids come from the recorded created events.
 */
package cube.core;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import cube.SdkHarness;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.group.GroupService;
import cube.service.group.GroupType;
import cube.service.group.model.Group;
import cube.service.group.model.GroupConfig;
import cube.service.group.model.QueryGroup;

/**
 * My groups page by page and one group's details over the
 * HTTPS API of the server stand-in (on 443, as the SDK builds https://{host}), and the failures
 * those queries report.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupQueryTest {

    private SdkHarness sdk;
    private GroupService groups;
    private final GroupJobsTest.Recorder recorder = new GroupJobsTest.Recorder();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(true);
        sdk.login("1001", "Alice", "token-1001");
        groups = sdk.engine.getGroupService();
        groups.addGroupListener(recorder);
    }

    @After
    public void tearDown() {
        groups.removeGroupListener(recorder);
        sdk.stop();
    }

    /** The callback's outcome: the value or the error. */
    static final class Result<T> implements CubeCallback<T> {
        /**
         * Holds whichever callback ran, either the data or the CubeError; a success delivering
         * null would look like no answer yet.
         */
        final AtomicReference<Object> outcome = new AtomicReference<>();

        @Override
        public void onSucceed(T data) {
            outcome.set(data);
        }

        @Override
        public void onFailed(CubeError error) {
            outcome.set(error);
        }

        Object await() {
            // Waits until either callback has set a value; the caller casts the result to the type
            // it expects.
            SdkHarness.await("query answer", () -> outcome.get() != null);
            return outcome.get();
        }
    }

    private String create(String name) {
        groups.create(new GroupConfig(GroupType.NORMAL, name));
        return recorder.await("created").group.groupId;
    }

    @Test
    public void queryGroupsByPageAndDetails() {
        create("One");
        create("Two");
        String third = create("Three");

        Result<QueryGroup> page = new Result<>();
        // Page 2 with size 2 over three groups holds only the third group, "Three", while total
        // still counts all 3.
        groups.queryGroups(2, 2, page);
        QueryGroup answer = (QueryGroup) page.await();
        assertEquals(1, answer.data.groups.size());
        assertEquals("Three", answer.data.groups.get(0).displayName);
        assertEquals(3, answer.data.page.total);

        Result<Group> details = new Result<>();
        groups.queryGroupDetails(third, details);
        Group group = (Group) details.await();
        assertEquals(third, group.groupId);
        assertEquals("1001", group.owner);
        // Created without members, so the owner 1001 is the group's only member.
        assertEquals(1, group.members.size());
    }

    @Test
    public void queryFailuresReachTheCallback() {
        Result<Group> unknown = new Result<>();
        groups.queryGroupDetails("no-such-group", unknown);
        // A details query for an unknown group reports code 0 in its CubeError.
        assertEquals(0, ((CubeError) unknown.await()).code);

        // Replaces the stored token, and the next query with it is refused with 401.
        SpUtil.saveCredentials("1001", "Alice", "stale-token");
        Result<QueryGroup> refused = new Result<>();
        groups.queryGroups(1, 10, refused);
        assertEquals(401, ((CubeError) refused.await()).code);

        // With the server stopped, the request cannot complete and also ends with code 0.
        sdk.server.stop();
        Result<Group> unreachable = new Result<>();
        groups.queryGroupDetails("no-such-group", unreachable);
        assertEquals(0, ((CubeError) unreachable.await()).code);
    }
}
