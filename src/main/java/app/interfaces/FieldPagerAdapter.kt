package app.interfaces

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import app.files.FormFragment
import app.menu.ConfigGroup
import app.menu.FormField
import R.ConfigSession

/**
 * The parameter pages of a query: one FormFragment per tab of the group, each showing the fields
 * of its tab from the request. reload() builds the pages anew, so fields whose values were
 * resolved after the first build show them.
 */
class FieldPagerAdapter(fm: FragmentManager)
	: FragmentStatePagerAdapter(fm) {

	val fragments = ArrayList<FormFragment>()
	var filter: ConfigGroup? = null
	private var tabs: List<FormField> = ArrayList()
	private var request: ConfigSession? = null
	private var activity: FragmentActivity? = null

	fun attach(activity: FragmentActivity?) {
		this.activity = activity
	}

	fun setRequest(request: ConfigSession?) {
		this.request = request
	}

	fun setTabs(tabs: List<FormField>) {
		this.tabs = tabs
		reload()
	}

	/** Builds one page per tab, in the tabs' order, once attached to the host and given a request. */
	fun reload() {
		val request = this.request ?: return
		if (activity == null) return
		fragments.clear()
		for (tab in tabs) {
			val page = FormFragment()
			page.setTitle(tab.name)
			page.setItemFilter(tab)
			page.setSession(request)
			page.setDataSource(filter)
			fragments.add(page)
		}
	}

	/** The pages already shown re-read which of their fields are enabled. */
	fun update() {
		for (page in fragments) {
			if (page.view != null) page.refreshFieldStates()
		}
	}

	override fun getCount(): Int {
		return fragments.size
	}

	override fun getItem(position: Int): Fragment {
		return fragments[position]
	}

	/** Pages from before a reload are no longer in the list and are dropped by the pager. */
	override fun getItemPosition(page: Any): Int {
		val i = fragments.indexOf(page)
		return if (i < 0) PagerAdapter.POSITION_NONE else i
	}

	override fun getPageTitle(position: Int): CharSequence? {
		return fragments[position].title
	}
}
