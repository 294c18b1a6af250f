/*
 * Builds the device list screen shown before login, in one of two modes. The managed mode uses a
 * DeviceListAdapter with drag, swipe, search, sorting and a database password form. The discovered
 * mode uses a LoginViewDiscoveredDevicesAdapter with pull-to-refresh and search. The constructor
 * inflates the layout, binds every view and wires all listeners; afterwards the activity drives
 * the screen through updateVisibility, showDbStatus, setRefreshing and tryBiometricUnlock. The
 * sort choice is held in sortBy and sortAscending and is written to the "devices" preferences
 * whenever it changes. Unlocking hands a password to MainActivity, which loads routerboards in CDB
 * mode or opens the database otherwise.
 */
package app.form

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SearchView
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.devices.DeviceListAdapter
import app.network.Cipher2
import app.touch.DragCallback
import com.garlevan.android.tikapp.R
import com.garlevan.android.tikapp.activities.MainActivity
import com.garlevan.android.tikapp.activities.SettingsActivity
import com.garlevan.android.tikapp.modules.login.adapters.LoginViewDiscoveredDevicesAdapter
import com.garlevan.android.tikapp.views.LinearLayoutManagerWrapper
import java.util.concurrent.Executor
import javax.crypto.Cipher

/**
 * mode is fixed for the life of the view; the constructor takes the discovered branch only for
 * MODE_DISCOVERED, and any other value gets the managed setup.
 */
class LoginView(inflater: LayoutInflater, name: String, val activity: MainActivity, private val mode: Int) : BaseFormItem(inflater, name) {

    companion object {
        @JvmField
        var MODE_MANAGED = 0
        @JvmField
        var MODE_DISCOVERED = 1

        /**
         * A row's position in this array becomes the sortBy value: 0 Address, 1 User, 2 Note, 3
         * Group, while -1 means no sort is selected.
         */
        private val sortLabels = arrayOf("Address", "User", "Note", "Group")
    }

    private var refreshLayout: SwipeRefreshLayout
    private var recyclerView: RecyclerView
    private var statusText: TextView
    private var passwordText: EditText
    private var dbPasswordContainer: LinearLayout
    private var passwordStatus: TextView
    private var searchView: SearchView
    private var searchContainer: LinearLayout
    private var sortButton: ImageButton
    private var unlockButton: Button
    private var biometricsUnlockButton: Button
    private var unlockButtonContainer: LinearLayout
    private var biometricsUnlockButtonContainer: LinearLayout
    private var fingerprintContainer: LinearLayout

    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Assigned once in the constructor and typed by mode, so the casts below to DeviceListAdapter
     * or LoginViewDiscoveredDevicesAdapter hold only in the matching mode.
     */
    var adapter: RecyclerView.Adapter<*>
        private set

    /**
     * Read at click time, so the unlock button always uses the text currently typed.
     */
    val password: Editable get() = passwordText.text
    /**
     * Value stored under "mtmp" in the "db" preferences, read once in the constructor. A missing
     * or blank value hides the biometric button and makes both biometric unlock paths return
     * early.
     */
    private val encryptedPassword: String?
    private var cryptoHelper: Cipher2? = Cipher2()
    /**
     * Set only when the user dismisses the biometric prompt with its negative button; other errors
     * leave it unchanged.
     */
    private var biometricFailed = false
    /**
     * Index into sortLabels, or -1 for the default order; it is restored from preferences in the
     * constructor and changed by the sort dialog.
     */
    var sortBy = -1
    private var sortAscending = false

    val isSortAscending: Boolean get() = sortAscending
    /**
     * Only the managed list has a configurable sort, so the discovered list never reports a
     * default sort.
     */
    val isDefaultSort: Boolean get() = mode == MODE_MANAGED && sortBy == -1

    val isBiometricFailed: Boolean get() = biometricFailed
    /**
     * Null in discovered mode, because the safe cast fails there.
     */
    val managedAdapter: DeviceListAdapter? get() = adapter as? DeviceListAdapter

