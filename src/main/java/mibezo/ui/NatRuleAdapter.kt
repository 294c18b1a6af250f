/*
 * Shows the router's NAT rules in a RecyclerView and lets the user toggle, remove or edit each
 * one. loadRules fills the rules list from a SparseArray of reply messages and keeps only rules
 * that pass NatRule.isValidNatRule. bindHolder renders each NatRule, opens the editor on a row
 * click and opens the toggle/remove menu from the right button. Toggle and remove send a Message
 * through fragment.router. The reply callback shows an error Toast, or on success moves to the UI
 * thread to show a Snackbar, change rules and call notifyDataSetChanged, so the list changes only
 * after the router accepts a change.
 */
package mibezo.ui

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.garlevan.android.tikapp.activities.NorlarixActivity
import app.codes.CodeTableE
import app.codes.ErrorCodes2
import app.codes.NovaValue
import app.codes.TypeCodes
import app.menu.message.Message
import app.menu.message.MsgField
import app.menu.message.PendingRequest
import app.nat.NatRuleFragment
import app.nat.PortForwardFragment
import app.network.AddressUtils
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.AnimIds
import app.resources.ViewIds

/**
 * Holds and displays the list of nat rules obtained from the router.
 */

class NatRuleAdapter(private val fragment: PortForwardFragment) : RecyclerView.Adapter<NatRuleAdapter.RuleViewHolder>() {
    companion object {
        val ports = intArrayOf(20, 90)
    }

    /**
     * List of rules.
     */
    private val rules = ArrayList<NatRule>()

    /**
     * Stable ids come from getItemId, which returns each rule's ruleId, so rows in the list need
     * distinct ruleIds for the RecyclerView to track them.
     */
    init {
        setHasStableIds(true)
    }

    /**
     * Builds a popup anchored to the row's button with two entries. The first is a toggle entry,
     * labelled enable when the rule is disabled and disable otherwise. The second is a remove
     * entry. Each entry's listener starts the matching router request.
     */
    private fun showMenu(natRule: NatRule, i: Int, view: View) {
        val popupMenu = PopupMenu(view.context, view)
        val menu = popupMenu.menu
        val menuItem: MenuItem
        menuItem = if (natRule.disabled) {
            menu.add(ResourceIds.enable)
        } else {
            menu.add(ResourceIds.disable)
        }
        // The position i is captured when the row is bound; the toggled rule is written back at
        // the position it holds in rules when the reply arrives.
        menuItem.setOnMenuItemClickListener { item -> onToggleClicked(natRule, i, item) }
        val removeItem = menu.add(ResourceIds.remove)
        removeItem.setOnMenuItemClickListener { item -> onDeleteClicked(natRule, item) }
        popupMenu.show()
    }

    private fun onToggleClicked(natRule: NatRule, i: Int, menuItem: MenuItem): Boolean {
        // Addresses the rule by ruleId and sets BOOL_ATTR_4, the same field NatRule reads into
        // disabled, to the inverse of the current flag. The local flag is flipped only after a
        // successful reply.
        val request = Message(true, 16646147, fragment.handler.path)
        request.setIndex(natRule.ruleId)
        request.setBooleanField(NovaValue.BOOL_ATTR_4, !natRule.disabled)
        val str: String
        // The label is chosen from the state before the toggle: a disabled rule is about to become
        // enabled, so its snackbar text ends with the enabled string.
        str = if (natRule.disabled) {
            fragment.getString(ResourceIds.enabled)
        } else {
            fragment.getString(ResourceIds.disabled)
        }
        // When router is null nothing is sent and no callback runs, but the listener still returns
        // true, so the click is consumed.
        fragment.router?.sendAsync(request) { reply -> onToggleResult(natRule, str, i, reply) }
        return true
    }

