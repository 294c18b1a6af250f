/*
 * Builds a drawer menu from a tree of MenuAction nodes, with each fragment instance showing one
 * node's children in a RecyclerView below a header row. Tapping a row opens a content fragment
 * through the activity, runs an item, or replaces this fragment in the same container with a new
 * instance one nesting level deeper; going back builds a fresh instance for the parent node one
 * level shallower. On nesting level 0 the header offers a search that widens the menu frame to the
 * content frame's width and lists scored matches from the activity's whole menu index instead of
 * the children. The fragment and its inner adapter share action, nestingLevel, containerId and the
 * activity reference, so whoever creates an instance must set action, nestingLevel and
 * norlarixActivity before its view is created.
 */
package app.files

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garlevan.android.tikapp.activities.MainActivity
import com.garlevan.android.tikapp.views.LinearLayoutManagerWrapper

import app.columns.ItemIndex
import app.fragment.NorlarixFragment
import app.menu.ColorTheme
import app.menu.ConfigGroup
import app.menu.MenuGroup
import app.config.ConfigParser
import app.network.ViewUtils
import app.resources.AnimIds
import app.resources.AttrIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import R.ConfigSession

/**
 * Drawer menu fragment listing menu groups and their pages, with a search
 * over the whole menu on the top level.
 */
class NorlarixMenuFragment : NorlarixFragment() {

    /**
     * Text of the back button. When it is empty, onCreateView fills it with the localized back
     * string, or "Back" if there is no context; child menus receive it as their backTitle.
     */
    override var title : String = ""
    /**
     * Node whose children this fragment lists; its parent drives navigateBack. The default node
     * has no children, so only the header row would show.
     */
    var action = MenuAction()
    var adapter : MenuAdapter? = null
    /**
     * Result of FragmentTransaction.commit() for the transaction that showed this instance, or -1
     * when no transaction could be started because the activity was null.
     */
    var commitId = 0

    /**
     * Depth in the menu tree: 0 is the top level and is the only level that shows the safe mode
     * switch and the search button. Opening a submenu adds 1 and navigateBack subtracts 1.
     */
    var nestingLevel = 0

    /**
     * Replaced by the real container's id in onCreateView; every navigation transaction replaces
     * the fragment in this container.
     */
    var containerId = ViewIds.menuContainer

    lateinit var safemode : SwitchCompat
    lateinit var recyclerView : RecyclerView

    /**
     * Ordinals double as RecyclerView view types: title and blank get their own layouts and every
     * other type shares the menu cell layout.
     */
    enum class RowType { generic, title, menu, list, listitem, item, blank, doit, page, disconnect }

    /**
     * Tree node for one menu row. parent and backTitle are not set at construction;
     * handleRowAction assigns them when the row is tapped.
     */
    class MenuAction(var type : RowType = RowType.menu)
    {
        var title = "Action"
        var description = ""
        var icon : ColorTheme? = null
        var children = ArrayList<MenuAction>()
        /**
         * When true, tapping the row opens a nested menu for the row itself instead of building
         * children from its service.
         */
        var fragmentAction = false
        var backTitle = ""
        var parent : MenuAction? = null
        var service : MenuGroup? = null
        var cmap : ConfigGroup? = null

        /** Sort order of the service, or for container nodes the lowest order of the children (at most 9999). */
        fun getSortOrder() : Int
        {
            val svc = service
            if (svc != null) return svc.order
            // For container nodes, use the min order of children
            var min = 9999
            for (child in children) {
                // A child without a service counts as 9999, so it never lowers the minimum.
                val order = child.service?.order ?: 9999
                if (order < min) min = order
            }
            return min
        }
    }

    /**
     * onCreateView inflates LayoutIds.menuFragment itself and does not use this value.
     */
    override val layoutResId : Int get() = 0

    override val identifier: String get() = "Menu"
    override val subTitle: String get() = "Menu"
    override val colors: IntArray get() = intArrayOf()
    override val menuResId: Int get() = -1
    override val baseUrl: String get() = ""
    val title2: String get() = ""

