/*
 * Turns the cursor's current row into either a mapped object, through each column's binding, or a
 * ValueStore of strings keyed by column name; neither method moves the cursor.
 */
package cube.core;

import android.database.Cursor;

import java.util.HashMap;

final class CursorMapper {

    public static <T> T fillObject(TableMapping<T> mapping, Cursor cursor) throws Throwable {

        Object object = mapping.newInstance();
        HashMap<String, ColumnBinding> columnMap = mapping.getFieldMap();

        int columnCount = cursor.getColumnCount();
        for (int i = 0; i < columnCount; ++i) {
            String columnName = cursor.getColumnName(i);
            // Columns with no binding are skipped, and fields with no matching column keep the
            // value newInstance gave them.
            ColumnBinding binding = columnMap.get(columnName);

            // 绑定映射
            if (binding != null) {
                binding.loadFromCursor(object, cursor, i);
            }
        }

        return  (T) object;
    }

    public static ValueStore readRow(Cursor cursor) {
        ValueStore valueMap = new ValueStore();

        int count = cursor.getColumnCount();
        for (int i = 0; i < count; i++) {
            String col = cursor.getColumnName(i);
            // Each column is read through getString, whatever type it holds.
            valueMap.putString(col, cursor.getString(i));
        }

        return valueMap;
    }
}
