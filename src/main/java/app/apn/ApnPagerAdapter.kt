package app.apn

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.lte.LteApnFragment
import app.lte.LteSettingsFragment
import app.lte.LteStatusFragment
import com.garlevan.android.tikapp.R

/**
 * The two pages of the LTE screen: the settings form at position 0 and the signal status at 1,
 * both created with the adapter and kept for its life. The router's PIN, APN and network modes
 * are applied to the form once each (apply*), after its view exists; isDirty tells whether the
 * user changed the form since.
 */
class ApnPagerAdapter(fm: FragmentManager, private val host: LteApnFragment)
    : FragmentPagerAdapter(fm) {

    private val settings = LteSettingsFragment()
    private val status = LteStatusFragment()
    private var pinApplied = false
    private var apnApplied = false
    private var modeApplied = false

    init {
        settings.setModuleInfo(host)
    }

    fun settingsFragment(): LteSettingsFragment = settings

    fun statusFragment(): LteStatusFragment = status

    /** Set before the form's view is created: readOnly disables its inputs, hidePinToggle the PIN's. */
    fun configure(readOnly: Boolean, hidePinToggle: Boolean) {
        settings.setReadOnly(readOnly)
        settings.setShowPinToggle(!hidePinToggle)
    }

    fun isDirty(): Boolean = settings.view != null && settings.hasChanges()

    fun isPinApplied(): Boolean = pinApplied

    fun applyPin(pin: String) {
        if (settings.view == null) return
        settings.setPin(pin)
        pinApplied = true
    }

    fun isApnApplied(): Boolean = apnApplied

    fun applyApn(apn: String) {
        if (settings.view == null) return
        settings.setApnText(apn)
        apnApplied = true
    }

    fun isModeApplied(): Boolean = modeApplied

    fun applyMode(mask: Int) {
        if (settings.view == null) return
        settings.applyModes(mask)
        modeApplied = true
    }

    override fun getCount(): Int = 2

    override fun getItem(position: Int): Fragment = if (position == 0) settings else status

    override fun getPageTitle(position: Int): CharSequence? {
        val context: Context = host.context ?: return null
        return context.getString(if (position == 0) R.string.lte_tab_settings else R.string.lte_tab_status)
    }
}
