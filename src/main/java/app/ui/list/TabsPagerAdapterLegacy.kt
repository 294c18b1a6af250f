/*
 * Supplies a two-tab pager: Settings, backed by a WirelessSettingsFragment, then Clients, backed
 * by a DeviceListFragment. getItem and getPageTitle index the pages list, so positions 0 and 1 are
 * valid. Both fragments are created once with the adapter and returned again on every getItem
 * call.
 */
package app.ui.list

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import kotlin.support.LegendTag
import app.ui.DeviceListFragment
import app.ui.WirelessSettingsFragment

class TabsPagerAdapterLegacy(fm: FragmentManager)
	: FragmentStatePagerAdapter(fm) {

	private val pages = mutableListOf<LegendTag<Fragment>>()
	val settings = WirelessSettingsFragment()
	val clients = DeviceListFragment()

	init {
		pages.add(LegendTag("Settings", settings))
		pages.add(LegendTag("Clients", clients))
	}

	/**
	 * Returns settings.hasChanges() unchanged.
	 */
	fun isSettingsLoaded(): Boolean {
		return settings.hasChanges()
	}

	override fun getCount(): Int {
		return pages.size
	}

	override fun getItem(position: Int): Fragment {
		return pages[position].fragment
	}

	override fun getPageTitle(position: Int): CharSequence? {
		return pages[position].title
	}
}
