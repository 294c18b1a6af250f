/*
 * Form for wireless settings: ssid, passphrase, a security on/off choice and a frequency picker,
 * all filled from a settings Message. applySettings stores the message and fills whatever views
 * exist. onCreateView binds the views and replays the stored message, so settings given before the
 * view exists still show. When hideCredentials is off, the frequency list is fetched from the
 * device through the listener, and the spinner is filled later on the UI thread. hasChanges
 * compares the views against the values captured by applySettings and setPassphrase.
 */
package app.ui

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.adapter.EntryAdapter
import app.adapter.KeyedText
import app.codes.CodeTableB
import app.codes.CodeTableC
import app.codes.NovaValue
import app.codes.NovaWireless
import app.menu.message.Message
import app.queue.RouterConnection
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import com.google.android.material.textfield.TextInputLayout

class WirelessSettingsFragment : Fragment() {
  private var passphraseText: EditText? = null
  private var ssidText: EditText? = null
  private var listener: RouterConnection? = null
  private var ssidLayout: TextInputLayout? = null
  private var passphraseLayout: TextInputLayout? = null
  private var frequencySpinner: Spinner? = null
  private var enabledRadio: RadioButton? = null
  private var disabledRadio: RadioButton? = null
  private var errorText: TextView? = null
  private var container: LinearLayout? = null
  private var hideCredentials = false
  private var ssid = ""
  private var passphrase = ""
  /**
   * Baselines for hasChanges. Both stay -1 while hideCredentials is set, because only the other
   * branch of applySettings reads them.
   */
  private var savedFrequency = -1
  private var savedSecurity = -1
  /**
   * Empty until the device answers the frequency request sent from applySettings.
   */
  private var frequencies = IntArray(0)
  private var lockFields = true
  private var passwordToggle = true
  private var settings = Message()

  /**
   * Returns -1 when there is no spinner, no adapter or no KeyedText at the position. Example: with
   * frequencies [2412, 2437], key 2 returns 2437 and key 0 returns 0.
   */
  fun getSelectedFrequency(): Int {
    frequencySpinner?.let {
      val position = it.selectedItemPosition
      val key =
        (it.adapter?.getItem(position) as? KeyedText)?.key
          ?: -1

      // Entry 0 is "auto", the rest map onto the supported frequencies
      when {
        key > 0 -> return frequencies[key - 1]
        key == 0 -> return 0
      }
    }

    return -1
  }

  /**
   * Returns 1 for enabled, 0 for disabled and -1 when neither radio is checked.
   */
  fun getSelectedSecurity(): Int {
    when {
      enabledRadio?.isChecked == true -> return 1
      disabledRadio?.isChecked == true -> return 0
    }
    return -1
  }

  fun getPassphraseText(): EditText? {
    return passphraseText
  }

  fun getSsidText(): EditText? {
    return ssidText
  }

  /**
   * A frequency or security of -1 means nothing is selected and never counts as a change.
   */
  fun hasChanges(): Boolean {
    return (ssid != ssidText?.text.toString() ||
        passphrase != passphraseText?.text?.toString() ||
        (savedFrequency != getSelectedFrequency() && getSelectedFrequency() != -1) ||
        (savedSecurity != getSelectedSecurity() && getSelectedSecurity() != -1))
  }

