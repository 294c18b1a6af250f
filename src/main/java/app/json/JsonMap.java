package app.json;

import java.util.LinkedHashMap;

/**
 * A JSON object as JsonParser gives it: keys in the order of the text, values being JsonMap,
 * JsonList, String, Integer, Long, Double, Boolean or null.
 */
public class JsonMap extends LinkedHashMap<String, Object> {
}
