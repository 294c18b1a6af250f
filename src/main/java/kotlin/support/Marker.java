/*
 * Exposes one shared Marker; the private constructor blocks any other instance.
 */
package kotlin.support;

/**
 * Singleton marker object.
 */
public final class Marker {
    public static final Marker instance = new Marker();
    
    private Marker() { }
}