    private fun onToggleResult(natRule: NatRule, str: String?, i: Int, reply: Message) {
        // A reply with an identity is handled as a failure. Its errorMessage goes to a Toast
        // posted with runOnUiThread, and rules is left unchanged.
        if (reply.hasIdentity()) {
            val act = fragment.activity
            act?.runOnUiThread { Toast.makeText(act, reply.errorMessage, Toast.LENGTH_SHORT).show() }
        } else {
            // Example: comment "web" and str "disabled" give "web disabled". An empty comment
            // leaves " disabled", which trim turns into "disabled".
            val statStr: String = "${natRule.comment} $str".trim()
            // With no NorlarixActivity attached, neither the snackbar nor the local flip happens.
            val activity = fragment.activity as? NorlarixActivity
            if (activity != null) {
                activity.runOnUiThread { showToggleSnackbar(activity, statStr, natRule, i) }
            }
        }
    }

    /**
     * Runs on the UI thread, so rules is changed on the same thread that binds rows. Flipping
     * disabled changes the object already held in rules, so the store at idx writes back the same
     * reference. notifyDataSetChanged then redraws the icon color.
     */
    private fun showToggleSnackbar(activity: NorlarixActivity, statStr: String?, natRule: NatRule, i: Int) {
        // statStr is built from a string template in onToggleResult, so it is not null on this
        // path.
        val putIdCode = Snackbar.make(activity.contentFrame, statStr!!, Snackbar.LENGTH_SHORT).setAction(ResourceIds.undo) { view: View -> onUndoToggle(view) }
        putIdCode.show()
        natRule.disabled = !natRule.disabled
        // NatRule declares no equals, so indexOf matches only the very instance captured at bind
        // time. It gives -1 if loadRules has replaced the list since then.
        val idx = rules.indexOf(natRule)
        if (idx >= 0) {
            rules[idx] = natRule
        }
        notifyDataSetChanged()
    }

    private fun onUndoToggle(view: View) {
        val request = PendingRequest(Message.DEFAULT_MESSAGE)
        fragment.router?.sendHandler(request)
    }

    private fun onDeleteClicked(natRule: NatRule, menuItem: MenuItem): Boolean {
        // The removal request names the rule only by ruleId. The rule stays in rules until a
        // successful reply arrives.
        val request = Message(true, 16646150, fragment.handler.path)
        request.setIndex(natRule.ruleId)
        // itemRemoved is formatted with the rule's comment. A rule without a comment passes an
        // empty string as the argument.
        val str = fragment.getString(ResourceIds.itemRemoved, natRule.comment)
        fragment.router?.sendAsync(request) { reply -> onDeleteResult(str, natRule, reply) }
        return true
    }

    private fun onDeleteResult(str: String?, natRule: NatRule, reply: Message) {
        // Uses the same error handling as onToggleResult. On success the row is removed only when
        // a NorlarixActivity is attached.
        if (reply.hasIdentity()) {
            val act = fragment.activity
            act?.runOnUiThread { Toast.makeText(act, reply.errorMessage, Toast.LENGTH_SHORT).show() }
        } else {
            val activity = fragment.activity as? NorlarixActivity
            if (activity != null) {
                activity.runOnUiThread { showDeleteSnackbar(activity, str, natRule) }
            }
        }
    }

    private fun showDeleteSnackbar(activity: NorlarixActivity, str: String?, natRule: NatRule) {
        val putIdCode = Snackbar.make(activity.contentFrame, str!!, Snackbar.LENGTH_SHORT).setAction(ResourceIds.undo) { view: View -> onUndoDelete(view) }
        putIdCode.show()
        // remove uses the same reference equality as indexOf, so nothing changes if this instance
        // is no longer in rules.
        rules.remove(natRule)
        notifyDataSetChanged()
    }

    private fun onUndoDelete(view: View) {
        val request = PendingRequest(Message.DEFAULT_MESSAGE)
        fragment.router?.sendHandler(request)
    }

