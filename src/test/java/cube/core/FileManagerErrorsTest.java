/*
 * Checks that the cloud file service reports refused requests through onFileManagerFailed, both
 * the ones it rejects itself and the ones the harness's server turns down. Each test logs in as
 * alice, registers the Events recorder borrowed from FileManagerJobsTest, fires several failing
 * calls back to back and then waits until that many failures are recorded. Because the recorder
 * keeps only the newest error, the code and text checks apply to the last call made. tearDown
 * removes the listener before stopping the harness.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import cube.SdkHarness;
import cube.service.file.model.FileInfo;

/**
 * Cloud files: the refusals the file jobs rest on. Requests the SDK checks fail
 * before anything is sent; files the stand-in doesn't hold are refused by it; both reach
 * onFileManagerFailed.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerErrorsTest {

    private SdkHarness sdk;

    private final FileManagerJobsTest.Events events = new FileManagerJobsTest.Events();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        sdk.login("alice", "Alice", "alice-token");
        FileManagerJobsTest.files().addFileManagerListener(events);
    }

    @After
    public void tearDown() {
        FileManagerJobsTest.files().removeFileManagerListener(events);
        sdk.stop();
    }

    private void awaitFailures(int n) {
        // Compares with == so the wait ends only at exactly n recorded failures, not at some count
        // above it.
        SdkHarness.await(n + " failures", () -> events.count("failed") == n);
    }

    @Test
    public void incompleteRequestsFailBeforeSending() {
        FileInfo noUrl = new FileInfo();
        noUrl.name = "a.txt";
        noUrl.path = "/tmp";
        FileInfo missing = FileManagerJobsTest.toUpload(new File("/nonexistent/b.txt"), 1);

        // Each of the five calls lacks something: no parent and an empty name, an empty id list, a
        // local file that does not exist, a FileInfo with nothing set, and a download with no url.
        FileManagerJobsTest.files().mkDir(null, "");
        FileManagerJobsTest.files().deleteFile(Collections.emptyList());
        FileManagerJobsTest.files().upload(missing, null);
        FileManagerJobsTest.files().cancelUpload(new FileInfo());
        FileManagerJobsTest.files().download(noUrl);
        awaitFailures(5);

        // The newest error comes from the download and carries code 0, not a server status such as
        // the 404 seen below.
        assertEquals(0, events.error.code);
        // The upload of the missing file never had a fileId filled in.
        assertNull(missing.fileId);
    }

    @Test
    public void filesTheServerDoesNotHoldAreRefused() throws Exception {
        // Every id or folder named here was never created, so all five requests go out and come
        // back refused.
        FileManagerJobsTest.files().rename("no-such-file", "x");
        FileManagerJobsTest.files().deleteFile(Collections.singletonList("no-such-file"));
        FileManagerJobsTest.files().move(Collections.singletonList("no-such-file"), null);
        FileManagerJobsTest.files().copy(Collections.singletonList("no-such-file"), null);
        FileManagerJobsTest.files().upload(FileManagerJobsTest.toUpload(
                FileManagerJobsTest.localFile("c.txt", 100), 2), "no-such-folder");
        awaitFailures(5);
        assertEquals(404, events.error.code);
        assertTrue(events.error.desc, events.error.desc.contains("no-such-"));
        // Exactly five recorded names means nothing but the five failures reached the listener.
        assertEquals(5, events.names.size());
    }

    @Test
    public void downloadOfAFileTheServerDoesNotHoldFails() {
        FileInfo cloud = new FileInfo();
        cloud.fileId = "no-such-file";
        // Points at the harness's own HTTP port with an id it never stored, so the data request
        // itself is answered with 404.
        cloud.url = "https://127.0.0.1:" + sdk.server.getHttpPort() + "/v3/file/data/no-such-file";
        FileInfo info = FileManagerJobsTest.toDownload(cloud, "x.bin");
        FileManagerJobsTest.files().download(info);
        awaitFailures(1);
        assertTrue(events.error.desc, events.error.desc.contains("404"));
        assertEquals(info, events.last("failed").get(0));
        // info.path is the downloads folder, and it is left empty: no partial file remains after
        // the failure.
        assertEquals(0, new File(info.path).list().length);
    }
}
