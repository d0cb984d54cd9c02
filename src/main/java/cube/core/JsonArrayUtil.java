package cube.core;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between org.json values and Java collections.
 */
public final class JsonArrayUtil {

    /**
     * Turns one array element, given as its JSON text, into an object.
     */
    public interface Converter {
        Object convert(String json) throws JSONException;
    }

    private JsonArrayUtil() {
    }

    /**
     * Converts every element of the array in order. A null array gives an empty list; an element
     * the converter cannot read throws.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(JSONArray array, Converter converter) throws JSONException {
        List<T> list = new ArrayList<>();
        if (null == array) {
            return list;
        }
        for (int i = 0; i < array.length(); ++i) {
            list.add((T) converter.convert(String.valueOf(array.get(i))));
        }
        return list;
    }

    /**
     * Copies the bundle's entries into a JSON object; nested bundles, collections and arrays are
     * wrapped as JSON too. A null bundle gives an empty object.
     */
    public static JSONObject toJson(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        if (null == bundle) {
            return json;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            json.put(key, value instanceof Bundle ? toJson((Bundle) value) : JSONObject.wrap(value));
        }
        return json;
    }
}