    /**
     * The editor gets this same NatRule instance, the fragment's interface lists and its router.
     * The editor replaces the fragment container and is added to the back stack, so Back returns
     * to this list. Without an activity the transaction is null and nothing opens.
     */
    private fun openEditor(natRule: NatRule, view: View) {
        val editor = NatRuleFragment()
        editor.setNatRule(natRule)
        editor.interfaces = fragment.interfaces
        editor.wanInterfaces = fragment.wanInterfaces
        editor.router = fragment.router
        val activity = fragment.activity
        val putIdCode = activity?.supportFragmentManager?.beginTransaction()
        if (putIdCode != null) {
            putIdCode.setCustomAnimations(AnimIds.enter, AnimIds.exit, AnimIds.popEnter, AnimIds.popExit)
                .replace(ViewIds.fragmentContainer, editor).addToBackStack(null).commit()
        }
    }

    /**
     * @param i index into rules list.
     * @return the rule id for item.
     */
    override fun getItemId(i: Int): Long {
        // ruleId is the index of the message the rule was built from, which also makes it the id
        // that the toggle and remove requests target.
        return rules[i].ruleId.toLong()
    }

    /**
     * Creates a rule view holder from layout.
     */

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RuleViewHolder {
        // attachToRoot is false because the RecyclerView, not the inflater, adds the row to
        // parent.
        val view = LayoutInflater.from(parent.context).inflate(LayoutIds.natRuleItem, parent, false)
        return RuleViewHolder(view)
    }

    /**
     * @return the rules list size.
     */
    override fun getItemCount(): Int {
        return rules.size
    }

    /**
     * Loads nat rules received from router into
     * the rules list.
     *
     * @return the number of enabled rules loaded.
     */
    fun loadRules(mibeZo: SparseArray<Message?>): Int {
        // Clears the list first, so it holds only the latest reply set. valueAt walks SparseArray
        // positions in key order and skips null messages and rules that fail isValidNatRule.
        // Enabled rules are counted. Example: three messages, one invalid and one disabled, leave
        // two rules and return 1. No notifyDataSetChanged is called here, so the caller refreshes
        // the view.
        var count = 0
        rules.clear()
        val size = mibeZo.size()
        val noRules = 0
        if (size >= 0) {
            var index = 0
            // Runs up to size inclusive; the size check skips the index past the end.
            while (true) {
                if (mibeZo.size() > index) {
                    val message = mibeZo.valueAt(index)
                    if (message != null) {
                        val natRule = NatRule(message)
                        if (natRule.isValidNatRule) {
                            if (!natRule.disabled) {
                                count++
                            }
                            rules.add(natRule)
                        }
                    }
                }
                if (index == size) {
                    return count
                }
                ++index
            }
        }
        return noRules
    }

    /**
     * Binds ui element to the rule at i.
     */

    override fun onBindViewHolder(holder: RuleViewHolder, i: Int) {
        bindHolder(holder, i)
    }

    fun bindHolder(holder: RuleViewHolder, i: Int) {
        // Reads the rule at position i each time a row is bound, so every recycled holder shows
        // the current rules content.
        val natRule = rules[i]

        val srcPort = natRule.srcPortText
        val toPort = natRule.toPortText()
        val ports = natRule.formatDstPorts()

        // With no comment the description is built from the rule. Example: ports "80", srcPortText
        // A and toPortText "8080" give "80 -> A:8080", and without a to-port they give "80 -> A".
        // A non-empty comment is shown as it is.
        val str: String = if (natRule.comment.isEmpty()) {
            if (natRule.hasToPort) {
                "$ports -> $srcPort:$toPort"
            } else {
                "$ports -> $srcPort"
            }
        } else {
            natRule.comment
        }
        holder.descr.text = str

        // Unlike descr, line1 always includes the colon, even when toPortText is empty.
        holder.line1.text = "To $srcPort:$toPort"

        // The menu button is shown only when the router's service manager reports write access.
        // With no router or no manager it is hidden, and the row can still open the editor.
        val serviceManager = fragment.router?.getServiceManager()
        if (serviceManager == null || !serviceManager.canWrite()) {
            holder.rightButton.visibility = View.GONE
        } else {
            holder.rightButton.visibility = View.VISIBLE
            // The listener is set again on every bind because holders are recycled. It captures
            // this bind's natRule and position i.
            holder.rightButton.setOnClickListener { view: View -> showMenu(natRule, i, view) }
        }

        // The label comes from action alone. Any value other than protocolTcp or protocolUdp shows
        // empty, though isValidNatRule admits only those two.
        holder.protocolText.setText(when (natRule.action) {
            NatRule.protocolTcp -> "TCP"
            NatRule.protocolUdp -> "UDP"
            else -> ""
        })

        holder.dstPortText.text = ports

        // mutate() gives this row's background its own drawable state, so setting one row's color
        // does not recolor other rows that share the same drawable resource.
        val drawable = holder.iconLayout.background.mutate() as GradientDrawable
        if (natRule.disabled) {
            drawable.setColor(ContextCompat.getColor(holder.background.context, ColorIds.disabledIcon))
        } else {
            drawable.setColor(ContextCompat.getColor(holder.iconLayout.context, ColorIds.blue))
        }

        holder.background.setOnClickListener { view: View -> openEditor(natRule, view) }
    }

