/*
 * Auto-complete text view that filters at any text length, including empty, and can open its
 * dropdown with every suggestion on demand.
 */
package com.garlevan.android.tikapp.views;

import android.util.AttributeSet;

public final class InstantAutoCompleteTextView extends android.widget.AutoCompleteTextView {
    
    public InstantAutoCompleteTextView(android.content.Context context,
                                AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true lets filtering start from zero typed characters, not only from the usual
        // threshold.
        return true;
    }
    
    public final void showAllSuggestions() {
        performFiltering("", 0);
        showDropDown();
    }
    
}
