package app.util;

import markers.MapMarker;

import java.util.Map;

/** A map with an additional lookup by key. */
interface MappedLookup<TKey, TValue> extends Map<TKey, TValue>, MapMarker {
    /**
     * An extra lookup typed by TKey, beside the inherited Map.get, which takes Object.
     */
    TValue getByKey(TKey key);
}
