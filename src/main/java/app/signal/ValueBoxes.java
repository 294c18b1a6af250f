package app.signal;

import kotlinx.coroutines.internal.Symbol;
import app.marker.Markers;

public abstract class ValueBoxes {

    // --- fields ---
    private static final Symbol noneMarker = new Symbol("NONE");
    private static final Symbol pendingMarker = new Symbol("PENDING");


    // --- boxing ---
    // A null value is stored as the shared NULL marker.
    public static final SignalSource wrapValue(Object value) {
        // The box never holds null, so a reader must map nullMarker back to null.
        return new ValueSignalSource(value != null ? value : Markers.nullMarker);
    }
}
