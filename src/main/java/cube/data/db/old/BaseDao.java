package cube.data.db.old;

import cube.core.Database2;
import cube.core.Selector;

import java.util.List;

public abstract class BaseDao {
    protected Database2 db;

    /**
     * Each DAO singleton copies the helper's database once, here; later switches reach it only
     * through updateDB.
     */
    public BaseDao() {
        db = DatabaseHelper.getInstance().getDB();
    }

    /**
     * 保存或者更新该实体类
     *
     * @param entity 要保存的实体信息，此实体不能为null
     */
    public void saveOrUpdate(Object entity) {
        // The entity must not be null.
        db.saveOrUpdate(entity);
    }

    /**
     * 保存实体类到数据库
     *
     * @param entity 要保存的实体信息，此实体不能为null
     */
    public void save(Object entity) {
        db.save(entity);
    }

    /**
     * 修改实体信息
     *
     * @param entity            要修改的实体信息，此实体不能为null
     * @param updateColumnNames 要更新的数据库表字段
     */
    public void update(Object entity, String... updateColumnNames) {
        db.update(entity, updateColumnNames);
    }

    /**
     * 删除实体数据
     *
     * @param entity 具体要删除的实体信息，此实体不能为null
     */
    public void delete(Object entity) {
        db.delete(entity);
    }

    /**
     * 根据id删除对应实体信息
     *
     * @param idValue id值，主键
     */
    public void deleteById(Class<?> clazz, Object idValue) {
        db.deleteById(clazz, idValue);
    }

    /**
     * 删除所有指定实体信息
     *
     * @param clazz 指定实体类类型
     */
    public void deleteAll(Class<?> clazz) {
        db.deleteAll(clazz);
    }

    /**
     * 删除一个类的数据, 用一个类的对象来更新表
     * 替换当前类对象的数据
     */
    public void deleteAndInsert(Class<?> clazz, Object entity) {
        // Clears the whole table first, so entity is its only row afterwards; swapping the two
        // calls would delete it too.
        db.deleteAll(clazz);
        db.save(entity);
    }

    /**
     * 获取id为idValue的Model
     *
     * @param entityType 类名
     * @param idValue    id值，主键
     */
    public <T> T findById(Class<T> entityType, Object idValue) {
        // idValue must match the type of the entity's primary key field.
        return db.findById(entityType, idValue);
    }

    /**
     * 返回第一组数据
     *
     * @param clazz 类名
     */
    public <T> T findFirst(Class<T> clazz) {
        return db.findFirst(clazz);
    }

    /**
     * 获取实体类所有数据
     *
     * @param clazz 要返回的实体类
     */
    public <T> List<T> findAll(Class<T> clazz) {
        return db.findAll(clazz);
    }

    /**
     * 动态获取数据，可添加查询条件
     *
     * @param entityType 类名
     */
    public <T> Selector<T> selector(Class<T> entityType) {
        return db.selector(entityType);
    }

}
