/*
 * Runs the app's start screen, which loads saved preferences, applies theme and locale, and builds
 * a pager holding a connection form, a saved-devices list and a discovered-devices list. Saved
 * devices come from one of two sources. One is a Room database opened through the SQLCipher
 * open-helper factory. The other is a "cdb" file read from the URI in cdbUri, which may be
 * encrypted with a passphrase. Connecting hands the address and credentials to NorlarixActivity.
 * Discovery logs in to an agent through RouterConnection and polls its neighbour list with
 * ObjectListPoller. Worker threads fill the shared vectors through synchronized loaders, and the
 * companion object keeps process-wide state that other screens read.
 */
package com.garlevan.android.tikapp.activities

import adapter.DevicePagerAdapter
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteException
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room
import androidx.viewpager.widget.ViewPager
import app.queue.FirmwareVersion
import app.queue.RouterConnection
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.garlevan.android.tikapp.JNILib
import com.garlevan.android.tikapp.R
import com.garlevan.android.tikapp.database.AppDatabase
import com.garlevan.android.tikapp.database.ListConfigDatabase
import app.menu.filter.Router
import dialogs.RouterEditDialog
import discovery.DiscoveryService
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Arrays
import java.util.Collections
import java.util.LinkedList
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.Vector
import keys.RomonKeys
import app.codes.AttributeKeys
import app.form.ConnectionForm
import app.form.LoginView
import app.menu.message.Message
import app.group.NeighborInfo
import app.group.RowGroup
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import protocol.Command
import request.Request
import app.sync.ObjectListPoller
import app.network.AddressUtils
import app.ui.tabs.SlidingTabLayout

/**
 * The nullable view fields stay null until onCreate looks them up, and the lateinit pages are
 * assigned there too, so no other method may run before onCreate has finished.
 */
class MainActivity : AppCompatActivity() {
    var logoView: ImageView? = null
    var versionView: TextView? = null
    /**
     * True only while loadLoginState is writing saved values into the form, so the TextWatcher
     * does not save half-restored fields back to preferences.
     */
    private var loading = false
    /**
     * Set by the pre-draw listener once it has sized the pager; onResume installs that listener
     * only while this is false and the device is not a tablet.
     */
    private var layoutReady = false
    /**
     * The agent connection used for discovery. While it is non-null, a click on the discover
     * button tears discovery down instead of starting it.
     */
    private var connection: RouterConnection? = null
    /**
     * True once discovery has started or a saved agent was chosen. connectNorlarix then sends
     * loginInfo as the target and the form values as the romon extras.
     */
    private var discovering = false
    private var discoverySession: ObjectListPoller? = null
    private var discoverer: DiscoveryService? = null
    /**
     * One timer serves every delayed cdb save, and onDestroy cancels it.
     */
    private val timer = Timer()
    /**
     * A save queued by scheduleSave and not yet run. onPause flushes it right away when it is
     * non-null.
     */
    private var timerTask: TimerTask? = null
    private var managedRouterboards = Vector<NeighborInfo>()
    private var routerboardGroups = Vector<RowGroup>()
    private var discoveredRouterboards = Vector<NeighborInfo>()
    /**
     * Raw records from the last cdb read, kept so reloadGroups can derive groups from their group
     * attributes.
     */
    private var allSentences: MutableList<Message> = ArrayList()
    /**
     * Both values are computed in pixels by the pre-draw listener in onResume, and tabOffset
     * becomes the pager height.
     */
    var tabHeight = 0
    var tabOffset = 0
    private var mFirebaseRemoteConfig: FirebaseRemoteConfig? = null
    /**
     * onResume compares this with the current locale and recreates the activity when the language
     * has changed.
     */
    private var lastLanguage = Router.AppLocale.language
    /**
     * Holds the target's address and credentials while discovering; connectNorlarix clears it once
     * the next activity has been started.
     */
    private val loginInfo = LoginInfo()
    private var addressField: EditText? = null
    private var loginField: EditText? = null
    private var passwordField: EditText? = null
    private var agentField: EditText? = null
    private var helpButton: ImageButton? = null
    private var noteField: EditText? = null
    private var connectButton: Button? = null
    private var discoverButton: Button? = null
    private var saveButton: Button? = null
    private var settingsButton: ImageButton? = null
    private var keepPasswordBox: CheckBox? = null
    /**
     * Whether the database needs a passphrase. It mirrors the "encrypted" flag in the "mtmp"
     * preferences and stops the password from being stored in plain preferences.
     */
    var dbcrypted = false
    private var dbVersion = 3
    private val routerList = ArrayList<Any>()
    private var pagerAdapter: DevicePagerAdapter? = null
    private var tabStrip: SlidingTabLayout? = null
    var tabContainer: LinearLayout? = null
    lateinit var view_pager: ViewPager
    lateinit var loginDetails: ConnectionForm
    lateinit var loginDiscovered: LoginView
    lateinit var loginManaged: LoginView
    private var container: LinearLayout? = null
    private var rootLayout: RelativeLayout? = null

