// Stand-in for the genie transport library, written for this project: an action with named params.
package genie.core.talk.dialect;

import genie.core.talk.Primitive;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An action name with named params (JSON objects or bytes). translate() gives the Primitive that
 * the talk service sends; DialectFactory builds a dialect back from a received Primitive.
 */
public class ActionDialect {

    private final String name;

    private final LinkedHashMap<String, Object> params = new LinkedHashMap<>();

    public ActionDialect(String name) {
        this.name = name;
    }

    ActionDialect(Primitive primitive) {
        this.name = primitive.getName();
        this.params.putAll(primitive.getParams());
    }

    public String getName() {
        return this.name;
    }

    /**
     * A null value adds nothing.
     */
    public void addParam(String name, JSONObject value) {
        if (value != null) {
            this.params.put(name, value);
        }
    }

    /**
     * A null value adds nothing.
     */
    public void addParam(String name, byte[] value) {
        if (value != null) {
            this.params.put(name, value);
        }
    }

    public boolean containsParam(String name) {
        return this.params.containsKey(name);
    }

    /**
     * The param as a JSON object, or null when it is missing or holds bytes.
     */
    public JSONObject getParamAsJson(String name) {
        Object value = this.params.get(name);
        return (value instanceof JSONObject) ? (JSONObject) value : null;
    }

    public Primitive translate() {
        Primitive primitive = new Primitive(this.name);
        for (Map.Entry<String, Object> e : this.params.entrySet()) {
            primitive.put(e.getKey(), e.getValue());
        }
        return primitive;
    }
}
