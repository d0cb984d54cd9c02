package cube.service.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

/**
 * 嵌套实体对象。
 */
public abstract class Entity extends Observable implements Serializable {

    private static final long serialVersionUID = -8777983730935485566L;

    /*** 子实体列表。*/
    private LinkedList<Entity> children;

    /*** 属性表。*/
    protected HashMap<String, Object> attributes = new HashMap<>();

    /*** 消息的 Body。*/
    protected static final String BODY = "_body_";

    /**
     * 添加一个子消息实体。
     *
     * @param child 添加一个子实体。
     */
    protected void addChild(Entity child) {
        // The child list is created on the first add. Until then getChildren returns null.
        if (null == this.children) {
            this.children = new LinkedList<>();
        }
        this.children.add(child);
    }

    /**
     * 移除指定的子实体。
     *
     * @param child 指定需要移除的子实体。
     */
    protected void removeChild(Entity child) {
        // Removing a child before any has been added does nothing.
        if (null == this.children) {
            return;
        }
        this.children.remove(child);
    }

    /**
     * 获取子消息列表。
     *
     * @return 返回子消息列表。
     */
    protected List<Entity> getChildren() {
        return this.children;
    }

    /**
     * 获取指定位置的下级实体。
     *
     * @param index 子实体位置索引。
     * @return 返回指定的子实体。
     */
    protected Entity getChildByIndex(int index) {
        // Throws NullPointerException if no child was ever added, and IndexOutOfBoundsException
        // for an index outside the list.
        return this.children.get(index);
    }

    /**
     * 设置指定的属性。
     *
     * @param name 属性名。
     * @param value 属性值。
     */
    protected void addAttribute(String name, Object value) {
        // A later value under the same name replaces the earlier one. A null value still counts
        // for hasAttribute.
        this.attributes.put(name, value);
    }

    /**
     * 移除指定的属性值。
     *
     * @param name 属性名。
     */
    protected void removeAttribute(String name) {
        this.attributes.remove(name);
    }

    /**
     * 判断是否设置了属性值。
     *
     * @param name 属性名。
     * @return 返回是否设置。
     */
    protected boolean hasAttribute(String name) {
        return this.attributes.containsKey(name);
    }

    /**
     * 获取指定的属性值。
     *
     * @param name 属性名。
     * @return 返回属性值。
     */
    protected String getAttributeAsString(String name) {
        // A missing name gives null. A non-String value throws ClassCastException.
        return (String) this.attributes.get(name);
    }

    /**
     * 获取实体对象的所有属性。
     *
     * @return
     */
    protected HashMap<String, Object> getAttributes() {
        // Returns the live map, so changes made through it alter this entity.
        return this.attributes;
    }

    /**
     * 返回 JSON 格式数据。
     *
     * @return 返回 JSON 格式的实体数据。
     */
    public abstract JSONObject toJSON();
}