    protected override fun onAttached()
    {
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?,
                              savedInstanceState : Bundle?) : View
    {
        val view = inflater.inflate(LayoutIds.menuFragment, container, false)
        // The crash key is set only when the user has opted in to crash reporting.
        if (MainActivity.isCrashOptedIn()) {
            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_fragment", "WAMLF")
        }
        // A null container keeps the previous id, which defaults to the menu container.
        containerId = container?.id ?: containerId

        if (title.isEmpty())
        {
            val gg = context?.getString(ResourceIds.back)
            title = gg ?: "Back"
        }

        recyclerView = view.findViewById(ViewIds.listView)
        safemode = view.findViewById(ViewIds.safemode)
        // The checked state is set before the listener is attached at nesting level 0, so
        // restoring it here does not trigger a toggle callback.
        safemode.isChecked = norlarixActivity?.hasSelectedIndex ?: false
        
        // Hidden by default; only the top level makes it visible again below.
        safemode.visibility = View.GONE
        val backB = view.findViewById<Button>(ViewIds.backButton)
        backB.text = title
        backB.setOnClickListener {
            navigateBack()
        }
        val linearLayoutManagerWrapper = LinearLayoutManagerWrapper(activity, RecyclerView.VERTICAL, false)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManagerWrapper
        recyclerView.visibility = View.VISIBLE

        // The adapter keeps its own reference to the node it was built with, so assigning a new
        // action after this point does not change what the list shows.
        adapter = MenuAdapter(this, this.action)

        recyclerView.adapter = adapter

        // A negative level, which navigateBack can produce when starting from level 0 with a
        // parent, keeps the switch hidden like any nested level.
        if (nestingLevel <= 0)
        {
            if (nestingLevel == 0)
            {
                safemode.visibility = View.VISIBLE
                safemode.setOnCheckedChangeListener(createSafeModeListener())
            }
        }

        return view
    }

