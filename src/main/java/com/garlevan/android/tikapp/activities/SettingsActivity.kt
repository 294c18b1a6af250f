/*
 * Runs the settings screen. onCreate reads shared preferences and MainActivity's static fields
 * into rows and switches. Each row opens a dialog or flips a switch, and its handler writes the
 * new value back to MainActivity and to the "login", "mtmp" or "db" preference files. Device lists
 * leave and enter through a length-prefixed binary file: export loads devices and groups from the
 * database on a plain thread and writes one record per device to a document the user names, while
 * import reads a picked document, parses it on the UI thread and merges it into the database on a
 * plain thread. All three document pickers report back through onActivityResult, which tells them
 * apart by request code. A picked external database document is kept as a URI string with
 * persisted read/write permission, and changes that affect other screens set
 * MainActivity.themeChanged.
 */
package com.garlevan.android.tikapp.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.util.Log
import android.util.LongSparseArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.garlevan.android.tikapp.MikroTikAplication
import com.garlevan.android.tikapp.database.ListConfigDatabase
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.Locale
import kotlin.jvm.internal.Ref
import app.group.NeighborInfo
import app.group.RowGroup
import app.resources.AttrIds
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StyleIds
import app.resources.ViewIds
import app.menu.filter.Router
import app.menu.filter.Router.AppLocale
import app.network.Cipher2
import app.network.AddressUtils

/**
 * onCreate fills the view fields with findViewById, and later handlers read them with !!, so no
 * handler may run before onCreate has bound its views.
 */
class SettingsActivity : AppCompatActivity() {
    /**
     * Created in onCreate; saveEncryptedPassword calls clear() on it before each encrypt(), so it
     * must exist before any password is saved.
     */
    private var cipher: Cipher2? = null
    private var languageText: TextView? = null
    private var resetRow: LinearLayout? = null
    private var encodingRow: LinearLayout? = null
    private var statusText: TextView? = null
    private var crashlyticsRow: LinearLayout? = null
    private var crashlyticsSwitch: SwitchCompat? = null
    private var passwordRow: LinearLayout? = null
    private var hiddenRow: LinearLayout? = null
    private var languageRow: LinearLayout? = null
    private var showNoteRow: LinearLayout? = null
    private var showNoteSwitch: SwitchCompat? = null
    private var exportRow: LinearLayout? = null
    private var importRow: LinearLayout? = null
    private var encryptedRow: LinearLayout? = null
    private var bugReportRow: LinearLayout? = null
    private var hintText: TextView? = null
    private var encodingText: TextView? = null
    /**
     * Primary text colour resolved from the theme in onCreate; the dialogs built in code give it
     * to their inputs and checkboxes so their text follows the chosen theme.
     */
    private var textColor = 0
    private var garminRow: LinearLayout? = null
    private var watchtikRow: LinearLayout? = null
    private var sharedSwitch: SwitchCompat? = null
    private var romonRow: LinearLayout? = null
    private var romonSwitch: SwitchCompat? = null
    /**
     * Holds the file button of the external database dialog only while that dialog is shown:
     * onCdbFileSelected relabels it when the picker returns, and the dialog's Done button sets it
     * back to null.
     */
    private var cdbButton: Button? = null
    private var cdbRow: LinearLayout? = null
    private var cdbStatusText: TextView? = null
    private var themeRow: LinearLayout? = null
    private var themeNameText: TextView? = null
    private var toggleRow: LinearLayout? = null

    private var clearFilesRow: LinearLayout? = null
    /**
     * Secondary text colour from the theme, used for the field labels in the password dialog.
     */
    private var labelColor = 0
    private val externalDir: File = Environment.getExternalStorageDirectory()
    /**
     * Both lists are filled by loadDatabaseLists on a plain thread when export starts and are read
     * by writeExportData; they are typed Any? and cast to NeighborInfo and RowGroup where used.
     */
    private val routerboards = ArrayList<Any?>()
    private val groups = ArrayList<Any?>()



