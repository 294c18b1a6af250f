package app.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;

/**
 * Reads JSON text with the platform's org.json tokenizer and hands it on as JsonObject and
 * JsonArray trees. Whole numbers come back as Integer, or as Long when they do not fit an int;
 * other numbers as Double, and JSON null as null.
 */
public final class JsonParser {

    private JsonParser() {
    }

    /**
     * Returns the first value in the text, or null when the text does not start with JSON.
     */
    public static Object parse(String text) {
        try {
            return convert(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object convert(Object value) {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JsonObject map = new JsonObject();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, convert(source.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JsonArray list = new JsonArray();
            for (int i = 0; i < source.length(); i++) {
                list.add(convert(source.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
