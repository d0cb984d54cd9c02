/*
 * Runs attachment messages through the harness: alice sends file, image, voice, video and
 * whiteboard clips, and each test reads the push-notify bob's peer got for that serial number. To
 * test receiving, bounce has bob push a message back to alice carrying only its url, which she
 * then accepts and downloads. The Events recorder logs every MessageListener callback with its
 * message at matching indexes, and two one-shot hooks let a test pause or cancel from inside the
 * first progress report. Waiting uses SdkHarness.await, spin, which keeps the main looper running,
 * and pushedTo, which polls the peer's received list.
 */
package cube.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import cube.SdkHarness;
import cube.service.common.model.CubeError;
import cube.service.message.MessageListener;
import cube.service.message.MessageOperate;
import cube.service.message.MessageService;
import cube.service.message.model.FileMessage;
import cube.service.message.model.ImageMessage;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.VideoClipMessage;
import cube.service.message.model.VoiceClipMessage;
import cube.service.message.model.WhiteboardClipMessage;

/**
 * File, image, voice and video messages: the attachment goes to the storage
 * stand-in before the push, and the receiver downloads it from there.
 */
@RunWith(RobolectricTestRunner.class)
public class FileMessageJobsTest {

    private SdkHarness sdk;

    private SdkHarness.Peer bob;

    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        bob = sdk.peer("bob", "Bob", "bob-token");
        sdk.login("alice", "Alice", "alice-token");
        messages().addMessageListener(events);
        // A device up for a while: transfers report progress at most every 200 ms of uptime, and
        // Robolectric's clock starts near 0, which would hold back the first report to the end.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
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
        // Fetched from the engine singleton on every call rather than held in a field.
        return cube.service.CubeEngine.getInstance().getMessageService();
    }

    static File file(String name, int size) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the content depend only on the size, so reruns write
        // the same bytes.
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    @Test
    public void sendFileMessageUploadsThenPushes() throws Exception {
        FileMessage message = new FileMessage(file("report.pdf", 200_000), "bob", "alice");
        messages().sendMessage(message);

        SdkHarness.await("upload completed", () -> events.has("uploadCompleted"));
        assertTrue(events.has("uploading"));
        assertTrue(events.has("sent"));
        // The push bob got carries the url and size alice's message ended up with after its
        // upload.
        JSONObject file = pushedTo(bob, message.getSerialNumber()).getJSONObject("file");
        assertEquals(message.getUrl(), file.getString("url"));
        assertEquals(200_000, file.getLong("size"));
    }

    @Test
    public void sendImageVoiceAndVideoMessagesWithThumbnailUrls() throws Exception {
        ImageMessage image = new ImageMessage(png("photo.png", 640, 480), "bob", "alice");
        VoiceClipMessage voice = new VoiceClipMessage(file("clip.amr", 30_000), "bob", "alice");
        VideoClipMessage video = new VideoClipMessage(file("movie.mp4", 300_000), "bob", "alice");
        // All three are sent back to back; the wait below counts their three completions.
        for (FileMessage m : new FileMessage[] {image, voice, video}) {
            messages().sendMessage(m);
        }

        SdkHarness.await("three uploads", () -> events.count("uploadCompleted") == 3);
        JSONObject imageFile = pushedTo(bob, image.getSerialNumber()).getJSONObject("file");
        // The image's thumbnail url is its upload url plus an imageView2 query, and the video's
        // adds a vFrame query; the voice push is only checked for its type and url.
        assertEquals(image.getUrl() + "?imageView2/0/w/200/h/100", imageFile.getString("thumbUrl"));
        JSONObject videoFile = pushedTo(bob, video.getSerialNumber()).getJSONObject("file");
        assertEquals(video.getUrl() + "?vFrame/jpg/offset/0.01", videoFile.getString("thumbUrl"));
        JSONObject voiceJson = pushedTo(bob, voice.getSerialNumber());
        assertEquals("voice", voiceJson.getString("type"));
        assertEquals(voice.getUrl(), voiceJson.getJSONObject("file").getString("url"));
    }

    @Test
    public void whiteboardClipPacksTheAudioItWasBuiltWith() throws Exception {
        WhiteboardClipMessage clip = new WhiteboardClipMessage(file("lesson.amr", 4_000), "bob", "alice");
        clip.setWhiteboard("{\"pages\":[]}");
        // encode packs the clip into a zip whose file replaces the audio file as getFile.
        clip.encode();

        List<String> names = new java.util.ArrayList<>();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(clip.getFile())) {
            zip.stream().forEach(entry -> names.add(entry.getName()));
        }
        // One entry ends with the audio file's name and another with .wb, so both the audio and
        // the whiteboard data were packed.
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("/lesson.amr")));
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith(".wb")));
    }

    @Test
    public void pauseResumeAndCancelAnUpload() throws Exception {
        // 32 << 20 is 33,554,432 bytes, large enough that the pause requested on the first
        // progress report comes before the end.
        FileMessage paused = new FileMessage(file("talk.mp4", 32 << 20), "bob", "alice");
        events.onFirstUploading = () -> messages().pauseMessage(paused.getSerialNumber());
        messages().sendMessage(paused);
        // Also stops on sent so an upload that outran the pause fails at the assertion, which
        // prints the recorded callbacks.
        spin("paused", () -> events.has("paused", paused) || events.has("sent", paused));
        assertTrue(events.names.toString(), events.has("paused", paused));

        messages().resumeMessage(paused.getSerialNumber());
        SdkHarness.await("resumed upload completed", () -> events.has("uploadCompleted", paused));
        assertTrue(events.has("resumed", paused));
        // The push after the resumed upload carries the message's final url.
        assertEquals(paused.getUrl(), pushedTo(bob, paused.getSerialNumber()).getJSONObject("file").getString("url"));

        FileMessage canceled = new FileMessage(file("other.mp4", 1 << 20), "bob", "alice");
        // The cancel is requested from the first progress report of a 1 MiB upload.
        events.onFirstUploading = () -> messages().cancelMessage(canceled.getSerialNumber());
        messages().sendMessage(canceled);
        SdkHarness.await("canceled", () -> events.has("canceled", canceled));
    }

    @Test
    public void receiveAFileMessageAndDownloadItsAttachmentAndThumbnail() throws Exception {
        File sentFile = file("report.pdf", 300_000);
        FileMessage received = bounce(new FileMessage(sentFile, "bob", "alice"));
        assertTrue(messages().acceptMessage(received.getSerialNumber(), null));
        SdkHarness.await("downloaded", () -> events.has("downloadCompleted", received));
        assertTrue(events.has("downloading", received));
        // The file of the newest completed download, compared byte for byte with what alice sent.
        File got = ((FileMessage) events.last("downloadCompleted")).getFile();
        assertArrayEquals(Files.readAllBytes(sentFile.toPath()), Files.readAllBytes(got.toPath()));

        ImageMessage image = (ImageMessage) bounce(new ImageMessage(png("photo.png", 640, 480), "bob", "alice"));
        // ImageThumbnail asks for the thumbnail, and getThumbFile below reads it.
        messages().acceptMessage(image.getSerialNumber(), MessageOperate.ImageThumbnail);
        SdkHarness.await("thumbnail", () -> events.has("downloadCompleted", image));
        BufferedImage thumb = ImageIO.read(((ImageMessage) events.last("downloadCompleted")).getThumbFile());
        // 640 × 480 scaled to a height of 100 gives 640 × 100 / 480 = 133.3, so 133 pixels wide.
        assertEquals(133, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
    }

    @Test
    public void pauseAndResumeADownload() throws Exception {
        // 8 << 20 is 8,388,608 bytes.
        File sentFile = file("film.mp4", 8 << 20);
        FileMessage received = bounce(new FileMessage(sentFile, "bob", "alice"));
        // Downloading is reported on the download's own thread: holding it there a moment lets the
        // pause land while the bytes are still coming.
        events.onFirstDownloading = () -> {
            messages().pauseMessage(received.getSerialNumber());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        messages().acceptMessage(received.getSerialNumber(), null);
        // Also stops on downloadCompleted so a download that outran the pause fails at the
        // assertion instead of at the deadline.
        SdkHarness.await("paused", () -> events.has("paused", received) || events.has("downloadCompleted", received));
        assertTrue(events.names.toString(), events.has("paused", received));

        messages().resumeMessage(received.getSerialNumber());
        SdkHarness.await("downloaded", () -> events.has("downloadCompleted", received));
        File got = ((FileMessage) events.last("downloadCompleted")).getFile();
        assertArrayEquals(Files.readAllBytes(sentFile.toPath()), Files.readAllBytes(got.toPath()));
    }

    /**
     * Alice sends the message to Bob, and Bob sends what he got back to her, as another device
     * holding only the url would; returns the message alice received.
     */
    private FileMessage bounce(FileMessage message) throws Exception {
        messages().sendMessage(message);
        // The JSON bob's peer received for alice's message is reused as the message he pushes
        // back.
        JSONObject json = pushedTo(bob, message.getSerialNumber());
        // Dropping sn and filePath leaves what another device would hold, the url included, and to
        // is rewritten so alice is the receiver.
        json.remove("sn");
        json.getJSONObject("file").remove("filePath");
        json.put("to", new JSONObject().put("name", "alice"));
        // Counting first means an earlier received entry cannot end the wait.
        int before = events.count("received");
        bob.send("MessageService", "push", new JSONObject().put("message", json));
        SdkHarness.await("received", () -> events.count("received") > before);
        return (FileMessage) events.last("received");
    }

    /** Runs the main looper without pausing, so a callback runs as soon as it is posted. */
    static void spin(String what, java.util.function.BooleanSupplier condition) {
        // 15 s deadline, measured on the real clock rather than the looper's.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            SdkHarness.idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /** The push-notify the peer got for the message with that serial number. */
    static JSONObject pushedTo(SdkHarness.Peer peer, long sn) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (SdkHarness.Received r : peer.received()) {
                // optLong gives 0 when the push has no sn, so the action must also be push-notify
                // to match.
                if (r.action.equals("push-notify") && r.data.optLong("sn") == sn) {
                    return r.data;
                }
            }
            // Between polls the main looper runs and the thread sleeps 20 ms, up to the 15 s
            // deadline.
            SdkHarness.idle();
            Thread.sleep(20);
        }
        throw new AssertionError("peer " + peer.cubeId + " got no push of " + sn);
    }

    static File png(String name, int width, int height) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            // One pixel per column along the diagonal: x from 0 to width-1 at y = x × height /
            // width, so 640 × 480 ends near (639, 479).
            image.setRGB(x, x * height / width, 0xff8800);
        }
        ImageIO.write(image, "png", f);
        return f;
    }

    /** Records which callbacks came, in order. */
    static final class Events implements MessageListener {
        /**
         * names and entities are parallel: entry i of each describes the same callback.
         */
        final List<String> names = new CopyOnWriteArrayList<>();
        final List<MessageEntity> entities = new CopyOnWriteArrayList<>();
        volatile CubeError error;
        /** Run once, on the next onMessageUploading. */
        volatile Runnable onFirstUploading;
        /** Run once, on the next onMessageDownloading. */
        volatile Runnable onFirstDownloading;

        MessageEntity last(String name) {
            // Throws if the name was never recorded, since lastIndexOf then gives -1.
            return entities.get(names.lastIndexOf(name));
        }

        /**
         * Matches by serial number, so a different object for the same message also counts.
         */
        boolean has(String name, MessageEntity m) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(name) && entities.get(i).getSerialNumber() == m.getSerialNumber()) {
                    return true;
                }
            }
            return false;
        }

        int count(String name) {
            int n = 0;
            for (String each : names) {
                n += each.equals(name) ? 1 : 0;
            }
            return n;
        }

        boolean has(String name) {
            return names.contains(name);
        }

        private void add(String name, MessageEntity m) {
            names.add(name);
            entities.add(m);
        }

        @Override
        public void onMessageSent(MessageEntity message) {
            add("sent", message);
        }

        @Override
        public void onMessageReceived(MessageEntity message) {
            add("received", message);
        }

        @Override
        public void onMessageRecalled(MessageEntity message) {
            add("recalled", message);
        }

        @Override
        public void onMessageFailed(MessageEntity message, CubeError error) {
            // The error is stored before the entry is added, so a wait that sees failed finds the
            // error already set.
            this.error = error;
            add("failed", message);
        }

        @Override
        public void onMessageUploading(MessageEntity message, long processed, long total) {
            // Reading and clearing makes the hook run once; it runs before the entry is added, so
            // the pause or cancel is already requested when uploading is recorded.
            Runnable hook = onFirstUploading;
            onFirstUploading = null;
            if (hook != null) {
                hook.run();
            }
            add("uploading", message);
        }

        @Override
        public void onMessageUploadCompleted(MessageEntity message) {
            add("uploadCompleted", message);
        }

        @Override
        public void onMessageDownloading(MessageEntity message, long processed, long total) {
            // Same one-shot pattern as the upload hook; a hook that sleeps holds up the thread
            // that reports the download's progress.
            Runnable hook = onFirstDownloading;
            onFirstDownloading = null;
            if (hook != null) {
                hook.run();
            }
            add("downloading", message);
        }

        @Override
        public void onMessageDownloadCompleted(MessageEntity message) {
            add("downloadCompleted", message);
        }

        @Override
        public void onMessagePaused(MessageEntity message) {
            add("paused", message);
        }

        @Override
        public void onMessageResumed(MessageEntity message) {
            add("resumed", message);
        }

        @Override
        public void onMessageCanceled(MessageEntity message) {
            add("canceled", message);
        }

        /**
         * The sync callbacks record nothing; these tests do not use them.
         */
        @Override
        public void onMessageSyncBegin() {
        }

        @Override
        public void onMessagesSyncing(HashMap<String, List<MessageEntity>> messages) {
        }

        @Override
        public void onMessageSyncEnd() {
        }
    }
}
