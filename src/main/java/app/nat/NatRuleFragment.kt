/*
 * Shows an editor for one dstnat port-forwarding rule, fills the form from a NatRule and writes
 * the typed values back into that rule before sending it to the router. A caller may hand in an
 * existing rule with setNatRule before the view is created. Otherwise onCreateView builds a
 * default rule through createNatRule, choosing a WAN interface or, failing that, a bridge or
 * ethernet interface. Both the floating button and the save choice in refresh's dialog call
 * validateInputs, and they leave the screen only when it returns true. Write access reported by
 * the router's serviceManager decides whether saving is offered at all.
 */
package app.nat

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.util.keyIterator
import androidx.core.util.putAll
import androidx.core.util.valueIterator

import app.codes.CodeTableE
import app.codes.NovaValue as ObjectIds
import app.codes.TypeCodes
import app.files.ItemFragment
import app.fragment.BaseFragment
import app.menu.MessageStore
import app.menu.message.Message
import app.network.AddressUtils
import app.queue.RouterConnection
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.AnimIds
import app.resources.ViewIds
import R.ConfigSession

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garlevan.android.tikapp.activities.MainActivity

import mibezo.ui.NatRuleAdapter
import mibezo.ui.NatRuleAdapter.NatRule

class NatRuleFragment : BaseFragment() {
    lateinit var descrText: EditText
    lateinit var dstPortText: EditText
    lateinit var toAddressText: EditText
    lateinit var toPortText: EditText
    lateinit var radioTcp: RadioButton
    lateinit var radioUdp: RadioButton
    /**
     * Message stores for the interface list and the WAN list, read in onCreateView; when they are
     * null, the lookups there fall back to no entries.
     */
    var interfaces: MessageStore? = null
    var wanInterfaces: MessageStore? = null
    /**
     * The rule being edited. If it is still null when the view is created, a default new rule
     * replaces it, and validateInputs writes the form values into this same object.
     */
    private var natRule: NatRule? = null
    private val interfaceNames = mutableListOf<String>()
    private val wanInterfaceNames = mutableListOf<String>()
    /**
     * Map each display name back to its interface id; if a name repeats, the later id overwrites
     * the earlier one.
     */
    private val interfaceIds = HashMap<String, Int>()
    private val wanInterfaceIds = HashMap<String, Int>()
    var router: RouterConnection? = null
    lateinit var toolsButton: ImageButton
    lateinit var leftButton: Button
    lateinit var fab: FloatingActionButton
    lateinit var fabMini: FloatingActionButton
    lateinit var descrTextinputLayout: TextInputLayout
    lateinit var toAddressTextinputLayout: TextInputLayout
    lateinit var dstPortTextinputLayout: TextInputLayout
    lateinit var toPortTextinputLayout: TextInputLayout
    lateinit var toolbarTitle: TextView

    /**
     * Must be called before the view is created for the form to show this rule instead of a new
     * default one.
     */
    fun setNatRule(natRule: NatRule) {
        this.natRule = natRule
    }

