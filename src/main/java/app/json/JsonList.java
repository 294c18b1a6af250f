package app.json;

import java.util.ArrayList;

/** A JSON array as JsonParser gives it; its elements are typed as the values of a JsonMap. */
public class JsonList extends ArrayList<Object> {
}
