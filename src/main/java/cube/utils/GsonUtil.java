package cube.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import cube.core.Logger2;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gson 与 org.json 之间的转换工具。
 */
public class GsonUtil {

    /**
     * Fields of java.util.Observable (the base of the message Entity and Instruction) are the
     * observers' runtime state, not data; they are left out, as JDK 9 and later refuse Gson
     * access to them.
     */
    private static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass() == Observable.class;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    /**
     * Reads JSON text (a String, JSONObject or JSONArray); any other object, such as an already
     * parsed model, is converted field by field.
     */
    public static <T> T toBean(Object json, Class<T> clazz) {
        return toBean(json, (Type) clazz);
    }

    public static <T> T toBean(Object json, Type type) {
        if (json instanceof String || json instanceof JSONObject || json instanceof JSONArray || null == json) {
            return gson.fromJson(String.valueOf(json), type);
        }
        return gson.fromJson(gson.toJsonTree(json), type);
    }

    public static <T> List<T> toList(String json, Class<T> clazz) {
        return gson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * An object that does not serialise to a JSON object gives an empty JSONObject.
     */
    public static JSONObject toJSONObject(Object object) {
        try {
            return new JSONObject(gson.toJson(object));
        } catch (JSONException e) {
            Logger2.logException(e);
            return new JSONObject();
        }
    }

    /**
     * A collection or array that does not serialise to a JSON array gives an empty JSONArray.
     */
    public static JSONArray toJSONArray(Object object) {
        try {
            return new JSONArray(gson.toJson(object));
        } catch (JSONException e) {
            Logger2.logException(e);
            return new JSONArray();
        }
    }

    /**
     * True for a JSON object or array text.
     */
    public static boolean isJson(String text) {
        if (null == text) {
            return false;
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() || element.isJsonArray();
        } catch (JsonParseException e) {
            return false;
        }
    }
}
