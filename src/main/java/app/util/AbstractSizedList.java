package app.util;

import markers.CollectionMarker;

import java.util.AbstractList;
import java.util.List;

/**
 * Provides a skeletal implementation of the Java Collections Framework
 * [java.util.List] interface.
 */
public abstract class AbstractSizedList<TItem> extends AbstractList<TItem> implements List<TItem>, CollectionMarker {
    protected AbstractSizedList() {
    }
    
    /** Removes the element at the given index through {@link #removeAt(int)}. */
    @Override
    public final TItem remove(int index) {
        // This is final, so removal by index always goes through removeAt. AbstractList's own
        // remove(int) throws UnsupportedOperationException.
        return removeAt(index);
    }
    
    /** The number of elements in this collection. */
    @Override
    public final int size() {
        // This is final, so subclasses give the count only through sizeImpl.
        return sizeImpl();
    }
    
    /** The number of elements in this collection. */
    public abstract int sizeImpl();
    
    public abstract TItem removeAt(int index);
}
