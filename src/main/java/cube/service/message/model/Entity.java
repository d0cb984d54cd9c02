/*
 * Base for message model objects: an Observable, Serializable holder of a string-keyed attribute
 * map and an optional child list, with subclasses rendering themselves through toJSON. Subclasses
 * keep their payload in the map, as with the BODY key.
 */
package cube.service.message.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

public abstract class Entity extends Observable implements Serializable {
    private static final long serialVersionUID = -8777983730935485566L;
	
    protected static final String BODY = "_body_";

    protected HashMap<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Null until the first addChild, so getChildren may return null and getChildByIndex needs at
     * least one child added first.
     */
    private LinkedList<Entity> children;

    protected void addChild(Entity child) {
        if (null == this.children)
            this.children = new LinkedList<Entity>();
        this.children.add(child);
    }

    protected void removeChild(Entity child) {
        if (null != this.children)
            this.children.remove(child);
    }

    protected List<Entity> getChildren() {
        return this.children;
    }

    protected Entity getChildByIndex(int index) {
        return this.children.get(index);
    }

    protected void addAttribute(String key, Object value) {
        this.attributes.put(key, value);
    }

    protected void removeAttribute(String key) {
        this.attributes.remove(key);
    }

    protected boolean hasAttribute(String key) {
        return this.attributes.containsKey(key);
    }

    /**
     * Casts the stored value, so a non-String value under the key throws ClassCastException; a
     * missing key gives null.
     */
    protected String getAttributeAsString(String key) {
        return (String) this.attributes.get(key);
    }

    protected HashMap<String, Object> getAttributes() {
        return this.attributes;
    }

    abstract protected JSONObject toJSON();
}