    /**
     * The order matters here. Preferences are read before getThemeResource, and setTheme runs
     * before super.onCreate and setContentView, so the chosen theme applies to the inflated
     * layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // When either native library is missing, invalidApk keeps initDatabase from opening the
        // SQLCipher database. finish() only schedules the close, so the rest of onCreate still
        // runs.
        try {
            System.loadLibrary("native")
            System.loadLibrary("sqlcipher")
        } catch (ignored: UnsatisfiedLinkError) {
            invalidApk = true
            Toast.makeText(this.getBaseContext(), "Invalid APK", Toast.LENGTH_LONG).show()
            this.finish()
        }
        this.loadThemePrefs()
        this.loadLoginPrefs()
        val config = this.getResources().getConfiguration()
        this.setTheme(getThemeResource(config))
        // On tablets the form sits in a fixed container above the pager; on phones it becomes the
        // first pager page.
        val tableLayout = this.getResources().getBoolean(R.bool.is_tablet)
        listTable = this.getResources().getBoolean(R.bool.list_table_default)
        FirebaseMessaging.getInstance().subscribeToTopic("all")
        Router.AppLocale.applySavedLocale(this)
        this.fetchRemoteConfig()
        this.createNotificationChannels()
        // Data on the launching intent is read as an exported device file. readWbxDevices parses
        // it and a dialog offers to import the parsed count; a missing file is ignored silently.
        if (this.getIntent() != null) {
            if (this.getIntent().getData() != null) {
                val uri = this.getIntent().getData()
                try {
                    val inputStream = this.getContentResolver().openInputStream(uri!!)!!
                    val buffer = inputStream.use { it.readBytes() }
                    val rbs = SettingsActivity.readWbxDevices(this, buffer)
                    AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                        .setMessage(getString(R.string.settings_import_wbx_devices, rbs.size))
                        .setPositiveButton(R.string.yes) { _, _ ->
                            SettingsActivity.importDevices(this@MainActivity, rbs)
                        }.setNegativeButton(R.string.cancel, null).show()
                } catch (ex: FileNotFoundException) {
                } catch (ignored: IOException) {
                    ignored.printStackTrace()
                }
            }
            // A "url" extra on the launching intent is handed to another app with ACTION_VIEW.
            if (this.getIntent().getExtras() != null) {
                val b = this.getIntent().getExtras()
                val url = b!!.getString("url")
                if (url != null) {
                    val updateIntent = Intent("android.intent.action.VIEW", Uri.parse(url))
                    this.startActivity(updateIntent)
                }
            }
        }
        // super.onCreate comes after setTheme, so the theme chosen above is in effect.
        super.onCreate(savedInstanceState)
        // The density is kept statically so dp values can be turned into pixels, for example 16 dp
        // at density 2.0 gives 32 px in the layout listener.
        density = this.getResources().getDisplayMetrics().density
        this.setContentView(R.layout.activity_main)
        val tv = TypedValue()
        // The status-bar colour comes from the theme's colorStatusBar attribute; the same
        // TypedValue is reused later for the tab text colour.
        this.getTheme().resolveAttribute(R.attr.colorStatusBar, tv, true)
        val window = this.getWindow()
        window.addFlags(Int.MIN_VALUE)
        window.clearFlags(67108864)
        window.setStatusBarColor(tv.data)
        Log.d(" ", "--------------------------------------------------------------------------")
        Log.d(" ", "  AAAAAA     CCCCCC   MMM      MMM  EEEEEEEE                               ")
        Log.d(" ", " AAA  AAA   CCC       MMMM    MMMM  EEE                                    ")
        Log.d(" ", " AAA  AAA   CCC       MMM MMMM MMM  EEEEEE                                 ")
        Log.d(" ", " AAAAAAAA   CCC       MMM  MM  MMM  EEE                                    ")
        Log.d(" ", " AAA  AAA   CCC       MMM      MMM  EEE                                    ")
        Log.d(" ", " AAA  AAA    CCCCCC   MMM      MMM  EEEEEEEE                               ")
        Log.d(" ", "--------------------------------------------------------------------------")
        // Each instance starts with empty vectors, so a recreated activity does not show the
        // previous instance's lists.
        this.routerboardGroups = Vector<RowGroup>()
        this.managedRouterboards = Vector<NeighborInfo>()
        this.discoveredRouterboards = Vector<NeighborInfo>()
        this.discoverer = DiscoveryService(this)
        this.rootLayout = this.findViewById(R.id.main_root)
        this.logoView = this.findViewById(R.id.main_logo)
        this.container = this.findViewById(R.id.main_login_container)
        this.tabContainer = this.findViewById<View>(R.id.main_tabs) as LinearLayout
        this.view_pager = this.findViewById<View>(R.id.view_pager) as ViewPager
        // Pages are added in order: the login form (phones only), then the saved list, then the
        // discovered list. On a tablet the saved list is therefore page 0.
        this.pagerAdapter = DevicePagerAdapter()
        var inflater = this.getLayoutInflater()
        this.loginDetails = ConnectionForm(
            inflater,
            this.getString(R.string.main_tab_login)
        )
        if (tableLayout) {
            this.container?.addView(this.loginDetails.view)
        } else {
            this.pagerAdapter!!.addPage(this.loginDetails)
        }
        inflater = this.getLayoutInflater()
        this.loginManaged = LoginView(
            inflater,
            this.getString(R.string.main_tab_saved),
            this,
            LoginView.MODE_MANAGED
        )
        this.pagerAdapter!!.addPage(this.loginManaged)
        // Creates the cached ListConfigDatabase singleton in the companion on the first call.
        getListConfigDatabase(this)
        // The "encrypted" flag and schema version come from the "mtmp" preferences. The flag
        // defaults to the current value, false, on a first run.
        this.dbcrypted = this.getSharedPreferences("mtmp", 0).getBoolean("encrypted", this.dbcrypted)
        this.dbVersion = this.getSharedPreferences("mtmp", 0).getInt("ver", 3)
        inflater = this.getLayoutInflater()
        this.loginDiscovered = LoginView(
            inflater,
            this.getString(R.string.main_tab_discover),
            this,
            LoginView.MODE_DISCOVERED
        )
        this.pagerAdapter!!.addPage(this.loginDiscovered)
        this.view_pager.setAdapter(this.pagerAdapter)
        this.tabStrip = SlidingTabLayout(this, 2, -1)
        this.getTheme().resolveAttribute(R.attr.secondaryTextColor, tv, true)
        this.tabStrip!!.setTextColor(tv.data)
        this.tabContainer!!.addView(this.tabStrip)
        this.tabStrip!!.setDistributeEvenly(true)
        this.tabStrip!!.setViewPager(this.view_pager)
        this.tabStrip!!.setSelectedIndicatorColors(this.getResources().getColor(R.color.tab_indicator))
        this.tabStrip!!.setVisibility(View.VISIBLE)
        this.view_pager.addOnPageChangeListener(
            PageChangeListener(tableLayout, this)
        )
        this.pagerAdapter!!.notifyDataSetChanged()
        this.versionView = this.findViewById(R.id.main_version)
        // The form's views are aliased into fields here. This must happen before loadLoginState,
        // which writes into them.
        this.addressField = this.loginDetails.connectToEditText
        this.loginField = this.loginDetails.loginEditText
        this.passwordField = this.loginDetails.passwordEditText
        this.agentField = this.loginDetails.romonAgent
        this.helpButton = this.loginDetails.romonAgentSuggestions
        this.noteField = this.loginDetails.noteEditText
        this.keepPasswordBox = this.loginDetails.keepPassword
        this.connectButton = this.loginDetails.connectButton
        this.discoverButton = this.loginDetails.romonButton
        this.loadLoginState()
        val intent = this.getIntent()
        if (intent.getScheme() != null && intent.getScheme() == "norlarix") {
            val uriString = intent.getDataString()
            val parts = uriString!!.split("://".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var addr = ""
            var user = ""
            var password = ""
            if (parts.size > 1) {
                val tmp = parts[1].split("/".toRegex(), 3).toTypedArray()
                if (tmp.size > 0) addr = tmp[0]
                if (tmp.size > 1) user = tmp[1]
                if (tmp.size > 2) password = tmp[2]
            }
            if (parts.size < 2 || addr.isEmpty() || user.isEmpty()) Toast.makeText(
                this, """
     Invalid URI.
     Expected norlarix://address/user/password OR norlarix://address/user
     """.trimIndent(), Toast.LENGTH_LONG
            ).show() else this.connectNorlarix(addr, user, password, "", true)
        }
        // Each edit saves the whole form at once, except while loadLoginState is filling it.
        val watcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (!loading) saveLoginFields()
            }
        }
        // The checkbox, the text watcher and the focus handlers below all end in saveLoginFields,
        // so preferences follow every change to the form.
        this.keepPasswordBox!!.setOnCheckedChangeListener { buttonView, isChecked ->
                onPasswordCheckChanged(
                    this@MainActivity,
                    buttonView,
                    isChecked
                )
            }
        this.addressField!!.addTextChangedListener(watcher)
        this.loginField!!.addTextChangedListener(watcher)
        this.passwordField!!.addTextChangedListener(watcher)
        this.addressField?.setOnFocusChangeListener { v, hasFocus ->
                onAddressFocusChange(
                    this@MainActivity,
                    v,
                    hasFocus
                )
            }
        this.agentField?.setOnFocusChangeListener { v, hasFocus ->
                onAgentFocusChange(
                    this@MainActivity,
                    v,
                    hasFocus
                )
            }
        this.loginField?.setOnFocusChangeListener { v, hasFocus ->
                onLoginFocusChange(
                    this@MainActivity,
                    v,
                    hasFocus
                )
            }
        this.passwordField?.setOnFocusChangeListener { v, hasFocus ->
                onPasswordFocusChange(
                    this@MainActivity,
                    v,
                    hasFocus
                )
            }
        this.settingsButton = this.findViewById(R.id.main_settings)
        this.settingsButton!!.setOnClickListener { v -> onSettingsClick(this@MainActivity, v) }
        this.connectButton!!.setOnClickListener { v ->
                onConnectClick(
                    this@MainActivity,
                    v
                )
            }
        this.discoverButton!!.setOnClickListener { v ->
                onDiscoverClick(
                    this@MainActivity,
                    v
                )
            }
        this.saveButton = this.loginDetails.saveButton
        this.saveButton?.setOnClickListener { v ->
                onSaveClick(
                    this@MainActivity,
                    v
                )
            }
        // When the saved address was the built-in default, a background lookup replaces it with
        // the Wi-Fi default gateway.
        if (defaultAddress) {
            startGatewayLookup()
        }
        // The label keeps the "<unknown version>" text if the package info cannot be read.
        versionLabel = this.getString(R.string.app_name) + " <unknown version>"
        try {
            val pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0)
            versionLabel = ("v" + pInfo.versionName)
            this.versionView!!.setText(versionLabel)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Opens the database with the saved-list password; an empty one makes openDatabase use
        // AppDatabase.DEFAULT_PASSWORD. The call returns at once and the opening happens on a
        // worker thread.
        this.initDatabase(
            this.loginManaged.password
                .toString().toByteArray(Charsets.UTF_8), true, false, false
        )
        // For an unencrypted database, a second attempt runs after one second if no saved devices
        // were loaded.
        if (!this.dbcrypted) {
            Thread { this@MainActivity.runRefreshManaged() }.start()
        }
    }

    /**
     * Returns true without inflating any items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Cancelling the timer drops a save that has not run yet; onPause has already flushed any
     * pending one before this point.
     */
    public override fun onDestroy() {
        this.timer.cancel()
        ListConfigDatabase.clearInstance()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.getItemId()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stops the discovery service. In cdb mode a pending delayed save is cancelled and written at
     * once, so edits are not lost while the activity is in the background.
     */
    public override fun onPause() {
        super.onPause()
        this.discoverer!!.stop()
        if (isCdbMode()) {
            if (this.timerTask != null) {
                this.timerTask?.cancel()
                this.timerTask = null
                this.saveCdb()
            }
        }
    }

    /**
     * Locale and login state are re-read because the settings screen may have changed them. A
     * theme or language change recreates the activity.
     */
    public override fun onResume() {
        Router.AppLocale.applySavedLocale(this)
        this.loadLoginState()
        if (themeChanged || this.lastLanguage != Router.AppLocale.language) {
            themeChanged = false
            this.recreate()
        }
        // In cdb mode with a known passphrase, a reconnect requested elsewhere drops the Room
        // reference and queues a save to the file.
        if (isCdbMode() && pendingReconnect && cdbPassphrase != null) {
            db = null
            scheduleSave()
        }
        pendingReconnect = false
        this.lastLanguage = Router.AppLocale.language
        this.discoverer!!.registerNetworkCallback()
        this.loginDiscovered.updateVisibility()
        // If no database is open and the preferences now say unencrypted while this instance still
        // thinks otherwise, only the flag is synced. Otherwise the data is reloaded on a worker
        // thread, and that reload does nothing unless a Room database is open.
        val nowDbEncrypted = this.getSharedPreferences("mtmp", 0).getBoolean("encrypted", this.dbcrypted)
        if (db == null && !nowDbEncrypted && this.dbcrypted) {
            this.dbcrypted = nowDbEncrypted
        } else {
            Thread { this@MainActivity.reopenDatabaseAsync() }.start()
        }
        // On phones this sizes the pager once from the measured layout. Example at density 2 with
        // paddingDp 48: root 1600, form 700, tabs 100 gives tabOffset 1600−700−100−96 = 704 and
        // ratio 0.44. That is below 0.45, so the form is hidden and the pager takes tabHeight plus
        // 8 px plus the version label height.
        if (!this.layoutReady && !this.getResources().getBoolean(R.bool.is_tablet)) {
            val listener = object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // a non-zero offset means the layout was already adjusted once
                    val measured = tabOffset != 0
                    tabOffset =
                        rootLayout!!.getMeasuredHeight() - container!!.getMeasuredHeight() - tabContainer!!.getMeasuredHeight()
                    tabOffset = (tabOffset - (density * paddingDp).toInt())
                    tabHeight =
                        rootLayout!!.getMeasuredHeight() - tabContainer!!.getMeasuredHeight() - versionView!!.getMeasuredHeight()
                    tabHeight = (tabHeight - (density * 4).toInt())
                    // While any measured size is still zero, the listener stays installed and
                    // tries again on the next draw.
                    if (tabOffset > 0 && tabHeight > 0) {
                        // An offset larger than the usable height is cut to a quarter, for example
                        // 1000 becomes 1000−750 = 250.
                        if (tabOffset > tabHeight) {
                            tabOffset = tabOffset - (tabOffset * 0.75).toInt()
                        }
                        val ratio = ((tabOffset + 0.0f) / rootLayout!!.getMeasuredHeight()).toDouble()
                        if (ratio < 0.55 && !measured) {
                            tabMaxHeight = density.toInt() * 64
                            paddingDp = 16
                            // Between 0.45 and 0.55 the form stays visible: the logo gets a 16 dp
                            // top padding, the form is measured again and the offset is computed
                            // again with the smaller padding.
                            if (ratio < 0.45) {
                                paddingDp = 0
                                tabMaxHeight = 1
                                container!!.setVisibility(View.GONE)
                                tabHeight = tabHeight + ((4 * density).toInt() + versionView!!.getMeasuredHeight())
                                tabOffset = tabHeight
                            } else {
                                val lp = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                logoView!!.setPadding(0, (density * 16).toInt(), 0, 0)
                                logoView!!.setLayoutParams(lp)
                                container!!.measure(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                tabOffset =
                                    rootLayout!!.getMeasuredHeight() - container!!.getMeasuredHeight() - tabContainer!!.getMeasuredHeight()
                                tabOffset = (tabOffset - (density * paddingDp).toInt())
                            }
                            // The tab strip's top margin follows the paddingDp chosen above: 16 dp
                            // or 0 dp. Because paddingDp is static, later instances start from the
                            // lowered value.
                            val lp = tabContainer!!.getLayoutParams() as ViewGroup.MarginLayoutParams
                            lp.topMargin = (paddingDp * density).toInt()
                            tabContainer!!.setLayoutParams(lp)
                        }
                        if (tabOffset > 0) {
                            val lp = view_pager.getLayoutParams()
                            lp.height = tabOffset
                            view_pager.setLayoutParams(lp)
                        }
                        // The listener removes itself after the first successful pass, so the
                        // sizing runs only once per layout.
                        layoutReady = true
                        rootLayout!!.getViewTreeObserver().removeOnPreDrawListener(this)
                        return true
                    }
                    layoutReady = false
                    return true
                }
            }
            this.rootLayout!!.getViewTreeObserver().addOnPreDrawListener(listener)
        }
        super.onResume()
    }

