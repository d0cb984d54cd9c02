/*
 * Checks pinned contacts: setTop goes out over signaling and its answer reaches the contact
 * listener, then queryTopContacts reads the pinned list back. setUp starts the engine, logs in a
 * user whose id carries System.nanoTime(), so runs never share a user, and registers the listener;
 * tearDown stops the engine.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cube.SdkHarness;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.contact.ContactService;
import cube.service.contact.CubeContactListener;
import cube.service.contact.model.CubeContact;

/**
 * Pinned contacts: setTop goes over the signaling connection and its answer
 * reaches onContactTop; queryTopContacts reads the pinned list over HTTPS.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    private SdkHarness sdk;

    private final List<CubeContact> tops = new CopyOnWriteArrayList<>();

    /**
     * A method reference, so every onContactTop call appends the contact to tops.
     */
    private final CubeContactListener listener = tops::add;

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(true);
        sdk.login("alice" + System.nanoTime(), "Alice", "alice-token");
        contacts().addContactListener(listener);
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    private static ContactService contacts() {
        return CubeEngine.getInstance().getContactService();
    }

    @Test
    public void setTopIsAnsweredAndListed() {
        // setTop returns true when the request is sent; the answer arrives later through the
        // listener.
        assertTrue(contacts().setTop("bob", true));
        SdkHarness.await("onContactTop", () -> !tops.isEmpty());
        assertEquals("bob", tops.get(0).getName());
        // getTop is 1 for a pinned contact.
        assertEquals(1, tops.get(0).getTop());

        List<List<CubeContact>> answers = new CopyOnWriteArrayList<>();
        contacts().queryTopContacts(new CubeCallback<List<CubeContact>>() {
            @Override
            public void onSucceed(List<CubeContact> data) {
                answers.add(data);
            }

            @Override
            public void onFailed(CubeError error) {
                throw new AssertionError(error.desc);
            }
        });
        SdkHarness.await("top contacts", () -> !answers.isEmpty());
        // The user is new for this run, so bob is the only pinned contact.
        assertEquals(1, answers.get(0).size());
        assertEquals("bob", answers.get(0).get(0).getName());
    }
}
