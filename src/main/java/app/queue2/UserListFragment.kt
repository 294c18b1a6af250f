/*
 * Shows a list of device schedules (users) fetched over the host activity's connection. From it
 * the user can open one in a detail screen, create a new one, reorder rows by drag, or pick
 * several and open a pause dialog for them. onCreate binds the host NorlarixActivity and sends
 * one-shot requests that fill the items and users lists, and onCreateView builds the views and an
 * adapter constructed with this fragment. While the fragment is resumed, two path subscriptions
 * patch both lists from update messages, with adapter refreshes posted to the UI thread. The
 * floating buttons swap listeners and icons to switch between normal mode and selection mode, and
 * messageId follows that mode.
 */
package app.queue2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.codes.NovaValue
import app.device.DeviceInfo
import app.device.DeviceSchedule
import app.menu.message.Message
import app.menu.message.PathListener
import app.menu.message.PendingRequest
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ResourceIdGroup
import app.resources.ResourceIds
import app.resources.ViewIds
import app.touch.DragCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garlevan.android.tikapp.activities.MainActivity
import com.garlevan.android.tikapp.activities.NorlarixActivity
import com.garlevan.android.tikapp.views.LinearLayoutManagerWrapper
import zalrifen.KcListAdapter
import pause.PauseDialog

class UserListFragment : Fragment() {
    lateinit var listView: RecyclerView
    lateinit var loadingItems: ProgressBar
    lateinit var norlarixActivity: NorlarixActivity
    lateinit var fab: FloatingActionButton
    lateinit var miniFab: FloatingActionButton
    lateinit var toolbar: Toolbar
    lateinit var backBtn: Button
    /**
     * Null until onCreateView runs, so refreshAdapter uses a safe call and list responses arriving
     * earlier only fill the lists.
     */
    private var adapter: KcListAdapter? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Filled by requestItems and patched by the items subscription, where entries are matched by
     * address.
     */
    val items = mutableListOf<DeviceInfo>()
    /**
     * Filled by requestUsers and patched by the users subscription, where entries are matched by
     * getPriority().
     */
    val users = mutableListOf<DeviceSchedule>()
    /**
     * Help text for the info button: userListInfo in normal mode, selectUsersInfo in selection
     * mode.
     */
    private var messageId = ResourceIds.userListInfo

    /**
     * Gives the same action as the mini button in normal mode.
     */
    fun createSelectModeListener(): View.OnClickListener { 
        return View.OnClickListener { v ->
            onSelectModeClick(v)
        }
    }

    fun createCancelSelectionListener(): View.OnClickListener {
        return View.OnClickListener { v ->
            onCancelSelectionClick(v)
        }
    }

    /**
     * Leaves selection mode without acting, restoring the normal-mode listeners, icons and help
     * text.
     */
    private fun onCancelSelectionClick(view: View?) {
        messageId = ResourceIds.userListInfo
        fab.setOnClickListener { v ->
            onNewUserClick(v)
        }
        miniFab.setOnClickListener { v ->
            onSelectModeClick(v)
        }
        adapter!!.selectionMode = false
        // notifyDataSetChanged makes the adapter redraw every row after selectionMode changes.
        activity!!.runOnUiThread {
            adapter!!.notifyDataSetChanged()
            fab.setImageResource(DrawableIds.addIcon)
            miniFab.setImageResource(DrawableIds.selectIcon)
        }
    }