    /**
     * Reads flags needed before any view exists: the list display options, the cdb URI, the crash
     * opt-in and the companion-level Router settings. loadLoginState reads most of them again on
     * every resume.
     */
    private fun loadLoginPrefs() {
        val prefs = this.getSharedPreferences("login", 0)
        romonEnabled = prefs.getBoolean("romon-enable", false)
        listShowComments = prefs.getBoolean("list-showcomments", listShowComments)
        listShowFlags = prefs.getBoolean("list-showflags", listShowFlags)
        listCompact = prefs.getBoolean("list-compact", listCompact)
        listTable = prefs.getBoolean("list-table", listTable)
        cdbUri = prefs.getString("cdb-uri", "")
        crashOptIn = prefs.getInt("crashlytics-opt-in", crashOptIn)
        val settings = this.getSharedPreferences("settings", 0)
        Router.hidePasswords = settings.getBoolean("sm_hide_passwd", true)
        Router.encoding = settings.getString("sm_encoding", "UTF-8")
    }

    private fun loadThemePrefs() {
        val prefs = this.getSharedPreferences("login", 0)
        themeStyle = prefs.getInt("theme", THEME_SYSTEM)
        themeOverride = prefs.getBoolean("theme-override", false)
    }

    /**
     * Takes a snapshot of all six form values so they are saved together.
     */
    private fun saveLoginFields() {
        val keep = this.keepPasswordBox!!.isChecked()
        val address = this.addressField!!.getText().toString()
        val login = this.loginField!!.getText().toString()
        val password = this.passwordField!!.getText().toString()
        val note = this.noteField!!.getText().toString()
        val agent = this.agentField!!.getText().toString()
        this.saveLoginPrefs(keep, address, login, password, note, agent)
    }

    /**
     * The address and login are trimmed but the password is not. An empty password is stored when
     * the database is encrypted or when "keep password" is off, so no password is stored in either
     * case. Theme, note and RoMON flags are written as well, so they persist with the form.
     */
    private fun saveLoginPrefs(
        keepPasswd: Boolean,
        address: String,
        login: String,
        password: String,
        note: String,
        agent: String
    ) {
        var usePassword = password
        if (this.dbcrypted) {
            usePassword = ""
        }
        val prefs = this.getSharedPreferences("login", 0)
        val editor = prefs.edit()
        editor.putString("address", address.trim { it <= ' ' })
        editor.putString("login", login.trim { it <= ' ' })
        editor.putString("password", usePassword)
        editor.putInt("theme", themeStyle)
        editor.putBoolean("shownote", showNote)
        editor.putBoolean("romon-enable", romonEnabled)
        if (!keepPasswd) {
            editor.putString("password", "")
        }
        editor.putBoolean("keep_passwd", keepPasswd)
        editor.putString("note", note)
        editor.putString("agent", agent)
        editor.apply()
        // Tells Android Backup that the preferences changed, so a later backup includes them.
        requestBackup(this)
    }

    /**
     * Channels exist only from Android O, so nothing runs below it. The status and monitor
     * channels have no sound.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = this.getSystemService(NotificationManager::class.java)
            val urgent =
                NotificationChannel("tikapp_urgent", "Important updates", NotificationManager.IMPORTANCE_HIGH)
            nm!!.createNotificationChannel(urgent)
            val status =
                NotificationChannel("tikapp_status", "Connection status", NotificationManager.IMPORTANCE_LOW)
            status.setSound(null, null)
            nm.createNotificationChannel(status)
            val monitor =
                NotificationChannel("tikapp_monitor", "Field monitoring", NotificationManager.IMPORTANCE_MIN)
            monitor.setSound(null, null)
            nm.createNotificationChannel(monitor)
        }
    }

    /**
     * A non-blank agent with RoMON enabled picks the saved device whose display name matches. The
     * target credentials are then taken from that device, and the form values travel as the romon
     * extras.
     */
    private fun connectNorlarix(
        address: String,
        login: String,
        password: String,
        agent: String,
        advanced: Boolean
    ) {
        val norlarix = Intent(this, NorlarixActivity::class.java)
        val b = Bundle()
        if (!agent.isBlank() && romonEnabled && !this.discovering) {
            var found: NeighborInfo? = null
            for (rb in this.managedRouterboards) {
                if (rb.displayName == agent) {
                    found = rb
                    break
                }
            }
            // An unknown agent name stops the connection and shows a toast instead.
            if (found == null) {
                this.runOnUiThread { this.showAgentNotFound() }
                return
            }
            this.discovering = true
            this.loginInfo.addr = found.displayName
            this.loginInfo.user = found.identityText
            this.loginInfo.pass = found.versionText
        }
        // The extras are built before showMessage runs, because showMessage clears the discovering
        // flag and closes the agent connection.
        if (this.discovering) {
            b.putString("address", this.loginInfo.addr.trim { it <= ' ' })
            b.putString("login", this.loginInfo.user.trim { it <= ' ' })
            b.putString("password", this.loginInfo.pass)
            b.putBoolean("advanced", advanced)
            b.putString("romonAddress", address.trim { it <= ' ' })
            b.putString("romonLogin", login.trim { it <= ' ' })
            b.putString("romonPassword", password)
        } else {
            b.putString("address", address.trim { it <= ' ' })
            b.putString("login", login.trim { it <= ' ' })
            b.putString("password", password)
            b.putBoolean("advanced", advanced)
        }
        this.saveLoginFields()
        this.showMessage("")
        this.resetLoginUi()
        norlarix.putExtras(b)
        discoverer!!.stop()
        this.startActivity(norlarix)
        this.loginInfo.addr = ""
        this.loginInfo.user = ""
        this.loginInfo.pass = ""
    }

