package app.json;

/** The JSON object JsonParser builds; the definitions reader knows it as JsonMap. */
public class JsonObject extends JsonMap {
}
