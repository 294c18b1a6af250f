package kotlin.support;

/**
 * One page of a tab pager: the title on its tab and the page it shows (a fragment). The page's
 * type is a parameter, so this class names no Android type (under Robolectric, kotlin.* classes
 * are loaded apart from the Android ones).
 */
public final class LegendTag<T> {
    public final String title;
    public final T fragment;

    public LegendTag(String title, T fragment) {
        this.title = title;
        this.fragment = fragment;
    }
}
