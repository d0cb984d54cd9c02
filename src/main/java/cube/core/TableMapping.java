/*
 * Holds one entity class's table mapping. The constructor needs a public no-argument constructor
 * and a Table annotation, builds the column map, and takes the first primary-key binding in map
 * order. tableExists queries sqlite_master and caches only a positive answer in a volatile flag,
 * so a negative answer is checked again on the next call.
 */
package cube.core;

import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;

/**
 * 实体类与数据库表之间的映射信息，包含表名、主键字段、构造方法、所有字段映射等信息。
 *
 * @param <T> 映射的实体类型
 */
public final class TableMapping<T>
{

    /** 所属数据库引擎 */
    private final Database2 database;

    /** 实体类 */
    private Class<T> entityClass;

    /** 实体类的无参构造方法 */
    private Constructor<T> constructor;

    /** 表名 */
    private final String tableName;

    /** 表别名 */
    private final String tableAlias;

    /** 主键字段 */
    private ColumnBinding primaryKeyField;

    /** 字段映射表（列名 -> ColumnBinding），保持插入顺序 */
    private final LinkedHashMap<String, ColumnBinding> fieldMap;

    /** 数据表是否已创建的标记 */
    private volatile boolean tableCreated;

    /**
     * 构造方法，解析实体类的注解信息并构建映射关系。
     *
     * @param database    数据库引擎实例
     * @param entityClass 实体类
     */
    TableMapping(Database2 database, Class<T> entityClass) throws Throwable
    {
        this.database = database;
        this.entityClass = entityClass;
        // getConstructor finds only a public no-argument constructor. Without one it throws
        // NoSuchMethodException, which the constructor's throws clause passes on.
        this.constructor = entityClass.getConstructor();
        this.constructor.setAccessible(true);

        // If the annotation is absent, this is null and the next line throws NullPointerException.
        Table table = entityClass.getAnnotation(Table.class);
        this.tableName = table.name();
        this.tableAlias = table.alias();
        this.fieldMap = FieldMapper.buildFieldMap(entityClass);
        // The first primary key in the map's insertion order wins. If there is none,
        // primaryKeyField stays null.
        for (ColumnBinding binding : fieldMap.values())
        {
            if (binding.isPrimaryKey())
            {
                primaryKeyField = binding;
                break;
            }
        }
    }

    /** 通过无参构造方法创建实体类的新实例 */
    public T newInstance() throws Throwable
    {
        return constructor.newInstance();
    }

    /**
     * 检查数据表是否存在（通过查询 sqlite_master 表）。
     * <p>存在的结果会被缓存，之后调用不会重复查询。</p>
     *
     * @return 表是否存在
     */
    public boolean tableExists() throws DatabaseException
    {
        // A cached true skips the query entirely.
        if (isTableCreated())
        {
            return true;
        }
        else
        {
            Cursor cursor = database.execQuery("SELECT COUNT(*) AS c FROM sqlite_master WHERE type='table' AND name='" + tableName + "'");
            if (cursor != null)
            {
                try
                {
                    // The single COUNT row above zero marks the table as created.
                    if (cursor.moveToNext() && cursor.getInt(0) > 0)
                    {
                        setTableCreated(true);
                        return true;
                    }
                }
                catch (Throwable e)
                {
                    // Any failure while reading the cursor is wrapped in DatabaseException. The
                    // finally block closes the cursor on every path, including the early return.
                    throw new DatabaseException(e);
                }
                finally
                {
                    Cursors.closeQuietly(cursor);
                }
            }

            // False is not cached, so a table created later is found on a later call.
            return false;
        }
    }

    /** 返回所属数据库引擎 */
    public Database2 getDatabase()
    {
        return this.database;
    }

    /** 返回表名 */
    public String getTableName()
    {
        return tableName;
    }

    /** 返回实体类 */
    public Class<T> getEntityClass()
    {
        return entityClass;
    }

    /** 返回表别名 */
    public String getTableAlias()
    {
        return tableAlias;
    }

    /** 返回主键字段 */
    public ColumnBinding getPrimaryKeyField()
    {
        return primaryKeyField;
    }

    /** 返回所有字段映射表 */
    public LinkedHashMap<String, ColumnBinding> getFieldMap()
    {
        return fieldMap;
    }

    /** 返回数据表是否已创建 */
    boolean isTableCreated()
    {
        // The field is volatile, so a flag set by one thread is seen by others.
        return tableCreated;
    }

    /** 设置数据表创建标记 */
    void setTableCreated(boolean tableCreated)
    {
        this.tableCreated = tableCreated;
    }

    @Override
    public String toString()
    {
        return tableName;
    }
}
