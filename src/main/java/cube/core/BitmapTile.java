/*
 * Holds one tile bitmap with its grid index and position, and draws that bitmap scaled into its
 * cell of a larger bitmap split into columns by rows. After recycle the bitmap is released, and
 * draw then leaves the target unchanged.
 */
package cube.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;

public class BitmapTile
        implements TileRenderer {
    private Bitmap mBitmap;
    private Point position;
    private Point index;
    private boolean recycled = false;


    public BitmapTile(@NonNull Bitmap bitmap, Point index, Point position) {
        this.mBitmap = bitmap;
        this.index = index;
        this.position = position;
    }

    @Override
    public Bitmap draw(Bitmap bitmap, int columns, int rows) {
        if (mBitmap == null)
            return bitmap;
        Canvas canvas = new Canvas(bitmap);
        Rect src = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        // The cell's corners are the index times the integer tile size. A 400 by 300 target with 4
        // columns and 3 rows gives 100 by 100 cells, so index (2, 1) maps to the rectangle (200,
        // 100) to (300, 200).
        Rect dst = new Rect(this.index.x * getTileWidth(bitmap, columns), this.index.y * getTileHeight(bitmap, rows),
                (this.index.x + 1) * getTileWidth(bitmap, columns),
                (this.index.y + 1) * getTileHeight(bitmap, rows));
        canvas.drawBitmap(mBitmap, src, dst, null);
        return bitmap;
    }

    @Override
    public int getTileWidth(Bitmap bitmap, int columns) {
        return bitmap.getWidth() / columns;
    }

    @Override
    public int getTileHeight(Bitmap bitmap, int rows) {
        return bitmap.getHeight() / rows;
    }

    public int getPositionX() {
        return position.x;
    }

    public int getPositionY() {
        return position.y;
    }

    public void recycle() {
        // recycled is set only here, at the same time mBitmap is cleared.
        if (!mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
            recycled = true;
        }
    }

    public boolean isRecycled() {
        return recycled;
    }
}
