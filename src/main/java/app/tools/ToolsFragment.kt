/*
 * Builds a tools screen that lists router actions (reboot, shutdown, password change, reset
 * configuration) plus a hidden-menus editor as dashboard items in a RecyclerView. Each action item
 * is added only when its ConfigGroup is found in the host activity's router data. Clicking an
 * action item opens a confirm dialog with one FieldView per form field of that group. Confirming
 * turns the group's ConfigSession into a Message that is sent over the activity's connection. The
 * hidden-menus dialog rewrites the shared Router.packageList, saves it to preferences and asks the
 * activity to refresh its menu.
 */
package app.tools

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garlevan.android.tikapp.activities.MainActivity
import com.garlevan.android.tikapp.activities.NorlarixActivity
import com.garlevan.android.tikapp.views.LinearLayoutManagerWrapper
import com.garlevan.android.tikapp.views.fields.FieldView

import app.menu.ConfigGroup
import app.menu.FormField
import app.menu.filter.Router
import app.menu.message.Message
import app.menu.message.PendingRequest
import app.config.ConfigParser
import app.dashboard.DashboardAdapter
import R.ConfigSession
import com.garlevan.android.tikapp.R

/**
 * Keeps no state of its own beyond the list view and its adapter; router data, connection and the
 * hidden-menu list all belong to the host activity or Router.
 */
class ToolsFragment : Fragment() {

    /**
     * Nullable because the inflated layout is not assumed to contain the list; every use below is
     * guarded, and without it no items are shown.
     */
    private var recycler: RecyclerView? = null
    /**
     * Created fresh on each onCreateView, so items are rebuilt from current router data every time
     * the view is recreated.
     */
    private var adapter: DashboardAdapter? = null

