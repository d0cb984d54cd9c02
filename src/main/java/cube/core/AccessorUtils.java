/*
 * Classifies field types using three static sets and finds a field's getter and setter by
 * reflection, searching the class and then each superclass until reaching Object. For boolean
 * fields the is-style accessor is tried first, and get/set naming is the fallback. When no method
 * is found at a level, a debug message is logged and the search moves up one class. Null means no
 * accessor exists below Object. toColumnValue passes non-null values to a converter chosen by
 * their runtime class.
 */
package cube.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * 字段访问器工具类，提供类型判断、getter/setter 方法查找和值转换功能。
 * <p>通过反射查找实体类字段对应的 getter 和 setter 方法，支持继承关系的递归查找，
 * 并提供基本类型判定的集合判断方法。</p>
 */
public final class AccessorUtils
{

    /** 布尔类型集合 */
    private static final HashSet<Class<?>> booleanTypes = new HashSet<>(2);

    /** 整数类型集合 */
    private static final HashSet<Class<?>> intTypes = new HashSet<>(2);

    /** 数值类型集合（包含整数和长整型，不包含浮点型） */
    private static final HashSet<Class<?>> numericTypes = new HashSet<>(4);

    /**
     * Runs once when the class loads, so the sets are filled before any static method can read
     * them.
     */
    static
    {
        booleanTypes.add(boolean.class);
        booleanTypes.add(Boolean.class);

        intTypes.add(int.class);
        intTypes.add(Integer.class);

        // This copies whatever intTypes holds at this moment, so the int entries must be added
        // first. The result has four classes: int, Integer, long and Long.
        numericTypes.addAll(intTypes);
        numericTypes.add(long.class);
        numericTypes.add(Long.class);
    }

    // 不允许实例化
    private AccessorUtils()
    {
    }

    /**
     * 判断给定类型是否为数值类型（int/long/Integer/Long）。
     *
     * @param type 字段类型
     * @return 是否为数值类型
     */
    public static boolean isNumericType(Class<?> type)
    {
        // Primitive and boxed classes are different Class objects, which is why each set holds
        // both; float, double and short give false.
        return numericTypes.contains(type);
    }

    /**
     * 判断给定类型是否为整数类型（int/Integer）。
     *
     * @param type 字段类型
     * @return 是否为整数类型
     */
    public static boolean isIntType(Class<?> type)
    {
        return intTypes.contains(type);
    }

    /**
     * 判断给定类型是否为布尔类型（boolean/Boolean）。
     *
     * @param type 字段类型
     * @return 是否为布尔类型
     */
    public static boolean isBooleanType(Class<?> type)
    {
        return booleanTypes.contains(type);
    }

    /**
     * 将 Java 对象转换为数据库可存储的值。
     *
     * @param object Java 对象
     * @return 数据库可存储的值
     */
    public static Object toColumnValue(Object object)
    {
        Object value = object;
        // Null is returned as is, without any converter lookup.
        if (value != null)
        {
            // The converter is chosen from the value's runtime class, not from a declared field
            // type.
            ColumnConverter converter = ConverterRegistry.getConverter(value.getClass());
            value = converter.toDatabaseValue(value);
        }

        return value;
    }

    /**
     * 查找字段的 getter 方法。支持 getXxx() 和 isXxx()（布尔类型）两种命名。
     * 如果在当前类未找到，递归查找父类。
     *
     * @param clazz 字段所属的类
     * @param field 反射字段对象
     * @return Method 对象，未找到返回 null
     */
    static Method findGetter(Class<?> clazz, Field field)
    {
        // This stops the recursion, so methods declared on Object are never matched, and null
        // tells callers that no accessor exists.
        if (Object.class.equals(clazz)) return null;

        Method accessor = null;

        String name = field.getName();
        // Boolean fields try isXxx first, so when both isXxx and getXxx exist, isXxx wins.
        if (isBooleanType(field.getType()))
        {
            accessor = findIsGetter(clazz, name);
        }

        if (accessor == null)
        {
            // Example: field "name" gives "getName". getDeclaredMethod sees methods of any
            // visibility declared in this class only, not inherited ones, which is why the search
            // climbs to the superclass below.
            String getter = "get" + name.substring(0, 1).toUpperCase() + name.substring(1);
            try
            {
                accessor = clazz.getDeclaredMethod(getter);
            }
            catch (NoSuchMethodException e)
            {
                Logger2.debug(clazz.getName() + "#" + getter + " not exist");
            }
        }

        if (accessor == null)
        {
            Class<?> superClass = clazz.getSuperclass();
            // The same Field is passed up, so a getter declared only in a parent class is still
            // found.
            return findGetter(superClass, field);
        }

        return accessor;
    }

    /**
     * 查找字段的 setter 方法。布尔类型字段名以 is 开头时去掉该前缀后再拼接 setXxx。
     * 如果在当前类未找到，递归查找父类。
     *
     * @param clazz 字段所属的类
     * @param field 反射字段对象
     * @return Method 对象，未找到返回 null
     */
    static Method findSetter(Class<?> clazz, Field field)
    {
        if (Object.class.equals(clazz)) return null;

        Method accessor = null;
        String name = field.getName();

        Class<?> fieldType = field.getType();
        if (isBooleanType(fieldType))
        {
            // For a field "isActive" this looks for "setActive"; for "active" it looks for
            // "setActive" as well.
            accessor = findIsSetter(clazz, name, fieldType);
        }

        if (accessor == null)
        {
            String setter = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
            try
            {
                // The parameter type must equal the field type exactly, so an int field does not
                // match setX(Integer).
                accessor = clazz.getDeclaredMethod(setter, fieldType);
            }
            catch (NoSuchMethodException e)
            {
                Logger2.debug(clazz.getName() + "#" + setter + " not exist");
            }
        }

        if (accessor == null)
        {
            Class<?> superClass = clazz.getSuperclass();
            return findSetter(superClass, field);

        }

        return accessor;
    }

    private static Method findIsGetter(Class<?> clazz, String name)
    {
        String getter = null;

        try
        {
            // Field "isActive" is used unchanged as the getter name, while field "active" becomes
            // "isActive".
            if (name.startsWith("is"))
            {
                getter = name;
            }
            else
            {
                getter = "is" + name.substring(0, 1).toUpperCase() + name.substring(1);
            }
            return clazz.getDeclaredMethod(getter);
        }
        catch (NoSuchMethodException e)
        {
            Logger2.debug(clazz.getName() + "#" + getter + " not exist");
            return null;
        }
    }

    private static Method findIsSetter(Class<?> clazz, String name, Class<?> fieldType)
    {
        String setter = null;

        try
        {
            if (name.startsWith("is"))
            {
                // Drops the two-letter prefix and capitalises the next character; for example
                // "isOnline" gives "setOnline".
                setter = "set" + name.substring(2, 3).toUpperCase() + name.substring(3);
            }
            else
            {
                setter = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
            }
            return clazz.getDeclaredMethod(setter, fieldType);
        }
        catch (NoSuchMethodException e)
        {
            Logger2.debug(clazz.getName() + "#" + setter + " not exist");
            return null;
        }
    }
}
