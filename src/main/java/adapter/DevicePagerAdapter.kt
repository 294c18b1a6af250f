package adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.form.BaseFormItem

/**
 * The launcher's pages (login form, saved and discovered routers), each shown by its own view and
 * titled by its label.
 */
class DevicePagerAdapter : PagerAdapter() {
    private val pages = ArrayList<BaseFormItem>()

    fun addPage(page: BaseFormItem) {
        pages.add(page)
    }

    override fun getCount(): Int = pages.size

    override fun getPageTitle(position: Int): CharSequence = pages[position].label

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = pages[position].view!!
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
}
