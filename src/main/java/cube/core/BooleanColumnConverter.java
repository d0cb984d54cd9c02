/*
 * Stores a Boolean property in an INTEGER column as 1 or 0 and keeps null as null; readValue and
 * toDatabaseValue delegate to readBoolean and toInteger.
 */
package cube.core;

import android.database.Cursor;

public class BooleanColumnConverter implements ColumnConverter<Boolean> {

    public Boolean readBoolean(Cursor cursor, int columnIndex) {
        // Only exactly 1 reads back as true, so a stored 2 or -1 becomes false.
        return cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex) == 1;
    }

    public Object toInteger(Boolean value) {
        if (value == null) {
            return null;
        } else if (value) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public Object toDatabaseValue(Boolean entityProperty) {
        return toInteger(entityProperty);
    }

    @Override
    public Boolean readValue(Cursor cursor, int columnIndex) {
        return readBoolean(cursor, columnIndex);
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.INTEGER;
    }

}
