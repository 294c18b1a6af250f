/*
 * Holds one SparseArray, created once, and hands out that same instance.
 */
package app.columns;

import android.util.SparseArray;

public final class SparseStore {

    private final SparseArray sparseArray = new SparseArray<>();

    public final SparseArray getSparseArray() {
        return sparseArray;
    }
}
