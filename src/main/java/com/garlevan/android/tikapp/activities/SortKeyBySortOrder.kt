/*
 * Selector that returns a MenuAction's sort order as its comparison key, for sortedBy-style
 * ordering; the key may be null.
 */
package com.garlevan.android.tikapp.activities

import app.files.NorlarixMenuFragment

object SortKeyBySortOrder : (NorlarixMenuFragment.MenuAction) -> Comparable<*>? {
    override fun invoke(it: NorlarixMenuFragment.MenuAction): Comparable<*>? {
        return it.getSortOrder()
    }

}
