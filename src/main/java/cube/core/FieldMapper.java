package cube.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 字段映射器，负责解析实体类的 {@link Column} 注解并构建字段映射表。
 * <p>递归遍历类继承层次，收集所有带 {@link Column} 注解且类型被 {@link ConverterRegistry} 支持的字段，
 * 构建 列名 → {@link ColumnBinding} 的有序映射。</p>
 */
final class FieldMapper
{

    // 不允许实例化
    private FieldMapper()
    {
    }

    /**
     * 解析实体类的所有字段注解，构建列名到 {@link ColumnBinding} 的有序映射。
     *
     * @param clazz 实体类
     * @return 字段映射表（列名 → ColumnBinding）
     */
    static synchronized LinkedHashMap<String, ColumnBinding> buildFieldMap(Class<?> clazz)
    {
        // Column order is discovery order: this class's declared fields first, then each
        // superclass's.
        LinkedHashMap<String, ColumnBinding> fieldMap = new LinkedHashMap<>();
        // 递归收集，以包含父类中声明的字段
        collectFields(clazz, fieldMap);
        return fieldMap;
    }

    /**
     * 递归收集类及其父类的所有 {@link Column} 字段。
     *
     * @param clazz    当前类
     * @param fieldMap 字段映射表（递归共享）
     */
    private static void collectFields(Class<?> clazz, HashMap<String, ColumnBinding> fieldMap)
    {
        if (Object.class.equals(clazz)) return;

        try
        {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields)
            {
                int modifiers = field.getModifiers();
                // 忽略 static 和 transient 修饰的字段
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers))
                {
                    continue;
                }

                Column column = field.getAnnotation(Column.class);
                if (column == null) continue;

                Class<?> fieldClass = field.getType();
                // A field whose type has no converter is skipped without notice.
                if (ConverterRegistry.isSupported(fieldClass))
                {
                    ColumnBinding binder = new ColumnBinding(clazz, field, column);
                    // The first binding for a column name wins, so a subclass field hides a parent
                    // field mapped to the same column.
                    if (!fieldMap.containsKey(binder.getName()))
                    {
                        fieldMap.put(binder.getName(), binder);
                    }
                }
            }

            Class<?> super_class = clazz.getSuperclass();
            collectFields(super_class, fieldMap);
        }
        catch (Throwable e)
        {
            // A failure ends collection for this class and its superclasses; it is logged and
            // rethrown so that callers never receive a partial map.
            Logger2.error(e.getMessage(), e);
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