    /** Request codes and import helpers */
    companion object CdbHelper {
        // Request codes given to startActivityForResult and matched again in onActivityResult, so
        // the three values must stay distinct.
        private const val REQUEST_OPEN_CDB = 41
        private const val DEFAULT_FILE_NAME = "addresses.wbx"

        private const val REQUEST_IMPORT = 42
        private const val REQUEST_EXPORT = 43

        /** Static helper to check for fingerprint hardware */
        fun isFingerprintEnabled(activity: Activity): Boolean {
            // Checks only that the device declares the fingerprint feature, not that any
            // fingerprint is enrolled; bindPasswordButton checks enrollment on its own.
            return activity.packageManager.hasSystemFeature("android.hardware.fingerprint")
        }

        /**
         * Imports a list of NeighborInfo records, merging groups and deduplicating entries.
         * Runs on background thread and then posts a UI toast with import summary.
         */
        fun importDevices(act: Activity, routerboardList: List<NeighborInfo>) {
            // With no database open the import is dropped without a message; mergeRouterboards
            // repeats the same check on its own thread.
            if (MainActivity.db == null) {
                return
            }

            // The merge makes blocking database calls, so it runs off the UI thread and reports
            // back through runOnUiThread.
            val thread = Thread { mergeRouterboards(routerboardList, act) }
            thread.start()
        }

        /**
         * Worker that merges a list of routerboards into existing DB groups and devices.
         */
        private fun mergeRouterboards(routerboardList: List<NeighborInfo>, act: Activity) {
            // Works in three passes: it creates the groups the import names but the database
            // lacks, then gives each imported device a group id and drops those already stored,
            // then inserts the rest.
            if (MainActivity.db == null)
                return
            val db = MainActivity.db!!
            // Snapshots taken before any insert. Duplicates are checked only against these stored
            // devices, so two identical records in the same file are both inserted.
            val groups = db.routerboardGroupDao.all
            val routerboards = db.routerboardDao.all
            val newRouterboards = ArrayList<NeighborInfo>()
            val groupNames = HashMap<Long?, String?>()
            for (rg in groups) {
                groupNames[rg.groupId] = rg.title
            }
            for (rb in routerboardList) {
                // find names of new groups and add then to the database
                val groupName = String(rb.optionsBytes, Charset.forName(Router.encoding)).trim { it <= ' ' }
                if (!groupName.isEmpty() &&
                    !groupNames.containsValue(groupName)
                ) {
                    // The group returned by last is read before the insert and then gets the new
                    // row's id as its parentId, so each new group is linked from the group that
                    // was last before it.
                    val last = db.routerboardGroupDao.last
                    val rg = RowGroup()
                    rg.title = groupName
                    val id = db.routerboardGroupDao.insert(rg)
                    if (last != null) {
                        last.parentId = id
                        db.routerboardGroupDao.update(last)
                    }
                    // The new title goes into groupNames at once, so a name repeated in the import
                    // creates only one group. Example: devices in groups A, A, B with none stored
                    // create A and then B, and the second A is skipped.
                    groupNames[id] = groupName
                }
            }

            // update ids for new groups
            val newGroupNames = HashMap<String?, Long?>()
            // updated list of groups
            val updatedGroups = db.routerboardGroupDao.all
            // Title-to-id map rebuilt from the database, so groups inserted above are included; if
            // two groups share a title, the one later in the list wins.
            for (rg in updatedGroups) {
                newGroupNames[rg.title] = rg.groupId
            }
            var existingRouterboards = 0
            for (rb in routerboardList) {
                // for each new devices, check if it exists in db and add new
                // devices
                val groupName = String(rb.optionsBytes, Charset.forName(Router.encoding)).trim { it <= ' ' }
                // An unknown or empty group name leaves the device ungrouped with priority 0;
                // otherwise priority holds the group id, the field this code uses as the group
                // link.
                var foundId = newGroupNames[groupName]
                if (foundId == null) {
                    foundId = -1L
                }
                if (foundId >= 0 && !groupName.isEmpty()) {
                    rb.priority = foundId
                } else {
                    rb.priority = 0L
                }
                var exists = false
                for (routerboard in routerboards) {
                    // A stored device with priority 0 or less counts as ungrouped and compares as
                    // the empty name; an id missing from groupNames gives null, which never equals
                    // a decoded name.
                    val rbGroupName =
                        if (routerboard.priority <= 0L) "" else groupNames[routerboard.priority]
                    // A record is a duplicate only when all three match: display name ignoring
                    // case, identical identity bytes and the same group title.
                    if (routerboard.displayName.equals(rb.displayName, ignoreCase = true) &&
                        Arrays.equals(routerboard.identityBytes, rb.identityBytes) &&
                        groupName == rbGroupName
                    ) {
                        // count previously existing devices
                        existingRouterboards++
                        exists = true
                        break
                    }
                }
                // only routerboards not yet in the database are imported
                if (!exists) {
                    newRouterboards.add(rb)
                }
            }
            // findByGroupId is called before the insert, so it returns an earlier device of the
            // same group, and that device's nodeId is then set to the new row's id.
            for (rb in newRouterboards) {
                val ci = db.routerboardDao.findByGroupId(rb.priority)
                val id = db.routerboardDao.insert(rb)
                if (ci != null) {
                    ci.nodeId = id
                    db.routerboardDao.update(ci)
                }
            }
            // updated list of groups
            updatedGroups.clear()
            updatedGroups.addAll(RowGroup.sortByParent(db.routerboardGroupDao.all))
            // Example: 5 records, 2 of them already stored, insert 3; the message is the done text
            // for 3 followed by the existing text for 2 in parentheses.
            val devLabel =
                if ((existingRouterboards > 0))
                    " ("+act.getString(ResourceIds.settings_import_existing, existingRouterboards)+")"
                else ""
            val importText: String = act.getString(ResourceIds.settings_import_done, newRouterboards.size)+devLabel
            Log.i("", importText)
            // Toasts must be shown from the UI thread, so the result is posted there from this
            // thread.
            act.runOnUiThread { showImportResult(act, importText) }
        }

        /** Show a toast with import result on UI thread */
        private fun showImportResult(act: Activity, importMsg: String) {
            Toast.makeText(act, importMsg, Toast.LENGTH_SHORT).show()
        }

        /** Show an error toast on UI thread */
        private fun showImportError(act: Activity, finalError: String) {
            Toast.makeText(act, finalError, Toast.LENGTH_SHORT).show()
        }

        /**
         * Parses TLV-encoded device records from inBytes and returns a list of NeighborInfo.
         */
        fun readWbxDevices(act: Activity, inBytes: ByteArray): MutableList<NeighborInfo> {
            // Layout: a 4-byte header, then fields, each made of a 2-byte length, a 1-byte key
            // length, the key and the value. The length counts the key-length byte, the key and
            // the value, and a length of 0 closes one device record.
            val ll1: MutableList<NeighborInfo> = ArrayList<NeighborInfo>()
            // These hold the latest value seen for each known key and are copied into a new
            // NeighborInfo at each terminator.
            var groupRaw = ByteArray(0)
            var loginRaw = ByteArray(0)
            var noteRaw = ByteArray(0)
            var pwdRaw = ByteArray(0)
            // index of the byte before the first length field
            var record = 3
            var error = ""
            var address = ""
            // record always points at the last byte consumed, so the next length sits at record+1
            // and record+2; starting at 3 puts the first length at indices 4 and 5, just past the
            // header. The loop runs only while both length bytes exist.
            while (record + 2 < inBytes.size) {
                // field length, low byte first
                val len = ((inBytes[record + 1].toInt() and 0x000000ff) or (inBytes[record + 2].toInt() shl 8))
                if (len == 0) {
                    // zero length ends a record
                    Log.i("Import record", "[" + AddressUtils.bytesToString(groupRaw) + "] " + AddressUtils.bytesToString(groupRaw) + "@" + address)
                    // Keys map to fields as follows: login to identityBytes, pwd to versionBytes,
                    // note to boardNameBytes and group to optionsBytes; mergeRouterboards reads
                    // the group name back from optionsBytes.
                    val ni = NeighborInfo()
                    ni.setAddressText(address)
                    ni.identityBytes = loginRaw
                    ni.versionBytes = pwdRaw
                    ni.boardNameBytes = noteRaw
                    ni.optionsBytes = groupRaw
                    ll1.add(ni)
                    // After a terminator, record+=2 moves onto its second zero byte. If that byte
                    // is the last in the data, the loop ends; otherwise parsing goes on with the
                    // next record.
                    if (record + 2 < inBytes.size - 1) {
                        // new record
                        record += 2
                        continue
                    }
                    break
                }
                // move to the key length byte
                record += 3
                // type-len len len-tag [tag rest]
                val typeTag = inBytes[record].toInt() and 0x000000ff
                // The key must be shorter than the field length, because the length also covers
                // the key-length byte; a key of equal or greater length is treated as a bad
                // record.
                if (typeTag < len) {
                    val tagBuilder = StringBuilder()
                    // Bounds check on the last key byte; record then steps through the key, and
                    // each byte is taken as one char.
                    if (record + typeTag < inBytes.size) {
                        for (i in 0..<typeTag) {
                            tagBuilder.append(inBytes[++record].toInt().toChar())
                        }
                        val tag = tagBuilder.toString()
                        // value length
                        val vlen = len - typeTag - 1
                        val data = ByteArray(vlen)
                        // Checks that the last value byte, at record + vlen, lies inside the data
                        // before copying. Example: key host with an 8-byte value has length 13, so
                        // vlen = 13 - 4 - 1 = 8.
                        if (len + record - typeTag - 1 < inBytes.size) {
                            for (i in 0..<vlen) {
                                data[i] = inBytes[++record]
                            }
                            // Keys not listed here, such as type, secure-mode and the empty key
                            // that writeExportData also writes, are read past and ignored.
                            when (tag) {
                                "pwd" -> {
                                    pwdRaw = Arrays.copyOf(data, data.size)
                                }

                                "host" -> {
                                    // the export brackets an IPv6 address
                                    address = String(data, Charsets.UTF_8).removeSurrounding("[", "]")
                                }

                                "note" -> {
                                    noteRaw = Arrays.copyOf(data, data.size)
                                }

                                "group" -> {
                                    groupRaw = Arrays.copyOf(data, data.size)
                                }

                                "login" -> {
                                    loginRaw = Arrays.copyOf(data, data.size)
                                }
                            }

                            // A field that reaches the last byte ends parsing with no terminator
                            // after it, so that final record is not added to the list.
                            if (record >= (inBytes.size - 1)) {
                                break
                            }
                            // new item
                            continue
                        }
                    }
                }
                // Reached when a key or value would run past the data or a key is too long. The
                // records parsed so far are still returned and imported, and the error is shown on
                // the UI thread.
                error = "Error: bad record\n"
                break
            }
            if (error.isNotEmpty()) {
                // report parsing error
                val finalError = error
                act.runOnUiThread {
                    showImportError(
                        act,
                        finalError
                    )
                }
            }
            return ll1
        }
    }

    /**
     * Show dialog to set or remove the database password.
     */
    private fun showPasswordDialog(view: View) {
        // The dialog is allowed when either the local database is open or an external database
        // passphrase is set; with neither, only a toast is shown.
        val db = MainActivity.db
        if(db == null && MainActivity.cdbPassphrase == null) {
            Toast.makeText(this, ResourceIds.settings_no_database, Toast.LENGTH_SHORT).show()
            return
        }
        val am = AlertDialog.Builder(this, StyleIds.alertDialog)
        am.setMessage(ResourceIds.settings_password_title)
        val container = LinearLayout(this)
        // 24 dp of side padding, converted to pixels with the density held by MainActivity.
        val padding = (24 * MainActivity.density).toInt()
        container.setPadding(padding, 0, padding, 0)

        // build password fields and status text
        val password = EditText(this)
        val confirmation = EditText(this)
        val statusMsg = TextView(this)

        // configure password input types
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        confirmation.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        val passwordLabel = TextView(this)
        val confirmLabel = TextView(this)
        passwordLabel.setText(ResourceIds.settings_password_label)
        confirmLabel.setText(ResourceIds.settings_password_repeat_label)

        // set color of text according to theme
        password.setTextColor(textColor)
        confirmation.setTextColor(textColor)
        passwordLabel.setTextColor(labelColor)
        confirmLabel.setTextColor(labelColor)
        statusMsg.setTextColor(ContextCompat.getColor(this, ColorIds.errorText))

        // set full width parameters for views
        password.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        confirmation.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        container.addView(passwordLabel)
        container.addView(password)
        container.addView(confirmLabel)
        container.addView(confirmation)
        container.addView(statusMsg)

        // apply layout and padding changes
        container.orientation = LinearLayout.VERTICAL
        container.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        am.setView(container)
        // The positive button gets no listener here. bindPasswordButton replaces it after show, so
        // a click runs the checks without closing the dialog, which stays open on a mismatch or a
        // failed password change.
        am.setPositiveButton(
            ResourceIds.settings_save,
            null
        )
        am.setNegativeButton(
            android.R.string.cancel,
            null
        )
        val ad = am.create()

        // start alert
        ad.setOnShowListener { di ->
            bindPasswordButton(
                password,
                confirmation,
                this@SettingsActivity,
                ad,
                statusMsg,
                di
            )
        }

        // show password dialog
        ad.show()
    }

