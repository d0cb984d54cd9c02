/*
 * Draws remote video frames onto a TextureView and sizes the view to the video's aspect ratio.
 * onFrame wraps each incoming frame in a render task for the shared FrameRenderer and then calls
 * renderFrame. renderFrame locks the canvas, takes a task back from the renderer and runs it
 * against a reusable bitmap. Surface availability and destruction drive start and release, which
 * manage a main-thread handler message loop and the bitmap's lifetime. videoSize and the view's
 * rotation feed onMeasure, so setVideoSize and setRotation request a new layout when either
 * changes.
 */
package cube.impl.remotedesktop.remoteview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;

import cube.core.FrameData;
import cube.core.FrameListener;
import cube.core.FrameRenderer;
import cube.core.RemoteViewListener;
import cube.core.RenderTask;
import cube.core.VideoFrame;

public class RemoteView extends TextureView implements TextureView.SurfaceTextureListener, FrameListener {

    /**
     * Sets the handler delay of 1000 / frameRate using integer division, so 24 gives 41 ms between
     * scheduled messages.
     */
    private int frameRate = 24;

    private static final int MSG_RENDER = 0;

    private FrameRenderer renderer;

    private RemoteViewListener listener;

    private Handler handler;

    /**
     * Off-screen bitmap passed to every render task. It is created lazily at the first locked
     * canvas's size and kept until release(true) recycles it.
     */
    private Bitmap buffer;

    private Point videoSize;

    public RemoteView(Context context) {
        this(context, null);
    }

    public RemoteView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoteView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.setOpaque(false);
        this.setSurfaceTextureListener(this);
        renderer = FrameRenderer.getInstance();
        //FIXME 仅仅用于设备竖屏的展示
        DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
        // Display height becomes x and width becomes y. On a portrait screen height exceeds width,
        // so the initial size has a landscape aspect until setVideoSize replaces it.
        videoSize = new Point(displayMetrics.heightPixels, displayMetrics.widthPixels);
    }

    /**
     * Runs under the view's monitor, the same lock the synchronized surface callbacks hold. Every
     * path that obtained a canvas posts it back, because each lockCanvas must be paired with
     * unlockCanvasAndPost.
     */
    private void renderFrame() {
        synchronized (this) {
            Canvas canvas = this.lockCanvas();
            if (null == canvas) {
                // A null canvas means the surface cannot be drawn on now, so this pass is dropped.
                return;
            }

            if (null == buffer) {
                buffer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.RGB_565);
            }

            RenderTask task = renderer.createTask(canvas, buffer);

            if (null == task) {
                // When the renderer yields no task, the canvas is still posted, unchanged by this
                // method, to release the lock.
                this.unlockCanvasAndPost(canvas);
                return;
            }

            // Listeners learn whether this pass executes or skips before the task runs, so
            // onRenderStart fires ahead of the drawing it announces.
            if (task.getAction().equals(RenderTask.Action.EXECUTE)) {
                if (null != listener) {
                    listener.onRenderStart();
                }
            } else {
                if (null != listener) {
                    listener.onRenderSkip();
                }
            }

            task.run();

            this.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        if (null != videoFrame) {
            FrameData frame = new FrameData(videoFrame.getBuffer(), videoFrame.getWidth(), videoFrame.getHeight());
            RenderTask task = new RenderTask(frame);
            renderer.submit(task);
        }

        renderFrame();
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onClosed() {
    }

    /**
     * Returns this for chaining. release(false) first removes any pending render message, so
     * calling start twice never leaves two message chains running. The existing handler is reused.
     */
    public RemoteView start() {
        release(false);

        if (null == handler) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    switch (msg.what) {
                        case MSG_RENDER: {
                            // Schedule message for next rendering operation.
                            handler.sendEmptyMessageDelayed(MSG_RENDER, 1000 / frameRate);
                        }
                        break;

                        default:
                            break;
                    }
                }
            };
        }

        // Start rendering.
        handler.sendEmptyMessage(MSG_RENDER);

        return this;
    }

    /**
     * With recycle false, only the message loop stops and the handler and bitmap are kept. With
     * recycle true, the handler is also dropped so the next start builds a new one, and the bitmap
     * is recycled so renderFrame recreates it at the canvas size.
     */
    public void release(boolean recycle) {
        if (null != handler) {
            handler.removeMessages(MSG_RENDER);
        }

        if (recycle) {
            handler = null;

            if (null != buffer && !buffer.isRecycled()) {
                buffer.recycle();
                buffer = null;
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (this) {
            this.start();
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (this) {
            release(true);
        }

        // Returning true tells TextureView the SurfaceTexture may be released, after release(true)
        // has stopped the loop.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setRemoteViewListener(RemoteViewListener l) {
        listener = l;
    }

    /**
     * A null size, or one equal to the current size, leaves layout alone. Any other size replaces
     * videoSize and triggers measurement again.
     */
    public void setVideoSize(Point size) {

        if (null != size && !videoSize.equals(size)) {
            videoSize = size;
            requestLayout();
        }
    }

    @Override
    public void setRotation(float rotation) {

        // A rotation of 90 or 270 swaps the measure specs in onMeasure, so a changed rotation
        // needs a new layout.
        if (rotation != getRotation()) {
            super.setRotation(rotation);
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The cast truncates, and only values of exactly 90 or 270 swap the specs. Rotations such
        // as -90 or 450 keep the unswapped specs.
        int viewRotation = (int) getRotation();
        int videoWidth = videoSize.x;
        int videoHeight = videoSize.y;
        Log.i("RemoteView", "videoWidth = " + videoWidth +
                ", videoHeight = " + videoHeight);
        Log.i("RemoteView", "viewRotation = " + viewRotation);

        if (viewRotation == 90 || viewRotation == 270) {
            // Swap width & height.
            int temp = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = temp;
        }

        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0) {

            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            Log.i("RemoteView", "widthMeasureSpec  [" + MeasureSpec.toString(widthMeasureSpec) + "]");
            Log.i("RemoteView", "heightMeasureSpec [" + MeasureSpec.toString(heightMeasureSpec) + "]");

            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                // Exact width & height.
                width = widthSpecSize;
                height = heightSpecSize;

                // Cross-multiplying compares aspect ratios without division, and the side too
                // large for the video's ratio shrinks. For a 1080x1920 exact spec and a 1920x1080
                // video, 1920*1920 exceeds 1080*1080, so height becomes 1080*1080/1920 = 607 after
                // integer division.
                if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                }

                Log.i("RemoteView", "width1 = " + width + ", height1 = " + height);
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                // Resize width.
                width = widthSpecSize;
                // Height follows width at the video's ratio. It is clamped only under an AT_MOST
                // limit, and then width is recomputed from the clamped height.
                height = width * videoHeight / videoWidth;
                if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                    width = height * videoWidth / videoHeight;
                }

                Log.i("RemoteView", "width2 = " + width + ", height2 = " + height);
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                // Resize height.
                height = heightSpecSize;
                width = height * videoWidth / videoHeight;
                if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                    height = width * videoHeight / videoWidth;
                }

                Log.i("RemoteView", "width3 = " + width + ", height3 = " + height);
            } else {
                // Use video's dimension.
                width = videoWidth;
                height = videoHeight;

                // With neither side exact, the video's own size is the start. It shrinks to each
                // AT_MOST limit in turn, height first, keeping the ratio after each step.
                if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                    width = height * videoWidth / videoHeight;
                }

                if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                    height = width * videoHeight / videoWidth;
                }

                Log.i("RemoteView", "width4 = " + width + ", height4 = " + height);
            }
        }

        setMeasuredDimension(width, height);
    }

}
