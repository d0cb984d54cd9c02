package cube.core;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import cube.service.media.VoiceRecordListener;
import cube.service.message.MessageType;
import cube.service.message.model.VoiceClipMessage;

import java.io.File;
import java.io.IOException;

/**
 * Records voice clips for voice messages from the microphone into the resource folder "voice"
 * (AAC in an .m4a file). One recording at a time; the figures of the last one stay in the public
 * static fields.
 */
public final class VoiceClipRecorder {

    private static final String TAG = "fldyvoiceclip";

    /**
     * Clips shorter than this are dropped by stop().
     */
    private static final long MIN_DURATION_MS = 1000;

    private static final long VOLUME_PERIOD_MS = 100;

    /**
     * Input level of the running recording in decibels, 0 for silence or when not recording.
     */
    public static volatile double volume = 0;

    /**
     * File of the running or last kept recording.
     */
    public static File clipFile;

    /**
     * Length of the last kept recording in seconds.
     */
    public static int clipDuration;

    private static MediaRecorder recorder;

    private static long startTime;

    private static Thread volumeThread;

    private VoiceClipRecorder() {
    }

    /**
     * Starts recording; listener, which may be null, hears the volume ten times a second. False
     * when a recording runs already or the microphone cannot be opened.
     */
    public static synchronized boolean start(Context context, final VoiceRecordListener listener) {
        if (null != recorder) {
            return false;
        }
        File dir = new File(SpUtil.getVoicePath());
        if (!DirUtil.ensureDir(dir)) {
            Logger2.error(TAG, "no voice folder " + dir);
            return false;
        }
        File file = new File(dir, "voice_" + System.currentTimeMillis() + ".m4a");

        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioSamplingRate(16000);
            r.setAudioEncodingBitRate(32000);
            r.setOutputFile(file.getAbsolutePath());
            r.prepare();
            r.start();
        } catch (IOException | RuntimeException e) {
            Logger2.error(TAG, "start: " + e);
            r.release();
            file.delete();
            return false;
        }

        recorder = r;
        clipFile = file;
        clipDuration = 0;
        startTime = System.currentTimeMillis();
        volume = 0;

        volumeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    int amplitude;
                    synchronized (VoiceClipRecorder.class) {
                        if (null == recorder) {
                            return;
                        }
                        amplitude = recorder.getMaxAmplitude();
                    }
                    volume = amplitude > 1 ? 20 * Math.log10(amplitude) : 0;
                    if (null != listener) {
                        listener.onVolumeChange((int) volume);
                    }
                    try {
                        Thread.sleep(VOLUME_PERIOD_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "VoiceClipRecorder");
        volumeThread.setDaemon(true);
        volumeThread.start();
        return true;
    }

    /**
     * Stops the recording. Returns the voice message, or null when nothing was recording or the
     * clip was shorter than a second (its file is deleted then).
     */
    public static synchronized VoiceClipMessage stop() {
        if (null == recorder) {
            return null;
        }
        long duration = System.currentTimeMillis() - startTime;
        boolean recorded = release();
        if (!recorded || duration < MIN_DURATION_MS) {
            clipFile.delete();
            return null;
        }
        clipDuration = (int) ((duration + 999) / 1000);
        VoiceClipMessage message = new VoiceClipMessage(clipFile);
        message.setDuration(clipDuration);
        return message;
    }

    /**
     * Stops the recording and deletes its file.
     */
    public static synchronized void discard() {
        if (null == recorder) {
            return;
        }
        release();
        clipFile.delete();
        clipFile = null;
        clipDuration = 0;
    }

    /**
     * A voice message for a recorded file: path is a file path or the name of a file in the
     * voice folder. Null when there is no such file.
     */
    public static VoiceClipMessage load(String path) {
        if (null == path) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            file = MediaFileUtils.findMessageFile(MessageType.VoiceClip, file.getName());
            if (null == file) {
                return null;
            }
        }
        VoiceClipMessage message = new VoiceClipMessage(file);
        message.setDuration(durationSeconds(file));
        return message;
    }

    /**
     * Length of a media file in whole seconds (rounded up), 0 when it cannot be read.
     */
    static int durationSeconds(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return null == ms ? 0 : (int) ((Long.parseLong(ms) + 999) / 1000);
        } catch (RuntimeException e) {
            Logger2.warn(TAG, "duration of " + file + ": " + e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Logger2.warn(TAG, "release: " + e.getMessage());
            }
        }
    }

    /**
     * Stops and frees the recorder; false when the recorder had no usable data.
     */
    private static boolean release() {
        if (null != volumeThread) {
            volumeThread.interrupt();
            volumeThread = null;
        }
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no valid audio was received.
            Logger2.warn(TAG, "stop: " + e.getMessage());
            ok = false;
        }
        recorder.release();
        recorder = null;
        volume = 0;
        return ok;
    }
}