    private fun createSafeModeListener(): CompoundButton.OnCheckedChangeListener {
        // Checking the switch calls onSafeModeToggled and unchecking it calls onHotspotToggled;
        // both receive the switch view.
        return CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                norlarixActivity?.onSafeModeToggled(buttonView)
            } else {
                norlarixActivity?.onHotspotToggled(buttonView)
            }
        }
    }

    override fun onResume() {
        norlarixActivity?.let {
            // Resolves the theme's status bar color attribute, following references, and applies
            // the color before the base resume runs.
            val typedValue = TypedValue()
            it.theme.resolveAttribute(AttrIds.statusBarColor, typedValue, true)
            it.applyStatusBarColor(typedValue.data)
        }
        super.onResume()
    }

    fun closeMenuDrawer() {
        // Closes the drawer that slides in from the left edge.
        norlarixActivity?.drawerLayout?.closeDrawer(Gravity.LEFT)
    }

    /**
     * Back runs in a fixed order: an open search collapses first, then a node with a parent
     * navigates to it, and only a root node closes the drawer.
     */
    fun navigateBack() {
        // If search is expanded and active, collapse the search first
        val adapterInstance = adapter
        if (adapterInstance?.isExpandedState == true) {
            adapterInstance.collapseSearch()
            return
        }

        // Otherwise navigate back if we have a parent, else close drawer
        action.parent?.apply {
            // The parent is shown by a new fragment instance; this transaction adds nothing to the
            // back stack. Inside apply, `action` still resolves to this fragment's node because
            // MenuAction has no member with that name, so the new fragment takes the current
            // node's backTitle as its back label.
            val fragment2 = NorlarixMenuFragment()
            fragment2.title = action.backTitle
            fragment2.action = action.parent!!
            // Example: backing out of a level 2 menu creates a level 1 fragment for the parent
            // node.
            fragment2.nestingLevel = this@NorlarixMenuFragment.nestingLevel - 1
            fragment2.norlarixActivity = norlarixActivity

            val transaction = norlarixActivity?.supportFragmentManager?.beginTransaction()
            transaction?.replace(containerId, fragment2)
            // Stays -1 if the activity or its fragment manager is unavailable.
            fragment2.commitId = transaction?.commit() ?: -1
            return
        }

        // Nothing to back to – close the drawer
        closeMenuDrawer()
    }

    /**
     * An open search is closed instead of reloading; otherwise attach() runs again.
     */
    override fun refresh() {
        val adapterInstance = adapter
        if (adapterInstance?.isExpandedState == true) {
            adapterInstance.collapseSearch()
        } else {
            attach()
        }
    }

    /**
     * Lists the rows of a menu action and, while the search is expanded,
     * the rows of the whole menu that match the search text.
     */
    inner class MenuAdapter(private val fragment: Fragment, private var action: MenuAction) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        /**
         * Search results, ordered best match first; they are shown in place of the children while
         * adapterExpanded is true.
         */
        private val filteredItems = ArrayList<MenuAction>()
        private var adapterExpanded = false
        /**
         * Menu frame width captured just before the search widens it, and restored by
         * collapseSearch. While it is still the negative WRAP_CONTENT constant, collapsing runs
         * without animation.
         */
        private var savedWidth = ViewGroup.LayoutParams.WRAP_CONTENT
        
        val isExpandedState: Boolean
            get() = adapterExpanded

        open inner class CellViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * Root area of a cell: bindRow looks up the header's views through it and attaches the
             * row click listener to it.
             */
            val background: View = v.findViewById(ViewIds.background)
        }

        inner class DetailViewHolder(view: View) : CellViewHolder(view)
        {
            val titleView : TextView
            val rightView : ImageView
            val iconView : ImageView

            init
            {
                iconView = view.findViewById(ViewIds.icon)
                rightView = view.findViewById(ViewIds.right)
                titleView = view.findViewById(ViewIds.title)
            }
        }

        /** Scores how well the filter matches a title and description; 0 means no match. */
        private fun matchScore(filter: String, t: String, d: String) : Int {
            if (t.isBlank() && d.isBlank()) {
                return 0
            }
            
            var score = 0
            val titleMatch = t.contains(filter, true)
            val descMatch = d.contains(filter, true)

            if (titleMatch)
                score += (filter.count() * 200 / t.count())
            if (descMatch)
                score += (filter.count() * 100 / d.count())
            return score

        }
        /**
         * Flattens the whole menu index into search rows, independent of the node currently shown.
         * Returns an empty list when the activity, its menu index or its router data is null.
         */
        private fun collectMenuActions(): List<MenuAction> {
            val actions = ArrayList<MenuAction>()
            val menuIndex = norlarixActivity?.getMenuIndex()
            val router = norlarixActivity?.routerData()
            
            if (menuIndex != null && router != null) {
                for ((key, value) in menuIndex.sortedGroups()) {
                    // Each sorted entry is cast to a string key and an ItemGroup value; any other
                    // type makes the cast throw.
                    val menuGroup = value as ItemIndex.ItemGroup
                    val groupName = key as String
                    // Skip unavailable groups
                    for (item in menuGroup.items) {
                        // Items that are not available contribute no rows.
                        if (!item.isAvailable) continue
                        
                        // Add main map nodes
                        for (map in item.selectableItems) {
                            if (!map.matches(router)) continue
                            // isMap takes precedence over isItem; everything else becomes a doit
                            // row.
                            val type = when {
                                map.isMap -> RowType.list
                                map.isItem -> RowType.item
                                map.isDoIt() -> RowType.doit
                                else -> RowType.doit
                            }
                            // description and backTitle hold the item's name, so search rows show
                            // "item / page", and handleRowAction uses that name as the table name.
                            actions.add(MenuAction(type).apply {
                                this.service = item
                                this.cmap = map
                                this.title = map.displayName
                                this.description = item.displayName
                                this.backTitle = item.displayName
                            })

                            // Add sub-tabs as individual actions
                            for (tab in map.tabNames) {
                                if (tab.matches(router) && !tab.isDoIt()) {
                                    actions.add(MenuAction(RowType.doit).apply {
                                        this.service = item
                                        this.cmap = tab
                                        this.title = tab.displayName
                                        this.description = map.displayName
                                        this.backTitle = map.displayName
                                    })
                                }
                            }
                        }
                        // Add root level actions
                        for (action in item.actionItems) {
                            if (action.matches(router)) {
                                val actionType = when {
                                    action.isMap -> RowType.list
                                    action.isItem -> RowType.item
                                    action.isDoIt() -> RowType.doit
                                    else -> RowType.doit
                                }
                                actions.add(MenuAction(actionType).apply {
                                    this.service = item
                                    this.cmap = action
                                    this.title = action.displayName
                                    this.description = item.displayName
                                    this.backTitle = item.displayName
                                })
                            }
                        }
                    }
                }
            }
            return actions
        }

        /**
         * Called on every query change. It rebuilds the results from scratch, skips rows without a
         * map or with an unsupported map, and keeps only scores above 0; empty text clears the
         * results.
         */
        private fun filterItems(newText: String) {
            val scored = ArrayList<Pair<Int, MenuAction>>()
            if (newText.isNotEmpty()) {
                for (action in collectMenuActions()) {
                    val cmap = action.cmap
                    if (cmap != null && !cmap.isUnsupported) {
                        val score = matchScore(newText, action.title, action.description)
                        if (score > 0) {
                            scored.add(Pair(score, action))
                        }
                    }
                }
            }
            
            val oldCount = filteredItems.size
            filteredItems.clear()
            // Best matches first
            for (a in scored.sortedWith(compareBy { -it.first })) {
                filteredItems.add(a.second)
            }
            val newCount = filteredItems.size

            val a = norlarixActivity
            // The refresh is posted to the UI thread; without an activity the list is not
            // refreshed.
            a?.runOnUiThread {
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int
        {
            // The extra 1 is the header row at position 0. Example: 3 children, or 3 search hits
            // while searching, give 4 rows.
            return (if (adapterExpanded) filteredItems.size else action.children.size) + 1
        }

        override fun getItemId(position: Int): Long
        {
            // Nodes with a map report no item ids; other nodes use the position as the id.
            return if (action.cmap != null) RecyclerView.NO_ID else position.toLong()
        }

        override fun getItemViewType(position: Int): Int
        {
            // Position 0 is always the header; data rows are offset by one.
            if (position == 0) return RowType.title.ordinal
            val item = if (adapterExpanded) filteredItems[position - 1] else action.children[position - 1]
            return item.type.ordinal
        }

        /**
         * Title and blank rows get plain cells; every other type gets a detail cell with an icon,
         * a title and an arrow.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellViewHolder
        {
            return if (viewType == RowType.title.ordinal) {
                val v = LayoutInflater.from(parent.context).inflate(LayoutIds.titleCell, parent, false)
                CellViewHolder(v)
            } else if (viewType == RowType.blank.ordinal) {
                val v = LayoutInflater.from(parent.context).inflate(LayoutIds.blankCell, parent, false)
                CellViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(LayoutIds.menuCell, parent, false)
                DetailViewHolder(v)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
        {
            // The cast holds because onCreateViewHolder only creates CellViewHolder instances.
            bindRow(holder as CellViewHolder, position)
        }

        /**
         * Animates the menu frame back to its saved width: 150 ms when a positive width was saved,
         * and instantly otherwise. Search mode is left only when the activity has a menu frame,
         * but the list is refreshed either way.
         */
        fun collapseSearch() {
            val v = norlarixActivity?.menuFrame
            if (v != null) {
                val anim = ViewUtils.WidthAnimation(v, savedWidth)
                if (savedWidth > 0) {
                    anim.duration = 150
                } else {
                    anim.duration = 0
                }
                v.startAnimation(anim)
                adapterExpanded = false
            }
            norlarixActivity?.runOnUiThread { notifyDataSetChanged() }
        }

        private fun bindRow(holder: CellViewHolder, position: Int)
        {
            if (position == 0) {
                // The header is rebuilt on every bind, which also replaces its listeners.
                val titleTextView = holder.background.findViewById<TextView>(ViewIds.title)
                val descriptionTextView = holder.background.findViewById<TextView>(ViewIds.description)
                val itemCountTextView = holder.background.findViewById<TextView>(ViewIds.itemCount)
                val searchB = holder.background.findViewById<ImageButton>(ViewIds.searchButton)
                val searchTitleTV = holder.background.findViewById<TextView>(ViewIds.searchTitle)
                val searchField = holder.background.findViewById<SearchView>(ViewIds.searchView)
                searchField.isFocusable = true
                searchField.queryHint = "Search menu"
                
                searchTitleTV.visibility = View.GONE
                searchB.visibility = View.GONE
                itemCountTextView.visibility = View.GONE
                
                // Returning true consumes the close event, so the SearchView's default close
                // handling does not run. The field slides back after the 150 ms width animation
                // and the search button returns.
                searchField.setOnCloseListener {
                    collapseSearch()
                    
                    val anim = ViewUtils.SlideInAnimation(searchField, 0)
                    anim.startOffset = 150
                    anim.duration = 100
                    searchField.startAnimation(anim)
                    searchB.visibility = View.VISIBLE
                    
                    true
                }
                // Every text change re-runs the search; submitting is consumed and does nothing
                // more.
                searchField.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(newText: String?): Boolean {
                        filterItems(newText ?: "")
                        return true
                    }
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        return true
                    }
                })

                // Outside search mode the field stays hidden until the search button is tapped.
                if (!adapterExpanded) {
                    searchField.visibility = View.GONE
                }
                

                // Search is offered only at the top level, where the back button closes the
                // drawer.
                if (nestingLevel == 0) {
                    searchB.visibility = View.VISIBLE
                    searchB.setOnClickListener {
                        searchField.isIconified = false
                        
                        // Widen the menu to the content width while searching
                        val contentWidth = norlarixActivity?.contentFrame?.width ?: 0
                        val v = norlarixActivity?.menuFrame
                        // The menu is widened only when it is not already expanded, so repeated
                        // taps keep the width from before the search in savedWidth.
                        if (v != null && !adapterExpanded) {
                            savedWidth = norlarixActivity?.menuFrame?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT
                            val anim = ViewUtils.WidthAnimation(v, contentWidth)
                            anim.duration = 150
                            v.startAnimation(anim)
                            adapterExpanded = true
                        }

                        searchField.visibility = View.VISIBLE
                        searchB.visibility = View.GONE
                        
                        // Converts 48 dp to pixels; at density 2.0 the field slides in from 96 px.
                        val dpi = (48 * MainActivity.density).toInt()
                        val anim = ViewUtils.SlideInAnimation(searchField, dpi)
                        anim.startOffset = 100
                        anim.duration = 150
                        searchField.startAnimation(anim)
                        searchField.requestFocus()
                    }
                }

                // Empty header texts are hidden instead of showing blank lines.
                if (action.title.isEmpty()) {
                    titleTextView.visibility = View.GONE
                } else {
                    titleTextView.text = action.title
                    titleTextView.visibility = View.VISIBLE
                }
                if (action.description.isEmpty()) {
                    descriptionTextView.visibility = View.GONE
                } else {
                    descriptionTextView.visibility = View.VISIBLE
                    descriptionTextView.text = action.description
                }
                return
            }

            // Position 1 maps to index 0 of whichever list is active.
            val row = if (adapterExpanded) filteredItems[position - 1] else action.children[position - 1]

            if (holder is DetailViewHolder) {
                // In search mode prepend the row's group name so users know the context.
                if (adapterExpanded) {
                    // Search rows are labeled with their group, for example "Group / Page",
                    // because results come from the whole menu.
                    holder.titleView.text = row.description + " / " + row.title
                } else {
                    holder.titleView.text = row.title
                }

                if (row.icon != null) {
                    holder.iconView.visibility = View.VISIBLE
                    holder.iconView.setImageResource(row.icon!!.themeId)
                } else {
                    holder.iconView.visibility = View.GONE
                }

                // Hide the arrow for everything except submenus
                if (row.type != RowType.menu) {
                    holder.rightView.visibility = View.INVISIBLE
                }
            }

            // The listener captures this row, so a tap acts on the row bound at that moment.
            holder.background.setOnClickListener {
                handleRowAction(row)
            }
        }

        /**
         * Opens what a tapped menu row points to.
         *
         * @param row The menu action the user tapped.
         */
        fun handleRowAction(row: MenuAction)
        {
            // Captured before backTitle is overwritten below. While searching, this is the row's
            // collected backTitle (its item's name); otherwise it is the shown node's title.
            val lastTitle = if (adapterExpanded) row.backTitle else action.title

            // The tapped row is attached to the shown node, so a menu opened from it leads back
            // here.
            row.parent = action
            row.backTitle = this@NorlarixMenuFragment.title

            if (row.type == RowType.disconnect) {
                norlarixActivity?.confirmDisconnect()
                return
            }

            if (row.type == RowType.list) {
                // The transaction is only used when the list row has no map and opens a nested
                // menu.
                val transaction = norlarixActivity?.supportFragmentManager?.beginTransaction()
                // If it has a cmap, open it directly
                if (row.cmap != null) {
                    // Rows titled "File" whose path passes the check open the file manager; every
                    // other list row opens a message list rooted at its map.
                    val isFiles = row.cmap?.getTitle() == "File"
                    
                    val frag = if (isFiles && row.cmap?.getPath()?.getOrNull(0) == 72) {
                        // File manager for Files
                        FileManagerFragment()
                    } else {
                        MessageListFragment().apply {
                            rootItem = row.cmap!!
                            connection = this@NorlarixMenuFragment.norlarixActivity?.connection
                            // The message list starts one page deeper than this menu.
                            pageIndex = this@NorlarixMenuFragment.nestingLevel + 1
                            tableName = lastTitle
                            state = row.cmap?.service?.getIconValue() ?: ColorTheme.defaultTheme()
                        }
                    }
                    
                    norlarixActivity?.showFragment(frag, true)
                    closeMenuDrawer()
                    return
                }

                // A list row without a map opens a nested menu for the row itself.
                val fragment = NorlarixMenuFragment()
                fragment.action = row
                fragment.nestingLevel = this@NorlarixMenuFragment.nestingLevel + 1
                fragment.norlarixActivity = norlarixActivity
                fragment.state = row.icon ?: ColorTheme.defaultTheme()

                // Enter, exit and pop animations apply to every nested-menu transition.
                transaction?.setCustomAnimations(AnimIds.enter, AnimIds.exit, AnimIds.popEnter, AnimIds.popExit)
                transaction?.replace(containerId, fragment)
                fragment.commitId = transaction?.commit() ?: -1
                return
            }

            // Item rows open an item fragment built from a session for the row's map.
            if (row.type == RowType.item || row.type == RowType.listitem) {
                val frag = ItemFragment()
                frag.setGli(ConfigSession.create(row.cmap).getResolver(null))
                frag.setItem(ConfigSession.buildDefaults(row.cmap))
                frag.attachSession(norlarixActivity?.connection)
                norlarixActivity?.showFragment(frag, true)
                closeMenuDrawer()
                return
            }

            // Doit rows are passed to the activity, and the drawer stays open.
            if (row.type == RowType.doit) {
                norlarixActivity?.openMenuItem(row.cmap)
                return
            }

            // The new menu shows the row and uses this node's title as its back label.
            if (row.fragmentAction)
            {
                val fragment = NorlarixMenuFragment()
                fragment.title = action.title
                fragment.action = row
                fragment.nestingLevel = this@NorlarixMenuFragment.nestingLevel + 1
                fragment.norlarixActivity = norlarixActivity
                fragment.state = row.icon ?: ColorTheme.defaultTheme()

                val transaction = norlarixActivity?.supportFragmentManager?.beginTransaction()
                transaction?.setCustomAnimations(AnimIds.enter, AnimIds.exit, AnimIds.popEnter, AnimIds.popExit)
                transaction?.replace(containerId, fragment)
                fragment.commitId = transaction?.commit() ?: -1
                return
            }

            // Throws if the row has no service, since buildChildActions dereferences it.
            val children = buildChildActions(row)
            // If there is exactly one child that can be opened directly, open it
            // instead of showing a menu with a single row.
            if (children.size == 1) {
                val onlyChild = children[0]
                // Every child from buildChildActions has its map set.
                val cm = onlyChild.cmap!!
                
                // A single item child opens directly, along with the service's action items that
                // match the connection's service manager as extra tools.
                if (cm.isItem) {
                    children.clear()
                    val frag = ItemFragment()
                    frag.setTool(cm)
                    val li = ConfigSession.buildDefaults(cm)
                    frag.setItem(li)
                    frag.setGli(li.getResolver(null))
                    // The service is non-null here because buildChildActions already dereferenced
                    // it.
                    for (mp in row.service!!.actionItems) {
                        if (mp.matches(norlarixActivity?.connection?.getServiceManager())) {
                            frag.addExtraTool(mp)
                        }
                    }
                    norlarixActivity?.showFragment(frag, true)
                    closeMenuDrawer()
                    return
                }
                if (cm.isMap && cm.getTitle() == "File" && cm.getPath().getOrNull(0) == 72) {
                    // File manager for Files, as a list row opens it
                    norlarixActivity?.showFragment(FileManagerFragment(), true)
                    closeMenuDrawer()
                    return
                }
                if (cm.isMap) {
                    val frag = MessageListFragment()
                    frag.rootItem = cm
                    frag.connection = norlarixActivity?.connection
                    frag.pageIndex = this@NorlarixMenuFragment.nestingLevel + 1
                    frag.tableName = action.title
                    norlarixActivity?.showFragment(frag, true)
                    closeMenuDrawer()
                    return
                }
                if (cm.isAction) {
                    val frag = GafFragment()
                    frag.setMap(cm)
                    norlarixActivity?.showFragment(frag, true)
                    closeMenuDrawer()
                    return
                }
                // A single query child opens a quick filter on that map.
                if (cm.type3 == ConfigParser.FieldType.QUERY) {
                    val frag = QuickFilterFragment()
                    frag.filter = cm
                    norlarixActivity?.showFragment(frag, true)
                    closeMenuDrawer()
                    return
                }
            }
            // Empty container: open the service's first map directly.
            if (children.size == 0) {
                val nested = row.service!!.getItems()
                if (!nested.isEmpty()) {
                    val firstNested = row.service!!.getItems()[0]
                    norlarixActivity?.openMenuItem(firstNested)
                    return
                }
            }

            val fragment = NorlarixMenuFragment()
            
            // Wrap the children in a new action shown by a nested menu fragment.
            val containerAction = MenuAction().apply {
                this.children = children
                this.title = row.title
                this.description = ""
                this.parent = row.parent
                this.backTitle = row.backTitle
            }
            
            fragment.action = containerAction
            // The nested fragment's back button shows the current node's title.
            fragment.title = action.title
            fragment.nestingLevel = this@NorlarixMenuFragment.nestingLevel + 1
            fragment.norlarixActivity = norlarixActivity

            val transaction = norlarixActivity?.supportFragmentManager?.beginTransaction()

            transaction?.setCustomAnimations(AnimIds.enter, AnimIds.exit, AnimIds.popEnter, AnimIds.popExit)
            transaction?.replace(containerId, fragment)
            fragment.commitId = transaction?.commit() ?: -1
        }

        /**
         * Builds the child rows of a menu action from its service's items and
         * actions, keeping only those that match the router.
         *
         * @param a The menu action whose children should be constructed.
         * @return A list of MenuAction representing the children of the input action.
         */
        private fun buildChildActions(a: MenuAction): ArrayList<MenuAction>
        {
            val list = ArrayList<MenuAction>()
            val svc = a.service!!
            
            for (group in svc.selectableItems) {
                if (group.matches(norlarixActivity?.routerData())) {
                    val action = MenuAction().apply {
                        this.title = group.displayName
                        this.cmap = group
                        // Item groups become listitem rows, which handleRowAction handles like
                        // item rows; other groups become list rows.
                        this.type = if (group.isItem) RowType.listitem else RowType.list
                    }
                    
                    if (action.title.isNotBlank()) {
                        list.add(action)
                    }
                }
            }
            
            // Add explicit actions.
            for (action in svc.actionItems) {
                if (action.matches(norlarixActivity?.connection?.getServiceManager())) {
                    val menuAction = MenuAction().apply {
                        this.title = action.displayName
                        this.cmap = action
                        this.type = RowType.doit
                    }
                    list.add(menuAction)
                }
            }

            // Add the container's own map (as an item child)
            a.cmap?.let {
                val menuAction = MenuAction().apply {
                    this.title = it.displayName
                    this.cmap = a.cmap
                    this.type = RowType.item
                }
                // The node's own map is added only when its display name is not blank.
                if (menuAction.title.isNotBlank()) {
                    list.add(menuAction)
                }
            }
            
            return list
        }
    }
}
