package cube.core;

import android.graphics.Bitmap;

/**
 * an interface for tile specific actions
 */
public interface TileRenderer {
    /**
     * draw the tile's bitmap onto the given bitmap
     *
     * @return the given bitmap
     */
    Bitmap draw(Bitmap bitmap, int divisionWidth, int divisionHeight);

    /**
     * get tile width
     *
     * @return width of a tile
     */
    int getTileWidth(Bitmap bitmap, int divisionWidth);

    /**
     * get tile height
     *
     * @return height of a tile
     */
    int getTileHeight(Bitmap bitmap, int divisionHeight);
}
