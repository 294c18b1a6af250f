/*
 * Edit form for an ssid, an ssid5 and a passphrase that remembers the last saved values, so
 * callers can tell whether the user changed anything. onCreateView binds the views through the
 * setters. It then fills both ssid fields from the listener's service manager and records them as
 * saved. The setSsid and setPassphrase methods later overwrite fields and may move the saved
 * values.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.queue.RouterConnection
import app.resources.LayoutIds
import app.resources.ViewIds
import com.google.android.material.textfield.TextInputLayout

class WifiCredentialsFragment : Fragment() {
  private lateinit var ssidText: EditText
  private lateinit var ssid5Text: EditText
  private lateinit var passphraseText: EditText
  private lateinit var ssid2InputLayout: TextInputLayout
  private lateinit var ssid5InputLayout: TextInputLayout
  private lateinit var passphraseLayout: TextInputLayout
  private var listener: RouterConnection? = null
  /**
   * Baselines for hasChanges. savedPassphrase starts empty because onCreateView loads no
   * passphrase.
   */
  private var savedSsid = ""
  private var savedSsid5 = ""
  private var savedPassphrase = ""
  /**
   * Both flags are read only in onCreateView, so unlockFields and enablePasswordToggle take effect
   * only when called before the view is created.
   */
  private var fieldsLocked = true
  private var passwordToggleDisabled = true

  /**
   * The view getters are backed by lateinit fields and throw if called before onCreateView has
   * run.
   */
  fun getSsidText(): String {
    return getSsidText2().text.toString()
  }

  fun getSsid2Layout(): TextInputLayout {
    return ssid2InputLayout
  }

  fun getSsid5Layout(): TextInputLayout {
    return ssid5InputLayout
  }

  fun getSsid5Text2(): EditText {
    return ssid5Text
  }

  fun getSsidText2(): EditText {
    return ssidText
  }

  fun getPassphraseLayout(): TextInputLayout {
    return passphraseLayout
  }

  fun getPassphrase(): String {
    return getPassphraseText().text.toString()
  }

  fun getPassphraseText(): EditText {
    return passphraseText
  }

  fun getSsid5Text(): String {
    return getSsid5Text2().text.toString()
  }

  fun hasChanges(): Boolean {
    return (savedSsid != getSsidText2().text.toString() ||
        savedSsid5 != getSsid5Text2().text.toString() ||
        savedPassphrase != getPassphraseText().text.toString())
  }

  fun setSsid2Error(error: String) {
    ssid2InputLayout.error = error
  }

  fun setSsid5Error(error: String) {
    ssid5InputLayout.error = error
  }

  /**
   * onCreateView binds its views through these setters; calling one later only replaces the stored
   * reference.
   */
  fun setSsid5Layout(layout: TextInputLayout) {
    ssid5InputLayout = layout
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    parent: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(LayoutIds.wifiCredentials, parent, false)

    setPassphraseText(view.findViewById(ViewIds.passphrase))
    setSsidText(view.findViewById(ViewIds.ssid))
    setSsid5Text(view.findViewById(ViewIds.ssid5))
    setPassphraseLayout(view.findViewById(ViewIds.passphraseLayout))
    setSsid2Layout(view.findViewById(ViewIds.ssid2InputLayout))
    setSsid5Layout(view.findViewById(ViewIds.ssid5InputLayout))

    // Without a listener, both ssid fields and their baselines stay empty.
    listener?.let {
      val sm = it.getServiceManager()
      ssidText.setText(sm.label)
      ssid5Text.setText(sm.labelAlt)

      savedSsid = sm.label
      savedSsid5 = sm.labelAlt
    }

    if (fieldsLocked) {
      passphraseText.isEnabled = false
      ssidText.isEnabled = false
      ssid5Text.isEnabled = false
    }

    if (passwordToggleDisabled) {
      passphraseLayout.isPasswordVisibilityToggleEnabled = false
    }

    return view
  }

  /**
   * Compares the ssid5 text with the first ssid text exactly, case included.
   */
  fun ssidsMatch(): Boolean {
    return getSsid5Text() == getSsidText()
  }

  /**
   * Writes into the field only when it is empty or updateSaved is set. The baseline moves only for
   * non-empty text with updateSaved. Example: with saved "abc", setPassphrase("", true) clears the
   * field but keeps the baseline, so hasChanges returns true.
   */
  fun setPassphrase(text: String, updateSaved: Boolean) {
    if (getPassphraseText().text.isEmpty() || updateSaved) {
      if (updateSaved && text.isNotEmpty()) {
        savedPassphrase = text
      }
      getPassphraseText().setText(text)
    }
  }

  fun setPassphraseText(editText: EditText) {
    passphraseText = editText
  }

  fun setListener(listener: RouterConnection?) {
    this.listener = listener
  }

  fun unlockFields() {
    fieldsLocked = false
  }

  fun setPassphraseError(error: String) {
    passphraseLayout.error = error
  }

  /**
   * Same rules as setPassphrase, applied to the first ssid field and savedSsid.
   */
  fun setSsid(text: String, updateSaved: Boolean) {
    if (ssidText.text.isEmpty() || updateSaved) {
      if (updateSaved && text.isNotEmpty()) {
        savedSsid = text
      }
      ssidText.setText(text)
    }
  }

  fun setSsid2Layout(layout: TextInputLayout) {
    ssid2InputLayout = layout
  }

  fun setSsid5Text(editText: EditText) {
    ssid5Text = editText
  }

  fun setSsidText(editText: EditText) {
    ssidText = editText
  }

  fun setPassphraseLayout(passphraseLayout: TextInputLayout) {
    this.passphraseLayout = passphraseLayout
  }

  fun enablePasswordToggle() {
    passwordToggleDisabled = false
  }
}