    /**
     * Ends selection mode and opens a PauseDialog for the chosen users, in the order
     * adapter.selectedUsers holds them.
     */
    private fun onConfirmClick(view: View?) {
        messageId = ResourceIds.userListInfo
        fab.setOnClickListener { v ->
            onNewUserClick(v)
        }
        miniFab.setOnClickListener { v ->
            onSelectModeClick(v)
        }
        val to = norlarixActivity.getString(ResourceIds.kcAnd)
        // With nothing selected, the array is empty and the subtitle is an empty string.
        val scheduleId = IntArray(adapter!!.selectedUsers.size)
        val itemNames = StringBuilder()
        val selNum = adapter!!.selectedUsers.size
        // names are joined as "a, b and c"
        for ((itemNum, item) in adapter!!.selectedUsers.withIndex()) {
            scheduleId[itemNum] = item.getPriority()
            itemNames.append(item.getName())
            // For three selections, remaining runs 2, 1, 0, so a comma follows the first name, the
            // kcAnd string sits between the second and third, and nothing follows the last; a
            // single selection gets only its name.
            val remaining = selNum - itemNum - 1
            if (remaining == 1) {
                itemNames.append(" ")
                itemNames.append(to)
                itemNames.append(" ")
            } else if (remaining > 0) {
                itemNames.append(", ")
            }
        }
        val context = requireContext()
        val pauseDialog = PauseDialog(context)
        // The dialog reports the router's answer through its owner activity.
        pauseDialog.setOwnerActivity(norlarixActivity)
        pauseDialog.client = norlarixActivity.connection
        // Each entry is the matching user's priority, so the dialog receives the schedules by the
        // same key the subscriptions match on.
        pauseDialog.params = scheduleId
        pauseDialog.subtitle = itemNames.toString()
        adapter!!.selectionMode = false
        activity!!.runOnUiThread {
            adapter!!.notifyDataSetChanged()
            Toast.makeText(norlarixActivity, "Select users", Toast.LENGTH_SHORT).show()
            fab.setImageResource(DrawableIds.addIcon)
            miniFab.setImageResource(DrawableIds.selectIcon)
            // The dialog is shown only after the buttons are back in normal mode.
            pauseDialog.show()
        }
    }