    /**
     * The gateway lookup queries ConnectivityManager, so it runs on its own thread and posts only
     * the final text change back to the UI.
     */
    private fun startGatewayLookup() {
        Thread { this@MainActivity.lookupGateway() }.start()
    }

    /**
     * Only a wlan interface with an IPv4 default-route gateway is used. If several routes match,
     * each posts a text change and the last one wins.
     */
    private fun lookupGateway() {
        val cm = this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val props = cm.getLinkProperties(cm.getActiveNetwork())
        if (props != null) {
            val interfaceName = props.getInterfaceName()
            if (interfaceName != null && interfaceName.startsWith("wlan")) {
                for (route in props.getRoutes()) {
                    if (route.isDefaultRoute()) {
                        val gw = route.getGateway()
                        if (gw != null && AddressUtils.isIpv4Address(gw.getHostAddress())) {
                            this@MainActivity.runOnUiThread { this@MainActivity.setGatewayAddress(gw) }
                        }
                    }
                }
            }
        }
    }

    private fun setGatewayAddress(gw: InetAddress) {
        this.addressField?.setText(gw.getHostAddress())
    }

    private fun loadLoginState() {
        this.loading = true
        val prefs = this.getSharedPreferences("login", 0)
        if (prefs.getString("address", "192.168.88.1")!!.trim() == "192.168.88.1") {
            defaultAddress = true
        }
        this.addressField!!.setText(
            prefs.getString("address", "192.168.88.1")!!.trim { it <= ' ' })
        this.loginField!!.setText(prefs.getString("login", "admin")!!.trim { it <= ' ' })
        this.passwordField!!.setText(prefs.getString("password", ""))
        this.noteField!!.setText(prefs.getString("note", ""))
        showNote = prefs.getBoolean("shownote", true)
        this.noteField!!.visibility = if (showNote) View.VISIBLE else View.GONE
        romonEnabled = prefs.getBoolean("romon-enable", false)
        listShowComments = prefs.getBoolean("list-showcomments", listShowComments)
        listShowFlags = prefs.getBoolean("list-showflags", listShowFlags)
        listCompact = prefs.getBoolean("list-compact", listCompact)
        listTable = prefs.getBoolean("list-table", listTable)
        cdbUri = prefs.getString("cdb-uri", "")
        crashOptIn = prefs.getInt("crashlytics-opt-in", crashOptIn)
        // May show the opt-in dialog, so it has to run on the UI thread like the rest of this
        // method.
        this.checkCrashOptIn()
        // The agent field is filled only when RoMON is enabled; otherwise it is cleared.
        if (romonEnabled) {
            this.agentField!!.setText(prefs.getString("agent", "") ?: "")
        } else {
            this.agentField!!.setText("")
        }
        // "hiddenmenus" holds numbers separated by semicolons. For "3;7;", 3 and 7 are added to
        // Router.packageList, and parts that are not numeric are skipped.
        val menus = prefs.getString("hiddenmenus", "")
        for (menu in menus!!.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            if (AddressUtils.isNumeric(menu)) {
                val idx = Integer.valueOf(menu)
                Router.packageList.add(idx)
            }
        }
        this.loginDetails.updateRomonVisibility()
        // The "keep password" box is restored only for an unencrypted database.
        if (!this.dbcrypted) {
            this.keepPasswordBox!!.setChecked(prefs.getBoolean("keep_passwd", true))
        }
        val settings = this.getSharedPreferences("settings", 0)
        Router.hidePasswords = settings.getBoolean("sm_hide_passwd", true)
        Router.encoding = settings.getString("sm_encoding", "UTF-8")
        this.loading = false
    }

    /**
     * Valid values run from -1 to 2; anything else, such as 5, is reset to optUnset, which shows
     * the dialog. The pending value -1 is kept only in memory, so later calls in this process skip
     * the dialog, but it appears again after a restart unless a button was pressed.
     */
    private fun checkCrashOptIn() {
        if (-1 > crashOptIn || crashOptIn >= 3) {
            crashOptIn = optUnset
            Log.w("main", "invalid crash opt-in value. Reset to 0")
        }
        when (crashOptIn) {
            optUnset -> {
                crashOptIn = optPending
                val lay = this.getLayoutInflater()
                val dialogView = lay?.inflate(R.layout.dialog_crash_opt_in, null, false)
                val yesButton: Button? = dialogView?.findViewById(R.id.crash_opt_in_yes)
                val noButton: Button? = dialogView?.findViewById(R.id.crash_opt_in_no)
                // The dialog cannot be cancelled, so the user must answer yes or no before going
                // on.
                val dialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create()
                yesButton?.setOnClickListener { v ->
                    onOptInClick(
                        this@MainActivity,
                        dialog,
                        v
                    )
                }
                noButton?.setOnClickListener { v ->
                    onOptOutClick(
                        this@MainActivity,
                        dialog,
                        v
                    )
                }
                dialog.show()
            }

            optInYes -> {
                Log.i("crashlytics", "opted in")
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
            }

            optOutNo -> {
                Log.i("crashlytics", "not opted in")
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
            }
        }
    }

    /**
     * Stores the yes answer, requests a backup and switches crash collection on at once.
     */
    private fun onOptInClick(context: MainActivity, dia: AlertDialog, v: View?) {
        crashOptIn = optInYes
        val editor = context.getSharedPreferences("login", 0).edit()
        editor.putInt("crashlytics-opt-in", crashOptIn)
        editor.apply()
        requestBackup(context)
        Log.i("crashlytics", "opted in")
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        dia.dismiss()
    }

    /**
     * Stores the no answer and requests a backup. Collection is switched off when checkCrashOptIn
     * next runs, during loadLoginState.
     */
    private fun onOptOutClick(context: MainActivity, dia: AlertDialog, v: View?) {
        crashOptIn = optOutNo
        val editor = context.getSharedPreferences("login", 0).edit()
        editor.putInt("crashlytics-opt-in", crashOptIn)
        editor.apply()
        requestBackup(context)
        Log.i("crashlytics", "opted out")
        dia.dismiss()
    }

    private fun onSettingsClick(context: MainActivity, v: View?) {
        context.startActivity(Intent(context, SettingsActivity::class.java))
    }

    /**
     * The connect button always asks for the advanced mode and passes the agent field, so
     * connectNorlarix can route through a saved agent.
     */
    private fun onConnectClick(context: MainActivity, v: View?) {
        val address = context.addressField!!.getText().toString()
        val login = context.loginField!!.getText().toString()
        val password = context.passwordField!!.getText().toString()
        val agent = context.agentField!!.getText().toString()
        context.connectNorlarix(address, login, password, agent, true)
    }

    /**
     * Needs either an open Room database or cdb mode. The form is packed into a NeighborInfo:
     * login into the identity bytes, password into the version bytes, note into the board name,
     * agent into the description. Each is encoded with Router.encoding, and an unknown charset
     * name throws.
     */
    private fun onSaveClick(context: MainActivity, v: View?) {
        if (db == null && !isCdbMode()) {
            Toast.makeText(context, R.string.main_database_not_ready, Toast.LENGTH_SHORT).show()
            return
        }
        val address = context.addressField!!.getText().toString().trim { it <= ' ' }
        val login = context.loginField!!.getText().toString().trim { it <= ' ' }
        val password = context.passwordField!!.getText().toString()
        val rb = NeighborInfo()
        rb.setAddressText(address)
        rb.setIdentityBytes(login.toByteArray(charset(Router.encoding)))
        rb.setVersionBytes(password.toByteArray(charset(Router.encoding)))
        rb.setBoardNameBytes(context.noteField!!.getText().toString().toByteArray(charset(Router.encoding)))
        rb.setDescription(context.agentField!!.getText().toString())
        rb.setPriority(0L)
        if (!context.loading) {
            context.saveLoginFields()
        }
        // The edit dialog opens only once the saved list has an adapter.
        if (context.loginManaged.adapter != null) {
            RouterEditDialog(context, R.style.AppTheme_Dialog, rb).show()
        }
    }

