/*
 * Shows and edits LTE modem settings: an APN field with suggestions, a PIN field, network mode
 * checkboxes, antenna radio buttons and status texts. The host sets flags such as read-only and
 * the PIN toggle before the view is created, because onCreateView reads them only once. It then
 * pushes values through setApnText, setPin, setModuleInfo with populateModes, and applyModes, and
 * reads them back with getApn, getPin and getNetworkModeMask. The first values pushed become
 * baselines, so hasChanges can tell whether anything was edited. Network modes form a bitmask
 * whose bit indexes are the keys of the module's mode SparseArray.
 */
package app.lte

import android.os.Bundle
import android.util.SparseArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputLayout
import com.garlevan.android.tikapp.views.InstantAutoCompleteTextView

import app.adapter.FilterableListAdapter
import app.resources.AttrIds
import app.resources.LayoutIds
import app.resources.ViewIds

import app.text.StringUtils

import java.util.Locale

class LteSettingsFragment : Fragment() {
    private lateinit var apnInput: InstantAutoCompleteTextView
    private lateinit var apnListButton: ImageButton
    private lateinit var pinInput: TextView

    private lateinit var netModeCheckboxesLayout: LinearLayout
    private lateinit var networkModeLayout: LinearLayout

    private lateinit var antAuto: RadioButton
    private lateinit var antInt: RadioButton
    private lateinit var antExt: RadioButton

    private lateinit var operatorText: TextView
    private lateinit var accessText: TextView
    private lateinit var pinStatusText: TextView
    private lateinit var pinLayout: TextInputLayout

    private lateinit var antLayout: LinearLayout

    /**
     * Maps each mode's bit index, taken from the module's mode array, to its checkbox;
     * populateModes rebuilds it and applyModes and getNetworkModeMask read it.
     */
    private val checkBoxes =  SparseArray<CheckBox>()

    private var hasAntControl = false
    private var isModes = false
    private var moduleInfo: LteApnFragment? = null
    /**
     * Defaults to true, so onCreateView disables the inputs unless setReadOnly(false) ran before
     * the view was created.
     */
    private var isReadOnly = true
    private var showPinButton = true
    private var savedValue: String = ""
    private var apnLoaded = false
    private var savedPin: String = ""
    /**
     * -1 means there is no mode baseline yet, and hasChanges then ignores the mode checkboxes.
     */
    private var savedMode: Int = -1

    private fun onApnButtonClick(view: View) {
        apnInput.showAllSuggestions()
    }

    private fun updateStatusTexts(operator: String, accTech: String, pinStatus: String) {
        operatorText.text = operator
        accessText.text = accTech
        pinStatusText.text = pinStatus
    }

    fun getApn(): String = apnInput.text.toString()

    fun hasApn(): Boolean = apnInput.text.isNotEmpty()

    fun isModes() : Boolean {
        return isModes
    }

    fun hasPin(): Boolean = pinInput.text.isNotEmpty()

    /**
     * Mode changes count only once a baseline exists; for example, savedMode 5 with only key 2
     * checked gives mask 4, so the result is true.
     */
    fun hasChanges(): Boolean = savedValue != apnInput.text.toString()
            || savedPin != pinInput.text.toString() || (savedMode != -1 && savedMode != getNetworkModeMask())

    fun getPin(): String = pinInput.text.toString()