    /**
     * Checks the address and port fields and writes their parsed values into natRule as it goes,
     * so natRule's fields change even when false is returned. The rule is sent only if no field
     * failed, and true then means the send was queued, not that the router accepted it.
     */
    fun validateInputs(): Boolean {
        var fail = false
        val addressText = toAddressText.text.toString()
        val splitToAddress = addressText.split("-")
        val portText = toPortText.text.toString()
        val splitToPort = portText.split("-")
        val portOrRangeText = dstPortText.text.toString()
        // Destination ports are a comma list of single ports or ranges, each part trimmed, e.g.
        // "80, 8000-8010".
        val splitDstPorts = portOrRangeText.split(",").map { it.trim() }
        // Clears errors from an earlier attempt so only problems found by this call stay visible.
        descrTextinputLayout.error = ""
        toAddressTextinputLayout.error = ""
        dstPortTextinputLayout.error = ""
        toPortTextinputLayout.error = ""
        // Text with more than one dash, as in "a-b-c", is rejected; one dash gives an address
        // range.
        if (splitToAddress.isEmpty() || splitToAddress.size > 2) {
            toAddressTextinputLayout.error = getString(ResourceIds.invalidToAddress)
            fail = true
        } else {
            val addresses = mutableListOf<Int>()
            for (addr in splitToAddress) {
                if (!AddressUtils.isIpv4Address(addr)) {
                    toAddressTextinputLayout.error = getString(ResourceIds.invalidToAddress)
                    fail = true
                }
                // Each part is parsed even after a failed check; the first and last parsed values
                // become the range, so a single address gives start equal to end.
                addresses.add(AddressUtils.parseIpv4Address(addr))
            }
            if (addresses.isNotEmpty()) {
                natRule?.hasSrcPortRange = true
                natRule?.srcPortStart = addresses.first()
                natRule?.srcPortEnd = addresses.last()
            }
        }
        val toPortBlank = toPortText.text.isBlank()
        // A blank field fails here; otherwise one port or a start-end pair is accepted.
        if (toPortBlank || splitToPort.isEmpty() || splitToPort.size > 2) {
            toPortTextinputLayout.error = getString(ResourceIds.invalidToPort)
            fail = true
        } else {
            val ports = mutableListOf<Int>()
            for (portT in splitToPort) {
                if (AddressUtils.isDigits(portT)) {
                    val portL = portT.toLong()
                    // Ports are read as Long so values above the Int range can still be compared;
                    // e.g. "70000" fails the bound and stops the loop.
                    if (0 <= portL && portL < 65536) {
                        ports.add(portL.toInt())
                        continue
                    }
                }
                toPortTextinputLayout.error = getString(ResourceIds.invalidToPort)
                fail = true
                break
            }
            if (ports.isNotEmpty()) {
                natRule?.toPortStart = ports.first()
                natRule?.toPortEnd = ports.last()
                natRule?.hasToPort = true
            }
        }
        val blank = dstPortText.text.isBlank()
        if (blank || splitDstPorts.isEmpty()) {
            dstPortTextinputLayout.error = getString(ResourceIds.invalidDstPort)
            fail = true
        } else {
            val ports = mutableListOf<Int>()
            // Each entry adds a start and end pair to ports: "80,8000-8010" becomes [80, 80, 8000,
            // 8010].
            for (portOrRangeT in splitDstPorts) {
                val split = portOrRangeT.split("-")
                val intP = mutableListOf<Int>()
                // A part with more than one dash ends the whole scan, and the pairs already
                // collected are still stored below.
                if (split.isEmpty() || split.size > 2) {
                    dstPortTextinputLayout.error = getString(ResourceIds.invalidDstPort)
                    fail = true
                    break
                }
                for (s in split) {
                    if (AddressUtils.isDigits(s)) {
                        val portT = s.toLong()
                        if (0 <= portT && portT < 65536) {
                            intP.add(portT.toInt())
                            continue
                        }
                    }
                    dstPortTextinputLayout.error = getString(ResourceIds.invalidDstPort)
                    fail = true
                    break
                }
                if (intP.isNotEmpty()) {
                    ports.add(intP.first())
                    ports.add(intP.last())
                }
            }
            natRule?.dstPort = ports.toIntArray()
            if (natRule?.dstPort?.isNotEmpty() == true) {
                natRule?.hasDstPort = true
            }
            if (natRule?.portMin != 0) natRule?.inInterfaceSet = true
        }
        // The protocol is stored in action, and any state other than TCP being checked saves UDP.
        if (radioTcp.isChecked) {
            natRule?.action = NatRule.protocolTcp
        } else {
            natRule?.action = NatRule.protocolUdp
        }
        natRule?.comment = descrText.text.toString()
        if (!fail) {
            val rule = natRule
            if (rule != null) {
                val isNewRule = rule.ruleId == -1
                // a new rule (ruleId -1) and an existing one are sent with different command codes
                val txType = if (isNewRule) 16646149 else 16646147
                // The rule's params are copied onto the message; a new rule also gets BOOL_ATTR_4
                // set to false.
                val txMsg = Message(true, txType, NatRuleAdapter.ports)
                txMsg.addFields(rule.params)
                if (isNewRule) {
                    txMsg.setBooleanField(ObjectIds.BOOL_ATTR_4, false)
                }
                // The reply is reported only if it hasIdentity, as a toast of its errorMessage
                // posted with runOnUiThread, and only while the fragment still has an activity.
                router?.sendAsync(txMsg) { message ->
                    if (message.hasIdentity()) activity?.runOnUiThread {
                        Toast.makeText(activity, message.errorMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // True is returned right after queuing; the router's answer arrives only through the
            // toast above.
            return true
        }
        return false
    }

    /**
     * Back handling for the left button: with write access the user picks save or discard, and
     * without it the screen closes at once.
     */
    override fun refresh() {
        val cm = router?.serviceManager
        if (cm != null && cm.canWrite()) {
            AlertDialog.Builder(requireContext()).
                setTitle(ResourceIds.saveChangesTitle).
                setPositiveButton(ResourceIds.saveButton) { dialog: DialogInterface?, which: Int ->
                    val noErrors = validateInputs()
                    // On validation errors the fragment stays open so the field errors remain
                    // visible, though the dialog itself closes.
                    if (noErrors) {
                        activity?.supportFragmentManager?.popBackStack()
                    }
                }.
                setNegativeButton(ResourceIds.discardButton) { _, _ ->
                    activity?.supportFragmentManager?.popBackStack()
                }.show()
        } else {
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutIds.natRule, container, false)
        // Records this screen in crash reports only for users who opted in.
        if (MainActivity.isCrashOptedIn()) {
            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_fragment", "PFWDI") //NatRuleFragment
        }
        toolbarTitle = v.findViewById(ViewIds.titleText)
        descrText = v.findViewById(ViewIds.description)
        dstPortText = v.findViewById(ViewIds.dstPortText)
        toAddressText = v.findViewById(ViewIds.toAddressText)
        toPortText = v.findViewById(ViewIds.toPortText)
        radioTcp = v.findViewById(ViewIds.radioTcp)
        radioUdp = v.findViewById(ViewIds.radioUdp)
        descrTextinputLayout = v.findViewById(ViewIds.descrTextinputLayout)
        toAddressTextinputLayout = v.findViewById(ViewIds.toAddressTextinputLayout)
        dstPortTextinputLayout = v.findViewById(ViewIds.dstPortTextinputLayout)
        toPortTextinputLayout = v.findViewById(ViewIds.toPortTextinputLayout)
        toolsButton = v.findViewById(ViewIds.gearicon)
        leftButton = v.findViewById(ViewIds.leftButton)
        fab = v.findViewById(ViewIds.fabPrimary)
        fabMini = v.findViewById(ViewIds.fabSecondary)
        fabMini.hide()
        // The left button goes through refresh, so leaving the screen asks about unsaved changes
        // when writing is allowed.
        leftButton.setOnClickListener { refresh() }
        var wan = -1
        var ether = -1
        var bridge = -1
        // No rule was handed in, so a default one is built from the router's interfaces.
        if (natRule == null) {
            val menu = SparseArray<Message>()
            router?.serviceManager?.interfaces?.let { menu.putAll(it) }
            // The WAN candidate is the first message whose STRING_ATTR_4 equals "WAN"; its index
            // becomes the rule's in-interface.
            val wanif = wanInterfaces?.getMessages()?.firstOrNull { it.getStringOrDefault(ObjectIds.STRING_ATTR_4, "") == "WAN" }
            wan = wanif?.index ?: -1
            // Transport interfaces are searched only when no WAN was found; with a WAN, bridge and
            // ether stay -1 and the rule gets no transport.
            if (wan == -1) {
                // The router's own interface table is preferred, and the interfaces store is used
                // only when that table is empty.
                if (menu.size() == 0) {
                    interfaces?.getMessages()?.forEach { message ->
                        menu.put(message.index, message)
                    }
                }
                // first usable interface of type 1 and first of type 58 (bridge)
                for (value in menu.valueIterator()) {
                    val type = value.getIntOrDefault(TypeCodes.TYPE, -1)
                    if (type == 1 && !value.getBooleanOrDefault(ObjectIds.BOOL_ATTR_4, false) && ether == -1) {
                        ether = value.index
                    } else if (type == 58 && bridge == -1) {
                        bridge = value.index
                    }
                }
            }
            // With no type-58 entry the ethernet pick is used, e.g. ether 2 and no bridge gives
            // bridge 2; if neither was found both stay -1.
            if (bridge == -1) bridge = ether
            natRule = createNatRule(wan, bridge)
        }
        val isNewRule = natRule?.ruleId == -1
        toolbarTitle.setText(if (isNewRule) ResourceIds.addNatRuleTitle else ResourceIds.editNatRuleTitle)
        val auth = router?.serviceManager
        // Saving is offered only with write access, and the button leaves the screen only after
        // validateInputs succeeds.
        if (auth?.canWrite() ==true) {
            fab.setOnClickListener {
                val noInputErrors = validateInputs()
                if (noInputErrors) {
                    activity?.supportFragmentManager?.popBackStack()
                }
            }
            fab.show()
        } else {
            fab.hide()
        }
        val sm = router?.serviceManager
        // The tools button opens the raw item editor for this rule; it is hidden when the service
        // manager is missing or disabled.
        if (sm == null || !sm.enabled) {
            toolsButton.visibility = View.GONE
        } else {
            toolsButton.visibility = View.VISIBLE
            toolsButton.setOnClickListener {
                val item = router?.serviceManager?.findAvailableItem(true, *NatRuleAdapter.ports)
                val citem = ConfigSession.fromResolved(natRule?.msg, item, true)
                val itemFragment = ItemFragment()
                itemFragment.setGli(
                    citem.getResolver(null))
                itemFragment.setItem(citem)
                itemFragment.attachSession(router)
                val tx = activity?.supportFragmentManager?.beginTransaction()
                tx?.setCustomAnimations(
                    AnimIds.enter,
                    AnimIds.exit,
                    AnimIds.popEnter,
                    AnimIds.popExit)
                tx?.replace(ViewIds.fragmentContainer, itemFragment)
                // Added to the back stack so pressing back returns to this form.
                tx?.addToBackStack("item")
                tx?.commit()
            }
        }
        // The form is filled from natRule; the UDP radio is chosen for any action other than TCP.
        descrText.setText(natRule?.comment ?: "")
        dstPortText.setText(natRule?.formatDstPorts() ?: "")
        toAddressText.setText(natRule?.srcPortText ?: "")
        toPortText.setText(natRule?.toPortText() ?: "")
        if (natRule?.action == NatRule.protocolTcp) {
            radioTcp.isChecked = true
        } else {
            radioUdp.isChecked = true
        }
        // Both name lists begin with a "(none)" entry ahead of the names read from the stores.
        interfaceNames.add("(none)")
        val ifaces = interfaces?.getNames(null, null, null) ?: SparseArray()
        for (id in ifaces.keyIterator()) {
            val iface = ifaces.get(id)
            interfaceNames.add(iface)
            interfaceIds[iface] = id
        }
        wanInterfaceNames.add("(none)")
        if (wanInterfaces != null) {
            val wifaces = wanInterfaces?.getNames(null, null, null) ?: SparseArray()
            for (wid in wifaces.keyIterator()) {
                val wfaceName = wifaces.get(wid)
                wanInterfaceNames.add(wfaceName)
                wanInterfaceIds[wfaceName] = wid
            }
        }
        return v
    }

    companion object {
        /**
         * Builds a dstnat rule with index -1 and TCP as its action. A -1 argument leaves that part
         * unset: wan 4 with bridge -1 gives IN_INTERFACE_SET true, PORT_MIN 4 and HAS_TRANSPORT
         * false, with no TRANSPORT_TYPE.
         */
        fun createNatRule(wan: Int, bridge: Int): NatRule {
            val msg = Message()
            msg.index = -1
            msg.setBooleanField(ObjectIds.BOOL_ATTR_4, false)
            msg.setField(TypeCodes.CHAIN, "dstnat")
            msg.setBooleanField(TypeCodes.OUT_INTERFACE_SET,true)
            msg.setBooleanField(TypeCodes.OUT_INTERFACE_INVERTED,false)
            msg.setField(TypeCodes.ACTION, NatRule.protocolTcp)
            msg.setBooleanField(TypeCodes.HAS_PROTOCOL,true)
            msg.setBooleanField(TypeCodes.PROTOCOL_INVERTED,false)
            msg.setBooleanField(CodeTableE.HAS_TRANSPORT, bridge != -1)
            if (bridge != -1) {
                msg.setBooleanField(CodeTableE.TRANSPORT_INVERTED,false)
                msg.setField(CodeTableE.TRANSPORT_TYPE, bridge)
            }
            msg.setBooleanField(TypeCodes.IN_INTERFACE_SET,wan != -1)
            if (wan != -1) {
                msg.setBooleanField(TypeCodes.IN_INTERFACE_INVERTED,false)
                msg.setField(TypeCodes.PORT_MIN, wan)
            }
            return NatRule(msg)
        }
    }
}
