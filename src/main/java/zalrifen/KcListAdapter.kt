/*
 * Shows users and their devices as one RecyclerView list and turns taps and drags into
 * configuration messages. getItemCount flattens fragment.users and fragment.items into items, a
 * list of (row type, model) pairs, and bindCell renders each pair by its type. A drag runs through
 * CellViewHolder: collapseGroup picks the dragged device, moveItem records the row it lands near
 * in dragTarget, and onRecycled sends the reassignment and updates userId locally.
 * showDeviceEditDialog edits, creates or deletes a device through ConfigParser.handler and changes
 * fragment.items only after a reply whose hasIdentity is false.
 */
package zalrifen

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.codes.NovaKc as KidControlKeys
import app.codes.NovaValue
import com.garlevan.android.tikapp.R
import com.garlevan.android.tikapp.activities.MainActivity
import app.device.DeviceInfo as KcDevice
import app.device.DeviceSchedule as KcUser
import app.config.ConfigParser
import app.queue2.UserListFragment
import app.menu.message.Message
import app.network.AddressUtils
import app.touch.CellCallbacks
import app.touch.ItemTouchAdapter
import java.util.Collections

/**
 * Implements ItemTouchAdapter so drag moves reach moveItem; the fragment owns the user and device
 * lists, and the adapter reads and edits them in place.
 */