    /**
     * This handler and the three focus handlers below save on both gaining and losing focus, so
     * the prefs match the form whichever way the user moves.
     */
    private fun onAddressFocusChange(context: MainActivity, view: View?, hasFocus: Boolean) {
        context.saveLoginFields()
    }

    private fun onAgentFocusChange(context: MainActivity, view: View?, hasFocus: Boolean) {
        context.saveLoginFields()
    }

    private fun onLoginFocusChange(context: MainActivity, view: View?, hasFocus: Boolean) {
        context.saveLoginFields()
    }

    private fun onPasswordFocusChange(context: MainActivity, view: View?, hasFocus: Boolean) {
        context.saveLoginFields()
    }

    private fun onPasswordCheckChanged(context: MainActivity, view: CompoundButton, isChecked: Boolean) {
        context.saveLoginFields()
    }

    /**
     * Works as a toggle. While an agent connection exists, showMessage("") closes it and resets
     * the form; otherwise the form turns the connecting colour and the connect sequence runs off
     * the UI thread.
     */
    private fun onDiscoverClick(context: MainActivity, v: View?) {
        if (context.connection != null) {
            context.showMessage("")
            return
        }
        val tv = TypedValue()
        context.getTheme().resolveAttribute(R.attr.colorConnecting, tv, true)
        context.loginDetails.view!!.setBackgroundColor(tv.data)
        context.discoverButton?.setEnabled(false)
        context.discoverButton?.setText(R.string.main_romon_connecting)
        Thread { context.runConnect() }.start()
    }

    /**
     * Runs on a worker thread. It connects and logs in to the address in the form. Error code 2
     * from the first login ends the attempt with the router's message; any other failure tries
     * once more with a new connection. Success sends the RoMON request, whose answer goes to
     * onRomonAnswer.
     */
    private fun runConnect() {
        val listener = StatusListener()
        this.connection = RouterConnection.create(
            this.addressField!!.getText().toString(),
            6.toByte(),
            listener
        )
        if (this.connection?.connect(this) != true) {
            this.showMessage(this.getString(R.string.main_could_not_connect_to, this.addressField?.getText().toString()))
            return
        }
        this.runOnUiThread { this.updateConnecting() }
        var res =
            if (this.connection == null) null else this.connection!!.login(
                this.loginField!!.getText().toString(),
                this.passwordField!!.getText().toString(),
                this
            )
        if (res == null || res.isError()) {
            if (res != null && res.getErrorCode() == 2) {
                val m = res.getErrorMessage()
                    ?: this.getString(R.string.main_could_not_connect_to, this.addressField?.getText().toString())
                this.showMessage(m)
                return
            }
            // retry with the other protocol version
            this.connection = RouterConnection.create(
                this.addressField!!.getText().toString(),
                5.toByte(),
                listener
            )
            // The result of the second connect is not checked; the login that follows decides
            // success.
            this.connection?.connect(this)
            res =
                if (this.connection == null) null else this.connection!!.login(
                    this.loginField!!.getText().toString(),
                    this.passwordField!!.getText().toString(),
                    this
                )
        }
        // After login, LAN discovery stops and the discovered list is cleared, so that page shows
        // only neighbours polled through the agent.
        if (res != null && !res.isError()) {
            this.runOnUiThread { this.restoreButtons() }
            val reqRomon = Message(
                true,
                9,
                intArrayOf(127, 2)
            )
            this.connection?.sendRequest(reqRomon) { this@MainActivity.onRomonAnswer(it) }
            this.runOnUiThread { this.showDiscoverDone() }
            this.discoverer?.stop()
            this.discoveredRouterboards.clear()
            this.loginDiscovered.label = "RoMON Neighbors"
            this.runOnUiThread { this.refreshDiscoveredView() }
            return
        }
        this.showMessage(this.getString(R.string.main_could_not_connect_to, this.addressField?.getText().toString()))
    }

    /**
     * While connecting, the agent field shows the connection's address and is locked along with
     * the address field.
     */
    private fun updateConnecting() {
        this.discoverButton?.setEnabled(false)
        this.addressField?.setEnabled(false)
        this.agentField?.setEnabled(false)
        this.agentField?.setText(this.connection?.getAddress())
    }

    private fun showDiscoverDone() {
        this.discoverButton?.setEnabled(true)
        this.addressField?.setEnabled(true)
        this.agentField?.setEnabled(false)
        this.helpButton?.setVisibility(View.GONE)
    }

    private fun restoreButtons() {
        val tv = TypedValue()
        this.getTheme().resolveAttribute(R.attr.colorConnected, tv, true)
        this.loginDetails.view!!.setBackgroundColor(tv.data)
    }

    fun refreshDiscoveredView() {
        this.discoverButton?.setText(R.string.main_romon_stop)
        this.tabStrip?.notifyDataSetChanged()
        this.refreshDiscovered()
    }

    /**
     * Also stops the poller, restores the "Discover" label, re-registers LAN discovery and finally
     * drops the connection reference, so the next click opens a new connection.
     */
    private fun showDiscoverError(reason: String?) {
        // a failure before the discovery started (connect, login, RoMON check) leaves the agent's
        // connection open: it is closed and the reason shown, so the next click discovers again
        if (!this.discovering && this.connection == null) return
        this.discovering = false
        this.discoverySession?.stop()
        this.connection?.close()
        this.loginDiscovered.label = "Discover"
        this.loginDiscovered.setRefreshing(false)
        this.discoverer?.registerNetworkCallback()
        this.runOnUiThread { this.showDiscoverResult(reason) }
        this.connection = null
    }

    /**
     * A blank reason gives no toast. The form container is made visible again, since the layout
     * listener may have hidden it.
     */
    private fun showDiscoverResult(reason: String?) {
        if (reason != null && !reason.isBlank()) {
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show()
        }
        this.discoverButton?.setText(R.string.main_romon_discover)
        this.container?.setVisibility(View.VISIBLE)
        this.tabStrip?.notifyDataSetChanged()
        this.refreshDiscovered()
    }

    /**
     * Each of these helpers only shows a toast, and the cdb loaders call them through
     * runOnUiThread.
     */
    private fun showInvalidFileToast() {
        Toast.makeText(this, R.string.cdb_invalid_file, Toast.LENGTH_SHORT).show()
    }

    private fun showCdbReadError() {
        Toast.makeText(this, "Failed to read cdb file (1)", Toast.LENGTH_SHORT).show()
    }

    private fun showAgentNotFound() {
        Toast.makeText(this, R.string.romon_agent_not_found, Toast.LENGTH_SHORT).show()
    }

    private fun showCdbInvalidToast() {
        Toast.makeText(this, R.string.cdb_decrypt_invalid, Toast.LENGTH_SHORT).show()
    }

    private fun showVersionUnsupported() {
        Toast.makeText(this, R.string.cdb_unsupported_version, Toast.LENGTH_SHORT).show()
    }

    private fun showNoAccessToast() {
        Toast.makeText(this, R.string.cdb_no_access, Toast.LENGTH_SHORT).show()
    }

    /**
     * The bad-password text appears only when the database is already marked as encrypted;
     * otherwise the status is cleared.
     */
    private fun showDecryptFailed() {
        this.loginManaged.showDbStatus(if (this.dbcrypted) this.getString(R.string.login_bad_password) else "")
    }

    /**
     * Also marks the database as encrypted and forgets the passphrase, so the next
     * loadRouterboards needs a new one. The text is chosen before the flag changes, so on a first
     * failure the status is empty.
     */
    private fun markDecryptFailed() {
        this.loginManaged.showDbStatus(if (this.dbcrypted) this.getString(R.string.login_bad_password) else "")
        this.dbcrypted = true
        cdbPassphrase = null
    }

    /**
     * Puts the form back in its idle state: default background, a discover button that can be
     * pressed, and editable address and agent fields.
     */
    private fun resetLoginUi() {
        val tv = TypedValue()
        this.getTheme().resolveAttribute(R.attr.colorLoginBackground, tv, true)
        this.loginDetails.view!!.setBackgroundColor(tv.data)
        this.discoverButton?.setText(R.string.main_romon_discover)
        this.discoverButton?.setEnabled(true)
        this.addressField?.setEnabled(true)
        this.agentField?.setEnabled(true)
        this.helpButton?.setVisibility(View.VISIBLE)
    }

    /**
     * Does nothing unless a Room database is already open, so in cdb mode it has no effect.
     */
    private fun reopenDatabaseAsync() {
        val database = db
        if (database != null && database.isOpen) {
            this.reloadGroups()
            this.loadRouterboards()
            this.runOnUiThread { this@MainActivity.refreshAfterOpen() }
        }
    }

