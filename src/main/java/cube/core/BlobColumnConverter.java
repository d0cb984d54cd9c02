/*
 * Maps a byte-array property to a BLOB column. The array is passed through unchanged on write, and
 * a read returns null when the column holds SQL NULL.
 */
package cube.core;

import android.database.Cursor;

public class BlobColumnConverter implements ColumnConverter<byte[]> {

    public byte[] readBlob(Cursor cursor, int columnIndex) {
        // The isNull check keeps SQL NULL distinct from an empty blob.
        return cursor.isNull(columnIndex) ? null : cursor.getBlob(columnIndex);
    }

    @Override
    public Object toDatabaseValue(byte[] entityProperty) {
        return entityProperty;
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.BLOB;
    }

    @Override
    public byte[] readValue(Cursor cursor, int columnIndex) {
        return readBlob(cursor, columnIndex);
    }
}