  fun applySettings(msg: Message?) {
    if (msg != null) {
      settings = msg
      // Credentials come from a nested message: NovaValue.MESSAGE_ATTR_5 first, else the
      // CodeTableB.code13 sub-message, else an empty one. The nested value serves only as the
      // default for msg.get.
      if (hideCredentials) {
        val security =
          msg.getMessage(
            NovaValue.MESSAGE_ATTR_5,
            msg.getMessageOrDefault(CodeTableB.code13, Message())
          )

        ssid = security.getStringOrDefault(CodeTableB.SSID, "")
        ssid = msg.get(CodeTableB.SSID, ssid)
        ssidText?.setText(ssid)

        passphrase = security.getStringOrDefault(CodeTableB.PASSPHRASE, "")
        passphrase = msg.get(CodeTableB.PASSPHRASE, passphrase)
        passphraseText?.setText(passphrase)
      } else {
        ssid = msg.get(CodeTableC.code07, "")
        ssidText?.setText(ssid)

        savedSecurity = msg.getIntOrDefault(CodeTableC.code06, -1)
        errorText?.visibility = View.GONE
        // Only 0 and 1 select a radio; any other value, including a missing one read as -1, shows
        // the unknown-mode error instead.
        when {
          savedSecurity == 0 -> disabledRadio?.isChecked = true
          savedSecurity == 1 -> enabledRadio?.isChecked = true
          else -> {
            errorText?.visibility = View.VISIBLE
            errorText?.setText(ResourceIds.unknownSecurityMode)
          }
        }

        savedFrequency = msg.getIntOrDefault(CodeTableC.code08, 0)
        val status = msg.getIntOrDefault(NovaWireless.CONFIG_STATUS, -1)
        // A status of 0 hides the spinner. Any other value, including a missing one read as -1,
        // fetches the frequency list.
        when {
          status == 0 -> frequencySpinner?.visibility = View.GONE
          else -> {
            val memory = msg.index

            // Ask the device for its supported frequencies
            val request = Message(true, 6, intArrayOf(88, 3))
            request.setField(NovaValue.U32Value(1), memory)
            // Without a listener nothing is sent, the spinner keeps no adapter and
            // getSelectedFrequency returns -1.
            listener?.sendAsync(request) { value ->
              frequencies = value.findField(NovaWireless.INFOCMD_FREQS).intA

              val frequencyOptions = SparseArray<String>()
              frequencyOptions.put(0, "auto")

              // Example: savedFrequency 2437 with frequencies [2412, 2437] selects entry 2. A
              // saved frequency that is not in the list, or 0, leaves auto at entry 0.
              var selected = 0
              frequencies.forEachIndexed { index, frequency ->
                frequencyOptions.put(index + 1, "$frequency MHz")

                if (savedFrequency == frequency) {
                  selected = index + 1
                }
              }

              val adapter = EntryAdapter(context, android.R.layout.simple_spinner_dropdown_item)
              adapter.mergeEntries(frequencyOptions)

              // Only the spinner update is posted to the UI thread; the adapter is built in the
              // callback.
              activity?.runOnUiThread {
                frequencySpinner?.adapter = adapter
                frequencySpinner?.setSelection(selected)
              }
            }
          }
        }
      }
    }
  }

  fun setListener(listener: RouterConnection?) {
    this.listener = listener
  }

  /**
   * Writes into the field only when it is empty or updateSaved is set, and moves the baseline only
   * for non-empty text with updateSaved. With no passphrase view, only the updateSaved path runs,
   * and only the baseline can change.
   */
  fun setPassphrase(text: String, updateSaved: Boolean) {
    if ((passphraseText?.text?.isEmpty() ?: false) || updateSaved) {
      if (updateSaved && text.isNotEmpty()) {
        passphrase = text
      }
      passphraseText?.setText(text)
    }
  }

  fun setSsidError(error: String) {
    ssidLayout?.error = error
  }

  fun setPassphraseError(error: String) {
    passphraseLayout?.error = error
  }

  /**
   * lockFields and passwordToggle are read only in onCreateView, so this and disablePasswordToggle
   * must be called before the view is created.
   */
  fun unlockFields() {
    lockFields = false
  }

  override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(LayoutIds.wirelessSettings, parent, false)

    passphraseText = view.findViewById(ViewIds.passphrase)
    ssidText = view.findViewById(ViewIds.ssid)
    passphraseLayout = view.findViewById(ViewIds.passphraseLayout)
    ssidLayout = view.findViewById(ViewIds.ssidLayout)
    frequencySpinner = view.findViewById(ViewIds.frequencySpinner)
    enabledRadio = view.findViewById(ViewIds.enabledRadio)
    disabledRadio = view.findViewById(ViewIds.disabledRadio)
    errorText = view.findViewById(ViewIds.errorText)
    container = view.findViewById(ViewIds.optionsContainer)

    if (lockFields) {
      passphraseText?.isEnabled = false
      ssidText?.isEnabled = false
    }

    if (passwordToggle) {
      passphraseLayout?.isPasswordVisibilityToggleEnabled = false
    }

    // setHideCredentials must come before onCreateView so that this visibility and the branch
    // applySettings takes agree.
    container?.visibility = if (hideCredentials) View.GONE else View.VISIBLE
    applySettings(settings)

    return view
  }

  fun setHideCredentials(hide: Boolean) {
    hideCredentials = hide
  }

  /**
   * Clearing the flag skips the step in onCreateView that turns the visibility toggle off, leaving
   * the layout's own setting.
   */
  fun disablePasswordToggle() {
    passwordToggle = false
  }
}
