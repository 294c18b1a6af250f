package app.util;

import markers.CollectionMarker;

import java.util.AbstractSet;
import java.util.Set;

/**
 * Provides a skeletal implementation of the Java Collections Framework
 * [java.util.Set] interface whose size comes from {@link #sizeImpl()}.
 */
public abstract class AbstractSizedSet<TItem> extends AbstractSet<TItem> implements Set<TItem>, CollectionMarker {
    protected AbstractSizedSet() {
    }
    
    /** The number of elements in this collection. */
    @Override
    public final int size() {
        // This is final, so the count comes only from sizeImpl. Inherited isEmpty and toArray read
        // it through size().
        return sizeImpl();
    }
    
    /** The number of elements in this collection. */
    public abstract int sizeImpl();
}
