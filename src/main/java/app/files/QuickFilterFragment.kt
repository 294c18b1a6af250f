/*
 * Shows one configured filter group as a screen: a pager of form tabs, and a list that
 * WirelessListAdapter loads from the tabs' session output, plus a collapsible pager, a two-column
 * summary of status values and saved display options. onCreate takes the host activity and its
 * connection. onCreateView then builds the views once, creates a ConfigSession from filter,
 * applies any listeners of the field passed to setOrigin, and calls setupContent to resolve values
 * and feed the pager adapter. The primary button collects the session output and starts or stops a
 * load, while showListState and resetActionBar switch the toolbar and buttons between running and
 * idle. The popup's order-by and options dialogs write sort and display state straight into the
 * adapter, and options are saved to the list-config database off the UI thread.
 */
package app.files

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garlevan.android.tikapp.activities.MainActivity
import com.garlevan.android.tikapp.activities.NorlarixActivity
import com.garlevan.android.tikapp.views.LinearLayoutManagerWrapper
import com.garlevan.android.tikapp.views.fields.ToggleView

import app.interfaces.FieldPagerAdapter
import app.interfaces.WirelessListAdapter
import app.fragment.NorlarixFragment
import app.columns.ColumnConfig
import app.columns.ColumnViewHolder
import app.menu.message.Message
import app.menu.ConfigGroup
import app.menu.FormField
import app.menu.ValueSet
import app.config.ConfigParser
import app.resources.AttrIds
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ResourceIdGroup
import app.resources.ResourceIds
import app.resources.ViewIds
import R.ConfigSession
import R.DisplayItem
import R.ListValue
import app.sort.FieldComparator
import app.ui.tabs.SlidingTabLayout as SlidingTabStrip

class QuickFilterFragment : NorlarixFragment() {

    /**
     * Created in onCreateView; holds the rows, the loading state, the sort field and direction,
     * and the display flags that both dialogs change directly.
     */
    private var adapter: WirelessListAdapter? = null
    /**
     * Built from filter and its sort in onCreateView; the pager, the primary button and the origin
     * listeners all read it, so it must exist before setupContent runs.
     */
    private var request: ConfigSession? = null
    /**
     * Must be assigned before onCreate and onCreateView, which read its name, statuses, tabs and
     * items; the default is an empty group.
     */
    var filter: ConfigGroup = ConfigGroup()
    private var menu: Menu? = null
    /**
     * The code treats true as "pager showing": toggleCollapse hides the pager when this is true,
     * shows it when false, and then flips it.
     */
    private var collapsed = true
    private var summaryLayout: LinearLayout? = null
    private var origin: FormField? = null
    private var requestItem: DisplayItem? = null

    /**
     * Must be called before onCreateView. The origin's listeners are applied to item and the new
     * session only if both were set by then.
     */
    fun setOrigin(origin: FormField, item: DisplayItem) {
        this.origin = origin
        this.requestItem = item
    }

    private var fabPrimary: FloatingActionButton? = null
    private var fabSecondary: FloatingActionButton? = null

    private var tabStrip: SlidingTabStrip? = null
    private var viewPager: ViewPager? = null
    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var pagerAdapter: FieldPagerAdapter? = null

    // Status bar fields shown in the two-column summary
    private var statusFields: MutableList<FieldRow> = ArrayList()
    private var leftColumn: LinearLayout? = null
    private var rightColumn: LinearLayout? = null

    // Opens the order-by / options / copy popup
    private var optionsButton: ImageButton? = null
    /**
     * Loaded or created from the list-config database for filter. It is null when no database is
     * returned, and then the options dialog offers no highlight fields and saves nothing.
     */
    var config: ColumnConfig? = null
        private set

    /**
     * lateinit, so refreshView throws if it runs before onCreateView assigns this.
     */
    lateinit var tableHeaderLayout: LinearLayout
    private var statusView: ColumnViewHolder? = null