    fun populateModes() {
        // Does nothing until setModuleInfo has supplied a module; the view must already exist,
        // because the lateinit layouts are touched here.
        moduleInfo?.let {
            if(it.isLteReady()) {
                networkModeLayout.isVisible = true
                val params =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
                    )

                // Removes the old boxes and clears the key map first, so repeated calls do not add
                // duplicate rows.
                netModeCheckboxesLayout.removeAllViews()
                checkBoxes.clear()

                for (index in 0 until it.getModes().size()) {
                    val key = it.getModes().keyAt(index)
                    val mode = it.getModes()[key]
                    val checkBox = CheckBox(context).apply {
                        text = mode.uppercase(Locale.getDefault())
                        layoutParams = params
                        // The read-only state is read when the box is built, so a later
                        // setReadOnly call does not reach these boxes until populateModes runs
                        // again.
                        isEnabled = !isReadOnly
                    }
                    val typedValue = TypedValue()
                    // With resolveRefs true, the attribute is followed to its final value, and
                    // that value's data is used as the text color.
                    requireContext().theme.resolveAttribute(AttrIds.primaryTextColor, typedValue, true)
                    checkBox.setTextColor(typedValue.data)
                    netModeCheckboxesLayout.addView(checkBox)
                    checkBoxes.append(key, checkBox)
                }
            } else {
                networkModeLayout.isVisible = false
            }
            // Reapplies the baseline to the newly built boxes, which start unchecked.
            if(savedMode != -1) applyModes(savedMode)
        }
    }

    fun setApnText(value: String) {
        // Only the first load writes into the field, so user edits are not overwritten.
        if (!apnLoaded) {
            // Becomes the baseline that hasChanges compares the APN field against.
            savedValue = value
            apnLoaded = true
            apnInput.setText(value)
        }
    }

    fun setShowPinToggle(show: Boolean) {
        showPinButton = show
    }

    fun showStatus(accTech: String, pinStatus: String, operator: String) {
        // Posts to the UI thread so callers on other threads can update the views; if the fragment
        // has no activity, nothing is shown.
        activity?.runOnUiThread {
            updateStatusTexts(operator, accTech, pinStatus)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.lteSettingsFragment, container, false)
        apnInput = view.findViewById(ViewIds.lteApn)
        pinInput = view.findViewById(ViewIds.ltePin)

        netModeCheckboxesLayout = view.findViewById(ViewIds.netModeCheckoxesLayout)
        networkModeLayout = view.findViewById(ViewIds.networkMode)

        antAuto = view.findViewById(ViewIds.lteRadioAntAuto)
        antInt = view.findViewById(ViewIds.lteRadioAntInt)
        antExt = view.findViewById(ViewIds.lteRadioAntExt)

        operatorText = view.findViewById(ViewIds.operatorText)
        accessText = view.findViewById(ViewIds.accessText)
        pinStatusText = view.findViewById(ViewIds.pinStatusText)
        pinLayout = view.findViewById(ViewIds.pinLayout)

        apnListButton = view.findViewById(ViewIds.apnListButton)
        antLayout = view.findViewById(ViewIds.antennaMode)


        apnListButton.setOnClickListener {
            onApnButtonClick(it)
        }

        // The antenna section stays hidden unless hasAntControl is true when the view is created.
        if (!hasAntControl) {
            antLayout.isVisible = false
        }
        if (isReadOnly) {
            apnInput.isEnabled = false
            pinInput.isEnabled = false
            apnListButton.isVisible = false
            antAuto.isEnabled = false
            antInt.isEnabled = false
            antExt.isEnabled  = false

        }
        if (!showPinButton) {
            pinLayout.isPasswordVisibilityToggleEnabled = false
        }
        return view
    }

    /**
     * Only the first call stores its mask as the baseline; isModes then stays true, so later calls
     * only set the checkboxes.
     */
    fun applyModes(modes: Int) {
        if(!isModes) {
            savedMode = modes
        }
        isModes = true // We are working in modes
        for (i in 0 until 32) {
            val mode = 1 shl i
            // A bit with no checkbox gives null and is skipped; for example, modes 5 (bits 0 and
            // 2) checks keys 0 and 2 and unchecks every other box.
            checkBoxes[i]?.apply {
                val isChecked = (modes and mode) == mode
                setChecked(isChecked)
            }
        }
    }

    // Each checked box sets the bit given by its mode key
    fun getNetworkModeMask(): Int {
        // With no boxes the mask stays 0; with boxes 0 and 2 checked it is 1 or 4, which is 5.
        var mask = 0
        for (i in 0 until checkBoxes.size()) {
            val key = checkBoxes.keyAt(i)
            if (checkBoxes[key].isChecked) {
                mask = mask or (1 shl key)
            }
        }
        return mask
    }

    fun setModuleInfo(moduleInfo: LteApnFragment?) {
       this.moduleInfo = moduleInfo
    }

    fun setPin(value: String) {
        // Read before savedPin is updated, so the field is written only when the baseline was
        // empty on entry.
        val noCurrentInput = savedPin.isEmpty()
        // Replaces the baseline only when StringUtils.isBlank reports it blank; otherwise the
        // first PIN stays as the baseline.
        if (StringUtils.isBlank(savedPin)) {
            savedPin = value
        }

        if(noCurrentInput) {
            pinInput.text = value
        }
    }

    fun setReadOnly(readOnly: Boolean) {
        isReadOnly = readOnly
    }

    fun setApnSuggestions(apns: List<String>) {
        // requireContext throws if the fragment is not attached to a context.
        val adapter = FilterableListAdapter(
            requireContext(),
            android.R.layout.simple_list_item_1,
            apns
        )
        apnInput.setAdapter(adapter)
        // Suggestions start filtering after a single typed character.
        apnInput.threshold = 1
    }
}
