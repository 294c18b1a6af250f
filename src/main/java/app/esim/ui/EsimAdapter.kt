/*
 * Shows the profiles held by a MessageSync as a RecyclerView list and sends router commands for
 * the profile whose row menu is used. Each bind reads one profile Message and fills its row: a
 * display name, an SPN and ICCID info block, and an active marker. The row's right button opens a
 * popup menu. Its items go through the companion helpers back into the adapter's request methods.
 * Those methods build a command Message aimed at the profile's index and pass it to
 * ConfigParser.handler, and any error text in the reply is toasted on the main thread.
 */
package app.esim.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.codes.AttributeCodes
import app.config.ConfigParser
import app.menu.message.Message
import app.menu.message.MsgField
import app.protocol.Protocol
import app.resources.AttrIds
import app.resources.LayoutIds
import app.resources.ResourceIdGroup
import app.resources.ResourceIds
import app.resources.ViewIds
import app.sync.MessageSync
import com.garlevan.android.tikapp.MikroTikAplication
import com.garlevan.android.tikapp.activities.MainActivity
import java.util.ArrayList
import java.util.LinkedList

class EsimAdapter : RecyclerView.Adapter<EsimAdapter.ProfileViewHolder>() {

    /**
     * When null, the list reads as empty, so the item count is 0.
     */
    private var profileSource: MessageSync? = null

    init {
        // getItemId is not overridden, so rows are matched by position only.
        setHasStableIds(false)
    }

    private fun showToastOnMain(msg: String) {
        // Posting to the main looper lets the toast be shown from whatever thread the reply
        // callback runs on.
        Handler(Looper.getMainLooper()).post { showToast(msg) }
    }

    /**
     * Only the reference is swapped; the list itself is read again from it on every count and
     * bind.
     */
    public fun setProfiles(profiles: MessageSync?) {
        this.profileSource = profiles
    }

    /**
     * Sends a profile command to the router; shows the error text of a failed response.
     * Returns false if there is no connection handler.
     */
    private fun sendRequest(profile: Message, code: Int, fields: List<MsgField>? = null): Boolean {
        // The handler is read on each call; when it is null nothing is sent and the method returns
        // false.
        val handler = ConfigParser.handler
        if (handler != null) {
            // A new command per call, carrying only the code, the target index and any extra
            // fields.
            val msg = Message(true, code, Protocol.defaultProtocol())
            // The command targets the profile by its index (the connection sets the messageId).
            msg.index = profile.index
            // Only the rename path passes fields (the new NAME); the other commands carry just the
            // index.
            if (fields != null) msg.addFields(fields)
            handler.sendWithCallback(msg) { rsp ->
                if (rsp.hasIdentity()) showToastOnMain(rsp.errorMessage)
            }

            // True means the message was handed to the handler, not that the router accepted it.
            return true
        }
        return false
    }

    private fun requestActivate(profile: Message) {
        this.sendRequest(profile, 1013)
    }

    private fun requestDeactivate(profile: Message) {
        this.sendRequest(profile, 1012)
    }

    private fun requestDelete(profile: Message) {
        this.sendRequest(profile, 1016)
    }