    /**
     * Container class holding relevant information
     * from api prop message.
     */
    class NatRule(val msg: Message) {
        /**
         * Each property is read once from msg at construction, with a default when the field is
         * absent. Later edits change only these properties, and params turns them back into
         * fields. portMax, srcPortEnd and toPortEnd default to their start values, so a single
         * value reads as a one-value range.
         */
        var ruleId: Int = msg.index

        var comment: String = msg.getStringOrDefault(NovaValue.STRING_ATTR_3, "")

        var disabled: Boolean = msg.getBooleanOrDefault(NovaValue.BOOL_ATTR_4, false)

        /**
         * A missing chain defaults to dstnat, which isValidNatRule requires.
         */
        var chain: String = msg.getStringOrDefault(TypeCodes.CHAIN, "dstnat")

        var inInterfaceSet: Boolean = msg.getBooleanOrDefault(TypeCodes.IN_INTERFACE_SET, false)

        var inInterfaceInverted: Boolean = msg.getBooleanOrDefault(TypeCodes.IN_INTERFACE_INVERTED, false)

        var portMin: Int = msg.getIntOrDefault(TypeCodes.PORT_MIN, 0)

        var portMax: Int = msg.getIntOrDefault(TypeCodes.PORT_MAX, portMin)


        var outInterfaceSet: Boolean = msg.getBooleanOrDefault(TypeCodes.OUT_INTERFACE_SET, false)

        var outInterfaceInverted: Boolean = msg.getBooleanOrDefault(TypeCodes.OUT_INTERFACE_INVERTED, false)


        var action: Int = msg.getIntOrDefault(TypeCodes.ACTION, -1)

        var hasDstPort: Boolean = msg.getBooleanOrDefault(TypeCodes.HAS_DST_PORT, false)

        var dstPortInverted: Boolean = msg.getBooleanOrDefault(TypeCodes.DST_PORT_INVERTED, false)

        var dstPort: IntArray = msg.getIntArrayOrDefault(TypeCodes.DST_PORTS, IntArray(0))

        var hasProtocol: Boolean = msg.getBooleanOrDefault(TypeCodes.HAS_PROTOCOL, false)

        var protocolInverted: Boolean = msg.getBooleanOrDefault(TypeCodes.PROTOCOL_INVERTED, false)

        var ruleParam = msg.getIntOrDefault(TypeCodes.RULE_PARAM, -1)

        var hasTransport: Boolean = msg.getBooleanOrDefault(CodeTableE.HAS_TRANSPORT, false)

        var transportInverted: Boolean = msg.getBooleanOrDefault(CodeTableE.TRANSPORT_INVERTED, false)

        var transportType: Int = msg.getIntOrDefault(CodeTableE.TRANSPORT_TYPE, -1)

        /**
         * The default matches the value isValidNatRule requires, so a message without this field
         * still passes that check.
         */
        var port: Int = msg.getIntOrDefault(TypeCodes.PORT, 22)

