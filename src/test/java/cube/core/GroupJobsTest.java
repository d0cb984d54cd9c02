/*
 * Drives each group operation through the GroupService of logged-in user 1001 and checks both
 * sides: the callback recorded for 1001 and the notify frame that the connected peer 1002
 * receives. The peer also starts operations itself by sending raw GroupService actions as JSON,
 * which covers how the SDK handles events the server pushes. Recorder, which the other group tests
 * share, keeps the latest event for each callback name, and await removes it. Tests therefore wait
 * for events one by one, in the order their steps produce them.
 */
package cube.core;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cube.SdkHarness;
import cube.service.common.model.CubeError;
import cube.service.group.GroupListener;
import cube.service.group.GroupService;
import cube.service.group.GroupType;
import cube.service.group.model.Group;
import cube.service.group.model.GroupConfig;
import cube.service.user.model.User;

/**
 * The group jobs: each through GroupService as the engine joins it, against the
 * server stand-in, with a second party as a peer where the job concerns one.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /** What a GroupListener callback got: the group, the user/from argument, and the third one. */
    static final class Event {
        final Group group;
        final User user;
        /**
         * Holds the CubeError for onGroupFailed, the List<User> for the member, master and invite
         * callbacks, or the single User for the apply, reject and join callbacks; it is null for
         * the plain group callbacks.
         */
        final Object third;

        Event(Group group, User user, Object third) {
            this.group = group;
            this.user = user;
            this.third = third;
        }

        @SuppressWarnings("unchecked")
        String ids() {
            StringBuilder sb = new StringBuilder();
            for (User u : (List<User>) third) {
                // The comma goes in only once sb already holds an id, so the string has no leading
                // separator.
                sb.append(sb.length() > 0 ? "," : "").append(u.cubeId);
            }
            return sb.toString();
        }
    }

    /** Keeps the last call of each GroupListener callback by name. */
    static final class Recorder implements GroupListener {
        /**
         * A concurrent map, because callbacks and the polling test thread can touch it at the same
         * time.
         */
        final Map<String, Event> events = new ConcurrentHashMap<>();

        private void put(String name, Group group, User user, Object third) {
            // A second call of the same callback before it is awaited replaces the first, so only
            // the latest event of each name survives.
            events.put(name, new Event(group, user, third));
        }

        Event await(String name) {
            // Once SdkHarness.await has seen the key, remove takes the event out, so the next
            // await for the same name waits for a new call instead of returning this one again.
            SdkHarness.await(name, () -> events.containsKey(name));
            return events.remove(name);
        }

        @Override public void onGroupCreated(Group g, User u) { put("created", g, u, null); }
        @Override public void onGroupDestroyed(Group g, User u) { put("destroyed", g, u, null); }
        @Override public void onGroupQuited(Group g, User u) { put("quited", g, u, null); }
        @Override public void onGroupUpdated(Group g, User u) { put("updated", g, u, null); }
        @Override public void onMemberAdded(Group g, User u, List<User> l) { put("memberAdded", g, u, l); }
        @Override public void onMemberRemoved(Group g, User u, List<User> l) { put("memberRemoved", g, u, l); }
        @Override public void onMasterAdded(Group g, User u, List<User> l) { put("masterAdded", g, u, l); }
        @Override public void onMasterRemoved(Group g, User u, List<User> l) { put("masterRemoved", g, u, l); }
        @Override public void onGroupApplied(Group g, User u, User r) { put("applied", g, u, r); }
        @Override public void onGroupApplyJoined(Group g, User u, User r) { put("applyJoined", g, u, r); }
        @Override public void onGroupRejectApplied(Group g, User u, User r) { put("rejectApplied", g, u, r); }
        @Override public void onGroupInvited(Group g, User u, List<User> l) { put("invited", g, u, l); }
        @Override public void onGroupRejectInvited(Group g, User u, User r) { put("rejectInvited", g, u, r); }
        @Override public void onGroupInviteJoined(Group g, User u, User r) { put("inviteJoined", g, u, r); }
        /**
         * Failures carry no user, so the error is stored in the third slot and user stays null.
         */
        @Override public void onGroupFailed(Group g, CubeError e) { put("failed", g, null, e); }
    }

    private SdkHarness sdk;
    private SdkHarness.Peer peer;
    private GroupService groups;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        start(false);
    }

    /**
     * Logs in 1001 before connecting peer 1002, and only then registers the recorder on the
     * engine's group service.
     */
    void start(boolean apiOn443) throws Exception {
        sdk = SdkHarness.start(apiOn443);
        sdk.login("1001", "Alice", "token-1001");
        peer = sdk.peer("1002", "Bob", "token-1002");
        groups = sdk.engine.getGroupService();
        groups.addGroupListener(recorder);
    }

    @After
    public void tearDown() {
        // Tears down in the reverse order of start: listener, then peer connection, then harness.
        groups.removeGroupListener(recorder);
        peer.close();
        sdk.stop();
    }

    /** Creates a group through the SDK with the peer as a member; returns its id. */
    private String createGroup(String name, List<String> members) {
        GroupConfig config = new GroupConfig(GroupType.NORMAL, name);
        // A null list leaves the creator as the only member, which the member-count checks in
        // addAndRemoveMembersAndMasters rely on.
        config.members = members;
        groups.create(config);
        // Taking the created event out means a later await for "created" only sees a group made
        // after this one.
        return recorder.await("created").group.groupId;
    }

    /** The peer creates a group, the SDK user among the invites; returns its id. */
    private String peerGroupInviting(String cubeId) throws Exception {
        // The SDK user is put under invites, not members, so it stays outside the group until it
        // accepts or rejects.
        JSONObject config = new JSONObject().put("displayName", "Bob's").put("type", "normal")
                .put("invites", new JSONArray(Collections.singletonList(cubeId)));
        peer.send("GroupService", "create-group", new JSONObject().put("group", config));
        // The invited SDK user also gets onGroupCreated, which is how its side learns the new
        // group's id.
        return recorder.await("created").group.groupId;
    }

    @Test
    public void createGroupReachesCreatorAndMembers() throws Exception {
        GroupConfig config = new GroupConfig(GroupType.NORMAL, "Team");
        config.members = Collections.singletonList("1002");
        groups.create(config);

        Event created = recorder.await("created");
        assertEquals("Team", created.group.displayName);
        assertEquals("1001", created.user.cubeId);
        assertEquals(GroupType.NORMAL, created.group.type);
        // Peer 1002, listed as a member, gets a create notify whose groupId matches the id the
        // creator saw.
        JSONObject notify = peer.await("GroupService", "create-group-notify");
        assertEquals(created.group.groupId, notify.getJSONObject("group").getString("groupId"));
    }

    @Test
    public void destroyAndQuitGroup() throws Exception {
        String mine = createGroup("Mine", Collections.singletonList("1002"));
        groups.destroy(mine);
        Event destroyed = recorder.await("destroyed");
        assertEquals(mine, destroyed.group.groupId);
        assertEquals("1001", destroyed.user.cubeId);
        assertEquals(mine, peer.await("GroupService", "destroy-group-notify").getJSONObject("group").getString("groupId"));

        // Here the peer creates the group with 1001 as a member, so 1001 can quit a group it does
        // not own.
        JSONObject config = new JSONObject().put("displayName", "Bob's").put("type", "normal")
                .put("members", new JSONArray(Collections.singletonList("1001")));
        peer.send("GroupService", "create-group", new JSONObject().put("group", config));
        String bobs = recorder.await("created").group.groupId;
        groups.quit(bobs);
        Event quited = recorder.await("quited");
        assertEquals(bobs, quited.group.groupId);
        assertEquals("1001", quited.user.cubeId);
        // The quit notify names the member who left under from.
        assertEquals("1001", peer.await("GroupService", "quit-group-notify").getJSONObject("from").getString("cubeId"));
    }

    @Test
    public void addAndRemoveMembersAndMasters() {
        // Starts with the creator alone, so the member count goes from 1 to 2 and back to 1 below.
        String id = createGroup("Team", null);
        List<String> bob = Collections.singletonList("1002");

        groups.addMembers(id, bob);
        Event added = recorder.await("memberAdded");
        assertEquals("1001", added.user.cubeId);
        assertEquals("1002", added.ids());
        // The group in the callback already includes the addition: creator 1001 plus 1002.
        assertEquals(2, added.group.members.size());
        peer.await("GroupService", "add-group-member-notify");

        // 1002 is a member by now, so it can be made a master and dropped as one before it is
        // removed as a member.
        groups.addMaster(id, bob);
        assertEquals("1002", recorder.await("masterAdded").ids());
        groups.removeMaster(id, bob);
        assertEquals("1002", recorder.await("masterRemoved").ids());
        groups.removeMembers(id, bob);
        Event removed = recorder.await("memberRemoved");
        assertEquals("1002", removed.ids());
        assertEquals(1, removed.group.members.size());
    }

    @Test
    public void inviteAndAnswerInvitations() throws Exception {
        String mine = createGroup("Team", null);
        groups.inviteMembers(mine, Collections.singletonList("1002"));
        Event invited = recorder.await("invited");
        assertEquals("1001", invited.user.cubeId);
        assertEquals("1002", invited.ids());
        assertEquals(mine, peer.await("GroupService", "invite-group-member-notify").getJSONObject("group").getString("groupId"));

        // Each answer uses a new group from the peer, so the accept and the reject apply to
        // separate invitations.
        String first = peerGroupInviting("1001");
        groups.acceptInvite(first, "1002");
        Event joined = recorder.await("inviteJoined");
        assertEquals(first, joined.group.groupId);
        assertEquals("1001", joined.user.cubeId);
        // After accepting, the group holds its creator 1002 and the new member 1001.
        assertEquals(2, joined.group.members.size());
        assertEquals("1001", peer.await("GroupService", "accept-group-invite-notify").getJSONObject("from").getString("cubeId"));

        String second = peerGroupInviting("1001");
        groups.rejectInvite(second, "1002");
        Event rejected = recorder.await("rejectInvited");
        assertEquals(second, rejected.group.groupId);
        assertEquals("1002", ((User) rejected.third).cubeId);
        // The rejected invitation is removed from the group's invite list, which leaves it empty.
        assertEquals(0, rejected.group.invites.size());
    }

    @Test
    public void applyAndAnswerApplications() throws Exception {
        // 1001 is neither member nor invitee of this open group and gets no created event, so its
        // id is read from the peer's own create-group-ack.
        JSONObject config = new JSONObject().put("displayName", "Open").put("type", "normal").put("isOpen", true);
        peer.send("GroupService", "create-group", new JSONObject().put("group", config));
        String open = peer.await("GroupService", "create-group-ack").getJSONObject("group").getString("groupId");
        groups.applyJoin(open);
        Event applied = recorder.await("applied");
        assertEquals("1001", applied.user.cubeId);
        assertEquals("1002", ((User) applied.third).cubeId);
        assertEquals("1001", peer.await("GroupService", "apply-join-group-notify").getJSONObject("from").getString("cubeId"));

        String first = createGroup("First", null);
        // The roles swap: the peer applies to 1001's group, and the applicant 1002 shows up as the
        // event's user.
        peer.send("GroupService", "apply-join-group", new JSONObject().put("groupId", first));
        assertEquals("1002", recorder.await("applied").user.cubeId);
        groups.acceptApply(first, "1002");
        Event joined = recorder.await("applyJoined");
        assertEquals("1002", ((User) joined.third).cubeId);
        assertEquals(2, joined.group.members.size());

        String second = createGroup("Second", null);
        peer.send("GroupService", "apply-join-group", new JSONObject().put("groupId", second));
        // Taken out so this application's event is not left behind for a later await.
        recorder.await("applied");
        groups.rejectApply(second, "1002");
        Event rejected = recorder.await("rejectApplied");
        assertEquals(second, rejected.group.groupId);
        assertEquals("1002", ((User) rejected.third).cubeId);
        // The rejection leaves the creator as the only member.
        assertEquals(1, rejected.group.members.size());
    }

    @Test
    public void updateGroupInfo() throws Exception {
        String id = createGroup("Team", Collections.singletonList("1002"));
        // A new Group carrying only the existing id and the new display name is enough to rename
        // the group.
        Group group = new Group(GroupType.NORMAL, "Renamed");
        group.groupId = id;
        groups.update(group);
        Event updated = recorder.await("updated");
        assertEquals("Renamed", updated.group.displayName);
        assertEquals("1001", updated.user.cubeId);
        // The peer, a member, sees the new name in its update notify.
        assertEquals("Renamed", peer.await("GroupService", "update-group-notify").getJSONObject("group").getString("displayName"));
    }
}