    private fun showRenameDialog(profile: Message, context: Context) {
        val theme = context.theme
        val typedValue = TypedValue()

        // With resolveRefs true, typedValue.data holds the resolved value and not a reference, and
        // it is used as the input's text color.
        theme.resolveAttribute(
            AttrIds.textColor,
            typedValue,
            true,
        )

        val accentColor = typedValue.data
        val layout = LinearLayout(context)
        // 1 is LinearLayout.VERTICAL.
        layout.orientation = 1

        val input = EditText(context)
        input.setTextColor(accentColor)

        val nickname = profile.get(AttributeCodes.ValueCodes.NICKNAME, "")
        val name = profile.get(AttributeCodes.ValueCodes.NAME, "")

        // Converts 16 dp to pixels, e.g. density 2.0 gives a 32 px margin on each side.
        val scaledMargin = (MainActivity.density * 16).toInt()
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the input spans the dialog width.
        val params = LinearLayout.LayoutParams(-1, -2)
        params.rightMargin = scaledMargin
        params.leftMargin = scaledMargin
        input.layoutParams = params
        layout.addView(input)

        val titleRes: Int
        // A non-blank nickname wins, both for the prefilled text and for the dialog title;
        // otherwise the profile name is used.
        if (!nickname.isBlank()) {
            input.setText(nickname)
            titleRes = ResourceIds.renameNicknameTitle
        } else {
            input.setText(name)
            titleRes = ResourceIds.renameProfileTitle
        }

        // Cancel has no listener and only closes the dialog; the positive button hands the input
        // to submitRename.
        AlertDialog.Builder(context, ResourceIdGroup.dialogTheme).setView(layout).setTitle(titleRes).setNegativeButton(android.R.string.cancel, null).setPositiveButton(
            ResourceIds.renameButton
        ) { dialog, which ->
            submitRename(
                input, this, profile, dialog, which
            )
        }.show()
    }

    /**
     * Read again on every access, so a new list set in the MessageSync shows on the next count or
     * bind.
     */
    private val esimProfiles: LinkedList<Message>
        get() = this.profileSource?.messages ?: LinkedList<Message>()

    override fun getItemCount(): Int {
        return this.esimProfiles.size
    }

    override fun onBindViewHolder(holder: EsimAdapter.ProfileViewHolder, position: Int) {
        this.bindProfile(holder, position)
    }

    fun bindProfile(cell: EsimAdapter.ProfileViewHolder, position: Int) {
        // Indexed access on a LinkedList walks the list, so each bind costs time in proportion to
        // the position.
        val profile = this.esimProfiles[position]

        var displayName = profile.get(AttributeCodes.ValueCodes.NAME, "")
        val nickname = profile.get(AttributeCodes.ValueCodes.NICKNAME, "")

        val spn = profile.get(AttributeCodes.ValueCodes.SPN, "")
        val iccid = profile.get(AttributeCodes.ValueCodes.ICCID, "")

        val isActive = profile.getBooleanOrDefault(AttributeCodes.ValueCodes.ACTIVE, false)

        // Same rule as in the rename dialog: a non-blank nickname replaces the name.
        if (!nickname.isBlank()) displayName = nickname

        val infoItems = ArrayList<String>()

        if (!spn.isBlank()) infoItems.add("SPN: " + spn)
        if (!iccid.isBlank()) infoItems.add("ICCID: " + iccid)

        // Example: SPN "X" with a blank ICCID gives "SPN: X"; both present give two lines; neither
        // gives an empty string.
        val infoText = infoItems.joinToString("\n")

        cell.getTitleText().text = displayName
        cell.getInfoText().text = infoText

        // Both branches set visibility because holders are recycled and may still show the last
        // profile's state; INVISIBLE keeps the icon's layout space.
        if (isActive)
            cell.getLeftImage().visibility = View.VISIBLE
        else cell.getLeftImage().visibility = View.INVISIBLE

        // The listener is replaced on every bind and keeps the isActive value and profile of this
        // bind.
        cell.getRightButton().setOnClickListener { v ->
            showPopupMenu(isActive, this, profile, v)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EsimAdapter.ProfileViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the row view itself.
        val view = inflater.inflate(LayoutIds.esimProfileItem, parent, false)
        return ProfileViewHolder(view)
    }

    /**
     * ViewHolder for a single eSIM profile item.
     */
    inner class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        // ---------------------------------------------------------------------------
        // Views
        // ---------------------------------------------------------------------------

        private val rootView: View = view
        private val background: LinearLayout = view.findViewById(ViewIds.background)
        private val leftImage: ImageView = rootView.findViewById(ViewIds.leftImage)
        private val titleText: TextView = rootView.findViewById(ViewIds.titleText)
        private val infoText: TextView = rootView.findViewById(ViewIds.infoText)
        private val rightButton: ImageButton = rootView.findViewById(ViewIds.rightButton)

        // ---------------------------------------------------------------------------
        // Constructor
        // ---------------------------------------------------------------------------

        init {
            this.background.isClickable = true

            this.background.setOnClickListener { this.onItemClick(it) }
        }

        // ---------------------------------------------------------------------------
        // Getters
        // ---------------------------------------------------------------------------

        fun getInfoText(): TextView {
            return this.infoText
        }

        fun getLeftImage(): ImageView {
            return this.leftImage
        }

        fun getRightButton(): ImageButton {
            return this.rightButton
        }

        fun getTitleText(): TextView {
            return this.titleText
        }

        private fun onItemClick(view: View) {
        }
    }