    /**
     * When onAttached runs during a load, the loader is stopped so an earlier load does not keep
     * feeding the list.
     */
    override fun onAttached() {
        if (adapter?.isLoading == true) {
            adapter?.loader?.stop()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // breadcrumb
        if (MainActivity.isCrashOptedIn()) FirebaseCrashlytics.getInstance().setCustomKey("last_UI_fragment", "GQF")
        // The inflated tree is kept in rootView. A later call returns the same tree and skips all
        // setup below, so listeners, summary rows and the tab strip are not added twice.
        if (rootView != null) return rootView
        rootView = inflater.inflate(LayoutIds.quickFilterFragment, container, false)!!

        fabPrimary = rootView!!.findViewById(ViewIds.fabPrimary)
        fabPrimary!!.setImageResource(DrawableIds.fabIdle)
        fabSecondary = rootView!!.findViewById(ViewIds.fabSecondary)
        fabSecondary!!.show()
        summaryLayout = rootView!!.findViewById(ViewIds.summaryLayout) // summary wrapper (contains two columns)
        leftColumn = rootView!!.findViewById(ViewIds.summaryLeftColumn)
        rightColumn = rootView!!.findViewById(ViewIds.summaryRightColumn)
        optionsButton = rootView!!.findViewById(ViewIds.optionsButton)
        tableHeaderLayout = rootView!!.findViewById(ViewIds.tableHeaderLayout)
        recyclerView = rootView!!.findViewById(ViewIds.recyclerView)
        layoutManager = LinearLayoutManagerWrapper(activity)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.visibility = View.VISIBLE

        adapter = WirelessListAdapter(this)
        recyclerView!!.adapter = adapter
        // Restore the saved list options
        config = (MainActivity.getListConfigDatabase(norlarixActivity))?.getOrCreateConfig(filter)
        // A null config leaves all three flags off. The pairing is flags to isShowDetails, compact
        // to isDetailed and table to isTableMode, and the options dialog uses the same pairing.
        adapter?.isShowDetails = config?.isFlags ?: false
        adapter?.isDetailed = config?.isCompact ?: false
        adapter?.isTableMode = config?.isTable ?: false

        // Table header row
        statusView = ColumnViewHolder.inflate2(requireContext())
        // The header holder must be in place before refreshView, which binds its cells when table
        // mode is on.
        tableHeaderLayout.addView(statusView?.itemView)
        refreshView()

        // The popup is rebuilt on every click. Its copy action puts the adapter's table text on
        // the clipboard, labelled with the filter's name.
        optionsButton?.setOnClickListener {
            val popup = PopupMenu(this.context, optionsButton)
            val menu = popup.menu
            val ob = menu.add(ResourceIds.orderBy)
            val opt = menu.add(ResourceIds.options)
            val copyOpt = menu.add("Copy results")
            ob.setOnMenuItemClickListener { _: MenuItem? ->
                showOrderByDialog(inflater)
                true
            }
            opt.setOnMenuItemClickListener { _: MenuItem? ->
                showOptionsDialog()
                true
            }
            copyOpt.setOnMenuItemClickListener { _: MenuItem? ->
                val txt = adapter?.buildTableText()
                val cm = this.context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val clip = ClipData.newPlainText(filter.displayName, txt)
                cm?.setPrimaryClip(clip)
                Toast.makeText(this.context, "Value copied to clipboard", Toast.LENGTH_SHORT).show()
                true
            }
            popup.show()
        }
        // The session is created before the status rows, the origin listeners and setupContent,
        // because all of them use it.
        request = ConfigSession.createWithValues(filter, filter.sort)
        request!!.updateConditions()

        // collect status fields and populate two-column summary
        for (status in filter.getStatuses()) {
            // Only children of STATUS_BAR statuses become summary rows. Their text stays empty
            // until onValueChanged binds a message.
            if (status.type2 == ConfigParser.FieldType.STATUS_BAR) {
                for (act in status.children) {
                    val row = FieldRow(act)
                    statusFields.add(row)
                }
            }
        }
        // add rows to two-column summary: split evenly
        val half = statusFields.size / 2
        // Rows below half go left and the rest go right. With 5 rows half is 2, so rows 0–1 go
        // left and rows 2–4 go right; an odd count puts the extra row on the right.
        statusFields.forEachIndexed { idx, row ->
            if (idx >= half) rightColumn!!.addView(row.view) else leftColumn!!.addView(row.view)
        }

        // apply listeners
        if (origin != null && requestItem != null && request != null) {
            // Each listener of the origin field receives the originating item and the session, so
            // the new screen can start from that item's values.
            for (listener in origin!!.listeners) {
                listener.apply(requestItem!!, request!!)
            }
        }
        pagerAdapter = FieldPagerAdapter(norlarixActivity!!.supportFragmentManager)
        viewPager = rootView!!.findViewById(ViewIds.viewPager)
        viewPager!!.setAdapter(pagerAdapter)
        // The tab strip is built in code and added to the app bar. Its background is the theme's
        // toolbar color resolved below, and its indicator uses the accent color.
        if (tabStrip == null) {
            tabStrip = SlidingTabStrip(activity, -1, -1)
            val appBar = rootView!!.findViewById<AppBarLayout>(ViewIds.appBar)
            appBar.addView(tabStrip)
            val theme = requireActivity().theme
            val typedValue = TypedValue()
            theme.resolveAttribute(AttrIds.toolbarColor, typedValue, true)
            tabStrip!!.setViewPager(viewPager)
            tabStrip!!.setSelectedIndicatorColors(ContextCompat.getColor(requireContext(), ColorIds.accent))
            tabStrip!!.visibility = View.VISIBLE
            tabStrip!!.setBackgroundColor(typedValue.data)
        }
        val refreshButton = rootView!!.findViewById<Button>(ViewIds.refreshButton)
        refreshButton.setOnClickListener { refresh() }

        norlarixActivity!!.toolbar.title = filter.getTitle()
        norlarixActivity!!.toolbar.subtitle = ""

        // While loading, this stops the load and restores the idle bar. Otherwise it collects the
        // session output and starts a load with those entries.
        fabPrimary!!.setOnClickListener {
            if (adapter!!.isLoading) {
                adapter!!.stopLoading()
                resetActionBar()
            } else {
                val entries = request!!.collectOutput(true)
                adapter!!.startLoading(entries)
            }
        }

        fabSecondary!!.setOnClickListener { toggleCollapse() }

        // The toolbar menu is cleared and given one always-visible item. Its listener returns
        // false, so the click is not consumed here.
        menu = norlarixActivity?.toolbar?.menu
        menu?.clear()
        val optionsItem = menu?.add(ResourceIds.menuOptions)
        MenuItemCompat.setShowAsAction(optionsItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS)
        optionsItem?.setOnMenuItemClickListener {
            false
        }

        // Load values and set up the pager
        setupContent()

        // After 500 ms a background thread reloads the pager on the UI thread, a second reload
        // after the one setupContent triggers. An interrupt only prints the stack trace.
        val thread = Thread {
            try {
                Thread.sleep(500)
                norlarixActivity!!.runOnUiThread {
                    pagerAdapter!!.reload()
                    pagerAdapter!!.notifyDataSetChanged()
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        thread.start()
        // This is assigned after setupContent, so it replaces the listener set there. Field
        // changes are then ignored, and a reset re-evaluates conditions and reloads the pager on
        // the UI thread.
        request!!.listener = object : ConfigSession.ConfigListener {
            override fun onChange(field: FormField, value: ListValue) {}
            override fun onReset() {
                request!!.updateConditions()
                norlarixActivity!!.runOnUiThread {
                    pagerAdapter!!.reload()
                    pagerAdapter!!.notifyDataSetChanged()
                }
            }
        }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Relies on onCreateView having created the adapter.
        adapter!!.stopLoading()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * The status bar color comes from the theme's toolbarColor attribute, the same value used for
     * the tab strip background.
     */
    override fun onResume() {
        if (norlarixActivity != null) {
            val theme = norlarixActivity!!.theme
            val typedValue = TypedValue()
            theme.resolveAttribute(AttrIds.toolbarColor, typedValue, true)
            norlarixActivity!!.applyStatusBarColor(typedValue.data)
        }
        super.onResume()
    }

    override val identifier: String
        get() = filter.displayName

    override val title: String
        get() = filter.displayName

    override val subTitle: String
        get() = filter.displayName

    override val layoutResId: Int
        get() = 3

    override val colors: IntArray
        get() = filter.getPath()

    override val baseUrl: String
        get() = filter.getParent()?.displayName ?: ""

    /**
     * During a load the user confirms before the loader is stopped; otherwise it is stopped at
     * once. Both paths end in attach(). If there is no activity during a load, nothing happens.
     */
    override fun refresh() {
        if (adapter != null && adapter!!.isLoading) {
            val activity = activity ?: return
            val builder = AlertDialog.Builder(activity, ResourceIdGroup.dialogTheme)
            builder.setTitle(ResourceIds.stopQueryTitle)
                .setPositiveButton(ResourceIds.confirmYes) { _, _ ->
                    adapter?.loader?.stop()
                    attach()
                }
                .setNegativeButton(ResourceIds.confirmNo, null)
                .show()
        } else {
            adapter?.loader?.stop()
            attach()
        }
    }

    /**
     * Any value other than "expand" collapses. Expanding makes the view visible at once and slides
     * it down from one height above; for a 400 px view it starts at y = -400. Collapsing slides it
     * up by its height and sets GONE only when the animation ends. view must not be null.
     */
    fun animateSlide(view: View?, expOrColpse: String) {
        val animation: Animation
        if (expOrColpse == "expand") {
            // expand
            animation = TranslateAnimation(0f, 0f, -view!!.height.toFloat(), 0f)
            view.visibility = View.VISIBLE
        } else {
            animation = TranslateAnimation(0f, 0f, 0f, -view!!.height.toFloat()).apply {
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        view.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }
        }
        // 300 ms, with a mild acceleration factor of 0.5.
        animation.setDuration(300)
        animation.interpolator = AccelerateInterpolator(0.5f)
        view.startAnimation(animation)
    }

    /**
     * Switches to the results state. The subtitle is set, the pager slides away only if still
     * showing, the summary appears when status rows exist, the secondary button and tabs are
     * hidden, and the primary icon shows running. resetActionBar restores the bar and buttons.
     */
    fun showListState() {
        norlarixActivity!!.toolbar.setSubtitle(ResourceIds.listSubtitle)

        if (collapsed) {
            animateSlide(viewPager, "collapse")
            collapsed = false
        }
        if (hasStatusFields()) summaryLayout!!.visibility = View.VISIBLE
        fabSecondary!!.hide()
        tabStrip!!.visibility = View.GONE
        fabPrimary!!.setImageResource(DrawableIds.fabRunning)
    }

    fun toggleCollapse() {

        // Collapsing hides the pager and tabs right after starting the slide, and shows the
        // summary in their place when status rows exist.
        if (collapsed) {
            animateSlide(viewPager, "collapse")
            viewPager!!.visibility = View.GONE
            tabStrip!!.visibility = View.GONE
            // show two-column summary only if there are fields
            if (hasStatusFields()) summaryLayout!!.visibility = View.VISIBLE
        } else {
            animateSlide(viewPager, "expand")
            // The expand animation already made the pager visible, so this check only keeps the
            // tab strip hidden when there is a single page.
            if (pagerAdapter!!.count > 1) {
                viewPager!!.visibility = View.VISIBLE
                tabStrip!!.visibility = View.VISIBLE
            }
            // hide any summary content when expanded
            summaryLayout!!.visibility = View.GONE

        }
        collapsed = if (collapsed) false else true
    }

    /**
     * Runs before onCreateView, which depends on the activity and connection stored here. A host
     * that is not a NorlarixActivity fails the cast.
     */
    override fun onCreate(_b: Bundle?) {
        super.onCreate(_b);

        this.setHasOptionsMenu(true)
        norlarixActivity = activity as NorlarixActivity?
        this.connection = norlarixActivity!!.connection
        if (MainActivity.isCrashOptedIn()) FirebaseCrashlytics.getInstance().setCustomKey("last_UI_gqf", filter.displayName)
    }


    /**
     * Builds a scrollable list with one row per sortable field and shows it as the order-by
     * dialog.
     */
    fun showOrderByDialog(inflater: LayoutInflater) {
      // shows Order by dialog
        val tabFields = filter.getAllFlagged(false)
        val mainLayout = ScrollView(this.context)
        val layout = LinearLayout(norlarixActivity)
        layout.setOrientation(LinearLayout.VERTICAL)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)

        // tint for rows that are not sorted by
        var colorGOR = TypedValue()
        // The divider color becomes the tint for inactive rows, and is resolved only when a
        // context and theme are present.
        if (context!=null)
            if (context?.theme!=null)
                context?.theme!!.resolveAttribute(AttrIds.dividerColor, colorGOR, true)
        mainLayout.addView(layout)

        // loop all the fields
        var activeView: View? = null
        // Rows come from getAllFlagged(false). The row matching the adapter's sort field by
        // encoded id is marked active, with an icon for the direction and the active tint.
        for (t in tabFields) {
            val rowView: View = inflater.inflate(LayoutIds.orderByRow, null)
            val text = rowView.findViewById<TextView>(ViewIds.orderByRowText)
            val image = rowView.findViewById<ImageView>(ViewIds.orderByRowIcon)
            text.text = t.name
            if (adapter !=null && adapter!!.sortItem !=null && adapter!!.sortItem!!.id!=null && t.id!!.encoded == adapter!!.sortItem!!.id!!.encoded) {
                activeView = rowView
                if (adapter!!.isSortAscending == FieldComparator.legacyOrder) {
                    image.setImageResource(DrawableIds.sortOrderDefault)

                } else {
                    image.setImageResource(DrawableIds.sortOrderReversed)
                }
                if (norlarixActivity != null) {
                    image.setColorFilter(ContextCompat.getColor(norlarixActivity!!, ColorIds.sortActiveTint), PorterDuff.Mode.SRC_IN)
                }
            } else {
                image.setImageResource(DrawableIds.sortInactive)
                if (norlarixActivity != null)
                    image.setColorFilter(colorGOR.data, PorterDuff.Mode.SRC_IN)
            }

            // Each click flips the direction first, so tapping the active row reverses it. Tapping
            // another row deactivates the previous one and resets the direction to legacyOrder.
            // Example: sorted by A in legacyOrder, tapping A shows the reversed icon; then tapping
            // B gives B the default icon and A the inactive one.
            rowView.setOnClickListener {
                if (adapter != null) adapter!!.isSortAscending = !adapter!!.isSortAscending
                if (adapter==null || adapter!!.sortItem==null || adapter!!.sortItem!!.id==null|| t.id!!.encoded!=adapter!!.sortItem!!.id!!.encoded) {
                    // change color to not active
                    if (activeView != null) {
                        val img = activeView!!.findViewById<ImageView>(ViewIds.orderByRowIcon)
                        img?.setColorFilter(ContextCompat.getColor(norlarixActivity!!, ColorIds.sortInactiveTint), PorterDuff.Mode.SRC_IN)
                    }
                    // change image to not active
                    if (activeView != null) {
                        val img = activeView!!.findViewById<ImageView>(ViewIds.orderByRowIcon)
                        img?.setImageResource(DrawableIds.sortInactive)
                    }
                    // change order type
                    adapter?.isSortAscending = FieldComparator.legacyOrder
                }
                // change color to new field and set image
                if (adapter != null && adapter!!.isSortAscending == FieldComparator.legacyOrder) {
                    image.setImageResource(DrawableIds.sortOrderDefault)
                } else {
                    image.setImageResource(DrawableIds.sortOrderReversed)
                }
                if (norlarixActivity != null) {
                    image.setColorFilter(ContextCompat.getColor(norlarixActivity!!, ColorIds.sortActiveTint), PorterDuff.Mode.SRC_IN)
                }
                // change list image to visible
                image.visibility = View.VISIBLE
                activeView = rowView
                // change selection
                adapter?.sortItem = t

            }
            layout.addView(rowView)
        }
        // Row clicks change the adapter's sort state at once, but the list is re-sorted only from
        // these buttons. OK re-sorts, and reset first clears the sort field and direction.
        val orderDialog = AlertDialog.Builder(norlarixActivity!!, ResourceIdGroup.dialogTheme)
            .setPositiveButton(ResourceIds.ok) { _, _ -> adapter?.refreshItems() }
            .setNeutralButton(ResourceIds.resetOrder) { _, _ ->
                adapter?.sortItem = null
                adapter?.isSortAscending = FieldComparator.legacyOrder
                adapter?.refreshItems()
            }
            .setTitle(ResourceIds.orderBy)
            .create()
        orderDialog.setView(mainLayout)
        orderDialog.show()

    }

    /**
     * Must run after request and pagerAdapter exist, since both are dereferenced here.
     */
    fun setupContent() {

        // Resolve values of all items
        for (item in filter.allItems) {
            // Items whose value sets need resolving fetch their values through the activity's
            // connection.
            val valueSet = item.valueNode
            if (valueSet?.needsResolve() == true) {
                item.updateValues(norlarixActivity!!.connection)
            }
        }

        // Update all tabfields also, reloading the pager once resolved
        for (item in filter.allTabFields) {
            val valueSet = item.valueNode
            if (valueSet?.needsResolve() == true) {
                // Registered before fetching. When invoked, it reloads the pager on the UI thread
                // and returns true, or returns false without reloading while the activity or pager
                // adapter is missing.
                valueSet.addListener(object : ValueSet.ValueCondition {
                    override fun isSatisfied(): Boolean {
                        if (norlarixActivity == null || pagerAdapter == null) return false
                        norlarixActivity!!.runOnUiThread { pagerAdapter!!.reload() }
                        return true
                    }
                })
                item.updateValues(norlarixActivity!!.connection)
            }
        }
        // The pager adapter gets the activity, session, filter and tabs before its page count is
        // checked below.
        pagerAdapter!!.attach(norlarixActivity)
        pagerAdapter!!.setRequest(request)
        pagerAdapter!!.filter = filter
        pagerAdapter!!.setTabs(filter.getTabs())

        // Reset visited flags
        for (lv in request!!.allEntries) (lv as ListValue).setVisited(false)
        // Replaced by the listener that onCreateView sets after this method returns.
        request!!.listener = object : ConfigSession.ConfigListener {
            override fun onReset() { pagerAdapter!!.update() }
            override fun onChange(field: FormField, value: ListValue) { pagerAdapter!!.update() }
        }
        // With fewer than two pages the tab strip is hidden, but it is still linked to the pager.
        if (pagerAdapter!!.count < 2) {
            tabStrip!!.visibility = View.GONE
        }
        tabStrip!!.setViewPager(viewPager)
        tabStrip!!.setSelectedIndicatorColors(ContextCompat.getColor(norlarixActivity!!, ColorIds.accent))
        pagerAdapter!!.notifyDataSetChanged()

        // Context menus without listeners become header buttons on the first form
        if (filter.contextMenus.isNotEmpty()) {
            // The first page is cast to FormFragment. Context menus with no listeners, whose
            // addToService result is non-null and not TERM_OPEN, become header toggles that open
            // that entry.
            if (pagerAdapter!!.fragments.isNotEmpty()) {
                val mf = pagerAdapter!!.fragments[0] as FormFragment
                for (child1 in filter.contextMenus) {
                    val action2 = filter.addToService(child1)
                    if (action2 != null && child1.listeners.isEmpty() && action2.type3 != ConfigParser.FieldType.TERM_OPEN) {
                        val toggleView = ToggleView(norlarixActivity!!)
                        toggleView.setText(action2.toString())
                        toggleView.setOnClickListener { norlarixActivity!!.openMenuItem(action2) }
                        mf.addHeaderView(toggleView)
                    }
                }
            }
        }
    }

    /**
     * Can be called from any thread; each status row is rebound with the message on the UI thread.
     */
    fun onValueChanged(message: Message) {
        norlarixActivity?.runOnUiThread {
            for (row in statusFields) {
                row.bind(message)
            }
        }
    }

    /**
     * The header is shown and rebound with the adapter's column widths only in table mode, but the
     * rows are always redrawn.
     */
    fun refreshView() {
        if (adapter?.isTableMode == true) {
            tableHeaderLayout.visibility = View.VISIBLE
            statusView?.bindCells(filter, adapter!!.columnWidths, adapter!!.isDetailed)
        } else {
            tableHeaderLayout.visibility = View.GONE
        }
        adapter?.notifyDataSetChanged()
    }

    private fun hasStatusFields(): Boolean {
        return !statusFields.isEmpty()
    }

    /**
     * With 10 items this scrolls to position 9. An empty or missing adapter gives -1, which is
     * clamped to 0.
     */
    fun scrollToBottom() {
        recyclerView!!.scrollToPosition(((adapter?.itemCount ?: 0) - 1).coerceAtLeast(0))
    }

    /**
     * A summary row: an accent-colored TextView bound to one status field. Creating it needs
     * norlarixActivity to be set.
     */
    private inner class FieldRow(private val field: FormField) {
        private val label: TextView = TextView(norlarixActivity!!)

        init {
            label.setTextColor(ContextCompat.getColor(norlarixActivity!!, ColorIds.accent))
        }

        val view: View
            get() = label

        fun bind(message: Message) {
            val lv = ListValue(field)
            lv.setFromMessage(message)
            // A field named "Rate" with display text "5" shows "Rate: 5"; an unnamed field shows
            // only the text.
            val prefix = if (field.name.isEmpty()) "" else field.name + ": "
            label.text = prefix + lv.getDisplayText()
        }
    }


    /**
     * The loader's queryId, or -1 when there is no adapter or loader.
     */
    override val menuResId: Int
        get() = adapter?.loader?.queryId ?: -1

    /**
     * Shows display toggles and highlight-field checkboxes. Changes are gathered into add and
     * remove lists that OK applies to config.
     */
    private fun showOptionsDialog() {
        if (norlarixActivity == null) return
        val builder = AlertDialog.Builder(norlarixActivity!!, ResourceIdGroup.dialogTheme)
        builder.setTitle(ResourceIds.options)

        val addFields = ArrayList<FormField>()
        val rmFields = ArrayList<FormField>()
        val addStrFields = ArrayList<String>()
        val rmStrFields = ArrayList<String>()

    val scrollView = ScrollView(this.context)
    val layout = android.widget.LinearLayout(this.context)
    layout.orientation = android.widget.LinearLayout.VERTICAL
    // Add padding
    val paddingPx = (16 * MainActivity.density).toInt()
    layout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)

    // Compact toggle
    val compactChecker = layoutInflater.inflate(LayoutIds.optionCheckbox, null) as? CheckBox
    // Each display toggle changes the adapter at once and records a marker name in the add or
    // remove list, keeping it out of the other list. The markers reach config only on OK.
    if (compactChecker != null) {
        compactChecker.setText(ResourceIds.compact)
        compactChecker.setChecked(adapter?.isDetailed ?: false)
        compactChecker.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                addStrFields.add("__compact__")
                rmStrFields.remove("__compact__")
                adapter?.isDetailed = true
            } else {
                addStrFields.remove("__compact__")
                rmStrFields.add("__compact__")
                adapter?.isDetailed = false
            }
            // Setting the same adapter again makes RecyclerView drop its item views, so every row
            // is rebuilt for the new mode.
            recyclerView?.adapter = recyclerView?.adapter
            norlarixActivity?.runOnUiThread { refreshView() }
        }
        layout.addView(compactChecker)
    }

    // Table mode toggle
    val tableChecker = layoutInflater.inflate(LayoutIds.optionCheckbox, null) as? CheckBox
    if (tableChecker != null) {
        tableChecker.setText(ResourceIds.tableMode)
        tableChecker.setChecked(adapter?.isTableMode ?: false)
        tableChecker.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                addStrFields.add("__table__")
                rmStrFields.remove("__table__")
                adapter?.isTableMode = true
            } else {
                addStrFields.remove("__table__")
                rmStrFields.add("__table__")
                adapter?.isTableMode = false
            }
            recyclerView?.adapter = recyclerView?.adapter
            norlarixActivity?.runOnUiThread { refreshView() }
        }
        layout.addView(tableChecker)
    }

