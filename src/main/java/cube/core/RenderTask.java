/*
 * A Runnable that draws one BitmapTile into a bitmap and then paints that bitmap onto a canvas.
 * RenderTaskPool attaches the canvas and bitmap before handing tasks out. Ids come from
 * DeviceInfoProvider.generateId unless a positive id is given, and the pool uses them to reject
 * duplicates.
 */
package cube.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class RenderTask
        implements Runnable {

    private Bitmap bitmap;
    private Canvas canvas;
    private BitmapTile tile;

    /**
     * the tasks handlingstate
     */
    private State2 state;
    private long id = -1;

    public enum State2 {
        FINISHED(-1),
        NEW(0),
        EXECUTE(1);

        public int status;

        State2(int index) {
            this.status = index;
        }


        /**
         * Maps a stored status int back to its constant. Any unmatched value, such as 5, falls
         * back to NEW.
         */
        public static State2 parse(int status) {
            for (State2 state1 : State2.values()) {
                if (state1.status == status) {
                    return state1;
                }
            }
            return State2.NEW;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * empty task for filling, for using it in pool
     */
    public RenderTask() {
        // A task built this way has no tile, and no setter supplies one, so run returns at once.
        id = DeviceInfoProvider.generateId();
        state = State2.NEW;
    }

    /**
     * create a task
     *
     * @param tile   tile to draw
     */
    public RenderTask(BitmapTile tile) {
        // Passing 0 forces a generated id, because the other constructor replaces any id of 0 or
        // less.
        this(tile, 0);
    }

    /**
     * create a task
     *
     * @param tile   tile to draw
     * @param taskId identifier of task
     */
    public RenderTask(BitmapTile tile, long taskId) {
        id = taskId;
        if (id <= 0) {
            id = DeviceInfoProvider.generateId();
        }
        state = State2.NEW;

        this.tile = tile;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public long getId() {
        return id;
    }

    public void setState(State2 state) {
        this.state = state;
    }

    public State2 getState() {
        return state;
    }


    @Override
    public void run() {
        // Tile, canvas and bitmap must all be set, or the task does nothing.
        if (tile == null || canvas == null || bitmap == null)
            return;
        // The tile's position values are passed as the column and row counts, so a position of (4,
        // 3) places the tile in a 4 by 3 grid over the bitmap. The same bitmap is returned and
        // painted with an identity matrix.
        Bitmap bitmap = tile.draw(this.bitmap,
                tile.getPositionX(),
                tile.getPositionY());
        canvas.drawBitmap(bitmap, new Matrix(), new Paint());
    }

    public void recycleTile() {
        if (!tile.isRecycled())
            tile.recycle();

    }
}