        var hasSrcPortRange: Boolean = msg.getBooleanOrDefault(ErrorCodes2.HAS_SRC_PORT_RANGE, false)

        var srcPortStart: Int = msg.getIntOrDefault(ErrorCodes2.SRC_PORT_START, -1)

        var srcPortEnd: Int = msg.getIntOrDefault(ErrorCodes2.SRC_PORT_END, srcPortStart)

        var hasToPort: Boolean = msg.getBooleanOrDefault(ErrorCodes2.HAS_TO_PORT, false)

        var toPortStart: Int = msg.getIntOrDefault(ErrorCodes2.TO_PORT_START, -1)

        var toPortEnd: Int = msg.getIntOrDefault(ErrorCodes2.TO_PORT_END, toPortStart)

        /**
         * Gets the parameter values and code numbers to update nat rule.
         *
         * @return list of parameter values.
         */
        val params: ArrayList<MsgField>
            get(){
                // Each flag field is always written, and its dependent values follow only when the
                // flag is set. Example: hasDstPort false writes only HAS_DST_PORT and leaves out
                // DST_PORT_INVERTED and DST_PORTS. HAS_TO_PORT is the exception: it is written
                // only when true. ruleId is sent under U32_ATTR_11. The in-interface flags and
                // portMin/portMax are not written.
                val arr: ArrayList<MsgField> = ArrayList()
                arr.add(MsgField(NovaValue.U32_ATTR_11, ruleId))
                arr.add(MsgField(NovaValue.STRING_ATTR_3, comment))
                arr.add(MsgField(NovaValue.BOOL_ATTR_4, disabled))
                arr.add(MsgField(TypeCodes.CHAIN, chain))
                arr.add(MsgField(TypeCodes.OUT_INTERFACE_SET, outInterfaceSet))
                if (outInterfaceSet) {
                    arr.add(MsgField(TypeCodes.OUT_INTERFACE_INVERTED, outInterfaceInverted))
                    arr.add(MsgField(TypeCodes.ACTION, action))
                }
                arr.add(MsgField(TypeCodes.HAS_DST_PORT, hasDstPort))
                if (hasDstPort) {
                    arr.add(MsgField(TypeCodes.DST_PORT_INVERTED, dstPortInverted))
                    arr.add(MsgField(TypeCodes.DST_PORTS, dstPort))
                }
                arr.add(MsgField(TypeCodes.HAS_PROTOCOL, hasProtocol))
                if (hasProtocol) {
                    arr.add(MsgField(TypeCodes.PROTOCOL_INVERTED, protocolInverted))
                    arr.add(MsgField(TypeCodes.RULE_PARAM, ruleParam))
                }
                arr.add(MsgField(CodeTableE.HAS_TRANSPORT, hasTransport))
                if (hasTransport) {
                    arr.add(MsgField(CodeTableE.TRANSPORT_INVERTED, transportInverted))
                    arr.add(MsgField(CodeTableE.TRANSPORT_TYPE, transportType))
                }
                arr.add(MsgField(TypeCodes.PORT, port))
                arr.add(MsgField(ErrorCodes2.HAS_SRC_PORT_RANGE, hasSrcPortRange))
                if (hasSrcPortRange) {
                    arr.add(MsgField(ErrorCodes2.SRC_PORT_START, srcPortStart))
                    arr.add(MsgField(ErrorCodes2.SRC_PORT_END, srcPortEnd))
                }
                if (hasToPort) {
                    arr.add(MsgField(ErrorCodes2.HAS_TO_PORT, hasToPort))
                    arr.add(MsgField(ErrorCodes2.TO_PORT_START, toPortStart))
                    arr.add(MsgField(ErrorCodes2.TO_PORT_END, toPortEnd))
                }
                return arr
            }