    companion object {
        // ---------------------------------------------------------------------------
        // Helpers
        // ---------------------------------------------------------------------------

        private fun showToast(msg: String) {
            // The application context is used, so the toast does not depend on any activity.
            val context = MikroTikAplication.self.applicationContext
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }

        private fun submitRename(
            input: EditText,
            adapter: EsimAdapter,
            profile: Message,
            dialog: DialogInterface,
            which: Int
        ) {
            // The text is sent as typed, with no trim or empty check.
            val newName = input.text.toString()
            val fields = listOf(
                app.menu.message.MsgField(AttributeCodes.ValueCodes.NAME, newName)
            )
            adapter.sendRequest(
                profile,
                1015,
                fields,
            )
        }

        private fun showPopupMenu(
            isActive: Boolean,
            adapter: EsimAdapter,
            profile: Message,
            view: View
        ) {
            val context = view.context
            val popupMenu = PopupMenu(context, view)
            val menu = popupMenu.getMenu()

            val red = Color.RED

            val deleteTitle = SpannableString("Delete")
            // The span covers the whole title, so all of "Delete" is drawn in red.
            deleteTitle.setSpan(ForegroundColorSpan(red), 0, deleteTitle.length, 0)

            // Only one of the two items is added, chosen by the active flag read at bind time.
            if (isActive) {
                val deactivateItem = menu.add("Deactivate")
                deactivateItem.setOnMenuItemClickListener { item ->
                    onDeactivateSelected(adapter, profile, item)
                }
            } else {
                val activateItem = menu.add("Activate")
                activateItem.setOnMenuItemClickListener { item ->
                    onActivateSelected(adapter, profile, item)
                }
            }

            // Rename opens the dialog; the command is sent only when its positive button is
            // pressed.
            val renameItem = menu.add("Rename")
            renameItem.setOnMenuItemClickListener { item ->
                onRenameSelected(
                    adapter, profile, context, item
                )
            }

            val deleteItem = menu.add(deleteTitle)
            deleteItem.setOnMenuItemClickListener { item ->
                onDeleteSelected(adapter, profile, item)
            }

            // Items appear in the order they were added: activate or deactivate first, then
            // Rename, then Delete.
            popupMenu.show()
        }

        private fun onDeactivateSelected(
            adapter: EsimAdapter,
            profile: Message,
            item: MenuItem
        ): Boolean {
            // Returning true tells the menu the click was handled; the same holds for the three
            // helpers below.
            adapter.requestDeactivate(profile)
            return true
        }

        private fun onActivateSelected(
            adapter: EsimAdapter,
            profile: Message,
            item: MenuItem
        ): Boolean {
            // The request result is ignored, so no message is shown when there is no handler.
            adapter.requestActivate(profile)
            return true
        }

        private fun onRenameSelected(
            adapter: EsimAdapter,
            profile: Message,
            context: Context,
            item: MenuItem
        ): Boolean {
            // The popup's context is passed so the dialog is themed and attached to the same
            // window as the menu.
            adapter.showRenameDialog(profile, context)
            return true
        }

        private fun onDeleteSelected(
            adapter: EsimAdapter,
            profile: Message,
            item: MenuItem
        ): Boolean {
            // Sent at once with no confirmation step.
            adapter.requestDelete(profile)
            return true
        }
    }
}
