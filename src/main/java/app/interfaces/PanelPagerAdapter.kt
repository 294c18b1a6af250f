package app.interfaces

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.panel.RecyclerPanel
import java.util.Collections

/**
 * The tabs of the object editor: one page per RecyclerPanel, in the order of their tab field's
 * priority (RecyclerPanel.PanelComparator), each titled by the tab's name.
 */
class PanelPagerAdapter : PagerAdapter() {

    private val panels = ArrayList<RecyclerPanel>()

    fun addPanel(panel: RecyclerPanel) {
        if (panels.contains(panel)) {
            return
        }
        panels.add(panel)
        @Suppress("UNCHECKED_CAST")
        Collections.sort(panels, RecyclerPanel.PanelComparator() as Comparator<RecyclerPanel>)
    }

    /**
     * A page right of the shown one keeps it in view; removing the shown page, or one left of it,
     * moves the pager back by one.
     */
    fun removePanel(pager: ViewPager?, panel: RecyclerPanel) {
        val position = panels.indexOf(panel)
        if (position < 0) {
            return
        }
        panels.removeAt(position)
        val current = pager?.currentItem ?: 0
        notifyDataSetChanged()
        if (pager != null && position <= current && current > 0) {
            pager.currentItem = current - 1
        }
    }

    fun contains(panel: RecyclerPanel): Boolean {
        return panels.contains(panel)
    }

    /** Rebinds the rows of every page to the values they show. */
    fun flush() {
        for (panel in panels) {
            panel.notifyDataChanged()
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int = panels.size

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return (obj as RecyclerPanel).view === view
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val panel = panels[position]
        val view = panel.view
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view)
        return panel
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView((obj as RecyclerPanel).view)
    }

    /** Pages that left the list are dropped; the others move to where they now are. */
    override fun getItemPosition(obj: Any): Int {
        val position = panels.indexOf(obj)
        return if (position < 0) POSITION_NONE else position
    }

    override fun getPageTitle(position: Int): CharSequence {
        return panels[position].item.name
    }
}