    private fun refreshAfterOpen() {
        this.hideKeyboard()
        this.loginManaged.updateVisibility()
    }

    private fun refreshAfterEncryptedOpen() {
        this.hideKeyboard()
        this.loginManaged.updateVisibility()
    }

    /**
     * Opens the database only when the native libraries loaded, no database is open yet and the
     * caller allows it. Otherwise it reloads from what already exists. Both paths run on a new
     * thread and this method returns at once.
     */
    fun initDatabase(passphrase: ByteArray, letTrySqlcipher: Boolean, reloadData: Boolean, showError: Boolean) {
        if (!invalidApk && db == null && letTrySqlcipher) {
            Thread { this@MainActivity.openDatabase(passphrase, reloadData, showError) }.start()
            return
        }
        Thread { this@MainActivity.reconnectDatabase() }.start()
    }

    /**
     * An empty passphrase selects AppDatabase.DEFAULT_PASSWORD. In cdb mode Room is skipped and
     * only the reload at the end runs.
     */
    private fun openDatabase(passphrase: ByteArray, reloadData: Boolean, showError: Boolean) {
        val factory = if (passphrase.isEmpty()) SupportOpenHelperFactory(
            AppDatabase.DEFAULT_PASSWORD
        ) else SupportOpenHelperFactory(passphrase)
        if (!isCdbMode()) {
            try {
                db =
                    Room.databaseBuilder(this.getApplicationContext(), AppDatabase::class.java, "mtrboards")
                        .fallbackToDestructiveMigration().openHelperFactory(factory)
                        .addMigrations(AppDatabase.MIGRATION_2_3).addMigrations(AppDatabase.MIGRATION_3_4)
                        .build()
                // Room builds lazily, so reading the database here forces the open, and a wrong
                // key fails inside this try rather than later.
                db!!.openHelper.readableDatabase
                if (reloadData) {
                    this.reloadGroups()
                    this.loadRouterboards()
                    this.runOnUiThread { this@MainActivity.refreshAfterEncryptedOpen() }
                }
                // On success the schema version 4 is saved to the "mtmp" preferences.
                this.dbVersion = 4
                val editor = this.getSharedPreferences("mtmp", 0).edit()
                editor.putInt("ver", this.dbVersion)
                editor.apply()
            } catch (ignored: SQLiteDatabaseCorruptException) {
                ignored.printStackTrace()
                val editor = this.getSharedPreferences("mtmp", 0).edit()
                editor.putBoolean("encrypted", true)
                editor.apply()
                editor.commit()
                db = null
                this.dbcrypted = true
                if (showError) {
                    this.runOnUiThread { this.showDecryptFailed() }
                }
                return
            } catch (ignored: SQLiteException) {
                ignored.printStackTrace()
                val editor = this.getSharedPreferences("mtmp", 0).edit()
                editor.putBoolean("encrypted", true)
                editor.apply()
                editor.commit()
                db = null
                this.dbcrypted = true
                if (showError) {
                    this.runOnUiThread { this.showDecryptFailed() }
                }
                return
            }
        }
        this.reconnectDatabase()
    }

    /**
     * Reloads groups and devices when there is any source, swallows SQLite errors and always
     * refreshes the saved list on the UI thread.
     */
    private fun reconnectDatabase() {
        if (db != null || isCdbMode()) {
            try {
                this.reloadGroups()
                this.loadRouterboards()
            } catch (ignored: SQLiteException) {
            }
        }
        this.runOnUiThread { this.loginManaged.updateVisibility() }
    }

    // the start, onResume and the dialogs load on threads of their own, which must not interleave
    @Synchronized
    fun reloadGroups() {
        // The list is cleared first, so each call replaces the groups. In cdb mode there is one
        // group per distinct GROUP_ID, titled from the first record that carries it: records with
        // ids 5, 5 and 7 give groups 5 and 7, and records with -1 are skipped. In Room mode the
        // groups come from the DAO, ordered by sortByParent.
        this.routerboardGroups.clear()
        val uri = cdbUri
        if (uri != null && uri.length > 0) {
            for (a in this.allSentences) {
                val groupID = a.getIntOrDefault(AttributeKeys.GROUP_ID, -1)
                val groupIDLong = groupID.toLong()
                val grpname = a.getString(AttributeKeys.GROUP_TITLE, "")
                if (groupID != -1) {
                    var groupGroup: RowGroup? = null
                    for (g in this.routerboardGroups) {
                        if (g.groupId == groupIDLong) {
                            groupGroup = g
                            break
                        }
                    }
                    if (groupGroup == null) {
                        groupGroup = RowGroup()
                        groupGroup.groupId = groupIDLong
                        groupGroup.title = grpname
                        this.routerboardGroups.add(groupGroup)
                    }
                }
            }
        } else if (db != null) {
            this.routerboardGroups.addAll(
                RowGroup.sortByParent(
                    db!!.routerboardGroupDao.all
                )
            )
        }
    }

    /**
     * Reads the cdb file's 4-byte header and branches: a plain file, an encrypted file, an
     * unsupported version, or anything else, which is invalid. Each failure shows a toast and
     * logs. Any exception, including a lost URI permission, ends up as the no-access toast.
     * Without a cdb URI, the managed list is replaced from Room and fed to the form's suggestions.
     */
    @Synchronized
    fun loadRouterboards(passphrase: String? = null) {
        val cdb = cdbUri
        if (cdb != null && cdb.length > 0) {
            val uri = Uri.parse(cdbUri)
            try {
                val ins = this.getContentResolver().openInputStream(uri)
                if (ins != null) ins.use {
                    val magic = ByteArray(4)
                    // readUpTo is used because a single read may return fewer bytes than asked
                    // for.
                    if (readUpTo(ins, magic) < 4) {
                        this@MainActivity.runOnUiThread { this@MainActivity.showInvalidFileToast() }
                        Log.e("cdb", "failed to read cdb file (too short)")
                        return
                    }
                    // A plain file sets an empty passphrase, so later saves stay unencrypted.
                    if (Arrays.equals(magic, plainMagic)) {
                        cdbPassphrase = ByteArray(0)
                        this.readCdbStream(ByteArrayInputStream(ins.readBytes()))
                        return
                    }
                    if (Arrays.equals(magic, encryptedMagic)) {
                        // With no passphrase given and none stored, the file is only marked as
                        // encrypted, so the UI can ask for one. A stored passphrase takes
                        // precedence over the argument.
                        if (passphrase == null && cdbPassphrase == null) {
                            this.dbcrypted = true
                            cdbPassphrase = null
                            return
                        }
                        if (cdbPassphrase == null) {
                            cdbPassphrase = passphrase?.toByteArray(Charsets.UTF_8)
                        }
                        // The 32 bytes after the header form eight 4-byte seeds. Hashing them one
                        // by one and then the passphrase gives the same SHA-1 as saveCdb's hash of
                        // the joined seeds followed by the passphrase, because the digest is
                        // streamed.
                        val vEnc = Vector<ByteArray>()
                        val seeds = ByteArray(32)
                        if (readUpTo(ins, seeds) < 32) {
                            this@MainActivity.runOnUiThread { this@MainActivity.showCdbInvalidToast() }
                            Log.e("cdb", "Failed to decrypt cdb file. File is invalid (0)")
                            return
                        }
                        for (i in 0 until 8) {
                            val seed = seeds.copyOfRange(i * 4, i * 4 + 4)
                            vEnc.addElement(seed)
                        }
                        val sha1 = MessageDigest.getInstance("SHA-1")
                        for (v in vEnc) {
                            sha1.update(v)
                        }
                        sha1.update(cdbPassphrase)
                        val decEncKeySrc = sha1.digest()
                        val encrypted = ins.readBytes()
                        val decrypted = JNILib.rc4encrypt(decEncKeySrc, decEncKeySrc.size, encrypted, encrypted.size)
                        val tmpStream = ByteArrayInputStream(decrypted)
                        tmpStream.read(magic)
                        // The decrypted data must begin with the plain header; anything else is
                        // treated as a wrong passphrase.
                        if (Arrays.equals(magic, plainMagic)) {
                            this@MainActivity.readCdbStream(tmpStream)
                            this@MainActivity.runOnUiThread { this@MainActivity.loginManaged.updateVisibility() }
                            return
                        }
                        this@MainActivity.runOnUiThread { this@MainActivity.markDecryptFailed() }
                        Log.e("cdb", "Failed to decrypt cdb file. " + getString(R.string.login_bad_password))
                        return
                    }
                    if (Arrays.equals(magic, unsupportedMagic)) {
                        this@MainActivity.runOnUiThread { this@MainActivity.showVersionUnsupported() }
                        Log.e("cdb", "Unsupported database file version.")
                        return
                    }
                    this@MainActivity.runOnUiThread { this@MainActivity.showInvalidFileToast() }
                    Log.e("cdb", "Failed to read cdb file (invalid file)")
                    return
                }
            } catch (ignored: Exception) {
                ignored.printStackTrace()
                this@MainActivity.runOnUiThread { this@MainActivity.showNoAccessToast() }
                Log.e("cdb", "Failed to load cdb file. No access")
                return
            }
        } else if (db != null) {
            // Room mode replaces the managed list wholesale, so repeated loads do not duplicate
            // entries.
            this.managedRouterboards.clear()
            this.managedRouterboards.addAll(db!!.routerboardDao.all)
            this.loginDetails.updateSuggestions(this.managedRouterboards)
        }
    }