    /** Extracted: set click listener for positive password button */
    private fun bindPasswordButton(
        password: EditText,
        confirmation: EditText,
        activity: SettingsActivity,
        ad: AlertDialog,
        statusMsg: TextView,
        di: DialogInterface?
    ) {
        (di as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view1 ->
            val passwordText =
                password.getText().toString()

            // compare password and confirmation text values
            if (passwordText == confirmation.getText().toString()) {
                // enable save to fingerprint on success match
                val fingerprintManager =
                    androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(
                        activity
                    )
                // Whether to save the password for fingerprint unlock is decided here, from
                // enrolled fingerprints and detected hardware, before the fields are cleared.
                val fingerprintsEnrolled = fingerprintManager.hasEnrolledFingerprints()
                        && fingerprintManager.isHardwareDetected

                // A copy of the typed text. The fields are cleared at the end of this click, and
                // saveEncryptedPassword clears this copy after using it.
                val encryptedPassword = Editable.Factory.getInstance().newEditable(
                    password.getText()
                )
                // update preferences with new value
                val preference =
                    activity.getSharedPreferences("mtmp", Context.MODE_PRIVATE)
                val ed: SharedPreferences.Editor = preference.edit()

                // if password is set, save encryption preference for future
                if (password.getText().length > 0) {
                    // With no external passphrase, the local database is rekeyed and the encrypted
                    // flag is stored. Otherwise the new passphrase is kept for the external
                    // database and a reconnect is requested, and the local flag is left alone.
                    if(MainActivity.cdbPassphrase == null) {
                        try {
                            // A RuntimeException shows its message in the dialog and returns
                            // before the preferences, the status row or the field clearing run.
                            MainActivity.db?.setPassword(password.text.toString())
                        } catch (e: RuntimeException) {
                            statusMsg.text = e.localizedMessage
                            return@setOnClickListener
                        }
                        ed.putBoolean("encrypted", true)
                    }
                    else {
                        MainActivity.cdbPassphrase = password.text.toString().toByteArray(Charsets.UTF_8)
                        MainActivity.pendingReconnect = true // trigger CDB reconnect
                    }
                } else {
                    // otherwise drop encryption preference so database is not opened with key
                    if(MainActivity.cdbPassphrase == null) {
                        // unencrypted database
                        try {
                            // An empty password removes the key from the local database and clears
                            // the encrypted flag; a failure is reported in the dialog in the same
                            // way as above.
                            MainActivity.db?.removePassword()
                        } catch (e: RuntimeException) {
                            statusMsg.text = e.localizedMessage
                            return@setOnClickListener
                        }
                        ed.putBoolean("encrypted", false)
                    }
                    else {
                        // disabled password encryption for cdb
                        MainActivity.cdbPassphrase = ByteArray(0)
                        // The passphrase becomes an empty array, not null, so showPasswordDialog
                        // and this handler still take the external-database branch the next time.
                        MainActivity.pendingReconnect = true
                    }

                }
                // apply() writes the encrypted flag without waiting; in the external branch the
                // editor holds no change.
                ed.apply()

                // save encrypted password with fingerprint cipher
                if (fingerprintsEnrolled) saveEncryptedPassword(encryptedPassword)

                // update encryption status
                statusText!!.setText(ResourceIds.settings_password_change_title)
                // The remove row appears after any successful change, including a removal made
                // with an empty password.
                encryptedRow!!.visibility = View.VISIBLE
                ad.dismiss()
            } else {
                // show "passwords don't match" warning
                statusMsg.setText(ResourceIds.settings_password_mismatch)
            }

            // clear password field values
            password.text.clear()
            // Both fields are cleared after a mismatch too, so the user must retype both.
            confirmation.text.clear()
        }
    }

