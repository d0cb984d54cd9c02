/*
 * Shows a remote desktop stream on a TextureView. Each received tile becomes a RenderTask queued
 * on the shared RenderTaskPool, and drawFrame locks the canvas, takes a task from the pool and
 * runs it against the canvas and a cached RGB_565 bitmap. A frame is drawn on every packet, and
 * also by a main-looper Handler loop that starts when the surface appears and stops, freeing the
 * bitmap, when the surface is destroyed. The Lifecycle listener hears start or stop2 depending on
 * each task's state. onMeasure sizes the view to the aspect ratio of videoSize, swapping the
 * measure specs when rotated by 90 or 270 degrees.
 */
package cube.impl.sharedesktop.remoteview;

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
import android.view.View;

import cube.core.BitmapTile;
import cube.core.ClientCallback;
import cube.core.Lifecycle;
import cube.core.RenderTask;
import cube.core.RenderTaskPool;
import cube.core.Tile;

public class RemoteView extends TextureView implements TextureView.SurfaceTextureListener, ClientCallback {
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

    @Override
    public void onPacket(Tile tile) {
        // A null tile still triggers drawFrame, so tasks already queued can be drawn.
        if (tile != null) {
            final BitmapTile binaryTile = new BitmapTile(tile.getImage(), tile.getColumnPoint(), tile.getRowPoint());
            RenderTask task = new RenderTask(binaryTile);
            renderer.add(task);
        }
        drawFrame();
    }

    @Override
    public void onCursorMoved(int x, int y) {

    }

    private RenderTaskPool renderer;
    private Bitmap bitmap;
    private Lifecycle listener;
    /**
     * Frames per second for the handler loop; it sets the delay between RENDER_MESSAGE posts.
     */
    private int frameRate = 24;
    private static final int RENDER_MESSAGE = 0;
    private Handler handler;

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onReset() {

    }

    private Point videoSize;

    private void init(Context context) {
        setOpaque(false);
        setSurfaceTextureListener(this);
        renderer = RenderTaskPool.getInstance();
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        // Starts as (display height, display width); for example, a 1080x1920 portrait display
        // gives 1920x1080, until setVideoSize replaces it.
        videoSize = new Point(dm.heightPixels, dm.widthPixels);
    }

    private void drawFrame() {
        // Locks on the view, the same lock the surface callbacks hold, so drawing does not overlap
        // resetRendering recycling the bitmap.
        synchronized (this) {
            Canvas canvas = lockCanvas();
            // lockCanvas returns null when no surface is ready, and nothing is drawn then.
            if (canvas == null)
                return;
            if (bitmap == null) {
                // Made once at the first canvas size and reused until resetRendering(true)
                // recycles it.
                bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.RGB_565);
            }
            RenderTask task = renderer.obtain(canvas, bitmap);
            if (task == null) {
                // A locked canvas always has to be posted back, even when there is no task to
                // draw.
                unlockCanvasAndPost(canvas);
                return;
            }
            // The listener is told start for an EXECUTE task and stop2 otherwise, on every frame
            // that has a task.
            if (task.getState().equals(RenderTask.State2.EXECUTE)) {
                if (listener != null)
                    listener.start();
            } else {
                if (listener != null)
                    listener.stop2();
            }
            task.run();
            unlockCanvasAndPost(canvas);
        }
    }

    public RemoteView startRendering() {
        // Removing pending render messages first stops repeated calls from running two loops; the
        // handler and bitmap are kept.
        resetRendering(false);
        if (handler == null) {
            // Created once and bound to the main looper; it is rebuilt only after
            // resetRendering(true) sets it to null.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case RENDER_MESSAGE:
                            // Draws a frame, then re-posts itself every 1000 / frameRate ms; at
                            // 24 fps integer division gives 41 ms.
                            drawFrame();
                            handler.sendEmptyMessageDelayed(RENDER_MESSAGE, 1000 / frameRate);
                            break;
                    }
                }
            };
        }
        // The first frame runs with no delay, and each later one is re-posted from handleMessage.
        handler.sendEmptyMessage(RENDER_MESSAGE);
        return this;
    }

    public void resetRendering(boolean clean) {
        if (handler != null) {
            handler.removeMessages(RENDER_MESSAGE);
        }
        if (clean) {
            // Dropping the handler and recycling the bitmap means the next startRendering and
            // drawFrame make fresh ones.
            handler = null;
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (this) {
            startRendering();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (this) {
            resetRendering(true);
        }
        // With true, TextureView releases the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setRemoteViewListener(Lifecycle listener) {
        this.listener = listener;
    }

    public void setVideoSize(Point videoSize) {
        if (videoSize != null) {
            // Point.equals compares x and y, so layout is requested only when the size really
            // changes.
            if (!this.videoSize.equals(videoSize)) {
                this.videoSize = videoSize;
                requestLayout();
            }
        }
    }

    @Override
    public void setRotation(float rotation) {
        // Skips requestLayout when the rotation is unchanged.
        if (rotation != getRotation()) {
            super.setRotation(rotation);
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewRotation = (int) getRotation();
        int videoWidth = videoSize.x;
        int videoHeight = videoSize.y;
        Log.i("wxx", "videoWidth = " + videoWidth + ", videoHeight = " + videoHeight);
        Log.i("wxx", "viewRotation = " + viewRotation);

        // Width and height values are swapped for boxing if the remote view is rotated.
        if (viewRotation == 90 || viewRotation == 270) {
            int tmp = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = tmp;
        }

        // getDefaultSize returns the video size for UNSPECIFIED specs and the spec size for
        // AT_MOST or EXACTLY; these are the final values if the video size is not positive.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0) {
            int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

            Log.i("wxx", "widthMeasureSpec  [" + View.MeasureSpec.toString(widthMeasureSpec) + "]");
            Log.i("wxx", "heightMeasureSpec [" + View.MeasureSpec.toString(heightMeasureSpec) + "]");

            if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                width = widthSpecSize;
                height = heightSpecSize;

                // for compatibility, we adjust size based on aspect ratio
                if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                }
                Log.i("wxx", "width1 = " + width + ", height1 = " + height);
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                // only the width is fixed, adjust the height to match aspect ratio if possible
                width = widthSpecSize;
                // For example, video 640x480 at an exact width of 800 gives a height of 600; under
                // an AT_MOST limit of 500 the height becomes 500 and the width 500*640/480 = 666.
                height = width * videoHeight / videoWidth;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    // couldn't match aspect ratio within the constraints
                    height = heightSpecSize;
                    width = height * videoWidth / videoHeight;
                }
                Log.i("wxx", "width2 = " + width + ", height2 = " + height);
            } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                // only the height is fixed, adjust the width to match aspect ratio if possible
                height = heightSpecSize;
                width = height * videoWidth / videoHeight;
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    // couldn't match aspect ratio within the constraints
                    width = widthSpecSize;
                    height = width * videoHeight / videoWidth;
                }
                Log.i("wxx", "width3 = " + width + ", height3 = " + height);
            } else {
                // neither the width nor the height are fixed, try to use actual video size
                width = videoWidth;
                height = videoHeight;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    // too tall, decrease both width and height
                    height = heightSpecSize;
                    width = height * videoWidth / videoHeight;
                }
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    // too wide, decrease both width and height
                    width = widthSpecSize;
                    height = width * videoHeight / videoWidth;
                }
                Log.i("wxx", "width4 = " + width + ", height4 = " + height);
            }
        }

        // The result is in the swapped spec order when the view is rotated, matching the specs
        // used above.
        setMeasuredDimension(width, height);
    }

}
