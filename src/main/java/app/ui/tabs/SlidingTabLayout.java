package app.ui.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, simply add it to your view hierarchy. Then in your
 * {@link android.app.Activity} or {@link androidx.fragment.app.Fragment} call
 * {@link #setViewPager(androidx.viewpager.widget.ViewPager)} providing it the ViewPager this layout is being used for.
 */
public class SlidingTabLayout extends FrameLayout {

    /** Layout inflated for each tab; 0 means the default tab view is used. */
    private int tabViewLayoutId;
    /** Id of the title TextView inside the inflated tab layout. */
    private int tabViewTextViewId;

    /**
     * The only child view. Its child at index i is the tab for page i, and TabClickListener relies
     * on that order.
     */
    private final SlidingTabStrip tabStrip;

    private boolean distributeEvenly;

    private ViewPager.OnPageChangeListener pageChangeListener;

    private ViewPager viewPager;

    /**
     * Keyed by page position. A stored String becomes that tab's content description when the tabs
     * are built.
     */
    private SparseArray contentDescriptions = new SparseArray();


    /**
     * Color of the tab titles.
     */
    private int textColor = 0xCCFFFFFF;

    public SlidingTabLayout(Context context, int indicatorStyle, int indicatorTextViewID) {
        this(context, null, indicatorStyle, indicatorTextViewID);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int indicatorStyle, int indicatorTextViewID) {
        this(context, attrs, 0, indicatorStyle, indicatorTextViewID);
    }

    /**
     * The indicator arguments go straight to SlidingTabStrip, but attrs does not; the strip gets
     * null. Tabs use createDefaultTabView while tabViewLayoutId is 0.
     */
    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle, int indicatorStyle, int indicatorTextViewID) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);

        tabStrip = new SlidingTabStrip(context, null, indicatorStyle, indicatorTextViewID);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set the custom {@link TabColors.TabColorizer} to be used.
     */
    public void setCustomTabColorizer(TabColors.TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        // Takes effect only when the tabs are next rebuilt, through setViewPager or
        // notifyDataSetChanged.
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Create a default view to be used for tabs. This is called if no custom tab view was inflated.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // These must be LinearLayout.LayoutParams because populateTabStrip casts to that type when
        // distributing evenly.
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TypedValue outValue = new TypedValue();
        // With resolveRefs true, resourceId holds the theme's selectable background drawable,
        // which gives touch feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        textView.setAllCaps(true);

        // dp to px, truncated. At density 2.0 this is 32px vertical and 8px horizontal padding.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        int hPadding = (int) (4 * getResources().getDisplayMetrics().density);
        textView.setPadding(hPadding, padding, hPadding, padding);
        return textView;
    }

    /**
     * Rebuild the tabs from the ViewPager's adapter.
     */
    public void notifyDataSetChanged() {
        // Requires setViewPager to have been given a non-null pager with an adapter, since
        // populateTabStrip dereferences both.
        tabStrip.removeAllViews();

        populateTabStrip();
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener} that receives the scroll state changes and page
     * selections forwarded from the associated ViewPager.
     *
     * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Sets the colors to be used for indicating the selected tab.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * @param textColor The color for the tab titles.
     */
    public void setTextColor(int textColor) {
        // Applies only to tabs built after this call.
        this.textColor = textColor;
    }

    /**
     * Sets the associated view pager.
     */
    public void setViewPager(ViewPager viewPager) {
        // Tabs are cleared first, so a null pager leaves an empty strip.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            // This replaces any listener already set on the pager. Outside listeners receive
            // scroll state changes and page selections through pageChangeListener.
            viewPager.setOnPageChangeListener(new InternalPageChangeListener());
            populateTabStrip();
        }
    }

    /**
     * Add the tabs from the Viewpager's adapter into the Tab strip.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView customTabTextView;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext())
                                    .inflate(tabViewLayoutId, tabStrip, false);
                customTabTextView = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                tabView = null;
                customTabTextView = null;
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            // A custom layout without the text id can still work if its root is itself a TextView.
            if (customTabTextView == null && TextView.class.isInstance(tabView)) {
                customTabTextView = (TextView) tabView;
            }

            // Width 0 with weight 1 gives every tab an equal share of the strip's width.
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            // customTabTextView must be non-null here. A custom layout needs a TextView with
            // tabViewTextViewId, or a TextView root.
            customTabTextView.setText(adapter.getPageTitle(i));
            customTabTextView.setTextColor(textColor);
            customTabTextView.setMaxLines(1);
            customTabTextView.setEllipsize(TextUtils.TruncateAt.END);

            tabView.setOnClickListener(tabClickListener);

            String desc = (String) contentDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            tabStrip.addView(tabView);
            // Marks the page already showing, since onPageSelected fires only on later changes.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                // Matching is by identity, and the child index equals the page index.
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
            int tabCount = tabStrip.getChildCount();
            // Positions outside the current children are dropped, for example when the strip is
            // empty or has fewer tabs than the adapter.
            if ((tabCount == 0) || (position < 0) || (position >= tabCount)) {
                return;
            }

            tabStrip.onViewPagerPageChanged(position, positionOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator. A selection
            // made in the idle state snaps it here with offset 0.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
            }

            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }

}