    /** Show encoding chooser dialog and apply selection */
    private fun showEncodingDialog(view: View) {
        val ab = AlertDialog.Builder(this, StyleIds.alertDialog)
        // availableCharsets returns a sorted map, so the list shows canonical names in
        // alphabetical order; if Router.encoding is not among them, the first entry is
        // preselected.
        val encodingNames: MutableSet<String> = Charset.availableCharsets().keys
        val encodings = encodingNames.toTypedArray<String?>()
        var selected = 0

        // determine selected encoding value by name
        for (i in encodings.indices) {
            if (encodings[i] == Router.encoding) {
                selected = i
                break
            }
        }
        ab.setNegativeButton(android.R.string.cancel, null).setTitle(ResourceIds.settings_encoding_title)
        val inflater: LayoutInflater = getLayoutInflater()
        val dialogLayout = inflater.inflate(LayoutIds.layoutSpinnerDialog, null)
        ab.setView(dialogLayout)
        val spinner = dialogLayout.findViewById<View>(ViewIds.spinner) as Spinner

        // populate spinner list
        val adapter = ArrayAdapter<String?>(
            this,
            LayoutIds.layoutSimpleItem,
            encodings
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setAdapter(adapter)

        // select default encoding value
        spinner.setSelection(selected)

        // add positive button handler
        ab.setPositiveButton(
            android.R.string.ok,
            { di: DialogInterface?, i: Int ->
                applyEncoding(encodings, spinner, this, di, i)
            }
        )
        ab.create().show()
    }

    /** apply new encoding name to settings and persist to storage */
    private fun applyEncoding(
        encodings: Array<String?>,
        spinner: Spinner,
        activity: SettingsActivity,
        di: DialogInterface?,
        i: Int
    ) {
        // set new encoding and save settings
        Router.encoding = encodings[spinner.getSelectedItemPosition()]
        // Router.encoding is global: it also decodes imported group names in mergeRouterboards and
        // encodes group titles in writeExportData.
        MainActivity.themeChanged = true
        Router.saveSettings(activity)

        // update encoding value on UI thread
        activity.runOnUiThread(Runnable { refreshEncodingLabel(activity) })
    }

    /** Update encoding label text on UI thread */
    private fun refreshEncodingLabel(activity: SettingsActivity) {
        // Reached through runOnUiThread from applyEncoding; dialog clicks already arrive on the UI
        // thread, so it runs at once.
        activity.encodingText!!.text = Router.encoding
    }

    /** ROMON enable checkbox handler */
    private fun onRomonToggled(
        act: SettingsActivity,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        // ROMON checkbox handler
        MainActivity.romonEnabled = isChecked

        // store new value in preferences
        val prefs = act.getSharedPreferences("login", Context.MODE_PRIVATE)
        // Saved under romon-enable in the login preference file; the MainActivity flag set above
        // already holds the new value.
        val ed = prefs.edit()
        ed.putBoolean("romon-enable", isChecked)
        ed.apply()
    }

    /** Show confirm dialog to clear app external directory files */
    private fun showClearFilesDialog(activity: SettingsActivity, view: View) {
        // Only a yes answer reaches clearDirectoryFiles; no or dismissing the dialog does nothing.
        AlertDialog.Builder(activity, StyleIds.alertDialog)
            .setPositiveButton(
                android.R.string.yes,
                { x: DialogInterface?, i: Int -> clearDirectoryFiles(activity, x, i) }
            ).setNegativeButton(android.R.string.no, null).setTitle(ResourceIds.settings_clear_cache_title).show()
    }

    /** Delete files in the subdirectories of the application directory, keep the directories */
    private fun clearDirectoryFiles(activity: SettingsActivity, dialog: DialogInterface?, i: Int) {
        // delete files in the application directory, keep directories
        val dir = activity.getExternalFilesDir("")
        var path: String = dir.toString() + "/"
        if (path.contains("null")) path = activity.getFilesDir().toString() + "/"
        // Only the entries directly inside each top-level subdirectory are deleted. Loose
        // top-level files are kept, and a nested directory is removed only if it is already empty,
        // since File.delete fails on a non-empty directory.
        val files = File(path).listFiles()
        if (files != null) {
            for (file in files) {
                if (file.isDirectory()) {
                    val names = file.list()
                    for (s in names!!) {
                        val f = File(file, s)
                        if (f.delete()) {
                            Log.d("", file.getName() + " removed")
                        }
                    }
                }
            }
        }
    }

    /** show language selection dialog and apply locale */
    private fun showLanguageDialog(activity: SettingsActivity, view: View) {
        val languages = ArrayList<String?>()
        val languageCodes = ArrayList<String?>()
        var selected = 0

        // find selected language
        for (i in 0..<AppLocale.supportedLocales.size) {
            // Each code is shown as its language's own name, capitalised in that language, e.g.
            // "de" as "Deutsch". Both lists share indices, so the spinner position maps back to
            // the code. The last code equal to AppLocale.language is preselected, otherwise the
            // first.
            val loc = AppLocale.supportedLocales[i]
            if (loc == AppLocale.language) selected = i
            val l = Locale(loc!!)
            languageCodes.add(loc)
            languages.add(l.getDisplayLanguage(l).replaceFirstChar { it.titlecase(l) })
        }
        val ab = AlertDialog.Builder(activity, StyleIds.alertDialog)
        ab.setNegativeButton(android.R.string.cancel, null).setTitle(ResourceIds.settings_language_title)
        val inflater: LayoutInflater = getLayoutInflater()

        // inflate spinner dialog
        val dialogLayout = inflater.inflate(LayoutIds.layoutSpinnerDialog, null)
        ab.setView(dialogLayout)
        val spinner = dialogLayout.findViewById<View>(ViewIds.spinner) as Spinner

        // update and set preference selection value of languages in spinner
        val adapter: ArrayAdapter<String?> = ArrayAdapter<String?>(
            activity,
            LayoutIds.layoutSimpleItem,
            languages
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setAdapter(adapter)
        spinner.setSelection(selected)
        ab.setPositiveButton(
            android.R.string.ok,
            { di: DialogInterface?, i: Int ->
                applyLanguage(
                    activity,
                    languageCodes,
                    spinner,
                    di,
                    i
                )
            }
        )
        ab.create().show()
    }

    /** Apply selected language locale and recreate activity */
    private fun applyLanguage(
        activity: SettingsActivity,
        languageCodes: ArrayList<String?>,
        spinner: Spinner,
        di: DialogInterface?,
        i: Int
    ) {
        // recreate rebuilds this activity, and onCreate calls AppLocale.applySavedLocale before
        // the layout is inflated, so the screen comes back in the chosen language.
        AppLocale.applyLocale(
            activity,
            languageCodes[spinner.getSelectedItemPosition()]
        )
        Router.saveSettings(activity)
        activity.recreate()
    }

    /** open watch app settings details */
    private fun openAppSettings(activity: SettingsActivity, view: View) {
        // Opens the system app-details screen of the fixed companion package named in the URI, not
        // the details of this app.
        val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.parse("package:com.garlevan.android.watchtik")
        intent.setData(uri)
        activity.startActivity(intent)
    }

    /** toggle show notes switch */
    private fun toggleShowNotes(activity: SettingsActivity, view: View) {
        // setChecked fires the switch's OnCheckedChangeListener, so a row click reaches
        // onShowNoteToggled and is saved there.
        activity.showNoteSwitch!!.setChecked(!activity.showNoteSwitch!!.isChecked())
    }

    /** toggle crashlytics opt-in switch */
    private fun toggleCrashlytics(activity: SettingsActivity, view: View) {
        // As with the notes row, setChecked triggers onCrashlyticsToggled, which stores the opt-in
        // value.
        activity.crashlyticsSwitch!!.setChecked(!activity.crashlyticsSwitch!!.isChecked())
    }

    private fun onCrashlyticsToggled(
        act: SettingsActivity,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        // Crashlytics enable opt-in
        MainActivity.crashOptIn =
            if (isChecked) MainActivity.optInYes else MainActivity.optOutNo
        // Stored as an int holding one of MainActivity's two opt-in constants; onCreate shows the
        // switch as on only for the opt-in constant.
        val prefs = act.getSharedPreferences("login", Context.MODE_PRIVATE)
        val ed = prefs.edit()
        ed.putInt("crashlytics-opt-in", MainActivity.crashOptIn)
        ed.apply()
    }

    /** Activity lifecycle.onActivityResult file open responses */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only the three request codes with RESULT_OK are handled here, and a null result intent
        // does nothing; every other result goes to the superclass.
        if (((requestCode == REQUEST_EXPORT) || (requestCode == REQUEST_IMPORT) || (requestCode == REQUEST_OPEN_CDB)) && resultCode == RESULT_OK) {
            if (intent != null) {
                val uri = intent.getData()
                if (requestCode == REQUEST_OPEN_CDB) {
                    if (uri != null) {
                        // Keeps only the read/write grants the picker returned and makes them
                        // persistent, so the stored URI stays readable after a restart;
                        // openCdbPicker asks for the persistable flag this needs.
                        val takeFlags: Int = (intent.getFlags()
                                and (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))

                        contentResolver.takePersistableUriPermission(uri, takeFlags)
                    }
                    // Called even when the URI is null; onCdbFileSelected does nothing in that
                    // case.
                    onCdbFileSelected(uri)
                    return
                } else if (requestCode == REQUEST_IMPORT) {
                    // delegate to read import file handler
                    readImportFile(uri)
                    return
                } else if (requestCode == REQUEST_EXPORT) {
                    // delegate to export writer
                    exportToUri(uri)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    /** read import file stream and parse records */
    private fun readImportFile(filePathUri: Uri?) {
        try {
            // Reads the whole document into memory and parses it on the UI thread; only the
            // database merge moves off the UI thread. Open or read failures are just printed.
            val fis = contentResolver.openInputStream(filePathUri!!)
            val recordData: ByteArray
            run {
                recordData = fis!!.readBytes()
            }
            importDevices(this, readWbxDevices(this, recordData))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /** Encrypt and save password with fingerprint-backed cipher to shared preferences */
    private fun saveEncryptedPassword(password: Editable): Boolean {
        // encrypt and save provided password with fingerprint cipher
        if (isFingerprintEnabled(this)) {
            // The cipher is reset before encrypting. The result goes into the db preference file
            // under mtmp, and the typed copy is cleared on both paths.
            cipher!!.clear()
            val encodedPassword = getSharedPreferences("db", MODE_PRIVATE).edit()
            encodedPassword.putString("mtmp", cipher!!.encrypt(password.toString()))
            encodedPassword.apply()
            encodedPassword.commit()
            password.clear()
            return true
        }
        password.clear()
        return false
    }

    /** Write exported data stream — builds TLV records for each routerboard */
    private fun writeExportData(stream: OutputStream) {
        try {
            // Group id to title map; a device whose priority has no entry gets the empty group
            // name.
            val groupNames = LongSparseArray<String?>()
            for (rg in groups) {
                val rowGroup = rg as RowGroup
                groupNames.append(rowGroup.groupId, rowGroup.title)
            }
            var address: String
            var username: String
            var note: String
            var typeTagBytes: ByteArray
            // the reader skips a 4-byte header before the first field (the magic MainActivity's CDB
            // reader turns away as an unsupported file)
            var record = byteArrayOf(15, 16, -64, -66)
            // record grows by one device per pass: the device's fields are appended to the bytes
            // built so far and two zero bytes close the device. With no devices, only the 4-byte
            // header is written.
            for (rb in routerboards) {
                val routerboard = rb as NeighborInfo
                address = routerboard.displayName
                // IPv6 addresses are written in brackets, and readWbxDevices strips them again
                // when reading the host.
                if (AddressUtils.isIpv6Address(address)) {
                    // add brackets for ipv6 address
                    address = "[$address]"
                }
                var group = ""
                username = ""
                note = ""
                // find the name of the group name for current device
                val gname = groupNames.get(routerboard.priority, "")
                group = gname!!
                // The group title is encoded with Router.encoding, the same charset
                // mergeRouterboards decodes it with.
                typeTagBytes = group.toByteArray(Charset.forName(Router.encoding))
                // add record with export details and end of record sign
                val theRecord = appendStringRecord(
                    appendByteRecord(
                        appendByteRecord(
                            appendByteRecord(
                                appendCharRecord(
                                    appendStringRecord(record, "host", address), "", username.toCharArray()
                                ), "login", routerboard.identityBytes
                            ), "pwd", routerboard.versionBytes
                        ), "note", routerboard.boardNameBytes
                    ), "type", "addr"
                )
                // Field order per device: host, an empty-key field carrying the empty username,
                // login, pwd, note, type = addr, group, and secure-mode with the empty note. The
                // reader keeps only host, login, pwd, note and group.
                val fullRecord = appendCharRecord(
                    appendByteRecord(
                        theRecord, "group",
                        typeTagBytes
                    ), "secure-mode", note.toCharArray()
                )
                // The two zero bytes form the zero length that readWbxDevices treats as the end of
                // a device.
                record = ByteArray(fullRecord.size + 2)
                System.arraycopy(fullRecord, 0, record, 0, fullRecord.size)
                System.arraycopy(byteArrayOf(0, 0), 0, record, fullRecord.size, 2)
            }

            // Everything is written in one call once all devices are built; the stream is closed
            // here after a successful write.
            stream.write(record)
            stream.close()
            // The count shown is the number of devices loaded, which equals the number of records
            // written.
            Toast.makeText(
                this, getString(ResourceIds.settings_export_done, routerboards.size),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: IOException) {
            Toast.makeText(
                this, getString(ResourceIds.settings_export_failed) + ": \n" + e,
                Toast.LENGTH_SHORT
            ).show()
            Log.e("DiscoverActivity", "Failed to save", e)
        }
    }

    /** Handle cdb file selection result and persist uri into preferences */
    private fun onCdbFileSelected(uri: Uri?) {
        Log.d("settings-cdb", "selected cdb file: $uri")
        // Stores the picked URI in the login file and in MainActivity and clears the external
        // passphrase, so each new pick starts with no passphrase.
        if (uri != null) {
            // try to extract file name from uri
            val fileName = getFileName(uri)
            // Relabels the open dialog's button, when there is one, with the document's display
            // name.
            if (cdbButton != null) cdbButton!!.setText(fileName)
            getString(ResourceIds.settings_cdb_enabled)

            // update option value according if CDB is enabled (not empty)
            val prefs = this.getSharedPreferences("login", MODE_PRIVATE)
            val ed = prefs.edit()
            ed.putString("cdb-uri", uri.toString())
            ed.apply()
            MainActivity.cdbUri = uri.toString()
            MainActivity.cdbPassphrase = null
            MainActivity.themeChanged = true
            Log.d("settings-cdb", "selected cdb file: $uri")
        }
    }

    /** Show dialog with list options and reset of list configs */
    private fun showResetConfigsDialog() {
        val builder = AlertDialog.Builder(this, StyleIds.alertDialog)
        val dialogTitle = ResourceIds.settings_list_title
        val yesText = ResourceIds.settings_save
        val noText = ResourceIds.cancel
        val activity = this
        // 12 dp of padding, in pixels.
        val paddingValue = (12 * MainActivity.density).toInt()
        val dialogLayout = LinearLayout(activity)
        dialogLayout.orientation = LinearLayout.VERTICAL
        // The checkboxes start from MainActivity's current list flags; nothing is stored unless
        // the positive button is pressed.
        val showComments = CheckBox(activity)
        showComments.setText(ResourceIds.list_show_comments)
        showComments.setChecked(MainActivity.listShowComments)
        val showFlags = CheckBox(activity)
        showFlags.setText(ResourceIds.list_show_flags)
        showFlags.setChecked(MainActivity.listShowFlags)
        val compact = CheckBox(activity)
        compact.setText(ResourceIds.list_compact)
        compact.setChecked(MainActivity.listCompact)
        val table = CheckBox(activity)
        table.setText(ResourceIds.list_table)
        table.setChecked(MainActivity.listTable)
        table.setTextColor(textColor)
        val resetConfigsOk = TextView(activity)
        resetConfigsOk.setText(ResourceIds.settings_list_reset_done)
        resetConfigsOk.setTextColor(textColor)
        resetConfigsOk.visibility = View.GONE
        resetConfigsOk.setPadding(
            paddingValue, paddingValue, paddingValue,
            paddingValue
        )
        val resetConfigs = Button(activity)
        resetConfigs.setText(ResourceIds.settings_list_reset)
        // Reset acts at once and does not depend on Save or Cancel: the list configuration rows
        // are deleted even if the dialog is cancelled afterwards.
        resetConfigs.setOnClickListener(
            { view: View? ->
                onResetConfigsClick(
                    resetConfigsOk,
                    activity,
                    view!!
                )
            }
        )
        compact.setTextColor(textColor)
        table.setTextColor(textColor)
        showFlags.setTextColor(textColor)
        showComments.setTextColor(textColor)
        resetConfigsOk.setTextColor(textColor)
        dialogLayout.addView(compact)
        dialogLayout.addView(table)
        dialogLayout.addView(showFlags)
        dialogLayout.addView(showComments)
        dialogLayout.addView(resetConfigsOk)
        dialogLayout.addView(resetConfigs)
        dialogLayout.setPadding(
            paddingValue, paddingValue,
            paddingValue, paddingValue
        )
        builder.setTitle(dialogTitle).setView(dialogLayout)
            .setPositiveButton(
                yesText,
                { dialog: DialogInterface?, which: Int ->
                    saveListOptions(
                        showComments,
                        showFlags,
                        compact,
                        table,
                        activity,
                        dialog,
                        which
                    )
                }
            ).setNegativeButton(noText, null).show()
    }

    /** handle reset configs button click and run ops in background */
    private fun onResetConfigsClick(
        resetConfigsOk: TextView,
        activity: SettingsActivity,
        view: View
    ) {
        // Deletion runs on a plain thread; the done text is shown and the button hidden straight
        // away, without waiting for the thread to finish.
        Thread(
            {
                resetConfigs(
                    activity
                )
            }
        ).start()
        resetConfigsOk.setVisibility(View.VISIBLE)
        view.setVisibility(View.GONE)
    }

    /** Perform reset of list config database rows (background) */
    private fun resetConfigs(activity: SettingsActivity) {
        // Removes every stored list configuration row from the separate list configuration
        // database.
        val configDatabase = ListConfigDatabase.getInstance(activity)
        val dao = configDatabase.listConfigDao
        dao.deleteAll()
    }

    /** Export data to a previously selected uri */
    private fun exportToUri(uri: Uri?) {
        val os: OutputStream?
        try {
            // save file into selected uri
            os = this.contentResolver.openOutputStream(uri!!)
            writeExportData(os!!)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
    }

    /** Save list options and apply them to preferences and activity state */
    private fun saveListOptions(
        showComments: CheckBox,
        showFlags: CheckBox,
        compact: CheckBox,
        table: CheckBox,
        activity: SettingsActivity,
        dialog: DialogInterface?,
        which: Int
    ) {
        // The flags take effect in MainActivity at once and are saved under the list- keys of the
        // login preference file.
        MainActivity.listShowComments = showComments.isChecked()
        MainActivity.listShowFlags = showFlags.isChecked()
        MainActivity.listCompact = compact.isChecked()
        MainActivity.listTable = table.isChecked()
        val prefs = activity.getSharedPreferences("login", MODE_PRIVATE)
        val ps = prefs.edit()
        ps.putBoolean("list-showcomments", MainActivity.listShowComments)
        ps.putBoolean("list-showflags", MainActivity.listShowFlags)
        ps.putBoolean("list-compact", MainActivity.listCompact)
        ps.putBoolean("list-table", MainActivity.listTable)
        ps.apply()
    }

    /** Utility: get uri display name or fallback to path */
    private fun getFileName(uri: Uri): String {
        var result: String? = null
        // For content URIs, the provider is asked for the display name; any exception returns the
        // whole URI string.
        if (uri.scheme == "content") {
            try {
                val cursor = contentResolver.query(uri, null, null, null, null)
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    }
                } finally {
                    cursor?.close()
                }
            } catch (e: Exception) {
                return uri.toString()
            }
        }
        // Fallback to the last path segment: /storage/emulated/0/Download/routers.db gives
        // routers.db. A path without a slash is kept whole, and a URI with no path gives the URI
        // string.
        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/') ?: 0
            if (cut != -1) {
                result = result?.substring(cut + 1)
            }
        }
        return if (result == null) uri.toString() else result
    }

    /** Show CDB file selection dialog */
    private fun showCdbDialog(activity: SettingsActivity, cdbUri: Ref.ObjectRef<String>, view: View) {
        // The dialog cannot be cancelled, so it closes only through Done, which also clears
        // cdbButton.
        val ab = AlertDialog.Builder(activity, StyleIds.alertDialog).setTitle(ResourceIds.settings_cdb_title)
            .setCancelable(false)
        val dialogLayout = getLayoutInflater().inflate(LayoutIds.layoutCdbDialog, null)
        ab.setView(dialogLayout)
        val noneOption = dialogLayout.findViewById<RadioButton>(ViewIds.radioNone)
        val fileOption = dialogLayout.findViewById<RadioButton>(ViewIds.radioFile)
        val set = dialogLayout.findViewById<Button>(ViewIds.cdbPick)
        // Kept on the activity so that the picker result can relabel this button.
        activity.cdbButton = set

        // load stored cdb uri from preferences
        val prefs = activity.getSharedPreferences("login", MODE_PRIVATE)
        // The stored URI is read again each time the dialog opens; cdbUri is the same box that
        // onCreate's click handler holds, and the none option empties it.
        val uString = prefs.getString("cdb-uri", "")
        cdbUri.element = uString ?: ""
        val selectedUri = Ref.ObjectRef<Uri?>()
        selectedUri.element = (if (cdbUri.element.isEmpty()) null else Uri.parse(cdbUri.element))

        // set option states
        if (selectedUri.element != null) {
            fileOption.isChecked = true
            set.visibility = View.VISIBLE
            val fileName = activity.getFileName(selectedUri.element!!)
            set.setText(fileName)
        } else {
            noneOption.isChecked = true
            set.visibility = View.GONE
        }

        // Checking one radio button unchecks the other, so both listeners fire; the newly checked
        // one acts and the other ignores its false call.
        noneOption.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onCdbNoneChecked(set, cdbUri, activity, buttonView, isChecked)
        }
        fileOption.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onCdbSourceChecked(set, selectedUri, activity, buttonView, isChecked)
        }
        set.setOnClickListener { v: View? -> onCdbPickClick(activity, v) }
        ab.setPositiveButton(ResourceIds.done) { dialog: DialogInterface?, which: Int ->
            clearCdbButton(activity, dialog, which)
        }
        ab.show()
    }

    /** handle CDB source checkbox change and update UI */
    private fun onCdbSourceChecked(
        set: Button,
        selectedUri: Ref.ObjectRef<Uri?>,
        activity: SettingsActivity,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        // Choosing the file option only shows the picker button and the status. No URI is stored
        // until a document is picked and onCdbFileSelected runs.
        if (isChecked) {
            set.visibility = View.VISIBLE
            var statusMsg = ""
            if (selectedUri.element != null) {
                val fileName = activity.getFileName(selectedUri.element!!)
                set.setText(fileName)
                statusMsg += " - $fileName"
            } else {
                set.setText(ResourceIds.choose_file)
            }
            if (activity.cdbStatusText != null) {
                activity.cdbStatusText!!.text = activity.getString(ResourceIds.settings_cdb_enabled) + statusMsg
            }
            MainActivity.themeChanged = true
        }
    }

    /** handle click on pick cdb button and delegate to activity */
    private fun onCdbPickClick(activity: SettingsActivity, v: View?) {
        activity.openCdbPicker()
    }

    /** clear stored cdb button reference */
    private fun clearCdbButton(activity: SettingsActivity, dialog: DialogInterface?, which: Int) {
        // Dropping the reference keeps onCdbFileSelected from relabelling the button of a closed
        // dialog.
        activity.cdbButton = null
    }

    /** handle CDB none option selected and persist preferences */
    private fun onCdbNoneChecked(
        set: Button,
        cdbUri: Ref.ObjectRef<String>,
        activity: SettingsActivity,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        // Turning the external database off clears the stored URI string, the passphrase and
        // MainActivity.cdbUri, and raises themeChanged.
        if (isChecked) {
            set.visibility = View.GONE
            cdbUri.element = ""
            val prefs = activity.getSharedPreferences("login", MODE_PRIVATE)
            val ed = prefs.edit()
            ed.putString("cdb-uri", cdbUri.element).apply()
            if (activity.cdbStatusText != null) activity.cdbStatusText!!.setText(ResourceIds.settings_cdb_disabled)
            MainActivity.cdbPassphrase = null
            MainActivity.cdbUri = null
            MainActivity.themeChanged = true
        }
    }

    /** show theme selection dialog (default/light/night) */
    private fun showThemeDialog(activity: SettingsActivity, view: View) {
        // The spinner position is saved directly as MainActivity.themeStyle, and the current
        // themeStyle preselects the spinner, so this order must match the index values themeStyle
        // takes.
        val themes = arrayOf<String>(
            activity.getString(ResourceIds.settings_theme_name_default),
            activity.getString(ResourceIds.settings_theme_name_light),
            activity.getString(ResourceIds.settings_theme_name_night)
        )

        val fixedThemes: List<String> = listOf(*themes)
        val ab = AlertDialog.Builder(activity, StyleIds.alertDialog)
            .setNegativeButton(ResourceIds.cancel, null).setTitle(ResourceIds.settings_theme_title)
        val inflater: LayoutInflater = activity.getLayoutInflater()
        val dialogLayout = inflater.inflate(LayoutIds.layoutThemeDialog, null)
        ab.setView(dialogLayout)
        val spinner = dialogLayout.findViewById<Spinner>(ViewIds.spinner)
        val adapter: ArrayAdapter<String> = ArrayAdapter<String>(
            activity,
            LayoutIds.layoutSimpleItem,
            fixedThemes
        )
        adapter.setDropDownViewResource(LayoutIds.layoutDropDownItem)
        spinner.setAdapter(adapter)
        spinner.setSelection(MainActivity.themeStyle)
        // The override switch is saved together with the style, under theme-override.
        val themeOverride = dialogLayout.findViewById<Switch>(ViewIds.themeOverrideSwitch)
        themeOverride.setChecked(MainActivity.themeOverride)
        ab.setPositiveButton(
            ResourceIds.done,
            { di: DialogInterface?, i: Int ->
                applyTheme(
                    spinner,
                    themeOverride,
                    activity,
                    di,
                    i
                )
            }
        )
        ab.show()
    }

    /** apply selected theme and update preferences */
    private fun applyTheme(
        spinner: Spinner,
        themeOverride: Switch,
        activity: SettingsActivity,
        di: DialogInterface?,
        i: Int
    ) {
        // Nothing is saved and the activity is not recreated unless the style or the override has
        // changed.
        if (MainActivity.themeStyle != spinner.getSelectedItemPosition() || MainActivity.themeOverride != themeOverride.isChecked()) {
            MainActivity.themeStyle = spinner.getSelectedItemPosition()
            MainActivity.themeOverride = themeOverride.isChecked()
            val prefs = activity.getSharedPreferences("login", MODE_PRIVATE)
            val ed = prefs.edit()
            ed.putInt("theme", MainActivity.themeStyle)
            ed.putBoolean("theme-override", MainActivity.themeOverride)
            ed.apply()
            MainActivity.themeChanged = true
            activity.recreate()
        }
    }

    /** handle reset click to show reset configs dialog */
    private fun onResetClick(activity: SettingsActivity, view: View) {
        activity.showResetConfigsDialog()
    }

    /** handle import click to open file picker when storage is accessible */
    private fun onImportClick(activity: SettingsActivity, view: View) {
        // The picker opens only when Router.requestReadStorage returns true; otherwise this click
        // opens nothing.
        if (Router.requestReadStorage(activity)) {
            activity.openImportPicker()
        }
    }

    /** handle back click — finish activity */
    private fun onBackClick(activity: SettingsActivity, view: View?) {
        activity.finish()
    }

    /** handle export click — open export file select when storage is available */
    private fun onExportClick(activity: SettingsActivity, view: View) {
        // The export starts only when Router.requestWriteStorage returns true and a database is
        // open.
        if (Router.requestWriteStorage(activity)) {

            // check if database is open currently
            if (MainActivity.db == null) {
                Toast.makeText(activity, ResourceIds.settings_no_database, Toast.LENGTH_SHORT).show()
                return
            }

            // load database tables into memory for export
            Thread(
                {
                    // The lists load on a plain thread while the save picker opens;
                    // writeExportData later uses whatever the lists hold when the picker returns.
                    loadDatabaseLists(
                        activity
                    )
                }
            ).start()

            // start activity for save file selection
            activity.createExportFile()
        }
    }

    /** load routerboards and groups from database into activity lists */
    private fun loadDatabaseLists(activity: SettingsActivity) {
        // Both lists are cleared first, so a closed database leaves them empty and the export then
        // holds only the header.
        activity.routerboards.clear()
        activity.groups.clear()
        if (MainActivity.db != null) {
            activity.routerboards.addAll(
                MainActivity.db!!.routerboardDao.all
            )
            activity.groups.addAll(
                MainActivity.db!!.routerboardGroupDao.all
            )
        }
    }

    /** show bug report dialog and send email on ok */
    private fun showBugReportDialog(activity: SettingsActivity, view: View) {
        val builder = AlertDialog.Builder(activity, StyleIds.alertDialog)
        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        builder.setMessage(ResourceIds.settings_bug_report_message)
        val input = EditText(activity)
        input.setTextColor(textColor)
        // 16 dp of side margins, in pixels.
        val margins = (16 * MainActivity.density).toInt()
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.rightMargin = margins
        params.leftMargin = margins
        input.layoutParams = params
        container.addView(input)
        builder.setView(container)
        // The positive button gets no listener here; bindBugReportButton rebinds it after show, so
        // an empty report keeps the dialog open.
        builder.setPositiveButton(
            ResourceIds.settings_bug_report_send,
            null
        ).setNegativeButton(android.R.string.cancel, { dialog: DialogInterface?, i: Int -> })
        val ad = builder.create()
        ad.setOnShowListener { di ->
            bindBugReportButton(
                ad,
                input,
                activity,
                di
            )
        }
        ad.show()
    }

    /** bind positive button for bug report dialog */
    private fun bindBugReportButton(
        ad: AlertDialog,
        input: EditText,
        activity: SettingsActivity,
        di: DialogInterface?
    ) {
        // Looked up only after show, because the dialog's buttons exist only once it is shown.
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view ->
            sendBugReport(
                input,
                ad,
                activity,
                view
            )
        }
    }

    /** validate input and send bug report via email intent */
    private fun sendBugReport(
        input: EditText,
        ad: AlertDialog,
        activity: SettingsActivity,
        view: View?
    ) {
        if (input.getText().toString().isEmpty()) {
            Toast.makeText(activity, ResourceIds.settings_bug_report_empty, Toast.LENGTH_LONG).show()
            return
        }
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The body adds the OS
        // release and the model with its device name after the typed steps.
        val report = Intent(
            Intent.ACTION_SENDTO,
            Uri.fromParts("mailto", MainActivity.supportEmail, null)
        )
        report.putExtra(
            Intent.EXTRA_SUBJECT,
            "" + MainActivity.versionLabel + " bug report"
        )
        val steps = input.getText()
        val osVersion = Build.VERSION.RELEASE
        val model = Build.MODEL + " (" + Build.DEVICE + ")"
        val message = "Steps to repeat this issue: \n" +
                steps + "\n" +
                "\n" +
                "Android Version: " + osVersion + "\n" +
                "Phone model: " + model + "\n"
        report.putExtra(Intent.EXTRA_TEXT, message)
        ad.dismiss()
        activity.startActivity(Intent.createChooser(report, "Choose an Email client :"))
    }

    /** bug report long click toast */
    private fun onBugReportLongClick(activity: SettingsActivity, view: View): Boolean {
        // Returning true marks the long press as consumed.
        Toast.makeText(activity, "", Toast.LENGTH_SHORT)
            .show()
        return true
    }

    /** handle show note switch change and persist value */
    private fun onShowNoteToggled(
        activity: SettingsActivity,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        // Saved as shownote in the login preference file; MainActivity.showNote holds the new
        // value at once.
        MainActivity.showNote = isChecked
        val prefs = activity.getSharedPreferences("login", MODE_PRIVATE)
        val ed = prefs.edit()
        ed.putBoolean("shownote", isChecked)
        ed.apply()
    }

    /** handle shared switch click and save settings */
    private fun onSharedSwitchClick(activity: SettingsActivity, view: View) {
        // A click listener fires after the switch has flipped itself, so isChecked is already the
        // new state.
        Router.hidePasswords = activity.sharedSwitch!!.isChecked()
        Router.saveSettings(activity)
    }

    /** toggle romon switch on click */
    private fun toggleRomonSwitch(activity: SettingsActivity, view1: View) {
        // setChecked fires the checked-change listener, which stores the value through
        // onRomonToggled.
        activity.romonSwitch!!.setChecked(!activity.romonSwitch!!.isChecked())
    }

    /** handle shared row click and toggle switch */
    private fun onSharedRowClick(activity: SettingsActivity, view: View) {
        // Posted through runOnUiThread; a click already arrives on the UI thread, so the toggle
        // runs at once.
        activity.runOnUiThread(Runnable { toggleSharedSwitch(activity) })
    }

    /** toggle shared switch value and save settings */
    private fun toggleSharedSwitch(activity: SettingsActivity) {
        // toggle() does not fire the switch's click listener, so this method saves the value
        // itself.
        activity.sharedSwitch!!.toggle()
        Router.hidePasswords = activity.sharedSwitch!!.isChecked()
        Router.saveSettings(activity)
    }

    /** show dialog to confirm removal of database */
    private fun showRemoveDbDialog(activity: SettingsActivity, remMessage: String, view: View) {
        // remMessage is fixed when onCreate runs.
        AlertDialog.Builder(activity, StyleIds.alertDialog).setTitle(ResourceIds.settings_remove_password_title)
            .setMessage(remMessage).setPositiveButton(
                ResourceIds.yes,
                { x: DialogInterface?, i: Int -> removeDatabase(activity, x, i) }
            ).setNegativeButton(ResourceIds.no, null).show()
    }

    /** remove the database password or the database files and reset status UI */
    private fun removeDatabase(activity: SettingsActivity, x: DialogInterface?, i: Int) {
        // removes one of the databases, if it's present
        var dbFile: File
        var fileDeleted: Boolean
        // With a database open, only its password is removed. Otherwise the database file and its
        // journal in the app's databases directory are deleted, stopping at the first file that
        // cannot be removed.
        if (MainActivity.db != null) {
            try {
                MainActivity.db!!.removePassword()
            } catch (e: RuntimeException) {
                Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            val dbDir = File(activity.getApplicationInfo().dataDir + "/databases")
            dbFile = File(dbDir, "mtrboards")
            if (dbFile.exists()) {
                fileDeleted = dbFile.delete()
                if (!fileDeleted) {
                    Toast.makeText(
                        activity, ResourceIds.settings_remove_database_failed, Toast.LENGTH_SHORT
                    ).show()
                    return
                }
            }
            dbFile = File(dbDir, "mtrboards-journal")
            if (dbFile.exists()) {
                fileDeleted = dbFile.delete()
                if (!fileDeleted) {
                    Toast.makeText(
                        activity, ResourceIds.settings_remove_database_failed, Toast.LENGTH_SHORT
                    ).show()
                    return
                }
            }
            // Reached only after both files are deleted or were absent.
            MainActivity.db = null
        }
        // The status row and the encrypted flag are reset in both branches.
        statusText!!.setText(ResourceIds.settings_password_title)
        encryptedRow!!.visibility = View.GONE
        val ed = getSharedPreferences("mtmp", MODE_PRIVATE).edit()
        ed.putBoolean("encrypted", false)
        ed.apply()
    }


    /** Launch system file picker for cdb selection (OPEN_DOCUMENT) */
    fun openCdbPicker() {
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        // The persistable grant flag lets onActivityResult keep access to the document across
        // restarts.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        i.setType("*/*")
        startActivityForResult(i, REQUEST_OPEN_CDB)
    }

    /** Create export file using system chooser; writes to uri */
    fun createExportFile() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.setType("*/*")
        // Default name offered in the save dialog; the user can change it.
        intent.putExtra(Intent.EXTRA_TITLE, "address.wbx")
        startActivityForResult(intent, REQUEST_EXPORT)
    }

    fun openImportPicker() {
        // Any openable document can be chosen; its contents are checked only by readWbxDevices.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType("*/*")
        startActivityForResult(
            intent,
            REQUEST_IMPORT
        )
    }

    fun appendStringRecord(out: ByteArray, key: String, sy: String): ByteArray {
        // Goes through appendCharRecord, so each char of the value is written as its low 8 bits.
        return appendCharRecord(out, key, sy.toCharArray())
    }

    fun appendByteRecord(out: ByteArray, key: String, bytes: ByteArray): ByteArray {
        // Builds one field block and returns a new array holding out followed by that block; out
        // itself is left unchanged. Example: key pwd with 5 data bytes gives length 1 + 3 + 5 = 9
        // and an 11-byte block.
        var i = 0
        val lenBytes = 3 + key.length + bytes.size
        val block = ByteArray(lenBytes)
        // length covers the key length byte, the key and the data
        val header: ByteArray = AddressUtils.intToBytes(1 + key.length + bytes.size, 2)
        // readWbxDevices takes the first of these two bytes as the low byte of the length.
        block[i++] = header[0]
        block[i++] = header[1]
        // The key length takes a single byte, followed by each key char as one byte.
        block[i++] = key.length.toByte()
        for (c in key.toCharArray()) {
            block[i++] = c.code.toByte()
        }
        for (b in bytes) {
            block[i++] = b
        }
        val result = ByteArray(out.size + block.size)
        System.arraycopy(out, 0, result, 0, out.size)
        System.arraycopy(block, 0, result, out.size, block.size)
        return result
    }

    fun appendCharRecord(out: ByteArray, key: String, chars: CharArray): ByteArray {
        // Same layout as appendByteRecord, but each char is stored as the low 8 bits of its code,
        // so only chars below 256 keep their value.
        var i = 0
        val lenBytes = 3 + key.length + chars.size
        val block = ByteArray(lenBytes)
        // length covers the key length byte, the key and the data
        val header: ByteArray = AddressUtils.intToBytes(1 + key.length + chars.size, 2)
        block[i++] = header[0]
        block[i++] = header[1]
        block[i++] = key.length.toByte()
        for (c in key.toCharArray()) {
            block[i++] = c.code.toByte()
        }
        for (c in chars) {
            block[i++] = c.code.toByte()
        }
        val result = ByteArray(out.size + block.size)
        System.arraycopy(out, 0, result, 0, out.size)
        System.arraycopy(block, 0, result, out.size, block.size)
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set after super.onCreate and before setContentView, so the inflated layout
        // and the colours resolved below use the chosen style.
        super.onCreate(savedInstanceState)

        // set activity theme
        setTheme(MainActivity.getThemeResource(this.resources.configuration))
        val typedValue = TypedValue()

        // update text foreground color
        getTheme().resolveAttribute(AttrIds.secondaryTextColor, typedValue, true)
        // One TypedValue is reused for every attribute, so each result is copied out before the
        // next resolveAttribute.
        labelColor = typedValue.data
        getTheme().resolveAttribute(AttrIds.primaryTextColor, typedValue, true)
        textColor = typedValue.data

        // set saved app language
        AppLocale.applySavedLocale(this)
        // The saved locale is applied before the layout is inflated, so its strings come in the
        // saved language.
        setContentView(LayoutIds.layoutSettings)

        // set bar colors
        getTheme().resolveAttribute(AttrIds.toolbarBackground, typedValue, true)
        val barColor = typedValue.data
        getTheme().resolveAttribute(AttrIds.toolbarTextColor, typedValue, true)
        val foregroundColor = typedValue.data
        val toolbar =
            findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.setBackgroundColor(barColor)
        toolbar.setTitleTextColor(foregroundColor)
        toolbar.setSubtitleTextColor(foregroundColor)
        toolbar.setTitle(ResourceIds.settings_title)
        toolbar.setNavigationOnClickListener { view: View? ->
            onBackClick(
                this@SettingsActivity,
                view
            )
        }

        // set color and icon for navigation items
        getTheme().resolveAttribute(AttrIds.statusBarColor, typedValue, true)
        // The status bar colour takes effect only while the window draws system bar backgrounds
        // and is not translucent, hence the two flag changes first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.setStatusBarColor(typedValue.data)
        val icon =
            ContextCompat.getDrawable(this, DrawableIds.backIcon)
        val wrappedDrawable = DrawableCompat.wrap(icon!!)
        DrawableCompat.setTint(wrappedDrawable, foregroundColor)
        toolbar.navigationIcon = icon
        // The cipher exists from here on, before any password dialog can run.
        cipher = Cipher2()

        // rows
        toggleRow = findViewById<View?>(ViewIds.toggleRow) as LinearLayout?
        encodingRow =
            findViewById<View?>(ViewIds.encodingRow) as LinearLayout?
        clearFilesRow =
            findViewById<View?>(ViewIds.clearFilesRow) as LinearLayout?
        passwordRow =
            findViewById<View?>(ViewIds.passwordRow) as LinearLayout?
        encryptedRow =
            findViewById<View?>(ViewIds.encryptedRow) as LinearLayout?
        hiddenRow =
            findViewById<View?>(ViewIds.hiddenRow) as LinearLayout?
        bugReportRow =
            findViewById<View?>(ViewIds.bugReportRow) as LinearLayout?
        languageRow =
            findViewById<View?>(ViewIds.languageRow) as LinearLayout?
        statusText = findViewById<View?>(ViewIds.statusText) as TextView?
        showNoteRow =
            findViewById<View?>(ViewIds.showNoteRow) as LinearLayout?
        showNoteSwitch =
            findViewById<View?>(ViewIds.showNoteSwitch) as SwitchCompat?
        resetRow =
            findViewById<View?>(ViewIds.resetRow) as LinearLayout?
        cdbRow =
            findViewById<View?>(ViewIds.cdbRow) as LinearLayout?
        cdbStatusText = findViewById<View?>(ViewIds.cdbStatusText) as TextView?
        watchtikRow =
            findViewById<View?>(ViewIds.watchtikRow) as LinearLayout?
        garminRow =
            findViewById<View?>(ViewIds.garminRow) as LinearLayout?
        romonRow =
            findViewById<View?>(ViewIds.romonRow) as LinearLayout?
        this.romonSwitch =
            findViewById<View?>(ViewIds.romonSwitch) as SwitchCompat?
        this.romonSwitch?.setChecked(MainActivity.romonEnabled)
        // A row click flips the switch, and the checked-change listener below then saves the
        // value, so row and switch store it the same way.
        romonRow?.setOnClickListener { view1: View? ->
            toggleRomonSwitch(
                this@SettingsActivity,
                view1!!
            )
        }
        romonSwitch!!.setOnCheckedChangeListener(
            { buttonView, isChecked ->
                onRomonToggled(
                    this@SettingsActivity, buttonView, isChecked
                )
            }
        )

        // update labels according packages
        if (MikroTikAplication.self.hasExtension(MikroTikAplication.Extension.WATCHTIK_GARMIN)) {
            // With the extension installed, this row opens the companion app's system settings;
            // without it, the related row is hidden.
            garminRow?.setOnClickListener { view1: View? ->
                openAppSettings(
                    this@SettingsActivity,
                    view1!!
                )
            }
        } else {
            watchtikRow?.visibility = View.GONE
        }
        this.showNoteSwitch!!.setChecked(MainActivity.showNote)
        showNoteRow!!.setOnClickListener { view1: View? ->
            toggleShowNotes(
                this@SettingsActivity,
                view1!!
            )
        }

        // set crashalytics opt-in switch control
        crashlyticsRow =
            findViewById<View?>(ViewIds.crashlyticsRow) as LinearLayout?
        this.crashlyticsSwitch =
            findViewById<View?>(ViewIds.crashlyticsSwitch) as SwitchCompat?
        this.crashlyticsSwitch?.setChecked(MainActivity.crashOptIn == MainActivity.optInYes)
        // A row click flips the opt-in switch, and its checked-change listener stores the value.
        crashlyticsRow?.setOnClickListener { view1: View? ->
            toggleCrashlytics(
                this@SettingsActivity, view1!!
            )
        }
        crashlyticsSwitch!!.setOnCheckedChangeListener(
            { bv, chk ->
                onCrashlyticsToggled(
                    this@SettingsActivity,
                    bv,
                    chk
                )
            }
        )

        // set cdb selection
        val cdbUri = Ref.ObjectRef<String>()
        val prefs =
            this.getSharedPreferences(
                "login",
                MODE_PRIVATE
            )
        // cdbUri is a mutable box passed to showCdbDialog, whose handlers update it.
        cdbUri.element = prefs.getString("cdb-uri", "") ?: ""
        // The status reads disabled for an empty stored URI, and otherwise enabled followed by the
        // file's display name.
        if (cdbUri.element.isEmpty()) {
            cdbStatusText?.setText(ResourceIds.settings_cdb_disabled)
        } else {
            val uri = Uri.parse(cdbUri.element)
            cdbStatusText?.let {
                val uriName = getFileName(uri)
                it.text = getString(ResourceIds.settings_cdb_enabled) + " - " + uriName
            }
        }
        cdbRow?.setOnClickListener { view1: View? ->
            showCdbDialog(
                this@SettingsActivity,
                cdbUri,
                view1!!
            )
        }

        // themes
        themeRow = findViewById<View?>(ViewIds.themeRow) as LinearLayout?
        themeNameText = findViewById<View?>(ViewIds.themeNameText) as TextView?
        if (MainActivity.themeStyle == MainActivity.THEME_SYSTEM)
            // A themeStyle outside the three constants leaves the label as inflated.
            themeNameText?.setText(ResourceIds.settings_theme_name_default)
        else if (MainActivity.themeStyle == MainActivity.THEME_LIGHT)
            themeNameText?.setText(ResourceIds.settings_theme_name_light)
        else if (MainActivity.themeStyle == MainActivity.THEME_DARK)
            themeNameText?.setText(ResourceIds.settings_theme_name_night)
        themeRow!!.setOnClickListener { view1: View? ->
            showThemeDialog(
                this@SettingsActivity,
                view1!!
            )
        }

        // display selected language
        var loc = this.getResources().getConfiguration().locale
        // The language label comes from the configuration locale, named in its own language.
        languageText = findViewById<View?>(ViewIds.languageText) as TextView?
        languageText!!.setText(loc.getDisplayLanguage(loc).replaceFirstChar { it.titlecase(loc) })
        importRow = findViewById<View?>(ViewIds.importRow) as LinearLayout?
        exportRow = findViewById<View?>(ViewIds.exportRow) as LinearLayout?
        resetRow!!.setOnClickListener { view: View? ->
            onResetClick(
                this@SettingsActivity,
                view!!
            )
        }
        importRow!!.setOnClickListener { view: View? ->
            onImportClick(
                this@SettingsActivity,
                view!!
            )
        }
        exportRow!!.setOnClickListener { view: View? ->
            onExportClick(
                this@SettingsActivity,
                view!!
            )
        }
        bugReportRow!!.setOnClickListener { view: View? ->
            showBugReportDialog(
                this@SettingsActivity,
                view!!
            )
        }
        bugReportRow?.setOnLongClickListener { view: View? ->
            onBugReportLongClick(
                this@SettingsActivity, view!!
            )
        }
        showNoteSwitch!!.setOnCheckedChangeListener(
            { buttonView, isChecked ->
                onShowNoteToggled(
                    this@SettingsActivity, buttonView, isChecked
                )
            }
        )
        // This row is always hidden.
        hiddenRow!!.visibility = View.GONE
        encodingText = findViewById<View?>(ViewIds.encodingText) as TextView?
        hintText = findViewById<View?>(ViewIds.hintText) as TextView?
        sharedSwitch =
            findViewById<View?>(ViewIds.sharedSwitch) as SwitchCompat?
        encodingText!!.setText(Router.encoding)
        sharedSwitch!!.setChecked(Router.hidePasswords)
        // The switch saves on its own click, and the row saves through toggleSharedSwitch.
        sharedSwitch!!.setOnClickListener { view: View? ->
            onSharedSwitchClick(
                this@SettingsActivity,
                view!!
            )
        }
        toggleRow!!.setOnClickListener { view: View? ->
            onSharedRowClick(
                this@SettingsActivity,
                view!!
            )
        }

        // encrypted table row
        val settings = getSharedPreferences("mtmp", MODE_PRIVATE)
        // The remove row is shown only when the mtmp file records the local database as encrypted.
        if (settings.getBoolean("encrypted", false)) {
            statusText!!.setText(ResourceIds.settings_password_change_title)
            encryptedRow!!.setVisibility(View.VISIBLE)
        } else {
            encryptedRow!!.setVisibility(View.GONE)
        }
        var remMessage =
            ""
        // The confirmation text is chosen once here: a removal message when no database is open,
        // and empty otherwise.
        if (MainActivity.db == null) remMessage =
            getString(ResourceIds.settings_remove_database_message)
        encryptedRow!!.setOnClickListener { v: View? ->
            this.showRemoveDbDialog(
                this@SettingsActivity,
                remMessage,
                v!!
            )
        }

        // set password settings
        passwordRow!!.setOnClickListener { view: View? ->
            showPasswordDialog(
                view!!
            )
        }

        // encoding option
        encodingRow!!.setOnClickListener { view: View? ->
            showEncodingDialog(
                view!!
            )
        }

        // clear files menu handler
        clearFilesRow!!.setOnClickListener { view: View? ->
            showClearFilesDialog(
                this@SettingsActivity,
                view!!
            )
        }

        // language row
        languageRow!!.setOnClickListener { view: View? ->
            showLanguageDialog(
                this@SettingsActivity,
                view!!
            )
        }
    }
}
