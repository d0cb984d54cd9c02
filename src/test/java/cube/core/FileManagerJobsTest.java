/*
 * Drives the cloud file service through folder making, renaming, moving, copying and deleting,
 * listing and searching, and uploads and downloads paused, resumed or canceled partway. Results of
 * most calls arrive only as listener callbacks, so every test waits on the Events recorder, which
 * logs each callback's name, files and byte counts at matching indexes of three lists. Pause and
 * cancel are requested from inside the first progress callback by a one-shot hook, so they land
 * while bytes are still moving. The static helpers and Events are reused by FileManagerErrorsTest,
 * and each test needs setUp's login and listener first.
 */
package cube.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import cube.SdkHarness;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.file.FileManagerListener;
import cube.service.file.FileManagerService;
import cube.service.file.model.FileInfo;

/**
 * Cloud files: the folder tree, listing and look-ups, uploads and downloads
 * with pause, resume and cancel, all against the file and storage stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerJobsTest {

    private SdkHarness sdk;

    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        sdk.login("alice", "Alice", "alice-token");
        files().addFileManagerListener(events);
    }

    @After
    public void tearDown() {
        files().removeFileManagerListener(events);
        sdk.stop();
    }

    static FileManagerService files() {
        // Fetched from the engine singleton on every call rather than held in a field.
        return CubeEngine.getInstance().getFileManagerService();
    }

    static File localFile(String name, int size) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the content depend only on the size, so reruns write
        // the same bytes and two files of equal size match.
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /** Makes a folder through the service and returns what onFileAdded got. */
    static FileInfo mkDir(Events events, String parentId, String name) {
        // Counting first means a folder added earlier cannot end the wait; the newest added entry
        // holds the new folder at index 0 and its parent at index 1.
        int before = events.count("added");
        files().mkDir(parentId, name);
        SdkHarness.await("added " + name, () -> events.count("added") > before);
        return events.last("added").get(0);
    }

    /**
     * Turns a callback query into a return value: the callback stores either the result or the
     * error, the wait ends once one is set, and a stored error fails the test. A success that
     * delivers null never ends the wait.
     */
    static <T> T call(java.util.function.Consumer<CubeCallback<T>> op) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<CubeError> error = new AtomicReference<>();
        op.accept(new CubeCallback<T>() {
            @Override
            public void onSucceed(T t) {
                result.set(t);
            }

            @Override
            public void onFailed(CubeError e) {
                error.set(e);
            }
        });
        SdkHarness.await("callback", () -> result.get() != null || error.get() != null);
        assertNull(error.get());
        return result.get();
    }

    @Test
    public void folderTreeMakeRenameMoveCopyDelete() {
        FileInfo docs = mkDir(events, null, "docs");
        FileInfo drafts = mkDir(events, docs.fileId, "drafts");
        assertEquals("drafts", drafts.name);
        assertEquals(docs.fileId, drafts.parentId);

        files().rename(drafts.fileId, "notes");
        SdkHarness.await("renamed", () -> events.has("renamed"));
        // Renamed entries hold the old and new FileInfo, so index 1 carries the new name.
        assertEquals("notes", events.last("renamed").get(1).name);

        FileInfo archive = mkDir(events, null, "archive");
        files().move(Collections.singletonList(drafts.fileId), archive.fileId);
        SdkHarness.await("moved", () -> events.has("moved"));
        assertEquals(archive.fileId, events.last("moved").get(0).parentId);

        files().copy(Collections.singletonList(archive.fileId), docs.fileId);
        // The test expects a copy to be reported through onFileMoved as well, so it waits for the
        // second moved entry and reads the new archive copy from it.
        SdkHarness.await("copied", () -> events.count("moved") == 2);
        FileInfo copy = events.last("moved").get(0);
        assertEquals("archive", copy.name);
        assertEquals(docs.fileId, copy.parentId);

        files().deleteFile(Collections.singletonList(docs.fileId));
        SdkHarness.await("deleted", () -> events.has("deleted"));
        assertEquals(docs.fileId, events.last("deleted").get(0).fileId);
        // Only one notes folder should remain: the copy under docs went with docs, and the
        // original sits in archive.
        List<FileInfo> left = call(cb -> files().queryByName("notes", cb));
        assertEquals(1, left.size());
        assertEquals(archive.fileId, left.get(0).parentId);
    }

    @Test
    public void listSearchAndLookUpById() {
        FileInfo photos = mkDir(events, null, "Photos");
        FileInfo summer = mkDir(events, photos.fileId, "summer-2020");
        FileInfo winter = mkDir(events, photos.fileId, "winter-2020");
        mkDir(events, null, "Summer plans");

        List<FileInfo> listed = call(cb -> files().list(photos.fileId, cb));
        // Only direct children of Photos are listed, so the root-level Summer plans is absent.
        assertEquals(Arrays.asList("summer-2020", "winter-2020"), names(listed));

        List<FileInfo> found = call(cb -> files().queryByName("summer", cb));
        // The query summer is expected to match both summer-2020 and Summer plans, so matching
        // ignores case and finds names containing the text.
        assertEquals(Arrays.asList("summer-2020", "Summer plans"), names(found));

        List<FileInfo> byId = call(cb -> files().queryById(Arrays.asList(winter.fileId, summer.fileId), cb));
        // Results come back in the order the ids were asked for, winter before summer.
        assertEquals(Arrays.asList("winter-2020", "summer-2020"), names(byId));
    }

    /** A FileInfo as an app fills it in to upload a local file. */
    static FileInfo toUpload(File local, long sn) {
        FileInfo info = new FileInfo();
        info.name = local.getName();
        info.path = local.getPath();
        // The serial number becomes a prefix of the stored name: sn 7 with talk.mp4 yields
        // 7_talk.mp4, as checked below.
        info.sn = sn;
        return info;
    }

    @Test
    public void uploadWithProgressPauseResume() throws Exception {
        // 16 << 20 is 16,777,216 bytes, large enough that the pause requested on the first
        // progress report comes before the end.
        File local = localFile("talk.mp4", 16 << 20);
        FileInfo info = toUpload(local, 7);
        events.onUploading = () -> files().pauseUpload(info, null);
        files().upload(info, null);
        // Also stops on uploaded so a transfer that outran the pause does not wait out the
        // deadline; it fails at the next lines because no paused entry exists.
        spin("paused", () -> events.has("paused") || events.has("uploaded"));
        // Index 0 of the counts is the processed byte count, here how much the server held at the
        // pause.
        long kept = events.lastCounts("paused")[0];
        assertTrue("the stand-in kept part of the file: " + kept, kept > 0 && kept < local.length());

        files().resumeUpload(info, null);
        SdkHarness.await("uploaded", () -> events.has("uploaded") || events.has("failed"));
        // The resume is expected to restart from exactly the byte count kept at the pause.
        assertEquals(kept, events.lastCounts("resumed")[0]);
        assertTrue(events.count("uploading") > 1);
        FileInfo done = events.last("uploaded").get(0);
        assertEquals("7_talk.mp4", done.name);
        assertEquals(local.length(), done.size);
        assertEquals(FileHashUtil.computeMd5(local), done.md5);
        assertTrue(done.url.endsWith("/v3/file/data/" + done.fileId));
    }

    @Test
    public void uploadPausedThenCanceled() throws Exception {
        FileInfo info = toUpload(localFile("slides.pdf", 16 << 20), 8);
        events.onUploading = () -> files().pauseUpload(info, null);
        files().upload(info, null);
        spin("paused", () -> events.has("paused") || events.has("uploaded"));

        files().cancelUpload(info);
        SdkHarness.await("canceled", () -> events.has("canceled"));
        assertEquals(info.fileId, events.last("canceled").get(0).fileId);
        // With a null callback the refusal comes through onFileManagerFailed, and 404 shows the
        // canceled upload's id no longer exists.
        files().queryById(Collections.singletonList(info.fileId), null);
        SdkHarness.await("failed", () -> events.has("failed"));
        assertEquals(404, events.error.code);
    }

    /** Uploads a local file of that size and returns what onFileUploadCompleted got. */
    static FileInfo uploaded(Events events, File local) {
        // Every file uploaded through this helper gets sn 1.
        files().upload(toUpload(local, 1), null);
        // Waits with has, not a count, so a second upload in the same test would return at once
        // with the earlier result.
        SdkHarness.await("uploaded", () -> events.has("uploaded"));
        return events.last("uploaded").get(0);
    }

    /** A FileInfo as an app fills it in to download a cloud file into a folder. */
    static FileInfo toDownload(FileInfo cloud, String name) {
        FileInfo info = new FileInfo();
        info.fileId = cloud.fileId;
        info.url = cloud.url;
        info.name = name;
        // path names the target folder and name the file within it; the completed callback's
        // FileInfo then points at the file itself, as the download test reads it.
        info.path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads").getPath();
        return info;
    }

    @Test
    public void downloadWithProgressPauseResume() throws Exception {
        File local = localFile("photo.jpg", 1 << 20);
        FileInfo cloud = uploaded(events, local);

        FileInfo info = toDownload(cloud, "photo-copy.jpg");
        // The hook pauses from the first progress report of the download.
        events.onDownloading = () -> files().pauseDownload(info);
        files().download(info);
        // spin keeps moving the looper clock, so progress reports flow while the download runs.
        spin("paused", () -> events.has("paused") || events.has("downloaded"));
        long part = events.lastCounts("paused")[0];
        assertTrue("paused part way: " + part, part > 0 && part < local.length());

        files().resumeDownload(info);
        spin("downloaded", () -> events.has("downloaded") || events.has("failed"));
        File copy = new File(events.last("downloaded").get(0).path);
        assertEquals("photo-copy.jpg", copy.getName());
        // Identical bytes show the part before the pause and the resumed rest join into the full
        // file.
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void downloadCanceled() throws Exception {
        FileInfo cloud = uploaded(events, localFile("song.mp3", 1 << 20));

        FileInfo info = toDownload(cloud, "song-copy.mp3");
        events.onDownloading = () -> files().cancelDownload(info);
        files().download(info);
        spin("canceled", () -> events.has("canceled") || events.has("downloaded"));
        // The canceled callback's FileInfo still carries the url the download was made from.
        assertEquals(info.url, events.last("canceled").get(0).url);
        // No partial file is left in the downloads folder after the cancel.
        assertEquals(0, new File(info.path).list().length);
    }

    /**
     * Like SdkHarness.await without the pause between rounds, so callbacks run as they come; each
     * round moves the main looper's clock on by 200 ms, the transfers' progress interval, so
     * progress is reported while bytes flow.
     */
    static void spin(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Each round moves the main looper clock by 200 ms and runs what became due.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            try {
                // The short sleep gives the transfer threads time to run between rounds.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    static List<String> names(List<FileInfo> list) {
        List<String> names = new java.util.ArrayList<>();
        for (FileInfo f : list) {
            names.add(f.name);
        }
        return names;
    }

    /** Records each callback with the files it carried (a null parent is kept as null). */
    static final class Events implements FileManagerListener {
        /**
         * The three lists are parallel: entry i of names, args and counts all describe the same
         * callback.
         */
        final List<String> names = new CopyOnWriteArrayList<>();
        final List<List<FileInfo>> args = new CopyOnWriteArrayList<>();
        final List<long[]> counts = new CopyOnWriteArrayList<>();
        /**
         * Holds only the newest error; earlier ones are overwritten.
         */
        volatile CubeError error;
        /**
         * One-shot hooks, volatile so a value set by the test is seen by whichever thread delivers
         * the callbacks.
         */
        volatile Runnable onUploading;
        volatile Runnable onDownloading;

        boolean has(String name) {
            return names.contains(name);
        }

        int count(String name) {
            return Collections.frequency(names, name);
        }

        List<FileInfo> last(String name) {
            // Throws if the name was never recorded, since lastIndexOf then gives -1.
            return args.get(names.lastIndexOf(name));
        }

        long[] lastCounts(String name) {
            return counts.get(names.lastIndexOf(name));
        }

        /**
         * The name is appended last, so once a reader finds it by lastIndexOf the args and counts
         * at that index are already there.
         */
        private void add(String name, List<FileInfo> files, long done, long total) {
            counts.add(new long[]{done, total});
            args.add(files);
            names.add(name);
        }

        @Override
        public void onFileAdded(FileInfo fileInfo, FileInfo parent) {
            // Arrays.asList keeps a null parent as a null second item.
            add("added", Arrays.asList(fileInfo, parent), 0, 0);
        }

        @Override
        public void onFileDeleted(List<FileInfo> fileInfos, FileInfo parent) {
            // Only the deleted files are kept; the parent argument is dropped.
            add("deleted", fileInfos, 0, 0);
        }

        @Override
        public void onFileRenamed(FileInfo oldFileInfo, FileInfo newFileInfo) {
            add("renamed", Arrays.asList(oldFileInfo, newFileInfo), 0, 0);
        }

        @Override
        public void onFileMoved(List<FileInfo> fileInfos, FileInfo parent) {
            add("moved", fileInfos, 0, 0);
        }

        @Override
        public void onFileUploading(FileInfo fileInfo, long processed, long length) {
            add("uploading", Collections.singletonList(fileInfo), processed, length);
            // Reading and clearing before running makes the hook run only once, on the first
            // progress report after it is set.
            Runnable r = onUploading;
            onUploading = null;
            if (r != null) {
                r.run();
            }
        }

        @Override
        public void onFilePaused(FileInfo fileInfo, long processed, long length) {
            add("paused", Collections.singletonList(fileInfo), processed, length);
        }

        @Override
        public void onFileResumed(FileInfo fileInfo, long processed, long length) {
            add("resumed", Collections.singletonList(fileInfo), processed, length);
        }

        @Override
        public void onFileUploadCompleted(FileInfo fileInfo) {
            add("uploaded", Collections.singletonList(fileInfo), 0, 0);
        }

        @Override
        public void onFileDownloading(FileInfo fileInfo, long processed, long length) {
            add("downloading", Collections.singletonList(fileInfo), processed, length);
            Runnable r = onDownloading;
            onDownloading = null;
            if (r != null) {
                r.run();
            }
        }

        @Override
        public void onFileDownloadCompleted(FileInfo fileInfo) {
            add("downloaded", Collections.singletonList(fileInfo), 0, 0);
        }

        @Override
        public void onFileCanceled(FileInfo fileInfo) {
            add("canceled", Collections.singletonList(fileInfo), 0, 0);
        }

        @Override
        public void onFileManagerFailed(FileInfo fileInfo, CubeError error) {
            // The error is stored before the entry is added, so a wait that sees failed finds the
            // error already set.
            this.error = error;
            add("failed", Collections.singletonList(fileInfo), 0, 0);
        }
    }
}