    init {
        // Saved sort settings are restored first; the current field values serve as defaults, so
        // with nothing saved they stay -1 and false.
        val preferences = activity.getSharedPreferences("devices", Context.MODE_PRIVATE)
        sortBy = preferences.getInt("managedSortBy", sortBy)
        sortAscending = preferences.getBoolean("managedSortAsc", sortAscending)

        // setView2 supplies the view that every findViewById below relies on, so this call must
        // come before them.
        setView2(inflater.inflate(R.layout.login_layout, null))
        refreshLayout = view!!.findViewById(R.id.swiperefresh)
        recyclerView = view!!.findViewById(R.id.recyclerView)
        statusText = view!!.findViewById(R.id.statusText)
        passwordText = view!!.findViewById(R.id.passwordText)
        dbPasswordContainer = view!!.findViewById(R.id.dbPasswordContainer)
        passwordStatus = view!!.findViewById(R.id.passwordStatus)
        searchView = view!!.findViewById(R.id.search)
        searchContainer = view!!.findViewById(R.id.searchContainer)
        sortButton = view!!.findViewById(R.id.sortButton)
        unlockButton = view!!.findViewById(R.id.unlockButton)
        biometricsUnlockButton = view!!.findViewById(R.id.biometricsUnlockButton)
        unlockButtonContainer = view!!.findViewById(R.id.unlockButtonContainer)
        biometricsUnlockButtonContainer = view!!.findViewById(R.id.biometricsUnlockButtonContainer)
        fingerprintContainer = view!!.findViewById(R.id.fingerprintContainer)

        // The typed text goes to loadRouterboards as a String in CDB mode, and otherwise to
        // initDatabase as UTF-8 bytes with the three flags set to true.
        unlockButton.setOnClickListener {
            if (MainActivity.isCdbMode()) {
                activity.loadRouterboards(password.toString())
            }
            else {
                activity.initDatabase(password.toString().toByteArray(Charsets.UTF_8), true, true, true)
            }
        }

        encryptedPassword = activity.getSharedPreferences("db", Context.MODE_PRIVATE).getString("mtmp", "")
        // The biometric button is offered only when fingerprint unlock is enabled in settings and
        // a stored value exists to decrypt.
        if (SettingsActivity.isFingerprintEnabled(activity) && encryptedPassword != null && !encryptedPassword.isBlank()) {
            biometricsUnlockButton.visibility = View.VISIBLE
        }
        else {
            biometricsUnlockButton.visibility = View.GONE
        }

        biometricsUnlockButton.setOnClickListener {
            unlockWithBiometrics()
        }

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManagerWrapper(activity, RecyclerView.VERTICAL, false)

        if (mode == MODE_DISCOVERED) {
            adapter = LoginViewDiscoveredDevicesAdapter(this)
            recyclerView.adapter = adapter
            statusText.setText(R.string.no_discovered_devices)
            dbPasswordContainer.visibility = View.GONE

            refreshLayout.isEnabled = true
            // Discovery runs on a background thread. After discover returns and a further 500 ms
            // sleep, the spinner is cleared through runOnUiThread, since views may only be changed
            // on the UI thread.
            refreshLayout.setOnRefreshListener {
                Thread {
                    activity.discover()
                    Thread.sleep(500)
                    activity.runOnUiThread {
                        refreshLayout.isRefreshing = false
                    }
                }.start()
            }

            searchContainer.visibility = View.VISIBLE
            // Both a submit and each keystroke set the adapter filter and redraw the list;
            // returning false leaves the SearchView's own handling in place.
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    (adapter as LoginViewDiscoveredDevicesAdapter).setFilter(query)

                    adapter.notifyDataSetChanged()

                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    (adapter as LoginViewDiscoveredDevicesAdapter).setFilter(newText)

                    adapter.notifyDataSetChanged()

                    return false
                }
            })
        }
        else {
            adapter = DeviceListAdapter(this)
            recyclerView.adapter = adapter
            statusText.setText(R.string.no_managed_devices)
            refreshLayout.isEnabled = false

            // With no open database and no CDB passphrase, the password form replaces the status
            // text and the search bar.
            if (activity.getAppDatabase() == null && !MainActivity.hasCdbPassphrase()) {
                dbPasswordContainer.visibility = View.VISIBLE
                statusText.visibility = View.GONE
                searchContainer.visibility = View.GONE
            }
            else {
                dbPasswordContainer.visibility = View.GONE
                searchContainer.visibility = View.VISIBLE
            }

            // The sort button is tinted with the highlight colour when a saved, non-default sort
            // is active.
            if (sortBy != -1) {
                sortButton.setColorFilter(ContextCompat.getColor(activity, R.color.highlight), PorterDuff.Mode.MULTIPLY)
            }

            val adapterCallback = adapter as DeviceListAdapter
            val callback = DragCallback(adapterCallback)

            // Drag and swipe are both enabled on the callback, and ItemTouchHelper routes the
            // list's touch gestures through it to DeviceListAdapter.
            callback.setDragEnabled(true)

            itemTouchHelper = ItemTouchHelper(callback)
            itemTouchHelper!!.attachToRecyclerView(recyclerView)
            callback.setSwipeEnabled(true)

            // Unlike the discovered list, the managed adapter must call reloadItems after each
            // filter change and before the redraw.
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    (adapter as DeviceListAdapter).setFilter(query)
                    (adapter as DeviceListAdapter).reloadItems()
                    adapter.notifyDataSetChanged()

                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    (adapter as DeviceListAdapter).setFilter(newText)
                    (adapter as DeviceListAdapter).reloadItems()
                    adapter.notifyDataSetChanged()

                    return false
                }
            })
        }

        sortButton.setOnClickListener {
            // The dialog content is rebuilt on every click; in discovered mode no rows are added,
            // so only the title and the buttons appear.
            val scrollView = ScrollView(activity)
            val linearLayout = LinearLayout(activity)
            linearLayout.orientation = LinearLayout.VERTICAL
            scrollView.addView(linearLayout)

            val itemLayouts = ArrayList<View>()
            // Holds the icon of the row currently sorted on, shared by the row clicks and the
            // reset button so that the old indicator can be cleared.
            var selectedView: ImageView? = null
            val iconColor = ContextCompat.getColor(activity, R.color.foreground)

            if (this.mode == MODE_MANAGED) {
                for (c in sortLabels.indices) {
                    itemLayouts.add(inflater.inflate(R.layout.sort_row_layout, null))

                    val v = itemLayouts[itemLayouts.size-1].findViewById<TextView>(R.id.sortLabel)
                    val iv = itemLayouts[itemLayouts.size-1].findViewById<ImageView>(R.id.sortIcon)
                    v.setTextColor(iconColor)
                    v.text = sortLabels[c]
                    iv.setImageResource(R.drawable.ic_sort_none)
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)

                    // The row matching the restored sort shows its direction in the highlight
                    // colour when the dialog opens.
                    if (sortBy == c) {
                        if (sortAscending) {
                            iv.setImageResource(R.drawable.ic_sort_ascending)
                            iv.setColorFilter(ContextCompat.getColor(activity, R.color.highlight), PorterDuff.Mode.SRC_IN)
                        }
                        else {
                            iv.setImageResource(R.drawable.ic_sort_descending)
                            iv.setColorFilter(ContextCompat.getColor(activity, R.color.highlight), PorterDuff.Mode.SRC_IN)
                        }

                        selectedView = iv
                    }

                    val i: Int = c
                    itemLayouts[itemLayouts.size-1].setOnClickListener {
                        // Clicking a row clears the previous row's icon. Clicking the same row
                        // again flips the direction, while a different row starts descending. For
                        // example, tapping User sets sortBy to 1 descending, tapping User again
                        // makes it ascending, and tapping Group then sets sortBy to 3 descending.
                        if (selectedView != null) {
                            selectedView?.setImageResource(R.drawable.ic_sort_none)
                            selectedView?.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
                        }

                        iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
                        if (selectedView == iv) {
                            sortAscending = !sortAscending
                        }
                        else {
                            sortAscending = false
                            selectedView = iv
                        }
                        sortBy = i

                        // The choice is saved immediately on each row click, so the fields and
                        // preferences already hold the new sort even if the dialog is closed
                        // without Apply.
                        val preferences = activity.getSharedPreferences("devices", Context.MODE_PRIVATE)
                        val editor = preferences.edit()
                        editor.putInt("managedSortBy", sortBy)
                        editor.putBoolean("managedSortAsc", sortAscending)
                        editor.apply()

                        if (sortAscending) {
                            iv.setImageResource(R.drawable.ic_sort_ascending)
                            iv.setColorFilter(ContextCompat.getColor(activity, R.color.highlight), PorterDuff.Mode.SRC_IN)
                        }
                        else {
                            iv.setImageResource(R.drawable.ic_sort_descending)
                            iv.setColorFilter(ContextCompat.getColor(activity, R.color.highlight), PorterDuff.Mode.SRC_IN)
                        }
                    }

                    linearLayout.addView(itemLayouts[itemLayouts.size-1])
                }
            }

            val dialog = AlertDialog.Builder(activity, R.style.DialogTheme)
            dialog.setTitle("Sort By")
                .setView(scrollView)
                .setPositiveButton(R.string.sort_apply) { di: DialogInterface, which: Int ->
                    updateVisibility()
                    // Apply relies on the row clicks having already set the sort; updateVisibility
                    // reloads the list, and the button is re-tinted when a sort is chosen.
                    if (mode == MODE_MANAGED && sortBy != -1) {
                        sortButton.setColorFilter(ContextCompat.getColor(activity, R.color.highlight), PorterDuff.Mode.MULTIPLY)
                    }
                }
                .setNeutralButton(R.string.sort_reset) { di1: DialogInterface, which1: Int ->
                    if (selectedView != null) {
                        selectedView?.setImageResource(R.drawable.ic_sort_none)
                        selectedView?.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
                    }
                    // Reset restores the defaults -1 and false, saves them, reloads the list and
                    // removes the button tint.
                    selectedView = null
                    sortBy = -1
                    sortAscending = false

                    val preferences = activity.getSharedPreferences("devices", Context.MODE_PRIVATE)
                    val editor = preferences.edit()
                    editor.putInt("managedSortBy", sortBy)
                    editor.putBoolean("managedSortAsc", sortAscending)
                    editor.apply()

                    updateVisibility()
                    sortButton.clearColorFilter()
                }
                .show()
        }
    }

    fun isEmpty(): Boolean = adapter.itemCount == 0

    /**
     * In managed mode, a locked database shows only the password form and returns without
     * reloading. Otherwise the items are reloaded, then the search bar appears when the adapter
     * has items, or the empty-status text appears when it has none, and the list is redrawn.
     */
    fun updateVisibility() {
        if (mode == MODE_MANAGED) {
            if (activity.getAppDatabase() == null && !MainActivity.hasCdbPassphrase()) {
                statusText.visibility = View.GONE
                dbPasswordContainer.visibility = View.VISIBLE
                searchContainer.visibility = View.GONE
                return
            }

            dbPasswordContainer.visibility = View.GONE
            (adapter as DeviceListAdapter).reloadItems()
        }

        if (adapter.itemCount != 0) {
            searchContainer.visibility = View.VISIBLE
            statusText.visibility = View.GONE
        }
        else {
            searchContainer.visibility = View.GONE
            statusText.visibility = View.VISIBLE
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Returns silently when fingerprint unlock is off or nothing is stored. If the helper reports
     * no decrypt support, the biometric button is hidden instead. Otherwise a prompt is shown
     * bound to a fresh cipher, and no prompt appears when createCipher returns null.
     */
    private fun unlockWithBiometrics() {
        if (!SettingsActivity.isFingerprintEnabled(activity)) {
            return
        }

        if (encryptedPassword == null || encryptedPassword.isBlank()) {
            return
        }

        if (cryptoHelper?.isAvailable(Cipher.DECRYPT_MODE) == true) {
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.login_fingerprint_unlock_db))
                .setNegativeButtonText(activity.getString(R.string.cancel))
                .build()
            // Authentication callbacks are delivered on the main thread through HandlerExecutor.
            val biometricPrompt = BiometricPrompt(activity, executor, createAuthCallback())

            val c = cryptoHelper!!.createCipher() ?: return
            val cryptoObject = BiometricPrompt.CryptoObject(c)

            if (cryptoObject.cipher != null) {
                biometricPrompt.authenticate(promptInfo, cryptoObject)
            }
        }
        else {
            biometricsUnlockButton.visibility = View.GONE
        }
    }

    /**
     * Only the managed list attempts an unlock; runOnUiThread lets this be called from any thread,
     * since the prompt must be shown on the UI thread.
     */
    fun tryBiometricUnlock() {
        if (mode != MODE_MANAGED) {
            return
        }

        if (encryptedPassword != null && !encryptedPassword.isBlank()) {
            activity.runOnUiThread {
                unlockWithBiometrics()
            }
        }
    }

    /**
     * Forces the password form to be visible and shows the message; an empty string hides the
     * message line but keeps the form.
     */
    fun showDbStatus(dbStatus: String) {
        dbPasswordContainer.visibility = View.VISIBLE
        statusText.visibility = View.GONE
        passwordStatus.text = dbStatus
        passwordStatus.visibility = if (dbStatus.length == 0) View.GONE else View.VISIBLE
    }

    /**
     * Only the discovered list reacts. Pull-to-refresh is disabled while refreshing is true, so
     * the gesture cannot start another discovery, and the adapter is told the new state.
     */
    fun setRefreshing(enabled: Boolean) {
        if (mode == MODE_DISCOVERED) {
            activity.runOnUiThread {
                refreshLayout.isEnabled = !enabled
            }
            (adapter as LoginViewDiscoveredDevicesAdapter).setRefreshing(enabled)
        }
    }

    /**
     * Posts each task to a Handler on the main looper; BiometricPrompt delivers its callbacks
     * through this executor.
     */
    inner class HandlerExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())

        override fun execute(runnable: Runnable) {
            handler.post(runnable)
        }
    }

    /**
     * Initialized after the init block runs; it is only read later, when unlockWithBiometrics
     * builds a prompt.
     */
    private val executor = HandlerExecutor()

    private fun createAuthCallback(): BiometricPrompt.AuthenticationCallback {
        return (object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)

                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    biometricFailed = true
                }
            }

            override fun onAuthenticationSucceeded(
                result: BiometricPrompt.AuthenticationResult
            ) {
                super.onAuthenticationSucceeded(result)

                // Reads the stored value again and decrypts it with a newly created cipher; a null
                // result unlocks nothing.
                val dbPassword = cryptoHelper!!.decrypt(activity.getSharedPreferences("db", Context.MODE_PRIVATE).getString("mtmp", ""), cryptoHelper!!.createCipher())
                if (dbPassword != null) {
                    if (MainActivity.isCdbMode()) {
                        activity.loadRouterboards(dbPassword)
                    }
                    else {
                        // The decrypted text is wrapped in an Editable and turned back into a
                        // String before UTF-8 encoding, giving the same kind of bytes the manual
                        // unlock button passes.
                        activity.initDatabase(Editable.Factory().newEditable(dbPassword).toString().toByteArray(Charsets.UTF_8), true, true, true)
                    }
                }
            }
        })
    }
}
