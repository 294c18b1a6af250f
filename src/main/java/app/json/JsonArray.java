package app.json;

/** The JSON array JsonParser builds; the definitions reader knows it as JsonList. */
public class JsonArray extends JsonList {
}