    /**
     * Sets up the header and list, then adds one adapter item per available action. Under a host
     * other than NorlarixActivity the list is attached but stays empty.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        val rootView = inflater.inflate(R.layout.fragment_list, container, false)
        // The Crashlytics custom key is written only when the user opted in, so crash reports can
        // show which screen was last open.
        if (MainActivity.isCrashOptedIn()) {
            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_fragment", "MTF")
        }

        recycler = rootView.findViewById(R.id.recycler)
        if (recycler != null) {
            // Marks the list size as independent of item content, which lets RecyclerView skip
            // some relayout work when items change.
            recycler!!.setHasFixedSize(true)
        }

        // title bar
        (rootView.findViewById<View>(R.id.title) as TextView).setText(R.string.tools_title)
        // subtitle
        rootView.findViewById<View>(R.id.top_panel_sub).visibility = View.GONE
        // hide progress
        rootView.findViewById<View>(R.id.piprogress).visibility = View.GONE
        // The refresh button is hidden because the item list is built once per view creation and
        // is not reloaded.
        rootView.findViewById<View>(R.id.btn_refresh).visibility = View.GONE
        (rootView.findViewById<View>(R.id.btn_back) as Button).setOnClickListener { onBackClicked(it) }

        // Vertical, not reversed, so items appear top to bottom in the order the adapter keeps
        // them.
        val mLayoutManager = LinearLayoutManagerWrapper(context, RecyclerView.VERTICAL, false)
        if (recycler != null) {
            recycler!!.layoutManager = mLayoutManager
        }

        adapter = DashboardAdapter()
        val activity: FragmentActivity? = activity
        // Every item needs the session and connection of a NorlarixActivity. Under any other host
        // the adapter stays empty.
        val norlarixActivity = if (activity is NorlarixActivity) activity else null

        if (norlarixActivity != null) {
            // add menu items
            val refMessage = norlarixActivity.getString(R.string.tools_status_rebooting)
            val shuttingDown = norlarixActivity.getString(R.string.tools_status_shutting_down)

            // find standard "Reboot" option
            val rebootGroup: ConfigGroup? = norlarixActivity.routerData().findItemInGroup("System", "Reboot", "Reboot")
            if (rebootGroup != null) {
                var item = DashboardAdapter.Item(DashboardAdapter.ItemType.GENERIC)
                item.title = norlarixActivity.getString(R.string.tools_reboot)
                item.iconRes = R.drawable.ic_action_reboot
                item.clickListener = View.OnClickListener {
                    onRebootClicked(norlarixActivity, rebootGroup, refMessage, it )
                }
                if (adapter != null) {
                    // Each item passes a different first argument here (3 reboot, 2 shutdown, 1
                    // password, 4 hidden menus and reset), so the order the items are added in
                    // does not set that value.
                    adapter!!.addItemFiltered(3, item, true)
                }
            }

            // find standard "Shutdown" option
            val shutdownGroup: ConfigGroup? = norlarixActivity.routerData().findItemInGroup("System", "Shutdown", "Shutdown")
            if (shutdownGroup != null) {
                var item = DashboardAdapter.Item(DashboardAdapter.ItemType.GENERIC)
                item.title = norlarixActivity.getString(R.string.tools_shutdown)
                item.iconRes = R.drawable.ic_action_shutdown
                item.clickListener = View.OnClickListener {
                    // Shutdown passes its own status text, so like reboot it closes the activity
                    // after sending.
                    onShutdownClicked(norlarixActivity, shutdownGroup, shuttingDown, it )
                }
                if (adapter != null) {
                    adapter!!.addItemFiltered(2, item, true)
                }
            }

            // add "Change Password" option
            val passwordGroup: ConfigGroup? = norlarixActivity.routerData().findItemInGroup("System", "Users", "Change Password")
            if (passwordGroup != null) {
                var item = DashboardAdapter.Item(DashboardAdapter.ItemType.GENERIC)
                item.title = norlarixActivity.getString(R.string.tools_change_password)
                item.subtitle = norlarixActivity.getString(R.string.tools_change_password_desc)
                item.iconRes = R.drawable.ic_action_password
                item.clickListener = View.OnClickListener {
                    // Password change passes an empty message, so its dialog stays open and waits
                    // for the command's reply.
                    onChangePasswordClicked(norlarixActivity, passwordGroup, it )
                }
                if (adapter != null) {
                    adapter!!.addItemFiltered(1, item, true)
                }
            }

            // manage hidden menus
            var item = DashboardAdapter.Item(DashboardAdapter.ItemType.GENERIC)
            item.title = norlarixActivity.getString(R.string.tools_hidden_menus)
            item.subtitle = norlarixActivity.getString(R.string.tools_hidden_menus_desc)
            item.iconRes = R.drawable.ic_settings
            item.clickListener = View.OnClickListener {
                showHiddenMenusDialog(norlarixActivity, it )
            }
            if (adapter != null) {
                adapter!!.addItemFiltered(4, item, true)
            }

            // reset configuration
            val resetGroup: ConfigGroup? = norlarixActivity.routerData().findItemInGroup("System", "Reset Configuration", "Reset Configuration")
            // Reset is offered only with write access at build time; onResetClicked checks again
            // at click time in case access changed.
            if (resetGroup != null && norlarixActivity.routerData().canWrite()) {
                var item = DashboardAdapter.Item(DashboardAdapter.ItemType.GENERIC)
                item.title = norlarixActivity.getString(R.string.tools_reset_config)
                item.subtitle = norlarixActivity.getString(R.string.tools_reset_config_desc)
                item.iconRes = R.drawable.ic_action_reset
                item.clickListener = View.OnClickListener {
                    onResetClicked(norlarixActivity, resetGroup, refMessage, it )
                }
                if (adapter != null) {
                    adapter!!.addItemFiltered(4, item, true)
                }
            }
        }

        // Without a list view the adapter is built but never attached.
        if (recycler == null) {
            return rootView
        }

        recycler!!.adapter = adapter

        return rootView
    }

    /**
     * Builds the dialog view from the group's form fields and wires confirmation to executeCommand
     * with the given command number and status message. The group's session supplies each field's
     * current entry.
     */
    private fun createConfirmDialog(activity: NorlarixActivity, group: ConfigGroup, xref: Int, message: String): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        // construct view
        var quickMore = LinearLayout(activity)
        quickMore.orientation = LinearLayout.VERTICAL
        // Converts 16 dp to pixels; with density 2.0 the padding is 32 px on all four sides.
        var px = (16 * MainActivity.density).toInt()
        quickMore.setPadding(px, px, px, px)
        builder.setView(quickMore)

