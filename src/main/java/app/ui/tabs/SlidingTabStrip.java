package app.ui.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs inside SlidingTabLayout. It draws a bar under the selected tab and slides it
 * toward the next tab while the pager scrolls.
 */
class SlidingTabStrip extends LinearLayout {

    /** Height of the indicator bar in dp. */
    private final int indicatorThickness;
    /** Id of the TextView inside a tab whose width the bar follows; -1 means the whole tab. */
    private final int indicatorTextViewId;

    private final Paint indicatorPaint = new Paint();
    private final TabColors.SimpleTabColorizer defaultTabColorizer = new TabColors.SimpleTabColorizer();
    private TabColors.TabColorizer customTabColorizer;

    private int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context, AttributeSet attrs, int indicatorStyle, int indicatorTextViewID) {
        super(context, attrs);
        setWillNotDraw(false);
        indicatorThickness = (int) (indicatorStyle * getResources().getDisplayMetrics().density);
        indicatorTextViewId = indicatorTextViewID;
    }

    void setCustomTabColorizer(TabColors.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    private TabColors.TabColorizer getTabColorizer() {
        return customTabColorizer != null ? customTabColorizer : defaultTabColorizer;
    }

    /** Left and right edges of the part of tab i that the bar spans. */
    private int[] indicatorEdges(int i) {
        View tab = getChildAt(i);
        View text = indicatorTextViewId != -1 ? tab.findViewById(indicatorTextViewId) : null;
        if (text == null) {
            return new int[]{tab.getLeft(), tab.getRight()};
        }
        int left = tab.getLeft() + text.getLeft();
        return new int[]{left, left + text.getWidth()};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int childCount = getChildCount();
        if (childCount == 0 || selectedPosition >= childCount) {
            return;
        }
        int[] edges = indicatorEdges(selectedPosition);
        int color = getTabColorizer().getIndicatorColor(selectedPosition);
        if (selectionOffset > 0f && selectedPosition < childCount - 1) {
            int[] next = indicatorEdges(selectedPosition + 1);
            edges[0] = (int) (selectionOffset * next[0] + (1f - selectionOffset) * edges[0]);
            edges[1] = (int) (selectionOffset * next[1] + (1f - selectionOffset) * edges[1]);
            int nextColor = getTabColorizer().getIndicatorColor(selectedPosition + 1);
            color = blendColors(nextColor, color, selectionOffset);
        }
        indicatorPaint.setColor(color);
        int height = getHeight();
        canvas.drawRect(edges[0], height - indicatorThickness, edges[1], height, indicatorPaint);
    }

    /** Mixes two colours: ratio 1 gives color1, 0 gives color2. */
    private static int blendColors(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        int a = (int) (((color1 >>> 24) & 0xFF) * ratio + ((color2 >>> 24) & 0xFF) * inverse);
        int r = (int) (((color1 >> 16) & 0xFF) * ratio + ((color2 >> 16) & 0xFF) * inverse);
        int g = (int) (((color1 >> 8) & 0xFF) * ratio + ((color2 >> 8) & 0xFF) * inverse);
        int b = (int) ((color1 & 0xFF) * ratio + (color2 & 0xFF) * inverse);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
