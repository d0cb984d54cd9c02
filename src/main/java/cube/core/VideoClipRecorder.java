package cube.core;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cube.service.media.MediaRecordType;
import cube.service.media.TakePictureListener;
import cube.service.media.VideoRecordListener;
import cube.service.message.MessageType;
import cube.service.message.model.VideoClipMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Records video clips (and voice-only clips) for messages and takes pictures from the camera
 * preview. createView() gives the preview view; the camera opens while that view is on screen.
 * Clips go to the resource folder "video" (.mp4), pictures to "image" (.jpg). The figures of the
 * last clip and picture stay in the public static fields.
 */
public final class VideoClipRecorder {

    private static final String TAG = "fldyvideoclip";

    private static final long MIN_DURATION_MS = 1000;

    private static final int PREVIEW_WIDTH = 640;

    private static final int PREVIEW_HEIGHT = 480;

    /**
     * File of the running or last kept clip.
     */
    public static File clipFile;

    /**
     * Length of the last kept clip in seconds.
     */
    public static int clipDuration;

    /**
     * File of the last picture taken.
     */
    public static File capturedPicture;

    private static int cameraId = 0;

    private static Camera camera;

    private static SurfaceHolder holder;

    private static byte[] lastFrame;

    private static int frameWidth;

    private static int frameHeight;

    private static MediaRecorder recorder;

    private static long startTime;

    private static Thread progressThread;

    private VideoClipRecorder() {
    }

    public static View createView(Context context) {
        return createView(context, cameraId);
    }

