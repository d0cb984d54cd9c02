// Stand-in for the genie transport library, written for this project: the unit the talk service carries.
package genie.core.talk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One spoken or heard unit: an action name and its named params, in the order they were added.
 * A param value is an org.json JSONObject or a byte[]. See {@link Frame} for its wire form.
 */
public class Primitive {

    private final String name;

    private final LinkedHashMap<String, Object> params = new LinkedHashMap<>();

    public Primitive(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Sets a param. The value must be a JSONObject or a byte[].
     */
    public void put(String key, Object value) {
        this.params.put(key, value);
    }

    public Map<String, Object> getParams() {
        return Collections.unmodifiableMap(this.params);
    }
}