        /**
         * @return the formatted list of dst ports.
         */
         fun formatDstPorts(): String {
            val sb = StringBuilder()
            var index = 0
            // Ports come in start/end pairs; an unpaired last port stands alone.
            while (index < dstPort.size) {
                val p1 = dstPort[index]
                // Example: [80, 80, 8000, 8080, 443] gives "80, 8000-8080, 443". The equal pair
                // collapses to one number, and 443 has no partner, so it stands alone. An empty
                // array gives "".
                val p2 = if (index + 1 <= dstPort.lastIndex) dstPort[index + 1] else p1
                if (sb.isNotEmpty()) sb.append(", ")
                sb.append(p1)
                if (p1 != p2) sb.append('-').append(p2)
                index += 2
            }
            return sb.toString()
        }

        /**
         * @return the to-addresses port if it exists.
         */
        fun toPortText(): String {
            // Returns empty when hasToPort is false. A single port outside 0..65535 also gives
            // empty, including -1 when both ends defaulted. A range is printed with no bounds
            // check; for example 8000 and 8010 give "8000-8010".
            if (!hasToPort) {
                return ""
            }
            val i = toPortStart
            val i2 = toPortEnd
            return if (i == i2) {
                if (i < 0 || i >= 65536) {
                    ""
                } else i.toString()
            } else "$i-$i2"
        }

        /**
         * @return the source port or port range if available.
         */
        val srcPortText: String
            get() {
                // Both ends pass through AddressUtils.be32toIp and are compared as strings. Equal
                // results print once, or print empty when start is the -1 default. Different
                // results print as start-end.
                val start = AddressUtils.be32toIp(this.srcPortStart)
                val end = AddressUtils.be32toIp(this.srcPortEnd)
                return if (start == end) {
                    if (srcPortStart == -1) {
                        ""
                    } else start
                } else "$start-$end"
            }

        /**
         * @return if rule is from ui. Used to filter out rules
         * that are not configured through the ui.
         */
        val isValidNatRule: Boolean
            get() {
                // A rule counts only when all of these hold: its chain is dstnat; at least one of
                // the in-interface, protocol or transport matchers is set and not inverted; the
                // out-interface matcher is set and not inverted; action is protocolTcp or
                // protocolUdp; a non-inverted, non-empty dst port list is present; port equals the
                // expected value; and a source port range is flagged. Any rule that fails is
                // dropped by loadRules and never shown.
                val condition1 = inInterfaceSet && !inInterfaceInverted
                val condition2 = hasProtocol && !protocolInverted
                val condition3 = hasTransport && !transportInverted
                return chain == "dstnat" && (condition1 || condition2 || condition3)
                    && outInterfaceSet && !outInterfaceInverted &&
                    (action.equals(protocolTcp) || action.equals(protocolUdp)) &&
                    hasDstPort && !dstPortInverted && dstPort.isNotEmpty() &&
                    port == 22 && hasSrcPortRange
            }

        companion object {
            /**
             * These are the only action values that isValidNatRule accepts, and bindHolder labels
             * them TCP and UDP.
             */
            val protocolTcp: Int = 0x06
            val protocolUdp: Int = 0x11
        }
    }

    /**
     * Nat rule ui element.
     */
    inner class RuleViewHolder(v: View): RecyclerView.ViewHolder(v) {

        /**
         * Views are looked up once per holder and reused across every bind.
         */
        val background: LinearLayout = itemView.findViewById(ViewIds.background)

        val iconLayout: LinearLayout = itemView.findViewById(ViewIds.icon)

        val line1: TextView = itemView.findViewById(ViewIds.line1)

        val line2: TextView = itemView.findViewById(ViewIds.line2)

        val dstPortText: TextView = itemView.findViewById(ViewIds.dstPortText)

        val protocolText: TextView = itemView.findViewById(ViewIds.protocolText)

        val descr: TextView = itemView.findViewById(ViewIds.description)

        val rightButton: ImageView = itemView.findViewById(ViewIds.rightButton)

        init {
            // line2 is hidden when the holder is created, and bindHolder never sets it, so it
            // stays hidden.
            line2.visibility = View.GONE
        }
    }
}