    /**
     * A view showing the preview of camera (index as in android.hardware.Camera).
     */
    public static View createView(Context context, int camera) {
        cameraId = camera;
        SurfaceView view = new SurfaceView(context);
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                holder = surfaceHolder;
                openCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                // The preview keeps the size chosen when the camera opened.
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                discard();
                closeCamera();
                holder = null;
            }
        });
        return view;
    }

    /**
     * Moves the preview to another camera; not while recording.
     */
    public static synchronized boolean switchCamera(int camera) {
        if (null != recorder || camera < 0 || camera >= Camera.getNumberOfCameras()) {
            return false;
        }
        cameraId = camera;
        if (null != holder) {
            closeCamera();
            return openCamera();
        }
        return true;
    }

    /**
     * Sets a Camera.Parameters flash mode ("on", "off", "auto", "torch") the camera supports.
     */
    public static synchronized boolean setFlashMode(String flashType) {
        if (null == camera) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (null == modes || !modes.contains(flashType)) {
            return false;
        }
        parameters.setFlashMode(flashType);
        camera.setParameters(parameters);
        return true;
    }

    /**
     * Starts a video clip from the previewed camera; listener, which may be null, hears the
     * seconds recorded.
     */
    public static boolean start(VideoRecordListener listener) {
        return startRecorder(true, listener);
    }

    /**
     * Starts a video clip (Video, needs the preview) or a voice-only clip (Audio).
     */
    public static boolean start(MediaRecordType type) {
        return startRecorder(MediaRecordType.Video == type, null);
    }

    /**
     * Stops the clip. Returns its message, or null when nothing was recording or the clip was
     * shorter than a second (its file is deleted then).
     */
    public static synchronized VideoClipMessage stop() {
        if (null == recorder) {
            return null;
        }
        long duration = System.currentTimeMillis() - startTime;
        boolean recorded = releaseRecorder();
        if (!recorded || duration < MIN_DURATION_MS) {
            clipFile.delete();
            return null;
        }
        clipDuration = (int) ((duration + 999) / 1000);
        VideoClipMessage message = new VideoClipMessage(clipFile);
        message.setDuration(clipDuration);
        message.computeWidthHeight();
        return message;
    }

    /**
     * Stops the clip and deletes its file.
     */
    public static synchronized void discard() {
        if (null == recorder) {
            return;
        }
        releaseRecorder();
        clipFile.delete();
        clipFile = null;
        clipDuration = 0;
    }

    /**
     * A video message for a recorded file: a path or the name of a file in the video folder.
     * Null when there is no such file.
     */
    public static VideoClipMessage load(String videoFileName) {
        if (null == videoFileName) {
            return null;
        }
        File file = new File(videoFileName);
        if (!file.exists()) {
            file = MediaFileUtils.findMessageFile(MessageType.VideoClip, file.getName());
            if (null == file) {
                return null;
            }
        }
        VideoClipMessage message = new VideoClipMessage(file);
        message.setDuration(VoiceClipRecorder.durationSeconds(file));
        message.computeWidthHeight();
        return message;
    }

    /**
     * Saves the current preview frame as a picture and hands it to listener.
     */
    public static boolean takePicture(TakePictureListener listener) {
        boolean ok = capturePicture();
        if (ok && null != listener) {
            listener.onPictureTaken(capturedPicture);
        }
        return ok;
    }

    /**
     * Saves the current preview frame as a JPEG in capturedPicture; false without a preview.
     */
    public static synchronized boolean capturePicture() {
        if (null == lastFrame) {
            return false;
        }
        File dir = new File(SpUtil.getImagePath());
        if (!DirUtil.ensureDir(dir)) {
            return false;
        }
        File file = new File(dir, "picture_" + System.currentTimeMillis() + ".jpg");
        YuvImage image = new YuvImage(lastFrame, ImageFormat.NV21, frameWidth, frameHeight, null);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 90, out);
        } catch (IOException e) {
            Logger2.error(TAG, "capturePicture: " + e);
            file.delete();
            return false;
        }
        capturedPicture = file;
        return true;
    }

    private static synchronized boolean startRecorder(boolean video, final VideoRecordListener listener) {
        if (null != recorder || (video && null == camera)) {
            return false;
        }
        File dir = new File(SpUtil.getVideoPath());
        if (!DirUtil.ensureDir(dir)) {
            return false;
        }
        File file = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");

        MediaRecorder r = new MediaRecorder();
        try {
            if (video) {
                camera.unlock();
                r.setCamera(camera);
                r.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                r.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                r.setProfile(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)
                        ? CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P)
                        : CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW));
                r.setOrientationHint(isFront() ? 270 : 90);
                r.setPreviewDisplay(holder.getSurface());
            } else {
                r.setAudioSource(MediaRecorder.AudioSource.MIC);
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            r.setOutputFile(file.getAbsolutePath());
            r.prepare();
            r.start();
        } catch (IOException | RuntimeException e) {
            Logger2.error(TAG, "start: " + e);
            r.release();
            if (video) {
                camera.lock();
            }
            file.delete();
            return false;
        }

        recorder = r;
        clipFile = file;
        clipDuration = 0;
        startTime = System.currentTimeMillis();

        if (null != listener) {
            progressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            Thread.sleep(1000);
                            listener.onRecordProgress((int) ((System.currentTimeMillis() - startTime) / 1000));
                        }
                    } catch (InterruptedException e) {
                        // Recording stopped.
                    }
                }
            }, "VideoClipRecorder");
            progressThread.setDaemon(true);
            progressThread.start();
        }
        return true;
    }

    /**
     * Stops and frees the recorder and gives the camera back to the preview; false when the
     * recorder had no usable data.
     */
    private static boolean releaseRecorder() {
        if (null != progressThread) {
            progressThread.interrupt();
            progressThread = null;
        }
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Logger2.warn(TAG, "stop: " + e.getMessage());
            ok = false;
        }
        recorder.release();
        recorder = null;
        if (null != camera) {
            camera.lock();
        }
        return ok;
    }

    private static boolean isFront() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing;
    }

    private static synchronized boolean openCamera() {
        if (null != camera || null == holder) {
            return null != camera;
        }
        Camera c = null;
        try {
            c = Camera.open(cameraId);
            Camera.Parameters parameters = c.getParameters();
            Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
            if (null != size) {
                parameters.setPreviewSize(size.width, size.height);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            c.setParameters(parameters);
            Camera.Size used = c.getParameters().getPreviewSize();
            frameWidth = used.width;
            frameHeight = used.height;
            c.setDisplayOrientation(90);
            c.setPreviewDisplay(holder);
            c.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    lastFrame = data;
                }
            });
            c.startPreview();
            camera = c;
            return true;
        } catch (IOException | RuntimeException e) {
            Logger2.error(TAG, "openCamera " + cameraId + ": " + e);
            if (null != c) {
                c.release();
            }
            return false;
        }
    }

    private static synchronized void closeCamera() {
        if (null != camera) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        lastFrame = null;
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes) {
        if (null == sizes) {
            return null;
        }
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (null == best || Math.abs(size.width * size.height - PREVIEW_WIDTH * PREVIEW_HEIGHT)
                    < Math.abs(best.width * best.height - PREVIEW_WIDTH * PREVIEW_HEIGHT)) {
                best = size;
            }
        }
        return best;
    }
}
