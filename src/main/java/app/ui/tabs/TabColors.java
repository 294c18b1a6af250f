package app.ui.tabs;

/**
 * Colours of the tab strip's selection indicator.
 */
public abstract class TabColors {

    /**
     * Gives the indicator colour for each tab position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Cycles through the given colours by position.
     */
    static class SimpleTabColorizer implements TabColorizer {
        private int[] indicatorColors = new int[]{0xFF33B5E5};

        @Override
        public int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }
    }
}