    /**
     * Enters selection mode: fab now confirms through onConfirmClick and miniFab cancels, and the
     * info button shows selectUsersInfo.
     */
    private fun onSelectModeClick(view: View?) {
        messageId = ResourceIds.selectUsersInfo
        fab.setOnClickListener { v ->
            onConfirmClick(v)
        }
        miniFab.setOnClickListener { v ->
            onCancelSelectionClick(v)
        }
        adapter!!.selectionMode = true
        activity!!.runOnUiThread {
            adapter!!.notifyDataSetChanged()
            Toast.makeText(norlarixActivity, "Select users", Toast.LENGTH_SHORT).show()
            fab.setImageResource(DrawableIds.confirmIcon)
            miniFab.setImageResource(DrawableIds.cancelIcon)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
        ): View? {
        val layoutView: View = inflater.inflate(
            LayoutIds.fragmentUserList,
            container,
            false)
        // The custom key is written only when the user has opted into crash reporting.
        if (MainActivity.isCrashOptedIn()) {
            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_fragment", "KcF")
        }
        loadingItems = layoutView.findViewById(ViewIds.loadingItems)
        fab = layoutView.findViewById(ViewIds.fab)
        miniFab = layoutView.findViewById(ViewIds.miniFab)
        backBtn = layoutView.findViewById(ViewIds.backBtn)
        toolbar = layoutView.findViewById(ViewIds.toolbar)
        toolbar.setTitle(ResourceIds.userListTitle)
        val toolbarTitle = layoutView.findViewById<TextView>(ViewIds.titleText)
        toolbarTitle.setText(ResourceIds.userListHeader)
        val infoButton = layoutView.findViewById<ImageButton>(ViewIds.infoButton)
        infoButton.visibility = View.VISIBLE
        infoButton.setOnClickListener { v: View? ->
            val builder = AlertDialog.Builder(layoutView.context, ResourceIdGroup.dialogTheme)
            builder.setPositiveButton(ResourceIds.ok, null)
            // messageId is read at tap time, so the dialog text matches the mode current at that
            // moment.
            builder.setMessage(messageId)
            builder.show()
        }
        fab.setOnClickListener { v ->
            onNewUserClick(v)
        }
        miniFab.setOnClickListener { v ->
            onSelectModeClick(v)
        }
        backBtn.setOnClickListener { v ->
            onBackClick(v)
        }
        miniFab.setImageResource(DrawableIds.selectIcon)
        listView = layoutView.findViewById(ViewIds.listView)
        listView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManagerWrapper(activity!!, RecyclerView.VERTICAL, false)
        listView.layoutManager = layoutManager
        listView.visibility = View.VISIBLE
        // Lists fetched in onCreate may already be filled, so the notifyDataSetChanged call below
        // shows them at once.
        adapter = KcListAdapter(this@UserListFragment)
        listView.adapter = adapter
        
        // Drag handling goes through the adapter, which lets rows be reordered by touch.
        val callback = DragCallback(adapter!!)
        callback.setDragEnabled(true)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper!!.attachToRecyclerView(listView)
        adapter!!.toolbar = toolbar
        adapter!!.notifyDataSetChanged()
        // The loading bar is hidden as soon as the adapter is attached, without waiting for list
        // responses.
        loadingItems.visibility = View.GONE
        return layoutView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The host activity must be a NorlarixActivity, or this cast throws.
        norlarixActivity = activity as NorlarixActivity
        // Both requests start before any view exists; norlarixActivity has to be set first because
        // they send through its connection.
        requestItems()
        requestUsers()
    }

    private fun onNewUserClick(v: View?) {
        (activity as NorlarixActivity).runOnUiThread {
            val newUser = DeviceSchedule()
            showUserDetail(newUser)
        }
    }

    fun showUserDetail(u: DeviceSchedule) {
        // A priority of -1 gets default ranges before the detail screen opens; other schedules are
        // shown as they are.
        if (u.getPriority() == -1) {
            u.addDefaultRanges()
        }
        // fragmentManager can be null when the fragment is detached, in which case the safe calls
        // skip the transaction.
        val fragmentManager = fragmentManager
        val fragmentTransaction: FragmentTransaction?
        fragmentTransaction = fragmentManager?.beginTransaction()
        val userDetailFragment = UserDetailFragment()
        userDetailFragment.setHost(this)
        userDetailFragment.setUser(u)
        // The detail fragment replaces this one in the container and is put on the back stack, so
        // going back returns here.
        fragmentTransaction?.replace(ViewIds.fragmentContainer, userDetailFragment)
        fragmentTransaction?.addToBackStack(null)
        fragmentTransaction?.commit()
    }

    /**
     * Pops the back stack, returning to whatever transaction put this list on screen.
     */
    private fun onBackClick(v: View?) {
        val manager = fragmentManager
        manager?.popBackStack()
    }

    fun requestItems() {
        // Sends a one-shot request for path 134,1 and rebuilds items from every object in the
        // reply.
        val msg = Message(true, 0xfe0004, intArrayOf(134, 1))
        norlarixActivity.connection!!.sendAsync(msg) { resp: Message ->
            items.clear()
            for (resp2 in resp.stdObjects) {
                val pkg = DeviceInfo(resp2)
                items.add(pkg)
            }
        }
    }

    fun requestUsers() {
        val msg = Message(true, 0xfe0004, intArrayOf(134, 2))
        // The refresh is posted with runOnUiThread because notifyDataSetChanged has to run on the
        // UI thread.
        norlarixActivity.connection!!.sendAsync(msg) { resp: Message ->
            users.clear()
            for (resp2 in resp.stdObjects) {
                val user = DeviceSchedule(resp2)
                users.add(user)
            }
            norlarixActivity.runOnUiThread {
                refreshAdapter()
            }
        }
    }

    fun refreshAdapter() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * These fields hold the current listeners, so unsubscribing can remove the same object that
     * was added.
     */
    private var itemsSubscription: PathListener? = null
    private var usersSubscription: PathListener? = null

    /**
     * Subscribes to updates on path 134,1; an existing subscription is torn down first, so only
     * one listener per path is registered.
     */
    fun subscribeItems() {
        val path = intArrayOf(134, 1)
        if (itemsSubscription != null) {
            unsubscribeItems()
        }
        itemsSubscription = PathListener(path)
        itemsSubscription!!.setCallback(object : PendingRequest.Callback {
            override fun onMessage(msg: Message?) {
                // Only messages of type 0xfe000b are handled; others reaching this listener are
                // ignored.
                if (msg != null && msg.type == 0xfe000b) {
                    for (resp2 in msg.stdObjects) {
                        // indexOfFirst gives -1 when no item has this address, which selects
                        // between appending and doing nothing.
                        val index = items.indexOfFirst { it.address == resp2.index }
                        // When U32_ATTR_20 is present the object updates or adds an item; when
                        // absent it removes the match. For example, an object whose index equals
                        // the address of the item at position 2 reloads that item in place if it
                        // carries the field, or removes it if not.
                        if (resp2.findField(NovaValue.U32_ATTR_20).isPresent()) {
                            if (index >= 0) {
                                val pkg = items[index]
                                pkg.load(resp2)
                            } else {
                                val pkg = DeviceInfo(resp2)
                                items.add(pkg)
                            }
                        } else if (index >= 0) items.removeAt(index)
                    }
                    // A single refresh follows the whole batch.
                    norlarixActivity.runOnUiThread { refreshAdapter() }
                }
            }
        })
        val msg1 = Message(true, 0xfe0012, path)
        msg1.setField(NovaValue.U32ARRAY_ATTR_4, intArrayOf(1000, 2))
        // The listener is added before the subscribe request is sent, so an update arriving right
        // after the request already has a handler.
        norlarixActivity.connection!!.addListener(itemsSubscription!!)
        norlarixActivity.connection!!.sendAsync(msg1, null)
    }

    /**
     * Works like subscribeItems for path 134,2, matching users by priority and building
     * DeviceSchedule objects.
     */
    fun subscribeUsers() {
        val path = intArrayOf(134, 2)
        if (usersSubscription != null) {
            unsubscribeUsers()
        }
        usersSubscription = PathListener(path)
        usersSubscription!!.setCallback(object : PendingRequest.Callback {
            override fun onMessage(msg: Message?) {
                if (msg != null && msg.type == 0xfe000b) {
                    for (resp2 in msg.stdObjects) {
                        val index = users.indexOfFirst { it.getPriority() == resp2.index }
                        if (resp2.findField(NovaValue.U32_ATTR_20).isPresent()) {
                            if (index >= 0) {
                                val u = users[index]
                                u.load(resp2)
                            } else {
                                val u = DeviceSchedule(resp2)
                                users.add(u)
                            }
                        } else if (index >= 0) users.removeAt(index)
                        // Here the refresh is posted once per object in the message, not once per
                        // batch.
                        norlarixActivity.runOnUiThread { refreshAdapter() }
                    }
                }
            }
        })
        val msg1 = Message(true, 0xfe0012, path)
        msg1.setField(NovaValue.U32ARRAY_ATTR_4, intArrayOf(1000, 1))
        norlarixActivity.connection!!.addListener(usersSubscription!!)
        norlarixActivity.connection!!.sendAsync(msg1, null)
    }

    fun subscribeAll() {
        subscribeItems()
        subscribeUsers()
    }

    /**
     * Removes the stored listener and sends a 0xfe0013 request for the same path that
     * subscribeItems used.
     */
    fun unsubscribeItems() {
        val msg = Message(true, 0xfe0013, intArrayOf(134, 1))
        norlarixActivity.connection!!.removeListener(itemsSubscription!!)
        norlarixActivity.connection!!.sendAsync(msg, null)
    }

    fun unsubscribeUsers() {
        val msg = Message(true, 0xfe0013, intArrayOf(134, 2))
        norlarixActivity.connection!!.removeListener(usersSubscription!!)
        norlarixActivity.connection!!.sendAsync(msg, null)
    }

    fun unsubscribeAll() {
        unsubscribeItems()
        unsubscribeUsers()
    }

    /**
     * Updates stop while the fragment is paused; onResume always runs first, so both subscription
     * fields are set by then.
     */
    override fun onPause() {
        unsubscribeAll()
        super.onPause()
    }

    /**
     * Subscriptions restart on every resume, and each subscribe call replaces any listener left
     * from before.
     */
    override fun onResume() {
        subscribeAll()
        super.onResume()
    }
}