    /**
     * Returns the number of bytes read, which is less than the buffer size only if the stream
     * ended. A 3-byte file read into a 4-byte buffer returns 3.
     */
    private fun readUpTo(ins: InputStream, buf: ByteArray): Int {
        var n = 0
        while (n < buf.size) {
            val r = ins.read(buf, n, buf.size - n)
            if (r < 0) break
            n += r
        }
        return n
    }

    /**
     * Both lists are cleared and then filled with one entry per record. Reading stops when fewer
     * than 4 bytes remain or when a length falls outside 0..65535; records read before that point
     * are kept. Afterwards reloadGroups rebuilds the groups. Since the caller already holds this
     * object's monitor and monitors are re-entrant, that nested call does not block.
     */
    @Throws(IOException::class)
    private fun readCdbStream(stream: InputStream) {
        this.managedRouterboards.clear()
        this.allSentences.clear()
        val headerBytes = ByteArray(4)
        while (stream.available() >= 4) {
            stream.read(headerBytes, 0, 4)
            // little-endian record length
            val plainAvail =
                (headerBytes[0].toInt() and 0xff) or ((headerBytes[1].toInt() shl 8) and 0xff00) or ((headerBytes[2].toInt() shl 16) and 0xff0000) or (headerBytes[3].toInt() shl 24)
            // Header bytes 16, 1, 0, 0 give a length of 16 + 256 = 272.
            if (plainAvail < 0 || plainAvail > 65535) {
                this@MainActivity.runOnUiThread { this@MainActivity.showCdbReadError() }
                Log.e("cdb", "failed to read cdb file (invalid msg len: $plainAvail)")
                break
            }
            val msgBytes = ByteArray(plainAvail)
            stream.read(msgBytes, 0, plainAvail)
            val msg = Message(msgBytes)
            this.allSentences.add(msg)
            this.managedRouterboards.addElement(
                NeighborInfo(msg)
            )
        }
        stream.close()
        this.reloadGroups()
    }

    /**
     * Writes only after a load has set cdbPassphrase. The file is opened in "wt" mode, so it is
     * truncated. With a non-empty passphrase, the layout is: encrypted header, eight fresh random
     * 4-byte seeds, then the encrypted payload. With an empty passphrase, the plain header is
     * followed directly by the records.
     */
    fun saveCdb() {
        Log.i("cdb", "exec save")
        if (cdbPassphrase != null) {
            val uri = Uri.parse(cdbUri)
            if (uri != null) {
                val out = this.getContentResolver().openOutputStream(uri, "wt") ?: return
                try {
                val passphrase = cdbPassphrase
                if (passphrase != null && passphrase.isNotEmpty()) {
                    out.write(encryptedMagic)
                    val vEnc = Vector<ByteArray>()
                    var noncebb = ByteArray(0)
                    val seedSource = SecureRandom()
                    for (i in 0 until 8) {
                        val seed = ByteArray(4)
                        seedSource.nextBytes(seed)
                        vEnc.addElement(seed)
                    }
                    val sha1 = MessageDigest.getInstance("SHA-1")
                    for (v in vEnc) {
                        out.write(v)
                        noncebb = AddressUtils.concat(noncebb, v)
                    }
                    sha1.update(noncebb)
                    sha1.update(cdbPassphrase)
                    val encKeySrc = sha1.digest()
                    // The payload starts with the plain header, which is what loadRouterboards
                    // checks after decrypting. Each record is its size in 4 bytes followed by its
                    // bytes.
                    var data = plainMagic
                    for (n in this.managedRouterboards.elements()) {
                        // A device's group is the first group whose title equals the device's
                        // module name, or null if none does.
                        val group = this.routerboardGroups.firstOrNull { it.title == n.getModuleName() }
                        val record = n.toBundle(group).toBytes(true, false)
                        data = AddressUtils.concat(data, AddressUtils.concat(AddressUtils.intToBytes(record.size, 4), record))
                    }
                    out.write(JNILib.rc4encrypt(encKeySrc, encKeySrc.size, data, data.size))
                } else {
                    out.write(plainMagic)
                    for (n in this.managedRouterboards.elements()) {
                        val group = this.routerboardGroups.firstOrNull { it.title == n.getModuleName() }
                        val s = n.toBundle(group).toBytes(true, false)
                        out.write(AddressUtils.intToBytes(s.size, 4))
                        out.write(s)
                    }
                }
                } finally {
                    // The stream is closed in finally, so it is released even when a write throws.
                    out.close()
                }
            }
        }
    }

    /**
     * Stale entries are gathered first and removed afterwards, because removing from the Vector
     * while iterating it would throw ConcurrentModificationException.
     */
    fun removeStaleDiscovered() {
        val stale = ArrayList<NeighborInfo>()
        val thenMs = System.currentTimeMillis()
        for (n in this.discoveredRouterboards) {
            if (n.isStale(thenMs)) stale.add(n)
        }
        this.discoveredRouterboards.removeAll(stale)
        this.refreshDiscovered()
    }

    /**
     * These getters return the activity's own live Vectors, so callers see, and can change, the
     * lists that the loaders fill.
     */
    fun getAppDatabase(): AppDatabase? {
        return db
    }

    fun getDiscoveredRouterboards(): Vector<NeighborInfo> {
        return this.discoveredRouterboards
    }

    fun getRouterboardGroups(): Vector<RowGroup> {
        return this.routerboardGroups
    }

    fun getManagedRouterboards(): Vector<NeighborInfo> {
        return this.managedRouterboards
    }

    fun sortRouterboards() {
        Collections.sort(this.discoveredRouterboards, NeighborInfo.AddressComparator())
    }

    fun refreshDiscovered() {
        this.runOnUiThread { this.loginDiscovered.updateVisibility() }
    }

    fun refreshManaged() {
        this.runOnUiThread { this.loginManaged.updateVisibility() }
    }

    /**
     * Works as a debounce. Each call refreshes the saved list at once, cancels any queued save and
     * queues a new one 10 seconds later, so three edits in 10 seconds give one write 10 seconds
     * after the last edit.
     */
    fun scheduleSave() {
        this.runOnUiThread { this.loginManaged.updateVisibility() }
        this.timerTask?.cancel()
        val task = object : TimerTask() {
            override fun run() {
                try {
                    this@MainActivity.saveCdb()
                } catch (ex: IOException) {
                    Log.e("cdb", "Failed to save cdb file: " + ex.getLocalizedMessage())
                }
                this@MainActivity.timerTask = null
            }
        }
        this.timerTask = task
        this.timer.schedule(task, 10000L)
    }

    /**
     * Handles the reply to the follow-up RoMON query. An error means RoMON is not supported, a
     * false ENABLED flag means it is off, and only an enabled reply starts discovery.
     */
    private fun onRomonReply(reply: Message) {
        if (reply.isError()) {
            this.showMessage(this.getString(R.string.romon_not_supported))
            return
        }
        if (!reply.getBoolean(RomonKeys.ENABLED, false)) {
            this.showMessage(this.getString(R.string.romon_not_enabled))
            return
        }
        this.startDiscovery()
    }

    /**
     * A successful answer starts discovery right away. One specific error code sends a second
     * query whose reply goes to onRomonReply; every other error reports RoMON as unsupported,
     * which also tears the connection down.
     */
    private fun onRomonAnswer(a: Message) {
        if (a.isError()) {
            when (a.getErrorCode()) {
                16646150 -> {
                    this.showMessage(this.getString(R.string.romon_not_supported))
                    return
                }
                16646153 -> {
                    val req = Message(
                        true,
                        16646157,
                        intArrayOf(127, 2)
                    )
                    this.connection?.sendRequest(req) { this@MainActivity.onRomonReply(it) }
                    return
                }

                else -> {
                    this.showMessage(this.getString(R.string.romon_not_supported))
                    return
                }
            }
        }
        this.startDiscovery()
    }

