package app.util;

import markers.CollectionMarker;

import java.util.AbstractCollection;
import java.util.Collection;

/**
 * Provides a skeletal implementation of the Java Collections Framework
 * [java.util.Collection] interface whose size comes from {@link #sizeImpl()}.
 */
public abstract class AbstractSizedCollection<TItem> extends AbstractCollection<TItem> implements Collection<TItem>, CollectionMarker {
    protected AbstractSizedCollection() {
    }
    
    /** The number of elements in this collection. */
    @Override
    public final int size() {
        // This is final, so subclasses supply the count only through sizeImpl. Inherited methods
        // such as isEmpty go through size().
        return sizeImpl();
    }
    
    /** The number of elements in this collection. */
    public abstract int sizeImpl();
}
