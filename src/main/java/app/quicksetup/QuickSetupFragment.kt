/*
 * Runs a paged quick setup wizard that collects router settings into one shared Message and sends
 * them to the connected device. Each page is a separate QuickSetupFragment instance, and
 * refreshPage builds the rows for its pageIndex and installs a Validator. The right button runs
 * that validator, which copies the user's entries into msg, and only then pushes a fresh fragment
 * for the next page. sendConfiguration replaces msg and asks the device for its current values,
 * which populateFromMessage merges with defaults; on the welcome page, populateDefaults fills msg
 * instead when setSkipSetup was called. The summary page's validator sends msg, plus an optional
 * user update, and then adds the chosen Wi-Fi networks to the phone.
 */
package app.quicksetup

import android.content.Context
import android.content.DialogInterface
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import app.adapter.EntryAdapter
import app.adapter.KeyedText
import app.codes.ModeIds
import app.codes.NovaValue
import app.codes.ProtocolIds
import app.codes.UserIds
import app.geo.CountryCodes
import app.menu.filter.Router
import app.menu.message.Message
import app.network.AddressUtils
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIdGroup
import app.resources.AnimIds
import app.resources.ViewIds
import app.text.StringUtils
import app.view.CountryDialog
import app.view.CountryPickable
import app.view.HeaderRow
import app.view.SecureInputRow
import app.view.SwitchRow
import app.view.TripleTextRow
import app.view.ValueRow

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garlevan.android.tikapp.R
import com.garlevan.android.tikapp.activities.MainActivity
import com.garlevan.android.tikapp.activities.NorlarixActivity

import java.util.ArrayList
import java.util.Locale
import java.util.Scanner

/**
 * One instance shows one page. Values that must outlive a page live either in the companion (msg,
 * countries) or in the four fields onNextClick copies. onCreateView only binds views and
 * listeners, and the page content is built in onResume. Because of this, a page popped back from
 * the back stack is rebuilt from msg and shows what its validator stored.
 */
class QuickSetupFragment : Fragment() {

    /**
     * Must be assigned before the fragment resumes, because refreshPage builds every row with it;
     * reading an unassigned lateinit throws. onNextClick copies it to each following page.
     */
    lateinit var wbVc: NorlarixActivity
    
    /**
     * Selects the branch in refreshPage: 0 welcome, 1 country, 2 internet, 3 LAN, 4 wireless, 5
     * password, 6 summary, 7 final. onNextClick creates no page past 7.
     */
    private var pageIndex = 0
    /**
     * Read only while page 0 is built. It is not copied by onNextClick, so later pages always see
     * false.
     */
    private var skipSetup = false
    /**
     * Set from the welcome page's switch by LanguageValidator. While it is false, the country page
     * replaces AP_COUNTRY with the country detected from the SIM card.
     */
    private var advancedMode = false
    /**
     * Holds one of the TYPE_ values. The initializer reads the TYPE_DUAL_AP getter once, at
     * construction. sendConfiguration overwrites it with the type it chose, and isDualBand and
     * isRouterMode test it when pages are built.
     */
    private var securityMode = TYPE_DUAL_AP
    
    /**
     * Replaced each time refreshPage builds a page; until then it accepts everything.
     */
    private var validator: Validator = DefaultValidator()

    // Views
    lateinit var titleText: TextView
    /**
     * Body text under the title, rewritten by every page.
     */
    lateinit var text1: TextView
    /**
     * Validators write their error lines here, joined with newlines. Each page clears it when
     * built, and the mode dialogs clear it when the choice changes.
     */
    lateinit var text2: TextView
    /**
     * Shows the page counter built in refreshPage; it is hidden on pages 0 and 7.
     */
    lateinit var pageText: TextView
    lateinit var leftButton: Button
    lateinit var rightButton: Button
    lateinit var exitButton: ImageButton
    lateinit var icon: ImageView
    /**
     * Parent of all rows of the current page. refreshPage empties it first so a rebuild does not
     * stack rows from the earlier build.
     */
    private lateinit var inputFields: LinearLayout
    
    /**
     * Hidden on the final page, which leaves only the finish button.
     */
    lateinit var leftButtonContainer: LinearLayout
    lateinit var rightButtonContainer: LinearLayout

    /**
     * Shared by every page instance. msg is the single settings message that carries entries from
     * one page to the next, since each page is a new fragment.
     */
    companion object {

        // The quick setup types are protocol ids (bits of the router's feature mask, and the path
        // element under 120). They are read at each use, as applyCapabilityOverrides renumbers
        // them for older firmware.
        private val TYPE_ROUTER_BASIC: Int get() = ProtocolIds.ID_1
        private val TYPE_ROUTER: Int get() = ProtocolIds.ID_2
        private val TYPE_DUAL_ROUTER: Int get() = ProtocolIds.ID_3
        private val TYPE_ROUTER_EXTRA: Int get() = ProtocolIds.ID_4
        private val TYPE_AP_PLUS: Int get() = ProtocolIds.ID_10
        private val TYPE_DUAL_AP_PLUS: Int get() = ProtocolIds.ID_11
        private val TYPE_DUAL_ROUTER_PLUS: Int get() = ProtocolIds.ID_12
        private val TYPE_AP: Int get() = ProtocolIds.ID_14
        private val TYPE_DUAL_AP: Int get() = ProtocolIds.ID_15
        private val TYPE_DUAL_AP_ALT: Int get() = ProtocolIds.ID_16

        /**
         * True when the device reports any of eight types. TYPE_ROUTER_BASIC and TYPE_ROUTER_EXTRA
         * are not among them. These eight are the same types sendConfiguration picks from, but a
         * device whose only type is TYPE_DUAL_AP_ALT passes here while sendConfiguration takes it
         * only when isRbd25 is true.
         */
        fun isSupported(mgr: Router): Boolean {
            return mgr.hasCapability(TYPE_DUAL_ROUTER) ||
                    mgr.hasCapability(TYPE_ROUTER) ||
                    mgr.hasCapability(TYPE_DUAL_AP) ||
                    mgr.hasCapability(TYPE_AP) ||
                    mgr.hasCapability(TYPE_DUAL_AP_ALT) ||
                    mgr.hasCapability(TYPE_AP_PLUS) ||
                    mgr.hasCapability(TYPE_DUAL_AP_PLUS) ||
                    mgr.hasCapability(TYPE_DUAL_ROUTER_PLUS)
        }

        private const val DEFAULT_ZERO = 0
        private const val DEFAULT_MODE = 1

        /**
         * AP_COUNTRY value meaning no country chosen. The country page validator refuses it, and
         * it is the same -1 that the country table skips.
         */
        private const val NO_SELECTION = -1

        /**
         * These four flags are the initial DHCP_SERVER, LAN_LEFT_OPTION, LAN_RIGHT_OPTION and
         * INTERNET_OPTION values used by populateFromMessage and populateDefaults.
         */
        private const val DEFAULT_WIFI_ENABLED = true
        private const val DEFAULT_WIFI_BAND = true
        private const val DEFAULT_WIFI_SECURITY = true
        private const val DEFAULT_DHCP_ENABLED = true
        private const val DEFAULT_DUMMY = 0

        private val DEFAULT_LAN_IP = AddressUtils.parseIpv4Address("192.168.88.1")
        /**
         * A /24 mask as an int. The LAN page compares LAN_NETMASK with each /8 to /30 entry to
         * preselect the matching one.
         */
        private val DEFAULT_LAN_MASK_BITS = AddressUtils.prefixToNetmask(24)
        /**
         * Used as the DHCP pool start in populateFromMessage, populateDefaults and the automatic
         * branch of LanValidator; the next constant is the pool end.
         */
        private val DEFAULT_DHCP_SERVER_IP = AddressUtils.parseIpv4Address("192.168.88.10")
        private val DEFAULT_DHCP_GATEWAY = AddressUtils.parseIpv4Address("192.168.88.254")

        /**
         * Used for both AP_SSID and AP_SSID5. Because the two names are equal, the wireless page
         * starts with separate names switched off.
         */
        private const val DEFAULT_SSID = "ExampleNet"
        private const val DEFAULT_PASSWORD = ""

        /**
         * Initial WAN_NETMASK; with it, the internet page preselects /24, list index 16.
         */
        private val DEFAULT_MASK = AddressUtils.prefixToNetmask(24)
        private const val DEFAULT_ROUTER_SECRET = ""
        private const val DEFAULT_ROUTER_VALUE = ""
        private const val DEFAULT_PPPOE_USER = ""
        private const val DEFAULT_PPPOE_PASSWORD = ""
        private const val DEFAULT_PPPOE_SERVICE = ""

        /**
         * Initial DNS_SERVERS list. Being empty, it makes the internet page show both DNS rows
         * blank.
         */
        private val EMPTY_MESSAGES = arrayOf<Message>()

        // The countries this device knows by their ISO codes, under the numeric codes the router
        // takes as AP_COUNTRY (CountryCodes), named in the app's language
        private var countries = SparseArray<String>().apply {
            for (iso in Locale.getISOCountries()) {
                val code = CountryCodes.toNumericCode(iso)
                // Built once when the companion initializes. A later language change through
                // showLanguagePicker does not rename the countries already stored here.
                if (code != -1) put(code, Locale("", iso).getDisplayCountry(Router.AppLocale.getCurrentLocale()))
            }
        }

        /**
         * The settings being edited, read by every page and written by the validators. Because it
         * is in the companion, it keeps earlier values until sendConfiguration replaces it or
         * populateDefaults overwrites some fields.
         */
        private var msg = Message()

        fun getCountries(): SparseArray<String> {
            return countries
        }

        /**
         * Returns msg as it is at the time of the call, so validators that call this see the
         * instance sendConfiguration last installed.
         */
        fun getMessage(): Message {
            return msg
        }

        // ==== Extracted listener callbacks (companion lambdas) ====

        /** Toggle DHCP server layout visibility based on checkbox state. */
        private fun toggleDhcpLayout(llDhcp: LinearLayout, button: CompoundButton, z1: Boolean) {
            if (z1) llDhcp.setVisibility(View.VISIBLE) else llDhcp.setVisibility(View.GONE)
        }

        /** Show mask selection dialog. */
        private fun showMaskDialog(f: QuickSetupFragment, adapter: EntryAdapter, vMask: TripleTextRow, view: View) {
            var builder = AlertDialog.Builder(f.wbVc, ResourceIdGroup.dialogTheme)

            // The initial checked item is the row's saved index. -1, meaning never picked, becomes
            // 16, which is /24 in a list that starts at /8 (16 + 8 = 24). netmaskOf reverses the
            // mapping by adding 8 back to the stored index.
            builder.setSingleChoiceItems(adapter, if (vMask.selected == -1) 16 else vMask.selected) { di: DialogInterface, i1: Int ->
                vMask.selected = i1
                val textView = vMask.value;
                val entry: KeyedText = adapter.getItem(i1)!!
                textView.setText(entry.getValue())
                // Closes the dialog as soon as a choice is made, so no confirm button is needed.
                di.dismiss()
            }

            builder.show()
        }

        /** Show LAN mode selection dialog. */
        private fun showLanModeDialog(f: QuickSetupFragment, modeAuto: String, modeStatic: String, v: TripleTextRow, llManual: LinearLayout, view: View) {
            // Index 0 is automatic and 1 is manual. This matches vLanMode.selected as set on the
            // LAN page and the `selected == 0` test in LanValidator.
            val modes = arrayOf<CharSequence>(modeAuto, modeStatic)
            var builder = AlertDialog.Builder(f.wbVc, ResourceIdGroup.dialogTheme)

            builder.setSingleChoiceItems(modes, v.selected) { di: DialogInterface, i1: Int ->
                f.wbVc.runOnUiThread {
                    if (i1 == 0) {
                        f.text2.setText("")
                        v.value.setText(modeAuto)
                        v.subtitle.setText(f.getString(R.string.qs_page_lan_automatic_desc))
                        // llManual is the container holding the address, mask and DHCP rows.
                        // LanValidator ignores those rows while automatic is selected.
                        llManual.setVisibility(View.GONE)
                    } else if (i1 == 1) {
                        f.text2.setText("")
                        v.value.setText(modeStatic)
                        v.subtitle.setText("")
                        llManual.setVisibility(View.VISIBLE)
                    }
                    // Stored on the row so the next opening checks this item and LanValidator can
                    // read the choice.
                    v.selected = i1
                    di.dismiss()
                }
            }
            builder.show()
        }

        /** Update visibility of advanced rows based on toggle state. */
        private fun updateAdvancedVisibility(isAdvanced: BooleanArray, vAdvanced: SwitchRow, vTitle2: HeaderRow, vTitle5: HeaderRow, vSsid5: SecureInputRow, vTitleC: HeaderRow, buttonView: CompoundButton, z1: Boolean) {
            // The array is the same one held by the wireless page's SsidValidator. Writing element
            // 0 here is how that validator learns the switch's latest state.
            isAdvanced[0] = z1
            vAdvanced.updateSwitchTextColor()
            vTitle2.setVisibility(if (isAdvanced[0]) View.VISIBLE else View.GONE)
            vTitle5.setVisibility(if (isAdvanced[0]) View.VISIBLE else View.GONE)
            vSsid5.setVisibility(if (isAdvanced[0]) View.VISIBLE else View.GONE)
            vTitleC.setVisibility(if (isAdvanced[0]) View.VISIBLE else View.GONE)
        }

        /** Show language picker dialog. */
        private fun showLanguagePicker(f: QuickSetupFragment, view: View) {
            val languages = ArrayList<String>()
            val languageCodes = ArrayList<String>()
            var selectedIndex = 0
            // Builds two parallel lists, codes and labels, in the same order, so the spinner
            // position chosen later indexes the matching code. Each label is the language's own
            // name with its first letter titlecased in that locale; for example a code such as
            // "fr" shows "Français".
            val numSupported = Router.AppLocale.supportedLocales.size
            for (i in 0 until numSupported) {
                val langCode = Router.AppLocale.supportedLocales.get(i)
                // Preselects the current app language; if no supported code matches, the first
                // entry stays selected.
                if (langCode == Router.AppLocale.language) {
                    selectedIndex = i
                }
                val locale = Locale(langCode)
                languageCodes.add(langCode)
                languages.add(locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) })
            }

