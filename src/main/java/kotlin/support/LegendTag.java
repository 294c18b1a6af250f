package kotlin.support;

import androidx.fragment.app.Fragment;

/**
 * One page of a tab pager: the title on its tab and the fragment it shows.
 */
public final class LegendTag {
    public final String title;
    public final Fragment fragment;

    public LegendTag(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }
}
