/*
 * Binds one annotated field to one column. The constructor resolves the column name, definition,
 * flags, converter, getter and setter once. After that, loadFromCursor writes a converted column
 * value into an entity, getValue reads a field and converts it for storage, and setLongValue
 * writes a generated key back. Each access uses the accessor method when one was found and direct
 * field access otherwise. Reflection failures are logged and swallowed, so a failed write leaves
 * the field unchanged, and a failed read yields null.
 */
package cube.core;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 表示一个字段的绑定信息，封装了字段与数据库列之间的映射关系。
 * <p>每个实体类的字段在运行时会被解析为一个 ColumnBinding 实例，
 * 其中包含了列名、字段类型、转换器、getter/setter 反射方法等信息。</p>
 */
public final class ColumnBinding
{

    /** 数据库列名 */
    protected final String columnName;

    /** 列定义字符串 */
    private final String columnDefinition;

    /** 反射字段对象 */
    protected final Field field;

    /** 类型转换器，负责 Java 类型与 SQL 值之间的双向转换 */
    protected final ColumnConverter converter;

    /** 字段的 getter 方法（可为空） */
    protected final Method getter;

    /** 字段的 setter 方法（可为空） */
    protected final Method setter;

    /** 是否为主键 */
    private final boolean primaryKey;

    /** 是否为自增主键 */
    private final boolean autoIncrement;

    /**
     * 构造方法，解析字段的注解信息并初始化反射成员。
     *
     * @param clazz  字段所属的类
     * @param field  反射字段对象
     * @param column {@link Column} 注解
     */
    ColumnBinding(Class<?> clazz, Field field, Column column)
    {
        // Made accessible at the start so that the direct-field fallback also works for private
        // fields.
        field.setAccessible(true);
        this.field = field;
        this.columnName = column.name();
        this.columnDefinition = column.definition();
        this.primaryKey = column.primaryKey();
        Class<?> type = field.getType();
        // All three conditions must hold. For example, a String primary key with autoIncrement set
        // is not auto-increment.
        this.autoIncrement = this.primaryKey && column.autoIncrement() && AccessorUtils.isNumericType(type);
        converter = ConverterRegistry.getConverter(type);

        // This may be null when no getter exists in the class hierarchy; getRawValue then reads
        // the field directly.
        getter = AccessorUtils.findGetter(clazz, field);
        if (getter != null && !getter.isAccessible())
        {
            getter.setAccessible(true);
        }

        setter = AccessorUtils.findSetter(clazz, field);
        if (setter != null && !setter.isAccessible())
        {
            setter.setAccessible(true);
        }
    }

    /**
     * 从游标中加载数据，并写入实体对象的对应字段。
     *
     * @param o      目标实体对象
     * @param cursor 数据库游标
     * @param index  列索引
     */
    public void loadFromCursor(Object o, Cursor cursor, int index)
    {
        final Object value = converter.getFieldValue(cursor, index);
        // A null column value is skipped, so the entity keeps whatever value it already had, such
        // as one set by its constructor.
        if (value == null) return;

        if (setter != null)
        {
            try
            {
                setter.invoke(o, value);
            }
            catch (Throwable e)
            {
                Logger2.error(e.getMessage(), e);
            }
        }
        else
        {
            try
            {
                field.set(o, value);
            }
            catch (Throwable e)
            {
                Logger2.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 读取实体对象的字段值，并转换为数据库可存储的格式。
     * <p>若该字段为自增主键且值为空或 0，则返回 null。</p>
     *
     * @param o 实体对象
     * @return 数据库可存储的值
     */
    public Object getValue(Object o)
    {
        Object value = getRawValue(o);
        // Both checks are needed because Long 0 does not equal Integer 0. An int id of 0 boxes to
        // Integer 0 and gives null, so the database can assign the key.
        if (autoIncrement && (value == null || value.equals(0L) || value.equals(0)))
        {
            return null;
        }

        // Only values that are not unset auto-increment keys reach the converter.
        return converter.toDatabaseValue(value);
    }

    /**
     * 将长整型值写入实体对象的对应字段。
     *
     * @param o     目标实体对象
     * @param value 长整型值
     */
    public void setLongValue(Object o, long value)
    {
        // The long is boxed to Long. An int field cannot take a Long through reflection, so it is
        // narrowed first. For example, 42L becomes Integer 42, while values above
        // Integer.MAX_VALUE wrap when cast.
        Number number = value;
        if (AccessorUtils.isIntType(field.getType()))
        {
            number = (int) value;
        }

        if (setter != null)
        {
            try
            {
                setter.invoke(o, number);
            }
            catch (Throwable e)
            {
                Logger2.error(e.getMessage(), e);
            }
        }
        else
        {
            try
            {
                field.set(o, number);
            }
            catch (Throwable e)
            {
                Logger2.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 通过 getter 方法或反射字段获取实体对象的原始字段值（未经转换）。
     *
     * @param o 实体对象
     * @return 字段的原始值
     */
    public Object getRawValue(Object o)
    {
        Object value = null;
        // A null entity gives null without any reflective call.
        if (o != null)
        {
            if (getter != null)
            {
                try
                {
                    value = getter.invoke(o);
                }
                catch (Throwable e)
                {
                    Logger2.error(e.getMessage(), e);
                }
            }
            else
            {
                try
                {
                    value = field.get(o);
                }
                catch (Throwable e)
                {
                    Logger2.error(e.getMessage(), e);
                }
            }
        }

        return value;
    }

    /** 返回数据库列名 */
    public String getName()
    {
        return columnName;
    }

    /** 返回列定义字符串 */
    public String getDefinition()
    {
        return columnDefinition;
    }

    /** 返回字段是否为主键 */
    public boolean isPrimaryKey()
    {
        return primaryKey;
    }

    /** 返回字段是否为自增主键 */
    public boolean isAutoIncrement()
    {
        return autoIncrement;
    }

    /** 返回反射字段对象 */
    public Field getField()
    {
        return field;
    }

    /** 返回类型转换器 */
    public ColumnConverter getConverter()
    {
        return converter;
    }

    /** 返回该列的 SQL 类型 */
    public ColumnType getType()
    {
        // The SQL type comes from the converter, not from the field itself.
        return converter.getColumnType();
    }

    @Override
    public String toString()
    {
        return columnName;
    }
}