    /**
     * Copies the form values into loginInfo, then polls the agent's neighbour list once a second
     * through ObjectListPoller.
     */
    private fun startDiscovery() {
        this.discovering = true
        this.loginInfo.addr = this.addressField!!.getText().toString()
        this.loginInfo.user = this.loginField!!.getText().toString()
        this.loginInfo.pass = this.passwordField!!.getText().toString()
        if (this.connection == null) {
            this.showMessage("")
            return
        }
        this.loginDiscovered.setRefreshing(true)
        val discoverReq = Request().setPath(127, 4).setType(Command.Type.QUERY)
            .setInterval(1000).setCommand(16646159)
        this.discoverySession = ObjectListPoller(this.connection!!, discoverReq)
        this.discoverySession!!.setListener(object : ObjectListPoller.Listener {
            // Each update walks the full object list and merges by address bytes. A neighbour
            // whose bytes match an entry replaces it at the same index, and an unknown one is
            // appended. Removals are ignored here, so entries leave only through
            // removeStaleDiscovered.
            override fun onUpdate(stdObjs: LinkedList<Message>, newStdObjs: Array<Message>) {
                for (t in stdObjs) {
                    val lvlAddress = t.getByteArrayOrDefault(RomonKeys.ADDRESS, ByteArray(0))
                    val identity = t.getString(RomonKeys.IDENTITY, "")
                    val n = NeighborInfo("", lvlAddress, identity)
                    n.setDescription(t.getString(RomonKeys.DESCRIPTION, ""))
                    var found = -1
                    var i = 0
                    for (nc in this@MainActivity.getDiscoveredRouterboards()) {
                        if (Arrays.equals(nc.getMacBytes(), lvlAddress)) {
                            found = i
                            break
                        }
                        i++
                    }
                    if (found != -1) {
                        this@MainActivity.getDiscoveredRouterboards().setElementAt(n, found)
                    } else {
                        this@MainActivity.getDiscoveredRouterboards().add(n)
                    }
                }
                this@MainActivity.refreshDiscovered()
            }

            // A poll error goes through showMessage, which ends discovery and closes the
            // connection.
            override fun onError(reason: String) {
                Log.d("romon", "discovery failed: $reason")
                this@MainActivity.showMessage(reason)
            }

            override fun onProgress(progress: Int) {
            }

            override fun onRemoved(stdObjs: LinkedList<Message>) {
            }
        })
        this.discoverySession?.start(ArrayList())
    }

    /**
     * Sends one probe for LAN discovery; an IOException is only logged.
     */
    fun discover() {
        try {
            this.discoverer?.sendProbe()
        } catch (ex: IOException) {
            Log.e("Discover", "Failed to discover: " + ex.getLocalizedMessage())
        }
    }

    /**
     * The single teardown path for discovery. It runs showDiscoverError on the calling thread and
     * resets the form on the UI thread. An empty reason is used to stop without a toast.
     */
    private fun showMessage(reason: String) {
        this.showDiscoverError(reason)
        this.runOnUiThread { this.resetLoginUi() }
    }

    /**
     * Values are activated only when the fetch succeeded, but they are read either way, so a
     * failed fetch leaves the last activated or default values in the Router fields.
     */
    private fun onRemoteConfigFetched(task: Task<Void>) {
        if (task.isSuccessful()) {
            this.mFirebaseRemoteConfig!!.activateFetched()
        }
        val latestRelease = this.mFirebaseRemoteConfig!!.getString("minimum_recommended_version")
        val latestBugfix = this.mFirebaseRemoteConfig!!.getString("minimum_recommended_bugfix_version")
        val latestUrl = this.mFirebaseRemoteConfig!!.getString("minimum_recommended_url")
        val notify = this.mFirebaseRemoteConfig!!.getString("minimum_recommended_message")
        Router.fixedVersion = FirmwareVersion(latestRelease)
        Router.previousFixedVersion = FirmwareVersion(latestBugfix)
        Router.blogUrl = latestUrl
        Router.upgradeWarning = notify
    }

    /**
     * fetch takes a cache expiry in seconds, so values are fetched again after 3000 seconds. The
     * listener is bound to this activity, so it is removed when the activity stops.
     */
    private fun fetchRemoteConfig() {
        this.mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        this.mFirebaseRemoteConfig!!.fetch(3000L).addOnCompleteListener(
            this@MainActivity
        ) { task -> this@MainActivity.onRemoteConfigFetched(task) }
    }

    /**
     * When nothing has focus, the window token of a new, unattached View is used.
     */
    fun hideKeyboard() {
        val imm = this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val view: View? = this.getCurrentFocus()
        imm.hideSoftInputFromWindow((view ?: View(this)).getWindowToken(), 0)
    }

    /**
     * Runs on its own thread. After one second, an empty saved list triggers initDatabase again.
     * If the first attempt opened the database, that call only reloads from it.
     */
    private fun runRefreshManaged() {
        Thread.sleep(1000L)
        if (this.managedRouterboards.isEmpty()) {
            this.initDatabase(
                this.loginManaged.password
                    .toString().toByteArray(Charsets.UTF_8), true, false, false
            )
        }
    }

    /**
     * Temporary address and credentials of the target while discovery or an agent connection is
     * under way.
     */
    data class LoginInfo(var user: String = "", var pass: String = "", var addr: String = "")

    /**
     * These are process-wide values. Other screens read them, and they survive activity
     * recreation.
     */
    companion object {
        val THEME_SYSTEM = 0
        private val optUnset = 0
        var supportEmail = "support@vendor.example"
            private set
        private val defaultMasterPassword = "<master-password>"
        var listShowComments = true
        var listShowFlags = true
        var listCompact = false
        var listTable = false
        var cdbUri: String? = ""
        /**
         * Null means the passphrase is unknown and must be asked for, empty means the cdb file is
         * plain, and any other value encrypts the next save.
         */
        var cdbPassphrase: ByteArray? = null
        /**
         * Consumed and cleared by onResume, which uses it to queue a cdb save.
         */
        var pendingReconnect = false
        var themeChanged = false
        val THEME_LIGHT = 1
        val THEME_DARK = 2
        /**
         * The crash opt-in states are -1 pending, 0 unset, 1 yes and 2 no; checkCrashOptIn accepts
         * only -1 to 2.
         */
        private val optPending = -1
        val optInYes = 1
        val optOutNo = 2
        var crashOptIn = optUnset
        private var tabMaxHeight = 128
        var paddingDp = 48
        var versionLabel = ""
            private set
        /**
         * The open Room database, shared with other screens. It stays null in cdb mode or after a
         * failed open.
         */
        var db: AppDatabase? = null
        var listConfigDatabase: ListConfigDatabase? = null
            private set
        var density = 1.0f
            private set
        var themeStyle = THEME_SYSTEM
        var showNote = false
        var romonEnabled = false
        private var defaultAddress = false
        var themeOverride = false
        private var invalidApk = false
        /**
         * loadRouterboards compares each of these three 4-byte headers with the start of a cdb
         * file, and saveCdb writes the plain or encrypted one.
         */
        private val unsupportedMagic = byteArrayOf(15, 16, -64, -66)
        private val plainMagic = byteArrayOf(13, -16, 29, -64)
        private val encryptedMagic = byteArrayOf(13, -16, 17, 64)

        /**
         * Asks Android Backup to include changed preferences in the next backup pass.
         */
        fun requestBackup(activity: Activity) {
            BackupManager(activity).dataChanged()
        }

        fun isCrashOptedIn(): Boolean {
            return crashOptIn == optInYes
        }

        /**
         * The system night mode selects the dark theme only when its flag is YES and themeOverride
         * is off. Otherwise themeStyle picks the style: 0 gives AppTheme, 1 gives Light, 2 gives
         * Dark, and any other value gives AppTheme.
         */
        fun getThemeResource(configuration: Configuration): Int {
            val nightModeFlags = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (nightModeFlags != Configuration.UI_MODE_NIGHT_NO &&
                nightModeFlags == Configuration.UI_MODE_NIGHT_YES && !themeOverride
            ) {
                return R.style.AppTheme_Dark
            }
            val theme = themeStyle
            if (theme == THEME_SYSTEM) {
                return R.style.AppTheme
            }
            if (theme == THEME_LIGHT) {
                return R.style.AppTheme_Light
            }
            if (theme == THEME_DARK) {
                return R.style.AppTheme_Dark
            }
            return R.style.AppTheme
        }

        /**
         * Creates the instance the first time a context is given. With a null context it returns
         * whatever is cached, which may still be null.
         */
        fun getListConfigDatabase(context: Context?): ListConfigDatabase? {
            if (listConfigDatabase == null && context != null) {
                listConfigDatabase = ListConfigDatabase.getInstance(context)
            }
            return listConfigDatabase
        }

        /**
         * cdb mode means a non-empty cdbUri; a null or empty URI selects the Room database.
         */
        fun isCdbMode(): Boolean {
            val uri = cdbUri
            return uri != null && uri.length > 0
        }

        fun hasCdbPassphrase(): Boolean {
            return cdbPassphrase != null
        }
    }
}
