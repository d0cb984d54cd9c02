/*
 * Covers the checks file messages make: a missing local file and one just over the size limit fail
 * before any upload progress, an attachment url the storage cannot serve fails during download
 * after accept, and a negative serial number is refused outright. bob joins as a peer before alice
 * logs in, and his pushes reach alice's MessageListener, which records into FileMessageJobsTest's
 * Events. tearDown closes bob before stopping the harness.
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import cube.SdkHarness;
import cube.service.CubeEngine;
import cube.service.common.model.CubeErrorCode;
import cube.service.message.FileMessageStatus;
import cube.service.message.MessageService;
import cube.service.message.model.FileMessage;

/**
 * What file messages check before and while they move their attachment: a file that is not there,
 * one over the 100 MB limit, an attachment the storage no longer holds, a serial number that
 * names no message.
 */
@RunWith(RobolectricTestRunner.class)
public class FileMessageErrorsTest {

    private SdkHarness sdk;

    private SdkHarness.Peer bob;

    private final FileMessageJobsTest.Events events = new FileMessageJobsTest.Events();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        // bob connects as his own peer so he can push messages to alice.
        bob = sdk.peer("bob", "Bob", "bob-token");
        sdk.login("alice", "Alice", "alice-token");
        messages().addMessageListener(events);
    }

    @After
    public void tearDown() {
        // bob stays null if setUp failed before the peer was made.
        if (bob != null) {
            bob.close();
        }
        sdk.stop();
    }

    private static MessageService messages() {
        return CubeEngine.getInstance().getMessageService();
    }

    @Test
    public void aMissingFileIsAContentError() {
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.pdf");
        // The file was never written, so it does not exist when the message is sent.
        messages().sendMessage(new FileMessage(gone, "bob", "alice"));

        SdkHarness.await("failed", () -> events.has("failed"));
        assertEquals(CubeErrorCode.ContentError.code, events.error.code);
        // No uploading callback came, so the failure happened before any transfer began.
        assertFalse(events.has("uploading"));
    }

    @Test
    public void aFileOverTheLimitIsOutOfLimit() throws Exception {
        File big = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.iso");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 104857600 bytes is 100 × 1024 × 1024; one byte more puts the file just over the
            // limit, and setLength grows it without writing data.
            f.setLength(104857600 + 1);
        }
        messages().sendMessage(new FileMessage(big, "bob", "alice"));

        SdkHarness.await("failed", () -> events.has("failed"));
        assertEquals(CubeErrorCode.OutOfLimit.code, events.error.code);
        assertFalse(events.has("uploading"));
    }

    @Test
    public void anAttachmentTheStorageNoLongerHoldsFailsToDownload() throws Exception {
        // The url points at the harness's own HTTP port with an id it does not hold.
        JSONObject message = new JSONObject().put("type", "file")
                .put("to", new JSONObject().put("name", "alice"))
                .put("file", new JSONObject().put("name", "lost.pdf").put("size", 1000)
                        .put("url", "https://127.0.0.1:" + sdk.server.getHttpPort() + "/v3/file/data/none"));
        bob.send("MessageService", "push", new JSONObject().put("message", message));
        SdkHarness.await("received", () -> events.has("received"));
        FileMessage received = (FileMessage) events.last("received");

        // Accept returns true because the download starts; its failure is reported later through
        // the listener.
        assertTrue(messages().acceptMessage(received.getSerialNumber(), null));
        // Filtered by serial number so only this message's failure ends the wait.
        SdkHarness.await("failed", () -> events.has("failed", received));
        assertEquals(FileMessageStatus.Failed, ((FileMessage) events.last("failed")).getFileStatus());
        assertFalse(events.has("downloadCompleted"));
    }

    @Test
    public void acceptRefusesANegativeSerialNumber() {
        // The refusal is the return value itself; no callback is awaited.
        assertFalse(messages().acceptMessage(-1, null));
    }
}