        // get group session
        var session = ConfigSession.create(group)

        // Every item is cast to FormField; an item of another type throws ClassCastException and
        // the dialog is not built.
        for (itr: Any? in group.getItems()) {
            var field = itr as FormField

            // allow dynamic form fields
            if (field.hasValueNode()) {
                // Fields backed by a value node reload their choices through ConfigParser.handler
                // before their view is built.
                field.updateValues(ConfigParser.handler)
            }

            // construct view for the field
            var fieldView = FieldView.createFromField(activity, field, activity.routerData())
            // The field's entry in the session is marked visited before being applied as the
            // view's value, so the view and the session work on the same entry.
            fieldView.setListValue(session.findMatchingEntry(field))
            fieldView.listValue.setVisited(true)
            fieldView.setValue(fieldView.listValue)

            // add to parent
            quickMore.addView(fieldView)
        }

        // update message
        builder.setMessage(if (group.getConfirm().isBlank()) group.getTitle() else group.getConfirm())

        builder.setPositiveButton(group.getTitle(), null)
        builder.setNegativeButton(R.string.cancel, null)
        var dialog = builder.create()
        // The positive listener is attached on the built dialog instead of through the builder,
        // which was given a null listener for the same button.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, group.getTitle()) { di, i ->
            executeCommand(message, session, xref, group, activity, di, i)
        }

        return dialog
    }

    /**
     * A non-blank message marks a command that ends the session: the message is sent without a
     * reply callback, then the dialog closes and the activity finishes with that text. A blank
     * message (password change) sends with a callback and leaves the outcome to onCommandResult.
     */
    private fun executeCommand(message: String, session: ConfigSession, xref: Int, group:ConfigGroup, activity: NorlarixActivity, di: DialogInterface, i: Int) {
        // run
        val forReboot = message != null && !message.isBlank()
        // Collects the field values from the session; the true argument is passed on unchanged to
        // ConfigSession.
        val fields = session.collectOutput(true)

        // For password change forReboot is false, so this builds Message(true, group.getHeight(),
        // path) and a callback is attached; for reboot it is Message(false, getActionCommand(),
        // path) with none.
        var msg = Message(!forReboot, xref, group.getPath())
        msg.addFields(fields)
        var query = PendingRequest(msg)
        if (!forReboot) {
            query.setCallback {
                onCommandResult(activity, di, it)
            }
        }

        // send
        var listener = activity.getConnection()
        // With no connection nothing is sent, yet the finishing branch below still runs for
        // session-ending commands.
        listener?.sendHandler(query)

        if (forReboot) {
            di.dismiss()
            activity.finishWithMessage(message)
        }
    }

    /**
     * Handles the reply to a password change: a reply with identity shows its error text and
     * leaves the dialog open, any other reply closes the dialog.
     */
    private fun onCommandResult(activity: NorlarixActivity, di:DialogInterface, it: Message) {
        if (it.hasIdentity()) {
            // show result message in UI thread
            activity.runOnUiThread {
                showResultToast(activity, it)
            }
        } else {
            di.dismiss()
        }
    }

    private fun showResultToast(activity: NorlarixActivity, it: Message) {
        Toast.makeText(activity, it.errorMessage, Toast.LENGTH_SHORT).show()
    }

    /**
     * Pops the fragment back stack; when the fragment has no manager the click does nothing.
     */
    private fun onBackClicked(view: View,) {
        // return to menu
        var manager: FragmentManager? = fragmentManager
        manager?.popBackStack()
    }

    private fun onRebootClicked(activity: NorlarixActivity, group: ConfigGroup, refMessage: String, view: View,) {
        // Reboot, shutdown and reset send the group's action command number, while password change
        // sends getHeight() instead.
        createConfirmDialog(activity, group, group.getActionCommand(), refMessage).show()
    }

    private fun onShutdownClicked(activity: NorlarixActivity,  group: ConfigGroup, shuttingDown: String, view: View,) {
        createConfirmDialog(activity, group, group.getActionCommand(), shuttingDown).show()
    }

    private fun onChangePasswordClicked(activity: NorlarixActivity,  group: ConfigGroup, view: View,) {
        createConfirmDialog(activity, group, group.getHeight(), "").show()
    }


    /**
     * Shows one checkbox per dashboard section, where checked means visible: the section's ordinal
     * is absent from Router.packageList. Hotspot is the exception, checked when its ordinal is
     * present. Nothing is changed until OK is pressed.
     */
    private fun showHiddenMenusDialog(activity: NorlarixActivity, view: View) {
        var hiddenMenus = LinearLayout(activity)
        hiddenMenus.orientation = LinearLayout.VERTICAL

        // create check boxes
        var csBoxList = ArrayList<CheckBox>()

        var quickSet = CheckBox(getActivity())
        quickSet.setText(R.string.quickset)
        quickSet.setChecked(!Router.packageList.contains(DashboardAdapter.ItemType.QUICKSET.ordinal))
        csBoxList.add(quickSet)

        var status = CheckBox(getActivity())
        status.setText(R.string.status)
        status.setChecked(!Router.packageList.contains(DashboardAdapter.ItemType.STATUS.ordinal))
        csBoxList.add(status)

        var internet = CheckBox(getActivity())
        internet.setText(R.string.internet)
        internet.setChecked(!Router.packageList.contains(DashboardAdapter.ItemType.INTERNET.ordinal))
        csBoxList.add(internet)

        var traffic = CheckBox(getActivity())
        traffic.setText(R.string.traffic)
        // Traffic starts checked only when it is not hidden and internet is checked, so hidden
        // internet always shows traffic unchecked.
        traffic.setChecked(!Router.packageList.contains(DashboardAdapter.ItemType.TRAFFIC.ordinal) && internet.isChecked())
        csBoxList.add(traffic)
        // traffic depends on internet
        if (!(internet.isChecked())) {
            traffic.setEnabled(false);
        }

        var quickConfig = CheckBox(getActivity())
        quickConfig.setText(R.string.interfaces)
        quickConfig.setChecked(!Router.packageList.contains(DashboardAdapter.ItemType.INTERFACE.ordinal))
        csBoxList.add(quickConfig)

        var files = CheckBox(getActivity())
        files.setText(R.string.files)
        files.setChecked(!Router.packageList.contains(DashboardAdapter.ItemType.FILEMAN.ordinal))
        csBoxList.add(files)

        var zalriFen = CheckBox(getActivity())
        zalriFen.setText(R.string.kid_control)
        zalriFen.setChecked(!Router.packageList.contains(DashboardAdapter.ItemType.ZALRIFEN.ordinal))
        csBoxList.add(zalriFen)

        var hotspot = CheckBox(getActivity())
        hotspot.setText(R.string.hotspot_active)
        hotspot.setChecked(Router.packageList.contains(DashboardAdapter.ItemType.HOTSPOT.ordinal))
        csBoxList.add(hotspot)

        var portFwd = CheckBox(getActivity())
        portFwd.setText(R.string.port_forwarding)
        portFwd.setChecked(!Router.packageList.contains(DashboardAdapter.ItemType.PORTFWD.ordinal))
        csBoxList.add(portFwd)

        // make dependent/adjust bits
        internet.setOnCheckedChangeListener{ buttonView, isChecked ->
            traffic.setEnabled(isChecked)
            if (!isChecked) {
                traffic.setChecked(false)
            }
        }

        // setup formatting
        val pxf: Int = (12 * MainActivity.density).toInt()
        // One LayoutParams instance is shared by every checkbox, so a change to it applies to all
        // of them.
        val lp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(pxf, pxf / 2, pxf, 0)
        // format baseline
        var textColor = TypedValue()
        getActivity()?.theme?.resolveAttribute(R.attr.primaryTextColor, textColor, true);
        val tc = textColor.data
        // adjust
        for (si: Any? in csBoxList) {
            var item = si as CheckBox
            item.layoutParams = lp
            item.setTextColor(tc)
            hiddenMenus.addView(item)
        }

        // Only OK saves; the neutral Cancel button has no listener and just dismisses, leaving
        // Router.packageList as it was.
        AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { di, i -> saveHiddenMenus(quickSet, status, internet, traffic, quickConfig, zalriFen, files, hotspot, portFwd, activity, di, i) })
                .setNeutralButton(R.string.cancel, null)
                .setView(hiddenMenus)
                .setMessage(R.string.tools_hidden_menus_desc)
                .show()
    }

    /**
     * Rebuilds the hidden list from the checkboxes using the same rules as showHiddenMenusDialog:
     * an unchecked box hides its section, except hotspot, which is added when checked. Because the
     * internet listener unchecks traffic, hiding internet always hides traffic too.
     */
    private fun saveHiddenMenus(quickSet: CheckBox, status: CheckBox, internet: CheckBox, traffic: CheckBox, quickConfig: CheckBox, zalriFen: CheckBox, files: CheckBox, hotspot: CheckBox, portFwd: CheckBox, activity: NorlarixActivity, di: DialogInterface, i: Int) {
        // reset hidden packages
        val disabled = ArrayList<Int>()
        if (!(quickSet.isChecked())) {
            disabled.add(DashboardAdapter.ItemType.QUICKSET.ordinal)
        }

        if (!(status.isChecked())) {
            disabled.add(DashboardAdapter.ItemType.STATUS.ordinal)
        }

        if (!(internet.isChecked())) {
            disabled.add(DashboardAdapter.ItemType.INTERNET.ordinal)
        }

        if (!(traffic.isChecked())) {
            disabled.add(DashboardAdapter.ItemType.TRAFFIC.ordinal)
        }

        if (!(quickConfig.isChecked())) {
            disabled.add(DashboardAdapter.ItemType.INTERFACE.ordinal)
        }

        if (!(zalriFen.isChecked())) {
            disabled.add(DashboardAdapter.ItemType.ZALRIFEN.ordinal)
        }

        if (!(files.isChecked())) {
            disabled.add(DashboardAdapter.ItemType.FILEMAN.ordinal)
        }

        if (hotspot.isChecked()) {
            // note negative logic here, as 'enabling' is choice
            disabled.add(DashboardAdapter.ItemType.HOTSPOT.ordinal)
        }

        if (!(portFwd.isChecked())) {
            disabled.add(DashboardAdapter.ItemType.PORTFWD.ordinal)
        }

        // activate and save
        Router.packageList.clear()
        Router.packageList.addAll(disabled)
        val prefs = activity.getSharedPreferences("login", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Ordinals are joined with semicolons: two hidden sections A and B are stored as
        // "A.ordinal;B.ordinal".
        var listing = disabled.joinToString(";")
        editor.putString("hiddenmenus", listing)
        // apply() writes asynchronously and reports no failure here.
        editor.apply()
        // Backup is requested after the edit is applied, so it uses the updated preferences.
        MainActivity.requestBackup(activity)

        // refresh menu
        activity.refreshMenu()
    }

    private fun onResetClicked(activity: NorlarixActivity, group: ConfigGroup, refMessage: String, view: View) {
        // Write access is checked again at click time; without it a toast explains that reset is
        // unavailable and no dialog opens.
        if (activity.routerData().canWrite()) {
            createConfirmDialog(activity, group, group.getActionCommand(), refMessage).show()
        } else {
            Toast.makeText(activity, R.string.tools_reset_unavailable, Toast.LENGTH_SHORT).show()
        }
    }
}