            var builder = AlertDialog.Builder(f.wbVc, ResourceIdGroup.dialogTheme)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setTitle(R.string.qs_language)

            val inflater = f.wbVc.getLayoutInflater()
            // Inflated without a parent because the dialog supplies its own container through
            // setView.
            val dialogView = inflater.inflate(R.layout.dialog_language, null)
            builder.setView(dialogView)

            val spinner = dialogView.findViewById<Spinner>(R.id.languageSpinner)
            val adapter = ArrayAdapter(f.wbVc, LayoutIds.layoutSimpleItem, languages)
            adapter.setDropDownViewResource(LayoutIds.layoutDropDownItem)
            spinner.setAdapter(adapter)
            spinner.setSelection(selectedIndex)
            // The spinner position is read when OK is pressed, not when the dialog opens. After
            // the locale is applied and saved, refreshPage runs again so this page's getString
            // texts are fetched in the new language.
            builder.setPositiveButton(android.R.string.ok) { di: DialogInterface, i2: Int ->
                val code = languageCodes.get(spinner.getSelectedItemPosition())
                Router.AppLocale.applyLocale(f.wbVc, code)
                Router.saveSettings(f.wbVc)
                f.wbVc.runOnUiThread {
                    f.refreshPage()
                }
            }
            builder.show()
        }

        /** Show country picker dialog. */
        private fun showCountryPicker(f: QuickSetupFragment, v: TripleTextRow, view: View) {
            // Returns without showing anything when the fragment has no context, for example once
            // it is detached.
            val ctx = f.context ?: return
            var g = CountryDialog(ctx)
            val numCountries = countries.size()
            // Each whitespace-separated word of a country name gets an uppercase first letter and
            // a trailing space. For example, two words "a b" become "A B " before being added with
            // the country's numeric code.
            for (i in 0 until numCountries) {
                val code = countries.keyAt(i)
                val country = countries.get(code)
                var str = ""
                val scanner = Scanner(country)
                while (scanner.hasNext()) {
                    val word = scanner.next()!!
                    val capitalized = Character.toUpperCase(word.get(0)).toString() + word.substring(1)
                    str += capitalized + " "
                }
                g.addCountry(str, code)
            }
            // The listener stores the pick in msg and rewrites row v.
            g.setOnCountryPickListener(f.CountryPickListener(v, f))
            g.show()
        }

        /** Show mask picker dialog. */
        private fun showMaskPicker(f: QuickSetupFragment, adapter: EntryAdapter, vMask: TripleTextRow, view: View) {
            var builder = AlertDialog.Builder(f.wbVc, ResourceIdGroup.dialogTheme)

            // Same index scheme as showMaskDialog: -1 opens with /24 (index 16) checked. This one
            // serves the internet page's netmask row.
            builder.setSingleChoiceItems(adapter, if (vMask.selected == -1) 16 else vMask.selected) { di: DialogInterface, i1: Int ->
                vMask.selected = i1
                val textView = vMask.value;
                val entry: KeyedText = adapter.getItem(i1)!!
                textView.setText(entry.getValue())
                di.dismiss()
            }
            builder.show()
        }

        /** Show WAN mode selection dialog. */
        private fun showModeDialog(f: QuickSetupFragment, modeAuto: String, modeStatic: String, modePppoe: String, v: TripleTextRow, vIp: SecureInputRow, vMask: TripleTextRow, vGw: SecureInputRow, vDns1: SecureInputRow, vDns2: SecureInputRow, vPppoeUser: SecureInputRow, vPppoePwd: SecureInputRow, vPppoeService: SecureInputRow, view: View) {
            // Index order is 0 automatic, 1 static, 2 PPPoE. This differs from WAN_MODE, where 0
            // is static and 1 automatic, so the internet page translates between them and
            // StaticIpValidator decides the mode from the row's text, not its index.
            val modes = arrayOf<CharSequence>(modeAuto, modeStatic, modePppoe)
            var builder = AlertDialog.Builder(f.wbVc, ResourceIdGroup.dialogTheme)

            builder.setSingleChoiceItems(modes, v.selected) { di: DialogInterface, i1: Int ->
                f.wbVc.runOnUiThread {
                    // Automatic hides all eight input rows, static shows the five address rows,
                    // and PPPoE shows the three PPPoE rows. Each branch sets every row, so no
                    // visibility is left over from the previous choice.
                    if (i1 == 0) {
                        f.text2.setText("")
                        v.value.setText(modeAuto)
                        v.subtitle.setText(f.getString(R.string.qs_page_internet_automatic_desc))
                        vIp.setVisibility(View.GONE)
                        vMask.setVisibility(View.GONE)
                        vGw.setVisibility(View.GONE)
                        vDns1.setVisibility(View.GONE)
                        vDns2.setVisibility(View.GONE)
                        vPppoeUser.setVisibility(View.GONE)
                        vPppoePwd.setVisibility(View.GONE)
                        vPppoeService.setVisibility(View.GONE)
                    } else if (i1 == 1) {
                        f.text2.setText("")
                        v.value.setText(modeStatic)
                        v.subtitle.setText("")
                        vIp.setVisibility(View.VISIBLE)
                        vMask.setVisibility(View.VISIBLE)
                        vGw.setVisibility(View.VISIBLE)
                        vDns1.setVisibility(View.VISIBLE)
                        vDns2.setVisibility(View.VISIBLE)
                        vPppoeUser.setVisibility(View.GONE)
                        vPppoePwd.setVisibility(View.GONE)
                        vPppoeService.setVisibility(View.GONE)
                    } else if (i1 == 2) {
                        f.text2.setText("")
                        v.value.setText(modePppoe)
                        v.subtitle.setText("")
                        vIp.setVisibility(View.GONE)
                        vMask.setVisibility(View.GONE)
                        vGw.setVisibility(View.GONE)
                        vDns1.setVisibility(View.GONE)
                        vDns2.setVisibility(View.GONE)
                        vPppoeUser.setVisibility(View.VISIBLE)
                        vPppoePwd.setVisibility(View.VISIBLE)
                        vPppoeService.setVisibility(View.VISIBLE)
                    }
                    v.selected = i1
                    di.dismiss()
                }
            }
            builder.show()
        }

        /** Handle "Next" button click: create next fragment and navigate forward. */
        private fun onNextClick(f: QuickSetupFragment, view: View) {
            // A false result leaves the user on the same page. The validator runs before the next
            // fragment is made, so msg already holds this page's entries when the next page's
            // refreshPage reads them.
            if (f.validator.validate()) {
                // On page 7 the validator finishes the activity and no further fragment is
                // created.
                if (f.pageIndex < 7) {
                    val nextFragment = QuickSetupFragment()
                    nextFragment.pageIndex = f.pageIndex + 1
                    // A new fragment starts with its default fields. pageIndex, securityMode,
                    // advancedMode and wbVc are the only values carried forward from this page.
                    nextFragment.securityMode = f.securityMode
                    nextFragment.advancedMode = f.advancedMode
                    nextFragment.wbVc = f.wbVc

                    val fm = f.wbVc.getSupportFragmentManager()
                    val transaction = fm.beginTransaction()
                    // The four animations apply to the forward transition and, through popEnter
                    // and popExit, to going back.
                    transaction.setCustomAnimations(AnimIds.enter, AnimIds.exit, AnimIds.popEnter, AnimIds.popExit)
                    // Replacing and adding to the back stack lets Back restore the previous page.
                    // That fragment's view is created again and onResume rebuilds it from msg.
                    transaction.replace(R.id.content_frame, nextFragment)
                    transaction.addToBackStack("qs")
                    transaction.commit()
                }
            }
        }

        /** Handle "Back" button click: pop back stack. */
        private fun onBackClick(f: QuickSetupFragment, view: View) {
            val fm = f.wbVc.getSupportFragmentManager()
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack()
            }
        }

        /** Handle "Close" button click: pop all back stack entries. */
        private fun onCloseClick(f: QuickSetupFragment, view: View) {
            // Runs pageIndex + 1 times, for example four times on page 3, and counts this
            // fragment's own pageIndex down to -1. Each time it requests one pop when the back
            // stack is not empty.
            while (f.pageIndex >= 0) {
                val fm = f.wbVc.getSupportFragmentManager()
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack()
                }
                f.pageIndex--
            }
        }

        /** Sets the field to its value in source, or to def when source has none of that kind. */
        private fun Message.setIfAbsent(id: NovaValue, source: Message, def: Any) {
            setField(id, source.get(id, def))
        }

        /** Populate local message from server reply. */
        private fun populateFromMessage(source: Message) {
            // Writes into the msg that sendConfiguration just created. Each field gets the reply's
            // value or the default beside it, so the pages can read every one of these fields.
            msg.setIfAbsent(ProtocolIds.LAN_ADDRESS, source, DEFAULT_LAN_IP)
            msg.setIfAbsent(ProtocolIds.LAN_NETMASK, source, DEFAULT_LAN_MASK_BITS)
            msg.setIfAbsent(ProtocolIds.DHCP_SERVER, source, DEFAULT_DHCP_ENABLED)
            msg.setIfAbsent(ProtocolIds.DHCP_POOL_START, source, DEFAULT_DHCP_SERVER_IP)
            msg.setIfAbsent(ProtocolIds.DHCP_POOL_END, source, DEFAULT_DHCP_GATEWAY)
            msg.setIfAbsent(ProtocolIds.LAN_LEFT_OPTION, source, DEFAULT_WIFI_ENABLED)
            msg.setIfAbsent(ProtocolIds.LAN_RIGHT_OPTION, source, DEFAULT_WIFI_BAND)
            msg.setIfAbsent(ProtocolIds.INTERNET_OPTION, source, DEFAULT_WIFI_SECURITY)
            msg.setIfAbsent(ProtocolIds.WAN_MODE, source, DEFAULT_MODE)
            msg.setIfAbsent(ProtocolIds.WAN_ADDRESS, source, DEFAULT_DUMMY)
            msg.setIfAbsent(ProtocolIds.WAN_NETMASK, source, DEFAULT_MASK)
            msg.setIfAbsent(ProtocolIds.WAN_GATEWAY, source, DEFAULT_ZERO)
            msg.setIfAbsent(ProtocolIds.DNS_SERVERS, source, EMPTY_MESSAGES)
            // With NO_SELECTION as default, the country page requires a choice unless a SIM
            // country is detected.
            msg.setIfAbsent(ProtocolIds.AP_COUNTRY, source, NO_SELECTION)
            msg.setIfAbsent(ProtocolIds.AP_SSID, source, DEFAULT_SSID)
            msg.setIfAbsent(ProtocolIds.AP_SSID5, source, DEFAULT_SSID)
            msg.setIfAbsent(ProtocolIds.AP_KEY, source, DEFAULT_PASSWORD)
            msg.setIfAbsent(ProtocolIds.ROUTER_SECRET, source, DEFAULT_ROUTER_SECRET)
            msg.setIfAbsent(ProtocolIds.ROUTER_VALUE, source, DEFAULT_ROUTER_VALUE)
            msg.setIfAbsent(ProtocolIds.PPPOE_USER, source, DEFAULT_PPPOE_USER)
            msg.setIfAbsent(ProtocolIds.PPPOE_PASSWORD, source, DEFAULT_PPPOE_PASSWORD)
            msg.setIfAbsent(ProtocolIds.PPPOE_SERVICE, source, DEFAULT_PPPOE_SERVICE)
            // CHANGE_PASSWORD and USER_INDEX are copied from the reply without defaults. The
            // summary validator reads CHANGE_PASSWORD with .bool and USER_INDEX with .int!!.
            msg.addField(source.findField(ProtocolIds.CHANGE_PASSWORD))
            msg.addField(source.findField(ProtocolIds.USER_INDEX))
        }
    }

    /**
     * Must be called before the fragment resumes, since only the welcome page's build reads the
     * flag.
     */
    fun setSkipSetup() {
        skipSetup = true;
    }

    /**
     * True for the five DUAL_ types. It decides whether the wireless page offers separate names
     * and whether the summary lists two SSIDs.
     */
    private fun isDualBand(): Boolean {
        val f1 = securityMode
        return f1 == TYPE_DUAL_AP || f1 == TYPE_DUAL_AP_ALT || f1 == TYPE_DUAL_ROUTER || f1 == TYPE_DUAL_AP_PLUS || f1 == TYPE_DUAL_ROUTER_PLUS
    }

    /**
     * True for five router types, including TYPE_ROUTER_BASIC and TYPE_ROUTER_EXTRA, which
     * sendConfiguration never picks. When true, the internet page shows the secret and value rows
     * instead of the WAN rows.
     */
    private fun isRouterMode(): Boolean {
        val f1 = securityMode
        return f1 == TYPE_ROUTER_BASIC || f1 == TYPE_ROUTER || f1 == TYPE_DUAL_ROUTER || f1 == TYPE_DUAL_ROUTER_PLUS || f1 == TYPE_ROUTER_EXTRA
    }

    fun isWifiCapable(): Boolean {
        return isSupported(wbVc.routerData())
    }

    /**
     * Unlike populateFromMessage, this leaves AP_COUNTRY, the PPPoE fields, CHANGE_PASSWORD and
     * USER_INDEX untouched, so those keep whatever msg already held. It runs each time the welcome
     * page is built with skipSetup set, including after a language change.
     */
    private fun populateDefaults() {
        msg.setField(ProtocolIds.LAN_ADDRESS, DEFAULT_LAN_IP)
        msg.setField(ProtocolIds.LAN_NETMASK, DEFAULT_LAN_MASK_BITS)
        msg.setBooleanField(ProtocolIds.DHCP_SERVER, DEFAULT_DHCP_ENABLED)
        msg.setField(ProtocolIds.DHCP_POOL_START, DEFAULT_DHCP_SERVER_IP)
        msg.setField(ProtocolIds.DHCP_POOL_END, DEFAULT_DHCP_GATEWAY)
        msg.setBooleanField(ProtocolIds.LAN_LEFT_OPTION, DEFAULT_WIFI_ENABLED)
        msg.setBooleanField(ProtocolIds.LAN_RIGHT_OPTION, DEFAULT_WIFI_BAND)
        msg.setBooleanField(ProtocolIds.INTERNET_OPTION, DEFAULT_WIFI_SECURITY)
        msg.setField(ProtocolIds.WAN_MODE, DEFAULT_MODE)
        msg.setField(ProtocolIds.WAN_ADDRESS, DEFAULT_DUMMY)
        msg.setField(ProtocolIds.WAN_NETMASK, DEFAULT_MASK)
        msg.setField(ProtocolIds.WAN_GATEWAY, DEFAULT_ZERO)
        msg.setField(ProtocolIds.DNS_SERVERS, EMPTY_MESSAGES)
        msg.setField(ProtocolIds.AP_SSID, DEFAULT_SSID)
        msg.setField(ProtocolIds.AP_SSID5, DEFAULT_SSID)
        msg.setField(ProtocolIds.AP_KEY, DEFAULT_PASSWORD)
        msg.setField(ProtocolIds.ROUTER_SECRET, DEFAULT_ROUTER_SECRET)
        msg.setField(ProtocolIds.ROUTER_VALUE, DEFAULT_ROUTER_VALUE)
    }

    /**
     * Called by the summary validator after msg is sent. It reads the names and key the wireless
     * page stored, and adds the networks to the phone.
     */
    private fun connectWifi() {
        val ssid2g = msg.findField(ProtocolIds.AP_SSID).toString()
        val ssid5g = msg.findField(ProtocolIds.AP_SSID5).toString()
        val password = msg.findField(ProtocolIds.AP_KEY).toString()

        var config2g = WifiConfiguration()
        // WifiConfiguration expects the SSID and pre-shared key wrapped in double quotes; with an
        // empty key the network is added as open (KeyMgmt.NONE).
        config2g.SSID = String.format("\"%s\"", ssid2g)
        if (password.isEmpty()) config2g.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) else config2g.preSharedKey = String.format("\"%s\"", password)

        var config5g: WifiConfiguration? = null
        // A second configuration is made only when the 5 GHz name is not blank, and it uses the
        // same key as the 2.4 GHz one.
        if (!StringUtils.isBlank(ssid5g)) {
            config5g = WifiConfiguration()
            config5g.SSID = String.format("\"%s\"", ssid5g)
            if (password.isEmpty()) config5g.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) else config5g.preSharedKey = String.format("\"%s\"", password)
        }

        // Null when the fragment has no activity, and then no network is added.
        val wifiManager = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager?

        if (wifiManager != null) {
            // When both networks are added, netId ends up as the 5 GHz one, so that network is the
            // one enabled. addNetwork returns -1 on failure, and then no disconnect or reconnect
            // is done.
            var netId = wifiManager.addNetwork(config2g)
            if (config5g != null) {
                netId = wifiManager.addNetwork(config5g)
            }

            if (netId != -1) {
                wifiManager.disconnect()
                wifiManager.enableNetwork(netId, true)
                wifiManager.reconnect()
            }
        }
    }

    /**
     * Returns false when the device has none of the supported types or there is no connection;
     * otherwise it returns true as soon as the request is sent. The reply is handled later in the
     * callback.
     */
    fun sendConfiguration(): Boolean {
        if (isWifiCapable()) {
            val connection = wbVc.connection
            if (connection != null) {
                var isDualBandWifi = false
                val conn = wbVc.connection
                if (conn != null) {
                    val manager = conn.serviceManager
                    if (manager != null) {
                        // The result of isRbd25 is used only to decide whether TYPE_DUAL_AP_ALT
                        // may be chosen.
                        isDualBandWifi = manager.isRbd25()
                    }
                }

                // A request the router answers: its reply fills msg (populateFromMessage).
                var qsDoneMsg = Message(true, 16646157, intArrayOf())
                qsDoneMsg.setBooleanField(NovaValue.BOOL_ATTR_1, true)
                qsDoneMsg.setType(16646157)

                // msg is replaced at once with an empty message of type 16646158. Its fields
                // arrive only when the reply callback runs populateFromMessage.
                msg = Message()
                msg.setType(16646158)

                val conn2 = wbVc.connection
                val manager = conn2!!.serviceManager

                // Use the first quick setup type the device supports, in order of preference
                var chosenMode: Int? = null
                if (manager.hasCapability(TYPE_DUAL_ROUTER_PLUS)) {
                    chosenMode = TYPE_DUAL_ROUTER_PLUS
                } else if (manager.hasCapability(TYPE_DUAL_AP_PLUS)) {
                    chosenMode = TYPE_DUAL_AP_PLUS
                } else if (manager.hasCapability(TYPE_AP_PLUS)) {
                    chosenMode = TYPE_AP_PLUS
                } else if (manager.hasCapability(TYPE_DUAL_ROUTER)) {
                    chosenMode = TYPE_DUAL_ROUTER
                } else if (manager.hasCapability(TYPE_ROUTER)) {
                    chosenMode = TYPE_ROUTER
                } else if (manager.hasCapability(TYPE_DUAL_AP_ALT) && isDualBandWifi) {
                    chosenMode = TYPE_DUAL_AP_ALT
                } else if (manager.hasCapability(TYPE_DUAL_AP)) {
                    chosenMode = TYPE_DUAL_AP
                } else if (manager.hasCapability(TYPE_AP)) {
                    chosenMode = TYPE_AP
                }

                // The request and msg both get the id list [120, chosenMode]. When no type
                // matches, both keep their initial id lists and securityMode keeps its previous
                // value.
                if (chosenMode != null) {
                    qsDoneMsg.setIdList(intArrayOf(120, chosenMode))
                    msg.setIdList(intArrayOf(120, chosenMode))
                    securityMode = chosenMode
                }

                val conn3 = wbVc.connection
                // The callback merges the reply into the msg created above.
                conn3!!.sendAsync(qsDoneMsg) { reply ->
                    populateFromMessage(reply)
                }
                return true
            }
        }
        return false
    }

    /**
     * Rebuilds the whole page from pageIndex and msg. It runs on every resume and after a language
     * change. An index outside 0 to 7 matches no branch and leaves the rows empty.
     */
    private fun refreshPage() {
        inputFields.removeAllViews()

        // The counter reads pageIndex, the localized "of" word and a fixed 6; on page 3 it shows
        // "3 <of> 6". Pages 0 and 7 hide it.
        val currentPageString = "" + pageIndex + " " + getString(R.string.qs_page_of) + " 6"
        pageText.setText(currentPageString)

        when (pageIndex) {
            0 -> {
                // Welcome page
                titleText.setText(getString(R.string.qs_page_welcome_title))
                text1.setText(getString(R.string.qs_page_welcome_text))

                leftButton.setText(getString(R.string.qs_button_skip))
                rightButton.setText(getString(R.string.qs_button_start))

                exitButton.setVisibility(View.GONE)
                icon.setVisibility(View.VISIBLE)
                pageText.setVisibility(View.INVISIBLE)

                var vAdvanced = SwitchRow(wbVc)
                vAdvanced.title.setVisibility(View.GONE)
                vAdvanced.sw.setText(R.string.qs_page_welcome_advanced)

                var vLanguage = TripleTextRow(wbVc)
                vLanguage.title.setText(getString(R.string.qs_language))
                val currentLocale = Router.AppLocale.getCurrentLocale()
                vLanguage.value.setText(currentLocale.getDisplayLanguage(currentLocale).replaceFirstChar { it.titlecase(currentLocale) })
                vLanguage.subtitle.setText("")
                vLanguage.backgroundView.setClickable(true)
                vLanguage.backgroundView.setOnClickListener { view ->
                    showLanguagePicker(this, view)
                }

                inputFields.addView(vLanguage)

                // With skipSetup the advanced switch is never added, so the user cannot reach it,
                // and LanguageValidator records its untouched state. In that case msg is reset to
                // the defaults.
                if (!skipSetup) {
                    inputFields.addView(vAdvanced)
                } else {
                    populateDefaults()
                }

                // On the welcome page, pressing next only records the advanced switch.
                validator = LanguageValidator(vAdvanced, this)
            }

            1 -> {
                // Country page
                titleText.setText(getString(R.string.qs_page_country_title))
                text1.setText(getString(R.string.qs_page_country_text))
                text2.setText("")

                leftButton.setText(getString(R.string.qs_button_back))
                rightButton.setText(getString(R.string.qs_button_next))
                exitButton.setVisibility(View.VISIBLE)
                icon.setVisibility(View.INVISIBLE)
                pageText.setVisibility(View.VISIBLE)

                val tm = activity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // simCountryIso gives the SIM card's two-letter country code.
                val countryCode = tm.simCountryIso

                // Preselect the country of the SIM card when it is in the list
                var detectedCountry = NO_SELECTION
                // detectedCountry stays NO_SELECTION when the SIM code is missing, is not two
                // letters long, or has no entry in countries.
                if (countryCode != null && countryCode.length == 2) {
                    val numericCode = CountryCodes.toNumericCode(countryCode)
                    for (i in 0 until countries.size()) {
                        val keyAt = countries.keyAt(i)
                        if (keyAt == numericCode) {
                            detectedCountry = keyAt
                            break
                        }
                    }
                }

                var vCountry = TripleTextRow(wbVc)
                vCountry.title.setText(getString(R.string.qs_page_country_label))

                // This runs at every build of the page. Outside advanced mode, coming back to this
                // page therefore replaces an earlier manual pick with the SIM country.
                if (!advancedMode && detectedCountry != NO_SELECTION) {
                    msg.setField(ProtocolIds.AP_COUNTRY, detectedCountry)
                    vCountry.subtitle.setText(R.string.qs_page_country_detected)
                } else {
                    vCountry.subtitle.setText("")
                }

                // Shows "<unknown>" when AP_COUNTRY has no name, for example NO_SELECTION, and
                // uppercases only the first character of the name.
                val selCountry = countries.get(msg.findField(ProtocolIds.AP_COUNTRY).int, "<unknown>")
                val selectedCountry = selCountry.substring(0, 1).uppercase() + selCountry.substring(1)
                vCountry.value.setText(selectedCountry)
                vCountry.backgroundView.setClickable(true)
                vCountry.backgroundView.setOnClickListener { view ->
                    showCountryPicker(this, vCountry, view)
                }
                text2.setTextColor(-0x10000)
                inputFields.addView(vCountry)

                validator = object: Validator {
                    override fun validate(): Boolean {
                        val errors = ArrayList<String>()
                        val country = getMessage().findField(ProtocolIds.AP_COUNTRY).int
                        // Only NO_SELECTION is refused. Any other code, picked or detected,
                        // passes, and the value is already in msg, so nothing more is written.
                        if (country != null && country == NO_SELECTION) errors.add(this@QuickSetupFragment.getString(R.string.qs_error_no_country))
                        if (!errors.isEmpty()) {
                            text2.setText(errors.joinToString("\n"))
                            return false
                        }
                        return true
                    }
                }
            }

            2 -> {
                // Internet page
                titleText.setText(getString(R.string.qs_page_internet_title))
                text1.setText(getString(R.string.qs_page_internet_text))
                text2.setText("")

                leftButton.setText(getString(R.string.qs_button_back))
                rightButton.setText(getString(R.string.qs_button_next))
                exitButton.setVisibility(View.VISIBLE)
                icon.setVisibility(View.INVISIBLE)
                pageText.setVisibility(View.VISIBLE)

                // The internet option switch starts from INTERNET_OPTION. It is added after either
                // branch below, so it always ends up last on the page.
                var vAdvanced = SwitchRow(wbVc)
                vAdvanced.title.setVisibility(View.GONE)
                vAdvanced.sw.setText(getString(R.string.qs_page_internet_option))
                vAdvanced.desc.setVisibility(View.VISIBLE)
                vAdvanced.desc.setText(getString(R.string.qs_page_internet_option_desc))
                vAdvanced.sw.setChecked(msg.findField(ProtocolIds.INTERNET_OPTION).bool)

                if (isRouterMode()) {
                    titleText.setText(getString(R.string.qs_page_router_title))
                    text1.setText(getString(R.string.qs_page_router_text))

                    var vSsid24 = SecureInputRow(wbVc)
                    var vPass24 = SecureInputRow(wbVc)

                    // False when there is no connection or no service manager.
                    val routerLogical = wbVc.connection?.serviceManager?.isFlag14() ?: false
                    vSsid24.applySecureState(true, routerLogical)

                    // 16 density-independent pixels of bottom padding; on a screen whose density
                    // is 2.0 that is 32 pixels.
                    vPass24.setPadding(0, 0, 0, (MainActivity.density * 16).toInt())

                    vSsid24.title.setText(getString(R.string.qs_page_router_secret))
                    vPass24.title.setText(getString(R.string.qs_page_router_value))

                    vSsid24.value.setText(msg.findField(ProtocolIds.ROUTER_SECRET).toString())
                    vPass24.value.setText(msg.findField(ProtocolIds.ROUTER_VALUE).toString())

                    inputFields.addView(vSsid24)
                    inputFields.addView(vPass24)

                    // This validator stores both rows and the option switch without checking them.
                    validator = DualBandValidator(vSsid24, vPass24, vAdvanced)
                } else {
                    var vIp = SecureInputRow(wbVc)
                    var vMask = TripleTextRow(wbVc)
                    var vGw = SecureInputRow(wbVc)
                    var vDns1 = SecureInputRow(wbVc)
                    var vDns2 = SecureInputRow(wbVc)
                    var vPppoeUser = SecureInputRow(wbVc)
                    var vPppoePwd = SecureInputRow(wbVc)
                    var vPppoeService = SecureInputRow(wbVc)

                    vIp.applyKeyListener()
                    vGw.applyKeyListener()
                    vDns1.applyKeyListener()
                    vDns2.applyKeyListener()
                    vPppoePwd.setSecure(wbVc.connection?.serviceManager?.isFlag14() ?: false)

                    // One label shared by both DNS rows, which get " 1" and " 2" appended.
                    val DUMMY_FFFF_STRING = getString(R.string.qs_page_internet_dns)

                    vIp.title.setText(getString(R.string.qs_page_internet_address))
                    vMask.title.setText(getString(R.string.qs_page_internet_netmask))
                    vGw.title.setText(getString(R.string.qs_page_internet_gateway))
                    vDns1.title.setText("$DUMMY_FFFF_STRING 1")
                    vDns2.title.setText("$DUMMY_FFFF_STRING 2")
                    vPppoeUser.title.setText(getString(R.string.qs_page_internet_pppoe_user))
                    vPppoePwd.title.setText(getString(R.string.qs_page_internet_pppoe_password))
                    vPppoeService.title.setText(getString(R.string.qs_page_internet_pppoe_service))

                    vPppoeUser.value.setText(msg.findField(ProtocolIds.PPPOE_USER).toString())
                    vPppoePwd.value.setText(msg.findField(ProtocolIds.PPPOE_PASSWORD).toString())
                    vPppoeService.value.setText(msg.findField(ProtocolIds.PPPOE_SERVICE).toString())

                    vMask.subtitle.setText("")

                    // This is the stored WAN netmask that the loop below compares with each list
                    // entry.
                    val maskLong = msg.findField(ProtocolIds.WAN_NETMASK).int!!
                    // Placeholder text. The loop replaces it when the stored netmask equals an
                    // entry from /8 to /30; otherwise the row keeps this text and its selected
                    // index.
                    vMask.value.setText("255.255.255.0 (/24)")

                    // Only the first two entries are shown. Each is a sub-message whose MODE_1
                    // field holds the address, the same shape StaticIpValidator writes.
                    var wanArray = msg.findField(ProtocolIds.DNS_SERVERS).msgA

                    vIp.value.setText(AddressUtils.be32toIp(msg.findField(ProtocolIds.WAN_ADDRESS).int!!))
                    vGw.value.setText(AddressUtils.be32toIp(msg.findField(ProtocolIds.WAN_GATEWAY).int!!))

                    if (wanArray.isNotEmpty()) {
                        vDns1.value.setText(AddressUtils.be32toIp(wanArray[0].findField(ModeIds.MODE_1).int!!))
                    } else {
                        vDns1.value.setText("")
                    }
                    if (wanArray.size > 1) {
                        vDns2.value.setText(AddressUtils.be32toIp(wanArray[1].findField(ModeIds.MODE_1).int!!))
                    } else {
                        vDns2.value.setText("")
                    }

                    // 23 entries, for /8 to /30. An entry's index is its prefix minus 8, so /24
                    // sits at index 16.
                    val masks = EntryAdapter(context, LayoutIds.layoutDropDownItem)
                    var idx = 8
                    while (idx <= 30) {
                        val maskCopy = maskLong
                        val numCopy = idx
                        val desc = AddressUtils.be32toIp(AddressUtils.prefixToNetmask(numCopy)) + " (/" + idx + ")"
                        val maskAddr = AddressUtils.prefixToNetmask(numCopy)
                        if (maskAddr == maskCopy) {
                            vMask.selected = idx - 8
                            vMask.value.setText(desc)
                        }
                        masks.addItem(maskAddr, desc)
                        idx++
                    }

                    vMask.backgroundView.setClickable(true)
                    vMask.backgroundView.setOnClickListener { view ->
                        showMaskPicker(this, masks, vMask, view)
                    }

                    val modeAuto = getString(R.string.qs_page_internet_automatic)
                    val modeStatic = getString(R.string.qs_page_internet_static)
                    val modePppoe = getString(R.string.qs_page_internet_pppoe)
                    var vWanMode = TripleTextRow(wbVc)
                    vWanMode.title.setVisibility(View.GONE)
                    vWanMode.subtitle.setText(getString(R.string.qs_page_internet_automatic_desc))

                    val wanMode = msg.findField(ProtocolIds.WAN_MODE).int!!
                    // Translates WAN_MODE into the dialog's order: 0 (static) becomes index 1, 2
                    // (PPPoE) stays 2, and any other value is shown as automatic, index 0.
                    if (wanMode == 0) {
                        vWanMode.selected = 1
                        vPppoeUser.setVisibility(View.GONE)
                        vPppoePwd.setVisibility(View.GONE)
                        vPppoeService.setVisibility(View.GONE)
                        vIp.setVisibility(View.VISIBLE)
                        vMask.setVisibility(View.VISIBLE)
                        vGw.setVisibility(View.VISIBLE)
                        vDns1.setVisibility(View.VISIBLE)
                        vDns2.setVisibility(View.VISIBLE)
                        vWanMode.value.setText(modeStatic)
                    } else if (wanMode == 2) {
                        vWanMode.selected = 2
                        vPppoeUser.setVisibility(View.VISIBLE)
                        vPppoePwd.setVisibility(View.VISIBLE)
                        vPppoeService.setVisibility(View.VISIBLE)
                        vIp.setVisibility(View.GONE)
                        vMask.setVisibility(View.GONE)
                        vGw.setVisibility(View.GONE)
                        vDns1.setVisibility(View.GONE)
                        vDns2.setVisibility(View.GONE)
                        vWanMode.value.setText(modePppoe)
                    } else {
                        vWanMode.selected = 0
                        vPppoeUser.setVisibility(View.GONE)
                        vPppoePwd.setVisibility(View.GONE)
                        vPppoeService.setVisibility(View.GONE)
                        vIp.setVisibility(View.GONE)
                        vMask.setVisibility(View.GONE)
                        vGw.setVisibility(View.GONE)
                        vDns1.setVisibility(View.GONE)
                        vDns2.setVisibility(View.GONE)
                        vWanMode.value.setText(modeAuto)
                    }

                    vWanMode.backgroundView.setClickable(true)
                    vWanMode.backgroundView.setOnClickListener { view ->
                        showModeDialog(this, modeAuto, modeStatic, modePppoe, vWanMode, vIp, vMask, vGw, vDns1, vDns2, vPppoeUser, vPppoePwd, vPppoeService, view)
                    }

                    // The mode strings are passed so the validator can tell the mode from the
                    // row's text. string1, string2 and string3 are the automatic, static and PPPoE
                    // labels.
                    validator = StaticIpValidator(vWanMode, modeStatic, vIp, vGw, vDns1, vDns2, vMask, this, modeAuto, modePppoe, vPppoeUser, vPppoePwd, vPppoeService, vAdvanced)
                    // The mode row comes first, followed by the address rows and then the PPPoE
                    // rows; the dialog only changes their visibility.
                    inputFields.addView(vWanMode)
                    inputFields.addView(vIp)
                    inputFields.addView(vMask)
                    inputFields.addView(vGw)
                    inputFields.addView(vDns1)
                    inputFields.addView(vDns2)
                    inputFields.addView(vPppoeUser)
                    inputFields.addView(vPppoePwd)
                    inputFields.addView(vPppoeService)
                }

                inputFields.addView(vAdvanced)
                text2.setTextColor(-0x10000)
            }

            3 -> {
                // LAN settings page
                titleText.setText(getString(R.string.qs_page_lan_title))
                text1.setText(getString(R.string.qs_page_lan_text))
                leftButton.setText(getString(R.string.qs_button_back))
                rightButton.setText(getString(R.string.qs_button_next))

                text2.setText("")
                exitButton.setVisibility(View.VISIBLE)
                icon.setVisibility(View.INVISIBLE)
                pageText.setVisibility(View.VISIBLE)

                var vIp = SecureInputRow(wbVc)
                var vMask = TripleTextRow(wbVc)
                var vRangeStart = SecureInputRow(wbVc)
                var vRangeEnd = SecureInputRow(wbVc)
                var vDhcpEnable = SwitchRow(wbVc)
                var vDhcpCustom = SwitchRow(wbVc)
                var vNat = SwitchRow(wbVc)

                vIp.applyKeyListener()
                vRangeStart.applyKeyListener()
                vRangeEnd.applyKeyListener()

                vRangeStart.title.setVisibility(View.GONE)
                vRangeEnd.title.setVisibility(View.GONE)

                vIp.title.setText(getString(R.string.qs_page_lan_address))
                vMask.title.setText(getString(R.string.qs_page_lan_netmask))

                vMask.subtitle.setText("")

                vDhcpEnable.title.setVisibility(View.GONE)
                vDhcpCustom.title.setVisibility(View.GONE)
                vNat.title.setVisibility(View.GONE)

                vDhcpEnable.sw.setText(getString(R.string.qs_page_lan_dhcp))
                vDhcpCustom.sw.setText(getString(R.string.qs_page_lan_left_option))
                vNat.sw.setText(getString(R.string.qs_page_lan_right_option))

                // Placed between the pool start and end fields in one horizontal row.
                val dash = " - "
                var vSeparator = TextView(activity)
                vSeparator.setText(dash)
                vSeparator.setTextColor(ContextCompat.getColor(wbVc, ColorIds.mutedTint))

                val flags = LinearLayout.LayoutParams.MATCH_PARENT
                val flags2 = LinearLayout.LayoutParams.WRAP_CONTENT
                // Weight 1 makes the two range fields share their row's width equally, and the two
                // option switches share theirs.
                var layoutWeight = LinearLayout.LayoutParams(flags, flags2, 1.0f)

                vRangeStart.setLayoutParams(layoutWeight)
                vRangeEnd.setLayoutParams(layoutWeight)
                vDhcpCustom.setLayoutParams(layoutWeight)
                vNat.setLayoutParams(layoutWeight)

                // Holds every manual-mode row. The LAN mode dialog and the isAuto check below show
                // or hide it.
                var vDhcpContainer = LinearLayout(activity)
                vDhcpContainer.setOrientation(LinearLayout.VERTICAL)

                var vRangeContainer = LinearLayout(activity)
                vRangeContainer.setOrientation(LinearLayout.HORIZONTAL)
                vRangeContainer.setGravity(Gravity.CENTER_VERTICAL)
                vRangeContainer.addView(vRangeStart)
                vRangeContainer.addView(vSeparator)
                vRangeContainer.addView(vRangeEnd)

                val myIp = msg.findField(ProtocolIds.DHCP_POOL_START).int!!
                val startString = AddressUtils.be32toIp(myIp)
                vRangeStart.value.setText(startString)

                val endIp = msg.findField(ProtocolIds.DHCP_POOL_END).int!!
                val endString = AddressUtils.be32toIp(endIp)
                vRangeEnd.value.setText(endString)

                var vDhcpCheckboxes = LinearLayout(activity)
                vDhcpCheckboxes.setOrientation(LinearLayout.HORIZONTAL)
                vDhcpCheckboxes.addView(vDhcpCustom)
                vDhcpCheckboxes.addView(vNat)

                // This listener is attached before setChecked runs below, so restoring the saved
                // DHCP state can already toggle the range. The explicit visibility set after that
                // covers the case where the state does not change.
                vDhcpEnable.sw.setOnCheckedChangeListener { button, z ->
                    toggleDhcpLayout(vRangeContainer, button, z)
                }
                vMask.subtitle.setText("")
                vMask.value.setText("255.255.255.0 (/24)")

                val bitsMask = msg.findField(ProtocolIds.LAN_NETMASK).int!!
                val maskAdapter = EntryAdapter(context, LayoutIds.layoutDropDownItem)

                // Same /8 to /30 list as the internet page, with index equal to prefix minus 8,
                // used to preselect LAN_NETMASK.
                var idx = 8
                while (idx <= 30) {
                    val decimalMask = AddressUtils.prefixToNetmask(idx)
                    val slashStr = AddressUtils.be32toIp(decimalMask) + " (/" + idx + ")"
                    if (decimalMask == bitsMask) {
                        vMask.selected = idx - 8
                        vMask.value.setText(slashStr)
                    }
                    maskAdapter.addItem(decimalMask, slashStr)
                    idx++
                }

                vMask.backgroundView.setClickable(true)
                vMask.backgroundView.setOnClickListener { view ->
                    showMaskDialog(this, maskAdapter, vMask, view)
                }

                val modeAuto1 = getString(R.string.qs_page_lan_automatic)
                val modeStatic1 = getString(R.string.qs_page_lan_manual)
                var vLanMode = TripleTextRow(wbVc)
                vLanMode.title.setVisibility(View.GONE)
                vLanMode.subtitle.setText(getString(R.string.qs_page_lan_automatic_desc))

                val lanIp = msg.findField(ProtocolIds.LAN_ADDRESS).int!!
                val ipStr = AddressUtils.be32toIp(lanIp)

                val dhcpVal = msg.findField(ProtocolIds.DHCP_SERVER).bool
                val nat = msg.findField(ProtocolIds.LAN_LEFT_OPTION).bool
                val manual = msg.findField(ProtocolIds.LAN_RIGHT_OPTION).bool
                val isAuto = (ipStr == "192.168.88.1") and dhcpVal and nat and manual

                vIp.value.setText(ipStr)

                if (!isAuto) {
                    vLanMode.selected = 1
                    vDhcpContainer.setVisibility(View.VISIBLE)
                    vLanMode.value.setText(modeStatic1)
                    vLanMode.subtitle.setText("")
                } else {
                    vLanMode.selected = 0
                    vDhcpContainer.setVisibility(View.GONE)
                    vLanMode.value.setText(modeAuto1)
                }

                vLanMode.backgroundView.setClickable(true)
                vLanMode.backgroundView.setOnClickListener { view ->
                    showLanModeDialog(this, modeAuto1, modeStatic1, vLanMode, vDhcpContainer, view)
                }

                vDhcpEnable.sw.setChecked(dhcpVal)
                vDhcpCustom.sw.setChecked(nat)
                vNat.sw.setChecked(manual)

                if (dhcpVal) {
                    vRangeContainer.setVisibility(View.VISIBLE)
                } else {
                    vRangeContainer.setVisibility(View.GONE)
                }

                // The validator reads the mode from vLanMode.selected, so the index kept by the
                // dialog decides what is stored.
                validator = LanValidator(vLanMode, this, vIp, vRangeStart, vRangeEnd, vDhcpEnable, vMask, vDhcpCustom, vNat)

                // Only the mode row goes straight into the page; all manual rows go into
                // vDhcpContainer so a single visibility change covers them.
                inputFields.addView(vLanMode)
                vDhcpContainer.addView(vIp)
                vDhcpContainer.addView(vMask)
                vDhcpContainer.addView(vDhcpEnable)
                vDhcpContainer.addView(vRangeContainer)
                vDhcpContainer.addView(vDhcpCheckboxes)
                inputFields.addView(vDhcpContainer)
                text2.setTextColor(-0x10000)
            }

            4 -> {
                // SSID settings page
                titleText.setText(getString(R.string.qs_page_wireless_title))
                text1.setText(getString(R.string.qs_page_wireless_text))

                text2.setText("")
                leftButton.setText(getString(R.string.qs_button_back))
                rightButton.setText(getString(R.string.qs_button_next))
                exitButton.setVisibility(View.VISIBLE)
                icon.setVisibility(View.INVISIBLE)
                pageText.setVisibility(View.VISIBLE)

                val vEnableWifi = SwitchRow(wbVc)
                vEnableWifi.sw.setText(getString(R.string.qs_page_wireless_separate))

                val ssid24 = msg.findField(ProtocolIds.AP_SSID).toString()
                val ssid5 = msg.findField(ProtocolIds.AP_SSID5).toString()

                // A one-element array so the switch listener and SsidValidator share one mutable
                // value. Separate names start switched on only when the two stored names differ.
                val isAdvanced = booleanArrayOf(ssid24 != ssid5)
                vEnableWifi.sw.setChecked(isAdvanced[0])
                vEnableWifi.title.setVisibility(View.GONE)

                var vTitle_2g = HeaderRow(wbVc)
                vTitle_2g.title.setText(getString(R.string.qs_page_wireless_band_2ghz))

                var vSsid_2g = SecureInputRow(wbVc)
                vSsid_2g.title.setText(getString(R.string.qs_page_wireless_ssid))
                vSsid_2g.value.setText(ssid24)

                var vTitle_5g = HeaderRow(wbVc)
                vTitle_5g.title.setText(getString(R.string.qs_page_wireless_band_5ghz))

                var vSsid_5g = SecureInputRow(wbVc)
                vSsid_5g.title.setText(getString(R.string.qs_page_wireless_ssid))
                vSsid_5g.value.setText(ssid5)

                var vTitleC = HeaderRow(wbVc)
                vTitleC.title.setText(getString(R.string.qs_page_wireless_common))

                var vPass = SecureInputRow(wbVc)
                vPass.title.setText(getString(R.string.qs_page_wireless_key))
                vPass.value.setText(msg.findField(ProtocolIds.AP_KEY).toString())
                vPass.setSecure(wbVc.connection?.serviceManager?.isFlag14() ?: false)

                inputFields.addView(vEnableWifi)
                inputFields.addView(vTitle_2g)
                inputFields.addView(vSsid_2g)
                inputFields.addView(vTitle_5g)
                inputFields.addView(vSsid_5g)
                inputFields.addView(vTitleC)
                inputFields.addView(vPass)

                // The 5 GHz rows and the band headers appear only with separate names switched on
                // on a dual-band type.
                vTitle_2g.setVisibility(if (isAdvanced[0] && isDualBand()) View.VISIBLE else View.GONE)
                vTitle_5g.setVisibility(if (isAdvanced[0] && isDualBand()) View.VISIBLE else View.GONE)
                vSsid_5g.setVisibility(if (isAdvanced[0] && isDualBand()) View.VISIBLE else View.GONE)
                vTitleC.setVisibility(if (isAdvanced[0] && isDualBand()) View.VISIBLE else View.GONE)

                if (isDualBand()) {
                    vEnableWifi.sw.setOnCheckedChangeListener { buttonView, z1 ->
                        updateAdvancedVisibility(isAdvanced, vEnableWifi, vTitle_2g, vTitle_5g, vSsid_5g, vTitleC, buttonView, z1)
                    }
                } else {
                    // Without dual band the switch is hidden and has no listener, so isAdvanced
                    // keeps its initial value. If the stored names differed, SsidValidator still
                    // takes the 5 GHz name from the hidden row.
                    vEnableWifi.setVisibility(View.GONE)
                }
                // The validator gets the 2.4 GHz row, the 5 GHz row, the key row and the shared
                // array.
                validator = SsidValidator(vSsid_2g, vSsid_5g, vPass, this, isAdvanced)
                text2.setTextColor(-0x10000)
            }

            5 -> {
                // Password page
                titleText.setText(getString(R.string.qs_page_password_title))
                // The connection's user name is formatted into the page text; it is null when
                // there is no connection.
                text1.setText(getString(R.string.qs_page_password_text, wbVc.connection?.username))

                text2.setText("")
                leftButton.setText(getString(R.string.qs_button_back))
                rightButton.setText(getString(R.string.qs_button_next))
                exitButton.setVisibility(View.VISIBLE)
                icon.setVisibility(View.INVISIBLE)
                pageText.setVisibility(View.VISIBLE)

                var vPass1 = SecureInputRow(wbVc)
                vPass1.title.setText(getString(R.string.qs_page_password_new))
                vPass1.value.setText("")
                vPass1.setSecure(wbVc.connection?.serviceManager?.isFlag14() ?: false)

                var vPass2 = SecureInputRow(wbVc)
                vPass2.title.setText(getString(R.string.qs_page_password_repeat))
                vPass2.value.setText("")
                var conn = wbVc.connection
                vPass2.setSecure(conn != null && conn.serviceManager?.isFlag14() ?: false)

                inputFields.addView(vPass1)
                inputFields.addView(vPass2)

                // This validator only requires the two entries to match, so two empty entries
                // pass.
                validator = DhcpValidator(vPass1, vPass2, this)
                text2.setTextColor(-0x10000)
            }

            6 -> {
                // Summary page
                titleText.setText(getString(R.string.qs_page_summary_title))
                text1.setText(getString(R.string.qs_page_summary_text))
                text2.setText("")

                leftButton.setText(getString(R.string.qs_button_back))
                rightButton.setText(getString(R.string.qs_button_next))
                exitButton.setVisibility(View.VISIBLE)
                icon.setVisibility(View.INVISIBLE)
                pageText.setVisibility(View.VISIBLE)

                var vCountry = ValueRow(wbVc)
                var vSecurity = ValueRow(wbVc)
                var vSsid = ValueRow(wbVc)
                var vPass = ValueRow(wbVc)

                vCountry.title.setText(getString(R.string.qs_page_summary_country))
                vSecurity.title.setText(getString(R.string.qs_page_summary_internet))
                vSsid.title.setText(getString(R.string.qs_page_summary_wireless))
                vPass.title.setText(getString(R.string.qs_page_summary_password))

                val ssid24 = msg.findField(ProtocolIds.AP_SSID).toString()
                val ssid5 = msg.findField(ProtocolIds.AP_SSID5).toString()
                // PASSWORD is the value the password page's validator stored.
                val password = msg.findField(ProtocolIds.PASSWORD).toString()

                val ssidText: String
                // The summary lists the two names for dual-band types, otherwise only the 2.4 GHz
                // name.
                if (isDualBand()) {
                    ssidText = "2.4GHz: $ssid24 (Visible)\n5GHz: $ssid5 (Visible)"
                } else {
                    ssidText = "$ssid24 (Visible)"
                }

                val wanMode = msg.findField(ProtocolIds.WAN_MODE).int!!
                val country = msg.findField(ProtocolIds.AP_COUNTRY).int!!

                // Uses the WAN_MODE numbering that StaticIpValidator writes: 0 static, 1
                // automatic, 2 PPPoE.
                val securityStr = when (wanMode) {
                    0 -> getString(R.string.qs_page_internet_static)
                    1 -> getString(R.string.qs_page_internet_automatic)
                    2 -> getString(R.string.qs_page_internet_pppoe)
                    else -> "unknown"
                }

                vCountry.value.setText(countries.get(country))
                vSecurity.value.setText(securityStr)
                vSsid.value.setText(ssidText)

                val emptyPass = msg.findField(ProtocolIds.PASSWORD).toString().isEmpty()
                // Shows only whether a password was entered, never the password itself.
                vPass.value.setText(if (emptyPass) getString(R.string.qs_password_empty) else getString(R.string.qs_password_set))

                inputFields.addView(vCountry)
                inputFields.addView(vSecurity)
                inputFields.addView(vSsid)
                inputFields.addView(vPass)

                validator = object: Validator {
                    override fun validate(): Boolean {
                        val replyMsg = getMessage()
                        // CHANGE_PASSWORD was copied from the device's reply by
                        // populateFromMessage.
                        val adminChanged = replyMsg.findField(ProtocolIds.CHANGE_PASSWORD).bool

                        if (adminChanged) {
                            // The new password goes into both the password field and the confirm
                            // field of a separate user update message.
                            val userUpdateMsg = Message(true, 3, intArrayOf(13, 1))
                            userUpdateMsg.setField(UserIds.PASSWORD, getMessage().findField(ProtocolIds.PASSWORD).toString())
                            userUpdateMsg.setField(UserIds.PASSWORD_CONFIRM, getMessage().findField(ProtocolIds.PASSWORD).toString())

                            // In this branch PASSWORD and PASSWORD_REPEAT are taken out of msg
                            // before msg is sent below.
                            getMessage().removeField(ProtocolIds.PASSWORD)
                            getMessage().removeField(ProtocolIds.PASSWORD_REPEAT)

                            // The device's USER_INDEX, from the reply, selects the user the update
                            // applies to.
                            userUpdateMsg.setIndex(getMessage().findField(ProtocolIds.USER_INDEX).int!!)
                            wbVc.connection?.sendAsync(userUpdateMsg, null)
                        }

                        // These two reply fields are removed before msg is sent. Wi-Fi is
                        // connected afterwards, and the result is always true, so onNextClick
                        // moves on to page 7.
                        getMessage().removeField(ProtocolIds.CHANGE_PASSWORD)
                        getMessage().removeField(ProtocolIds.USER_INDEX)
                        wbVc.connection!!.sendAsync(getMessage(), null)

                        connectWifi()
                        return true
                    }
                }
            }

            7 -> {
                // Final page
                icon.setVisibility(View.INVISIBLE)
                pageText.setVisibility(View.INVISIBLE)

                titleText.setText(getString(R.string.qs_page_done_title))
                text1.setText(getString(R.string.qs_page_done_text))
                text2.setText("")

                val messageSuccess = TextView(activity)
                messageSuccess.setGravity(Gravity.CENTER_HORIZONTAL)
                messageSuccess.setText(getString(R.string.qs_page_done_message))
                inputFields.addView(messageSuccess)

                // Hides the back button and its container, leaving only finish.
                leftButtonContainer.setVisibility(View.GONE)
                rightButton.setText(getString(R.string.qs_button_finish))

                // The final page's next button closes the activity. onNextClick creates no page
                // after index 7.
                validator = object: Validator {
                    override fun validate(): Boolean {
                        wbVc.finishWithMessage("")
                        return true
                    }
                }
            }
        }
    }

    /**
     * Binds the layout's views and the three button handlers. The page's rows are added later, in
     * onResume.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_quick_setup, container, false)

        // The key is recorded only when the user opted in to crash reporting.
        if (MainActivity.isCrashOptedIn()) {
            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_fragment", "QSF");
        }

        titleText = view.findViewById(R.id.titleText)
        text1 = view.findViewById(R.id.text1)
        text2 = view.findViewById(R.id.text2)
        pageText = view.findViewById(R.id.pageText)
        leftButton = view.findViewById(ViewIds.leftButton)
        rightButton = view.findViewById(ViewIds.rightButton)
        exitButton = view.findViewById(R.id.exitButton)
        icon = view.findViewById(ViewIds.icon)
        inputFields = view.findViewById(R.id.inputViews)

        leftButtonContainer = view.findViewById(R.id.leftButtonContainer)
        rightButtonContainer = view.findViewById(R.id.rightButtonContainer)

        // Each handler passes this fragment, so navigation works from this page's pageIndex and
        // validator.
        rightButton.setOnClickListener { view ->
            onNextClick(this, view)
        }

        leftButton.setOnClickListener { view ->
            onBackClick(this, view)
        }

        exitButton.setOnClickListener { view ->
            onCloseClick(this, view)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume is what restores a page after Back.
        refreshPage()
    }

    /**
     * false keeps the user on the page, and the validators that return it first write their errors
     * into text2. true lets onNextClick advance. Most validators also copy their page's entries
     * into msg before returning true.
     */
    interface Validator {
        fun validate(): Boolean
    }

    private inner class DefaultValidator: QuickSetupFragment.Validator {
        override fun validate(): Boolean {
            return true
        }
    }

    /**
     * Never refuses; it records the advanced switch on the owner, which onNextClick then carries
     * forward.
     */
    private inner class LanguageValidator(private val row: SwitchRow, private val owner: QuickSetupFragment): QuickSetupFragment.Validator {
        override fun validate(): Boolean {
            owner.advancedMode = row.sw.isChecked
            return true
        }
    }

    /**
     * Built only on the internet page in router mode; it never refuses.
     */
    private inner class DualBandValidator(private val d1: SecureInputRow, private val d2: SecureInputRow, private val row: SwitchRow): QuickSetupFragment.Validator {
        override fun validate(): Boolean {
            // The router page's secret and value, and the internet option below them
            msg.setField(ProtocolIds.ROUTER_SECRET, d1.value.text.toString())
            msg.setField(ProtocolIds.ROUTER_VALUE, d2.value.text.toString())
            msg.setBooleanField(ProtocolIds.INTERNET_OPTION, row.sw.isChecked)
            return true
        }
    }

    /** The netmask a mask row shows: its position in the /8 to /30 list, else the /24 it starts with. */
    private fun netmaskOf(row: TripleTextRow): Int {
        // For example, selected 16 gives /24, selected 0 gives /8, and -1 (never picked) gives
        // /24.
        return AddressUtils.prefixToNetmask(if (row.selected == -1) 24 else row.selected + 8)
    }

    /**
     * The mode is taken from the mode row's visible text, so that text must equal one of the three
     * labels passed in. For any other text, WAN_MODE becomes 1.
     */
    private inner class StaticIpValidator(private val e1: TripleTextRow, private val string2: String, private val d1: SecureInputRow, private val d2: SecureInputRow, private val d3: SecureInputRow, private val d4: SecureInputRow, private val e: TripleTextRow, private val owner: QuickSetupFragment, private val string1: String, private val string3: String, private val d5: SecureInputRow, private val d6: SecureInputRow, private val d7: SecureInputRow, private val a: SwitchRow): QuickSetupFragment.Validator {
        override fun validate(): Boolean {
            val mode = e1.value.text.toString()
            // Static addressing needs an address and a gateway; the DNS servers may stay empty
            if (mode == string2) {
                val errors = ArrayList<String>()
                for (row in arrayOf(d1, d2, d3, d4)) {
                    val text = row.value.text.toString()
                    // The address and gateway rows must hold an IPv4 address. The two DNS rows are
                    // checked only when not empty. Each error names the row by its title, so
                    // several can be reported at once.
                    if (!AddressUtils.isIpv4Address(text) && (row == d1 || row == d2 || text.isNotEmpty())) {
                        errors.add(owner.getString(R.string.qs_error_address, row.title.text))
                    }
                }
                if (!errors.isEmpty()) {
                    owner.text2.setText(errors.joinToString("\n"))
                    return false
                }
                msg.setField(ProtocolIds.WAN_ADDRESS, AddressUtils.parseIpv4Address(d1.value.text.toString()))
                msg.setField(ProtocolIds.WAN_NETMASK, netmaskOf(e))
                msg.setField(ProtocolIds.WAN_GATEWAY, AddressUtils.parseIpv4Address(d2.value.text.toString()))
                // Only non-empty DNS rows become entries. With only DNS 2 filled, for example, the
                // list has one entry, which the page then shows as DNS 1.
                val dns = ArrayList<Message>()
                for (row in arrayOf(d3, d4)) {
                    if (row.value.text.isNotEmpty()) {
                        dns.add(Message().setField(ModeIds.MODE_1, AddressUtils.parseIpv4Address(row.value.text.toString())))
                    }
                }
                msg.setField(ProtocolIds.DNS_SERVERS, dns.toTypedArray())
            } else if (mode == string3) {
                msg.setField(ProtocolIds.PPPOE_USER, d5.value.text.toString())
                msg.setField(ProtocolIds.PPPOE_PASSWORD, d6.value.text.toString())
                msg.setField(ProtocolIds.PPPOE_SERVICE, d7.value.text.toString())
            }
            // WAN_MODE numbers the modes 0 static, 1 automatic (string1), 2 PPPoE
            msg.setField(ProtocolIds.WAN_MODE, if (mode == string2) 0 else if (mode == string3) 2 else 1)
            msg.setBooleanField(ProtocolIds.INTERNET_OPTION, a.sw.isChecked)
            return true
        }
    }

    private inner class LanValidator(private val e1: TripleTextRow, private val owner: QuickSetupFragment, private val d1: SecureInputRow, private val d2: SecureInputRow, private val d3: SecureInputRow, private val a: SwitchRow, private val e: TripleTextRow, private val a1: SwitchRow, private val a3: SwitchRow): QuickSetupFragment.Validator {
        override fun validate(): Boolean {
            // Automatic is the default local network, which the page shows as automatic again
            if (e1.selected == 0) {
                msg.setField(ProtocolIds.LAN_ADDRESS, DEFAULT_LAN_IP)
                msg.setField(ProtocolIds.LAN_NETMASK, DEFAULT_LAN_MASK_BITS)
                msg.setBooleanField(ProtocolIds.DHCP_SERVER, DEFAULT_DHCP_ENABLED)
                msg.setField(ProtocolIds.DHCP_POOL_START, DEFAULT_DHCP_SERVER_IP)
                msg.setField(ProtocolIds.DHCP_POOL_END, DEFAULT_DHCP_GATEWAY)
                msg.setBooleanField(ProtocolIds.LAN_LEFT_OPTION, true)
                msg.setBooleanField(ProtocolIds.LAN_RIGHT_OPTION, true)
                return true
            }
            // Manual: the router's address, and the DHCP range when its server is on
            val errors = ArrayList<String>()
            // The router address is always required in manual mode.
            if (!AddressUtils.isIpv4Address(d1.value.text.toString())) {
                errors.add(owner.getString(R.string.qs_error_address, d1.title.text))
            }
            // With the DHCP server on, both pool ends must be IPv4 addresses; the error names the
            // DHCP switch.
            if (a.sw.isChecked && !(AddressUtils.isIpv4Address(d2.value.text.toString()) && AddressUtils.isIpv4Address(d3.value.text.toString()))) {
                errors.add(owner.getString(R.string.qs_error_address, a.sw.text))
            }
            if (!errors.isEmpty()) {
                owner.text2.setText(errors.joinToString("\n"))
                return false
            }
            msg.setField(ProtocolIds.LAN_ADDRESS, AddressUtils.parseIpv4Address(d1.value.text.toString()))
            msg.setField(ProtocolIds.LAN_NETMASK, netmaskOf(e))
            msg.setBooleanField(ProtocolIds.DHCP_SERVER, a.sw.isChecked)
            // With DHCP off, the earlier pool addresses stay in msg unchanged.
            if (a.sw.isChecked) {
                msg.setField(ProtocolIds.DHCP_POOL_START, AddressUtils.parseIpv4Address(d2.value.text.toString()))
                msg.setField(ProtocolIds.DHCP_POOL_END, AddressUtils.parseIpv4Address(d3.value.text.toString()))
            }
            msg.setBooleanField(ProtocolIds.LAN_LEFT_OPTION, a1.sw.isChecked)
            msg.setBooleanField(ProtocolIds.LAN_RIGHT_OPTION, a3.sw.isChecked)
            return true
        }
    }

    /**
     * The last argument is the array shared with the separate-names switch.
     */
    private inner class SsidValidator(private val d1: SecureInputRow, private val d2: SecureInputRow, private val d3: SecureInputRow, private val owner: QuickSetupFragment, private val zs1: BooleanArray): QuickSetupFragment.Validator {
        override fun validate(): Boolean {
            // Without separate names the 5 GHz network takes the 2.4 GHz name
            val ssid = d1.value.text.toString()
            val ssid5 = if (zs1[0]) d2.value.text.toString() else ssid
            // Only empty names are refused. Without separate names ssid5 equals ssid, so the check
            // reduces to the 2.4 GHz name. The key may be empty.
            if (ssid.isEmpty() || ssid5.isEmpty()) {
                owner.text2.setText(owner.getString(R.string.qs_error_no_ssid))
                return false
            }
            msg.setField(ProtocolIds.AP_SSID, ssid)
            msg.setField(ProtocolIds.AP_SSID5, ssid5)
            msg.setField(ProtocolIds.AP_KEY, d3.value.text.toString())
            return true
        }
    }

    /**
     * Stores both entries. The summary page reads PASSWORD and removes both fields when it sends
     * the user update.
     */
    private inner class DhcpValidator(private val d1: SecureInputRow, private val d2: SecureInputRow, private val owner: QuickSetupFragment): QuickSetupFragment.Validator {
        override fun validate(): Boolean {
            // The new password, typed twice; the summary sends it as the user update
            if (d1.value.text.toString() != d2.value.text.toString()) {
                owner.text2.setText(owner.getString(R.string.qs_error_password_mismatch))
                return false
            }
            msg.setField(ProtocolIds.PASSWORD, d1.value.text.toString())
            msg.setField(ProtocolIds.PASSWORD_REPEAT, d2.value.text.toString())
            return true
        }
    }

    /**
     * Attached to the country dialog by showCountryPicker, and writes to the row it was given.
     */
    private inner class CountryPickListener(private val v: TripleTextRow, private val owner: QuickSetupFragment): CountryPickable {
        override fun onCountryPicked(code: Int) {
            // The picked country is kept in msg and shown on its row as the page shows it
            msg.setField(ProtocolIds.AP_COUNTRY, code)
            // "<unknown>" covers a code with no name.
            val name = countries.get(code, "<unknown>")
            v.value.setText(name.substring(0, 1).uppercase() + name.substring(1))
            v.subtitle.setText("")
            // Clears the country page's error as soon as a choice is made.
            owner.text2.setText("")
        }
    }

}
