/*
 * Holds three shared Symbol sentinels; ValueBoxes stores nullMarker wherever a null value would
 * go.
 */
package app.marker;

import kotlinx.coroutines.internal.Symbol;

public abstract class Markers {
    public static final Symbol uninitializedMarker = new Symbol("UNINITIALIZED");
    public static final Symbol nullMarker = new Symbol("NULL");
    public static final Symbol doneMarker = new Symbol("DONE");
}