    // Flags toggle, only when the menu has statuses
    if (filter.hasAnyStatus()) {
        // The flags toggle is offered only when the filter has some status.
        val statusChecker = layoutInflater.inflate(LayoutIds.optionCheckbox, null) as? CheckBox
        if (statusChecker != null) {
            statusChecker.setText(ResourceIds.flags)
            statusChecker.setChecked(adapter?.isShowDetails ?: false)
            statusChecker.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    addStrFields.add("__flags__")
                    rmStrFields.remove("__flags__")
                    adapter?.isShowDetails = true
                } else {
                    addStrFields.remove("__flags__")
                    rmStrFields.add("__flags__")
                    adapter?.isShowDetails = false
                }
                recyclerView?.adapter = recyclerView?.adapter
                norlarixActivity?.runOnUiThread { refreshView() }
            }
            layout.addView(statusChecker)
        }
    }

    // Highlight fields are offered only when there is a config to save them into.
    if (config != null) {
        // Separator above the highlight fields
        val separator = android.view.View(this.context)
        // A divider 2 px high across the full width, with 12 dp margins on every side.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2).apply {
            leftMargin = (12 * MainActivity.density).toInt()
            rightMargin = (12 * MainActivity.density).toInt()
            bottomMargin = (12 * MainActivity.density).toInt()
            topMargin = (12 * MainActivity.density).toInt()
        }
    var colorG = android.util.TypedValue()
    this.context?.theme?.resolveAttribute(AttrIds.dividerColor, colorG, true)
    separator.setLayoutParams(params)
    separator.setBackgroundColor(colorG.data)
    layout.addView(separator)

        // Add a checkbox for each highlight field
        for (f in filter.highlights) {
            val name = f.name
            val checkBox = layoutInflater.inflate(LayoutIds.optionCheckbox, null) as? CheckBox ?: continue
            checkBox.setText(name)
            // Pre-checked when the config already contains the field.
            if (config!!.hasField(f)) {
                checkBox.setChecked(true)
            }

            checkBox.setOnCheckedChangeListener { _, isChecked ->
                val isContainingF = addFields.contains(f)
                // Each field sits in at most one of addFields and rmFields, so the box's last
                // state wins: checking leaves it only in addFields, unchecking only in rmFields.
                val isContainingR = rmFields.contains(f)
                if (isChecked) {
                    if (isContainingR) {
                        rmFields.remove(f)
                    }
                    if (!isContainingF) {
                        addFields.add(f)
                    }
                } else {
                    if (isContainingF) {
                        addFields.remove(f)
                    }
                    if (!isContainingR) {
                        rmFields.add(f)
                    }
                }
            }
            layout.addView(checkBox)
        }
    }

    scrollView.addView(layout)
    builder.setView(scrollView)

    builder.setPositiveButton(ResourceIds.ok) { _, _ ->
            if (config != null) {
                // Only with a config is anything saved: markers become FormFields, both lists are
                // applied, and the config is written through the DAO on a background thread before
                // the view refreshes on the UI thread. Without a config, OK only closes the
                // dialog, though the toggles already took effect.
                for (strField in addStrFields) addFields.add(FormField(strField))
                for (strField in rmStrFields) rmFields.add(FormField(strField))
                config!!.addFields(addFields)
                config!!.removeFields(rmFields)

                // Save the list configuration off the UI thread
                val thread = Thread(Runnable {
                    val db = MainActivity.getListConfigDatabase(norlarixActivity)
                    db?.getListConfigDao()?.update(config)

                    norlarixActivity?.runOnUiThread {
                        refreshView()
                    }
                })
                thread.start()
            }
        }
        builder.show()
    }

    /**
     * Restores the idle subtitle and buttons. The work is posted to the UI thread, so this can be
     * called from any thread.
     */
    fun resetActionBar() {
        norlarixActivity!!.runOnUiThread {
            norlarixActivity!!.toolbar.subtitle = ""
            fabPrimary!!.setImageResource(DrawableIds.fabIdle)
            fabSecondary!!.show()
        }
    }
}
