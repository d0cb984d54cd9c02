/*
 * Keeps every value as a string in one HashMap, and the typed getters parse on each read. For a
 * missing key, getString returns null and getBoolean returns false. The numeric and date getters
 * throw NumberFormatException, because parsing null fails. getMap returns the live internal map,
 * so changes made through it affect the store.
 */
package cube.core;

import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;

/**
 * 简单的键值存储容器，基于 HashMap 实现，
 * 支持常见基础类型的读写操作。
 */
public final class ValueStore
{

    /** 内部存储 */
    private HashMap<String, String> values;

    /**
     * 构造方法，初始化内部存储。
     */
    public ValueStore()
    {
        values = new HashMap<>();
    }

    /**
     * 获取字符串值。
     *
     * @param key 键
     * @return 字符串值
     */
    public String getString(String key)
    {
        return values.get(key);
    }

    /** 获取整数值 */
    public int getInt(String key)
    {
        return Integer.valueOf(values.get(key));
    }

    /** 获取布尔值，单字符值仅 "1" 视为 true */
    public boolean getBoolean(String key)
    {
        String value = values.get(key);
        if (value != null)
        {
            // Among single-character values only "1" is true, so "0" or "t" gives false. Longer
            // values go through Boolean.valueOf, where "true" in any case is true and "yes" is
            // false.
            if (value.length() == 1)
            {
                return "1".equals(value);
            }
            else
            {
                return Boolean.valueOf(value);
            }
        }

        return false;
    }

    /** 获取双精度浮点数 */
    public double getDouble(String key)
    {
        return Double.valueOf(values.get(key));
    }

    /** 获取单精度浮点数 */
    public float getFloat(String key)
    {
        return Float.valueOf(values.get(key));
    }

    /** 获取长整型值 */
    public long getLong(String key)
    {
        return Long.valueOf(values.get(key));
    }

    /** 获取 java.util.Date 值 */
    public Date getDate(String key)
    {
        // The stored text is parsed as milliseconds since the epoch.
        long value = Long.valueOf(values.get(key));
        return new Date(value);
    }

    /** 获取 java.sql.Date 值 */
    public java.sql.Date getSqlDate(String key)
    {
        long value = Long.valueOf(values.get(key));
        return new java.sql.Date(value);
    }

    /**
     * 存储字符串值。
     *
     * @param key   键
     * @param value 字符串值
     */
    public void putString(String key, String value)
    {
        values.put(key, value);
    }

    /** 返回内部存储的 HashMap */
    public HashMap<String, String> getMap()
    {
        return values;
    }

    /** 判断指定键的值是否为空 */
    public boolean isEmpty(String key)
    {
        // Both a missing key and an empty string count as empty.
        return TextUtils.isEmpty(values.get(key));
    }
}