class KcListAdapter(private val fragment: UserListFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchAdapter {
    /**
     * When true, only user rows are listed, header taps toggle membership in selectedUsers, and
     * the toolbar title shows the selection count.
     */
    var selectionMode: Boolean = false

    /**
     * Optional; when set, its title is rewritten on each bind of a selectable user row.
     */
    var toolbar: Toolbar? = null

    /**
     * Device being dragged. Null makes moveItem refuse moves and onRecycled do nothing, and
     * onRecycled clears it after sending its message.
     */
    var selectedDevice: KcDevice? = null

    /**
     * Header row for devices whose userId is -1; its isEnabled flag decides whether those devices
     * are listed under it.
     */
    private var placeholderUser = KcUser.createUnknown()

    /**
     * Users picked in selection mode; membership is checked with the list's contains and remove,
     * so matching follows KcUser equality.
     */
    var selectedUsers: MutableList<KcUser> = ArrayList<KcUser>()

    // row type (0 = user, 1 = device, 2 = "add device") paired with its model
    var items: MutableList<Pair<Int, Any>> = ArrayList<Pair<Int, Any>>()

    /**
     * This is the row the dragged device last landed under. moveItem sets it and onRecycled
     * reads it.
     */
    var dragTarget: Pair<Int, Any> = Pair<Int, Any>(1, KcDevice())

    init {
        // items is rebuilt on every getItemCount call, so rows have no lasting identity to report.
        setHasStableIds(false)
    }

    /**
     * One holder layout serves all three row types; bindCell shows or hides parts of it for each
     * type.
     */
    inner class CellViewHolder(view: View) : RecyclerView.ViewHolder(view), CellCallbacks {
        val rootView: View

        val iconView: ImageView

        val secondaryIcon: ImageView

        val titleText: TextView

        val subtitleText: TextView

        val detailText: TextView

        val expandArea: LinearLayout

        val clickArea: LinearLayout

        val rowContainer: LinearLayout

        val actionsContainer: LinearLayout

        val menuButton: ImageButton

        val progressBar: ProgressBar

        init {
            this.rootView = view
            this.iconView = view.findViewById<View?>(R.id.icon) as ImageView
            this.secondaryIcon = rootView.findViewById<View?>(R.id.addIcon) as ImageView
            this.titleText = rootView.findViewById<View?>(R.id.title) as TextView
            this.subtitleText = rootView.findViewById<View?>(R.id.subtitle) as TextView
            this.detailText = rootView.findViewById<View?>(R.id.detail) as TextView
            this.expandArea = rootView.findViewById<View?>(R.id.detailLayout) as LinearLayout
            this.clickArea = rootView.findViewById<View?>(R.id.clickLayout) as LinearLayout
            this.rowContainer = rootView.findViewById<View?>(R.id.rowLayout) as LinearLayout
            this.actionsContainer = rootView.findViewById<View?>(R.id.deviceLayout) as LinearLayout
            this.menuButton = rootView.findViewById<View?>(R.id.menuButton) as ImageButton
            this.progressBar = rootView.findViewById<View?>(R.id.progress) as ProgressBar
            // Row taps are handled on clickArea, whose listener bindCell replaces on every bind.
            this.clickArea.setClickable(true)
        }

        /**
         * Finishes a drag: reads the destination user id from dragTarget, picks a message from the
         * current and new ids, sends it without a reply handler, and sets the device's userId in
         * place.
         */
        override fun onRecycled() {
            if (selectedDevice == null) {
                return
            }

            var destPriority: Int
            // A user header gives its priority; a device or "add device" row gives its own userId,
            // so dropping beside any row of a group assigns the device to that group. The Unit
            // target set by collapseGroup ends here without sending.
            if (dragTarget.second is KcUser) {
                destPriority = (dragTarget.second as KcUser).getPriority()
            } else {
                if (!(dragTarget.second is KcDevice)) {
                    return
                }
                destPriority = (dragTarget.second as KcDevice).userId
            }

            if (selectedDevice != null) {
                // Dropping a device into the group it already belongs to returns here and sends
                // nothing.
                if (destPriority == selectedDevice!!.userId) {
                    return
                }
            }

            // Example: a device with userId 4 dropped where destPriority is -1 takes the first
            // branch; a device with userId -1 dropped on priority 4 takes the second; one moved
            // from 4 to 7 takes the third.
            val registerDevice = (destPriority == -1)
            val ungroup = (selectedDevice != null && selectedDevice!!.userId == -1)
            // 16646150 removes a device, 16646149 adds one, 16646147 updates one
            val messageCode = if (registerDevice) 16646150 else (if (ungroup) 16646149 else 16646147)
            val query: Message = Message(false, messageCode, intArrayOf(134, 1))

            // Only the index is set in this branch, and the device leaves fragment.items at once,
            // before any reply.
            if (registerDevice) {
                query.index = selectedDevice!!.address
                fragment.items.remove(selectedDevice!!)
                notifyDataSetChanged()
            } else if (ungroup) {
                // Example: dropping "tv" while an assigned device is named "tv" tries "tv0", then
                // "tv1" if "tv0" is taken too. Each rename restarts the scan, and the dragged
                // device is skipped because its userId is still -1.
                var name: String = selectedDevice!!.name
                var counter = 0

                // make the name unique among devices that already belong to a user
                var isCollision: Boolean = false
                do {
                    isCollision = false
                    for (device in fragment.items) {
                        if (device.userId != -1 && name == device.name) {
                            name = selectedDevice!!.name + counter
                            counter++
                            isCollision = true
                            break
                        }
                    }
                } while (isCollision)

                // This branch sends MAC, name and user id but no index, unlike the other two.
                query.setField(KidControlKeys.MAC, selectedDevice!!.mac)
                query.setField(NovaValue.STD_NAME, name)
                query.setField(KidControlKeys.USER_ID, destPriority)
            } else {
                // Only the user id changes here; the device is addressed by its index.
                query.index = selectedDevice!!.address
                query.setField(KidControlKeys.USER_ID, destPriority)
            }

            ConfigParser.handler.sendAsync(query, null)
            // The new userId is applied locally without waiting for a reply, matching the
            // dragged device.
            for (item in fragment.items) {
                // Identity comparison, so only the exact instance held in selectedDevice is
                // changed; after the first branch it is already gone from the list and nothing
                // matches.
                if (item === selectedDevice) {
                    item.userId = destPriority
                }
            }
            selectedDevice = null
            notifyDataSetChanged()
        }

        /**
         * Takes the model at this holder's current adapter position as the dragged device;
         * getOrNull yields null for a position outside items, including the -1 of a holder with no
         * position. dragTarget becomes a Unit pair, so onRecycled sends nothing unless moveItem
         * later records a real row.
         */
        override fun collapseGroup() {
            val item: Pair<Int, Any>? = items.getOrNull(getAdapterPosition())
            selectedDevice = if (item != null && (item.second is KcDevice)) (item.second as KcDevice) else null
            dragTarget = Pair<Int, Any>(-1, Unit)
        }
    }

    /**
     * Rebuilding items here means positions in items are valid only until the next call; bindCell
     * and moveItem index into that latest list.
     */
    override fun getItemCount(): Int {
        // users first, each expanded one followed by its devices and an "add device" row,
        // then the placeholder user with the unassigned devices
        items.clear()
        for (group in fragment.users) {
            items.add(Pair<Int, Any>(0, group))
            // A group's devices are listed only outside selection mode and while the group is
            // enabled, a flag the header's menu button toggles.
            if (!selectionMode && group.isEnabled()) {
                for (device in fragment.items) {
                    if (device.userId == group.getPriority()) {
                        items.add(Pair<Int, Any>(1, device))
                    }
                }
                // The trailing "add device" row carries a blank KcDevice whose userId is the
                // group's priority, so the edit dialog and drags know which group it belongs to.
                val space = KcDevice()
                space.userId = group.getPriority()
                items.add(Pair<Int, Any>(2, space))
            }
        }

        // In selection mode neither the placeholder header nor unassigned devices appear, leaving
        // only selectable user rows.
        if (!selectionMode) {
            items.add(Pair<Int, Any>(0, placeholderUser))

            for (device in fragment.items) {
                if (device.userId == -1) {
                    // Unnamed unassigned devices get their MAC text as a name, stored on the model
                    // itself, even while the placeholder group is collapsed.
                    if (device.name.length == 0) {
                        device.name = device.macHex
                    }
                    if (placeholderUser.isEnabled()) {
                        items.add(Pair<Int, Any>(1, device))
                    }
                }
            }
        }

        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellViewHolder {
        Log.d("adp", "run-adapter")
        val itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.kc_list_item, parent, false)
        return CellViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindCell(holder as CellViewHolder, position)
    }

    /**
     * Holders are reused across row types, so each branch sets the visibility of the views it
     * uses; secondaryIcon starts hidden because only "add device" rows show it.
     */
    fun bindCell(holder: CellViewHolder, position: Int) {
        val targetItem: Pair<Int, Any> = items.get(position)

        holder.secondaryIcon.setVisibility(View.GONE)
        holder.expandArea.setVisibility(View.VISIBLE)
        if (targetItem.first == 0) {
            val group = targetItem.second as KcUser
            holder.titleText.setText(group.getName())

            // Counts every device in the group, whether or not the group is expanded.
            var deviceCount = 0
            for (device in fragment.items) {
                if (device.userId == group.getPriority()) {
                    deviceCount++
                }
            }

            holder.titleText.setVisibility(View.VISIBLE)
            holder.iconView.setVisibility(View.VISIBLE)
            holder.menuButton.setVisibility(View.VISIBLE)
            holder.actionsContainer.setVisibility(View.GONE)
            // Minimum heights scale with MainActivity.density: 8 units for headers, 6 for device
            // and "add device" rows.
            holder.rowContainer.setMinimumHeight((MainActivity.density * 8).toInt())
            holder.progressBar.setVisibility(View.GONE)
            holder.subtitleText.setText("(" + deviceCount + " devices)")

            var iconColor: Int = R.color.userIdle
            var iconRes: Int = R.drawable.ic_user

            // The first match wins, in the order active, paused, rate limited, quiet; with none,
            // the idle color and user icon stay.
            if (group.isActive()) {
                iconColor = R.color.userActive
            } else if (group.isPaused()) {
                iconColor = R.color.userPaused
                iconRes = R.drawable.ic_pause
            } else if (group.isRateLimited()) {
                iconColor = R.color.userLimited
                iconRes = R.drawable.ic_limit
            } else if (group.isQuiet()) {
                iconColor = R.color.userPaused
                iconRes = R.drawable.ic_quiet
            }

            // Captured at bind time for the listeners below; it stays current because every toggle
            // calls notifyDataSetChanged, which rebinds the row.
            val isSelected = selectedUsers.contains(group)

            holder.menuButton.setOnClickListener(View.OnClickListener { v: View? ->
                if (selectionMode) {
                    if (isSelected) {
                        selectedUsers.remove(group)
                    } else {
                        selectedUsers.add(group)
                    }
                    notifyDataSetChanged()
                    return@OnClickListener
                }
                // Outside selection mode the button flips isEnabled, which getItemCount reads to
                // show or hide the group's devices.
                group.setEnabled(!group.isEnabled())
                notifyDataSetChanged()
            })

            holder.iconView.setImageResource(iconRes)
            // mutate gives this view its own drawable state, so setting the color does not recolor
            // other views sharing the same background.
            val buttonBackground = holder.iconView.getBackground().mutate() as GradientDrawable
            buttonBackground.setColor(ContextCompat.getColor(holder.rootView.getContext(), iconColor))

            if (group.isPaused()) {
                holder.expandArea.setVisibility(View.VISIBLE)
                // A pause-until value of 0 shows the plain paused text; any other value is
                // formatted as a date.
                if (group.getPauseTill() == 0) {
                    holder.detailText.setText(fragment.getString(R.string.pausedOnly))
                } else {
                    holder.detailText.setText(AddressUtils.dateToString(group.getPauseTill().toLong(), true))
                }
            } else {
                holder.expandArea.setVisibility(View.GONE)
            }

            // Rows with priority -1 get no tap handler, so tapping them neither opens details nor
            // selects them.
            if (group.getPriority() != -1) {
                holder.clickArea.setOnClickListener(View.OnClickListener { v: View? ->
                    if (selectionMode) {
                        if (isSelected) {
                            selectedUsers.remove(group)
                        } else {
                            selectedUsers.add(group)
                        }
                        notifyDataSetChanged()
                        return@OnClickListener
                    }
                    fragment.showUserDetail(group)
                })
            } else {
                holder.clickArea.setOnClickListener(null)
            }

            // In selection mode the menu button becomes a checkbox; otherwise its arrow follows
            // the expanded state.
            if (selectionMode && group.getPriority() != -1) {
                if (isSelected) {
                    holder.menuButton.setImageResource(R.drawable.ic_checked)
                } else {
                    holder.menuButton.setImageResource(R.drawable.ic_unchecked)
                }
                if (toolbar != null) {
                    toolbar!!.setTitle(fragment.getResources().getQuantityString(R.plurals.devicesSelected, selectedUsers.size, selectedUsers.size))
                }
            } else {
                if (group.isEnabled()) {
                    holder.menuButton.setImageResource(R.drawable.expand_less)
                } else {
                    holder.menuButton.setImageResource(R.drawable.expand_more)
                }
            }
            holder.iconView.setOnClickListener(View.OnClickListener { v: View? ->
                if (group.getPriority() == -1) {
                    return@OnClickListener
                }

                // The code sent depends only on whether the user is paused: 2 if so, 1 otherwise,
                // with the user's priority as the attribute.
                val newState = if (group.isPaused()) 2 else 1

                val code: Message = Message(true, newState, intArrayOf(134, 2))
                code.setField(NovaValue.U32_ATTR_11, group.getPriority())
                ConfigParser.handler.sendAsync(code, null)

                // The icon gives way to the progress bar until the next bind, when the user branch
                // shows the icon again and hides the bar; no reply handler is passed.
                fragment.activity!!.runOnUiThread(Runnable {
                    holder.iconView.setVisibility(View.GONE)
                    holder.progressBar.setVisibility(View.VISIBLE)
                })
            })
        } else if (targetItem.first == 1) {
            val device = targetItem.second as KcDevice
            holder.subtitleText.setText(device.name)

            holder.titleText.setVisibility(View.GONE)
            holder.iconView.setVisibility(View.INVISIBLE)
            holder.progressBar.setVisibility(View.GONE)
            holder.menuButton.setVisibility(View.GONE)
            holder.actionsContainer.setVisibility(View.VISIBLE)
            holder.expandArea.setVisibility(View.GONE)
            holder.rowContainer.setMinimumHeight((MainActivity.density * 6).toInt())

            holder.clickArea.setOnClickListener(View.OnClickListener { v: View? ->
                if (device.address == -1) {
                    return@OnClickListener
                }

                showDeviceEditDialog(device, fragment.activity!!)
            })
        } else if (targetItem.first == 2) {
            // This row's blank device opens the same dialog, whose address check decides between
            // registering and editing.
            val device = targetItem.second as KcDevice
            holder.iconView.setVisibility(View.INVISIBLE)
            holder.menuButton.setVisibility(View.GONE)
            holder.actionsContainer.setVisibility(View.VISIBLE)
            holder.secondaryIcon.setVisibility(View.VISIBLE)
            holder.expandArea.setVisibility(View.GONE)
            holder.titleText.setVisibility(View.GONE)
            holder.subtitleText.setText("Add new device")
            holder.rowContainer.setMinimumHeight((MainActivity.density * 6).toInt())

            holder.clickArea.setOnClickListener(View.OnClickListener { v: View? -> showDeviceEditDialog(device, fragment.activity!!) })
        }
    }

    /**
     * Builds the name and MAC form in code and wires its buttons after show, so OK and Delete send
     * a message and close the dialog only when the reply's hasIdentity is false; Cancel just
     * dismisses.
     */
    fun showDeviceEditDialog(source: KcDevice, activity: Activity) {
        val context: Context = activity
        val builder = AlertDialog.Builder(context, R.style.DialogTheme)

        val scrollView = ScrollView(context)
        val layout = LinearLayout(context)
        layout.setOrientation(LinearLayout.VERTICAL)

        val padding = (MainActivity.density * 24).toInt()
        layout.setPadding(padding, padding, padding, padding)

        builder.setTitle(if (source.address == -1) R.string.deviceRegister else R.string.deviceDetail)

        val nameLabel = TextView(context)
        val nameInput = EditText(context)

        val macLabel = TextView(context)
        val macInput = EditText(context)

        // One TypedValue serves both lookups, so the accent color must be copied out before the
        // second resolve overwrites data.
        var attrValue: TypedValue = TypedValue()
        activity.getTheme().resolveAttribute(
                R.attr.colorAccent,
                attrValue,
                true
        )
        val accentColor = attrValue.data

        activity.getTheme().resolveAttribute(
                R.attr.textColorPrimary,
                attrValue,
                true
        )
        val primaryColor = attrValue.data

        nameLabel.setTextColor(primaryColor)
        macLabel.setTextColor(primaryColor)
        nameInput.setTextColor(accentColor)
        macInput.setTextColor(accentColor)

        // OK and Delete get null listeners here and real ones after show; a listener set straight
        // on the button keeps the dialog open until the code calls dismiss.
        builder.setPositiveButton(android.R.string.ok, null)
        builder.setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog: DialogInterface, which: Int -> dialog.dismiss() })
        builder.setNeutralButton(R.string.delete, null)

        nameLabel.setText(R.string.deviceName)
        macLabel.setText(R.string.macAddress)

        nameInput.setText(source.name)
        macInput.setText(source.macHex)

        layout.addView(nameLabel)
        layout.addView(nameInput)
        layout.addView(macLabel)
        layout.addView(macInput)

        scrollView.addView(layout)

        builder.setView(scrollView)

        val dialog = builder.create()
        // The buttons exist only once the dialog is shown; called from a click on the UI thread,
        // runOnUiThread shows it at once, before getButton runs below.
        activity.runOnUiThread(Runnable { dialog.show() })

        // Delete is offered only for devices with an address; for new ones the button is hidden.
        if (source.address != -1) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(-769226)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(View.OnClickListener { v: View? ->
                val query = Message(true, 16646150, intArrayOf(134, 1))
                query.setField(NovaValue.U32_ATTR_11, source.address)
                // A reply whose hasIdentity is true counts as failure: a toast shows its
                // errorMessage and the dialog stays open.
                ConfigParser.handler.send(query, { m ->
                    if (m.hasIdentity()) {
                        val message = activity.getString(R.string.errorDeviceRemove, m.errorMessage)
                        activity.runOnUiThread(Runnable { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() })
                        return@send
                    }

                    activity.runOnUiThread(Runnable {
                        // The list edit and refresh run on the UI thread, where the adapter reads
                        // fragment.items.
                        fragment.items.remove(source)
                        notifyDataSetChanged()
                    })
                    dialog.dismiss()
                })
            })
        } else {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE)
        }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(View.OnClickListener { v: View? ->
            val create = (source.address == -1)
            // An address of -1 means create, which sends no index; on success the reply's index
            // becomes the new device's address.
            val query = Message(true, if (source.address != -1) 16646147 else 16646149, intArrayOf(134, 1))

            if (source.address != -1) {
                query.setField(NovaValue.U32_ATTR_11, source.address)
            }

            // dest is built from the form, so source is left untouched if the request fails.
            val dest = KcDevice()
            dest.userId = source.userId
            dest.address = source.address
            dest.name = nameInput.getText().toString()
            dest.setMac(AddressUtils.parseMac(macInput.getText().toString()))

            query.setField(NovaValue.STD_NAME, dest.name)
            query.setField(KidControlKeys.MAC, dest.mac)
            query.setField(KidControlKeys.USER_ID, dest.userId)

            ConfigParser.handler.send(query, { m ->
                if (m.hasIdentity()) {
                    val message = activity.getString(R.string.errorDeviceAdd, m.errorMessage)
                    activity.runOnUiThread(Runnable { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() })
                    return@send
                }

                if (!create) {
                    // On update the entry with the same address is found and takes the name, MAC
                    // and user id from dest.
                    for (deviceInfo in fragment.items) {
                        if (deviceInfo.address != dest.address) {
                            continue
                        }

                        deviceInfo.name = dest.name
                        deviceInfo.setMac(dest.mac)
                        deviceInfo.userId = dest.userId
                        break
                    }
                } else {
                    dest.address = m.index
                    activity.runOnUiThread(Runnable { fragment.items.add(dest) })
                }
                activity.runOnUiThread(Runnable { notifyDataSetChanged() })
                dialog.dismiss()
            })
        })
    }

    override fun onItemDismissed(position: Int) {
    }

    override fun isDragEnabled(): Boolean {
        return true
    }

    /**
     * Called while dragging: records the row the device is over in dragTarget and swaps the two
     * rows in items; moves are refused when no device is being dragged.
     */
    override fun moveItem(fromPosition: Int, toPosition: Int): Boolean {
        if (selectedDevice == null) {
            return false
        }

        // row the dragged device currently sits on
        var targetPosition = toPosition
        // Moving up, the target is the row above the new slot: from 5 to 3 records items[2].
        // Moving down, or to position 0, records items[toPosition]: from 3 to 4 records items[4].
        if (toPosition > 0) {
            if (toPosition < fromPosition) {
                targetPosition = toPosition - 1
            }
        }

        dragTarget = items.get(targetPosition)

        // The swap only reorders items, which getItemCount rebuilds from the models. The real
        // reassignment is sent later by onRecycled.
        Collections.swap(items, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        return true
    }
}
