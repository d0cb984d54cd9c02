package cube.core;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * One tile of the remote desktop: its bitmap and its place in the grid the desktop is cut into.
 * The tag names the place as "column,row,columns,rows" (for example "1,0,4,3": second column,
 * first row, of 4 x 3 tiles). A tag not of that form (a full frame) covers the whole view. The
 * data is a gzip-wrapped LZ4 bitmap (ImageCodec.decodeLz4Bitmap).
 */
public class Tile {

    private final String tag;

    private final Bitmap image;

    private final Point columnPoint;

    private final Point rowPoint;

    public Tile(String tag, byte[] data) {
        this.tag = tag;
        this.image = decode(tag, data);

        int[] place = parsePlace(tag);
        if (null != place) {
            this.columnPoint = new Point(place[0], place[1]);
            this.rowPoint = new Point(place[2], place[3]);
        } else {
            this.columnPoint = new Point(0, 0);
            this.rowPoint = new Point(1, 1);
        }
    }

    /**
     * A corrupt LZ4 block gives null rather than ending the caller's read loop.
     */
    private static Bitmap decode(String tag, byte[] data) {
        try {
            return ImageCodec.decodeLz4Bitmap(data);
        } catch (RuntimeException e) {
            Logger2.warn("Tile", "Can not decode tile " + tag + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * column, row, columns and rows, or null when the tag is not of that form or the place lies
     * outside the grid.
     */
    private static int[] parsePlace(String tag) {
        if (null == tag) {
            return null;
        }
        String[] parts = tag.split(",");
        if (parts.length != 4) {
            return null;
        }
        int[] place = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                place[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (place[2] < 1 || place[3] < 1 || place[0] < 0 || place[1] < 0 || place[0] >= place[2] || place[1] >= place[3]) {
            return null;
        }
        return place;
    }

    /**
     * The decoded bitmap, or null when the data could not be decoded.
     */
    public Bitmap getImage() {
        return this.image;
    }

    /**
     * Where the tile sits: x is its column, y its row.
     */
    public Point getColumnPoint() {
        return this.columnPoint;
    }

    /**
     * The grid: x is the number of columns, y the number of rows.
     */
    public Point getRowPoint() {
        return this.rowPoint;
    }

    @Override
    public String toString() {
        return "Tile{" + this.tag + "}";
    }
}
