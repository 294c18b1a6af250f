/*
 * Selector that returns a MenuAction's title as its sort key, so menu actions can be ordered by
 * title.
 */
package com.garlevan.android.tikapp.activities

import app.files.NorlarixMenuFragment

object SortKeyByTitle : (NorlarixMenuFragment.MenuAction) -> Comparable<*>? {
    override fun invoke(it: NorlarixMenuFragment.MenuAction): Comparable<*> {
        return it.title
    }

}
