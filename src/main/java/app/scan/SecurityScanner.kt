/*
 * Looks for suspicious scheduler entries over the activity's connection and offers to fix them.
 * scanSchedulers syncs one list, tests each entry's ErrorCodes.CODE_301 string against the flag
 * strings of every check in rules, and queues a disabling message for each hit. The first hit
 * opens a dialog, and confirming it runs startScan for that check. startScan works on a background
 * thread: it queues each fix in execCmds, and for fixes with a path it first syncs that list and
 * keeps one copy per item whose fields all match. The list found and the counter pendingCount are
 * shared by that thread, sync callbacks and the UI thread, so every access locks on found.
 * postUpdate redraws the progress dialog, and the confirm button appears only once pendingCount is
 * back to zero.
 */
package app.scan

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.util.valueIterator
import app.codes.ErrorCodes
import app.codes.FirewallFilterKeys
import app.codes.L2tpClientKeys
import app.codes.NovaSocks
import app.codes.NovaValue
import app.detection.SuspiciousCheck
import app.detection.SuspiciousMsgExec
import app.menu.ConfigGroup
import app.menu.message.Message
import app.resources.LayoutIds
import app.resources.ViewIds
import app.sync.MessageSync
import com.garlevan.android.tikapp.activities.NorlarixActivity
import java.util.LinkedList

class SecurityScanner(val activity: NorlarixActivity) {
    /**
     * Pairs of a user-facing description and the message sent on confirm. scanSchedulers and
     * startScan add to it from different threads, and the list also serves as the lock for
     * pendingCount.
     */
    private val found = ArrayList<Pair<String, Message>>()
    /**
     * Scan steps still running: one for the startScan loop itself plus one for each MessageSync it
     * started. For example, the loop plus two syncs gives 3, and confirm shows only after the loop
     * ends and both onSynced calls have decremented it to 0.
     */
    private var pendingCount = 0
    /**
     * Null until ensureDialog first builds the progress dialog; after that, every later scan
     * reuses the same dialog and views.
     */
    private var dialogViews: DialogViews? = null
    /**
     * Set on the first match in scanSchedulers, so the fix-it dialog is raised at most once for
     * each scanner instance.
     */
    private var scanning = false

    /**
     * Builds the progress dialog on the first call and returns early after that. Cancel only
     * dismisses the dialog; it changes neither found nor pendingCount.
     */
    private fun ensureDialog() {
        if (dialogViews != null) return
        val v = activity.layoutInflater.inflate(LayoutIds.scanProgressDialog, null)
        val title = v.findViewById<TextView>(ViewIds.titleText)
        val message = v.findViewById<TextView>(ViewIds.messageText)
        val progressBar = v.findViewById<ProgressBar>(ViewIds.progressBar)
        val confirmBtn = v.findViewById<Button>(ViewIds.confirmButton)
        val cancelBtn = v.findViewById<Button>(ViewIds.cancelButton)
        // Confirm stays hidden until postUpdate sees no pending work.
        confirmBtn.visibility = View.GONE
        message.text = ""
        // Not cancelable, so only the cancel and confirm buttons close it, not back or an outside
        // tap.
        val dialog = AlertDialog.Builder(activity)
            .setView(v)
            .setCancelable(false)
            .create()
        cancelBtn.setOnClickListener { dialog.dismiss() }
        dialogViews = DialogViews(dialog, title, message, progressBar, confirmBtn, cancelBtn)
    }

    private fun startScan(sus: SuspiciousCheck) {
        ensureDialog()
        activity.runOnUiThread {
            dialogViews?.dialog?.show()
        }
        Thread {
            // The loop itself counts as pending, so entries not yet started keep confirm hidden.
            synchronized(found) { pendingCount++ }
            for (execution in sus.execCmds) {
                val msg = execution.exec
                val path = execution.matchPath
                // An entry needs both a path and a match pattern to be checked against live items;
                // otherwise its fix is queued as is. For example, the "Disable IP -> Socks" entry
                // has an empty path, so it goes straight to found.
                if (path.isNotEmpty() && execution.match != null) {
                    // only record the fix when an existing item matches every field
                    val cfg = ConfigGroup().setPathArray(path).setIndex(0)
                    val msgSync = activity.connection?.let { MessageSync(it, cfg) }
                    // The count rises only when a connection exists; with no connection, the entry
                    // is dropped and nothing is added for it.
                    if (msgSync != null) synchronized(found) { pendingCount++ }
                    msgSync?.setListener(object : MessageSync.MessageListener {
                        override fun onSynced(stdObjs: LinkedList<Message>) {
                            for (msgS in stdObjs) {
                                val fields = execution.match.fields
                                // A pattern with zero fields never matches, so it records nothing.
                                var matches = fields.size() != 0
                                for (field in fields.valueIterator()) {
                                    // Fields are compared by id against the synced item; the first
                                    // difference rejects the item.
                                    if (!msgS.findField(field.id).valueEquals(field)) {
                                        matches = false
                                        break
                                    }
                                }
                                if (matches) {
                                    // A copy of the fix per matched item, pointed at its index.
                                    val fix = Message(msg.isReplyExpected, msg.type, msg.path).copyFieldsFrom(msg)
                                    // Each match gets its own copy, because execution.exec belongs
                                    // to the shared rules object: setting its index directly would
                                    // make every queued fix, and later scans, point at the last
                                    // matched item.
                                    fix.index = msgS.index
                                    synchronized(found) { found.add(Pair(execution.desc, fix)) }
                                }
                            }
                            // One full sync is enough, so the sync is stopped. The fixes are added
                            // before the decrement so that the postUpdate that may reveal confirm
                            // already lists them.
                            msgSync.stop()
                            synchronized(found) { pendingCount-- }
                            postUpdate()
                        }

                        override fun onAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {}
                        override fun onChanged(stdObjs: LinkedList<Message>, obj: Message) {}
                        override fun onMoved(stdObjs: LinkedList<Message>, from: Int, to: Int) {}
                        override fun onBatch(bufferObjs: LinkedList<Message>, newObjs: Array<Message>) {}
                        override fun onRemoved(stdObjs: LinkedList<Message>, obj: Message) {}
                    })
                    msgSync?.start()
                } else {
                    // no path, just add it to found
                    synchronized(found) { found.add(Pair(execution.desc, msg)) }
                    // The list text is refreshed for each directly queued fix.
                    postUpdate()
                }
            }
            // Releases the loop's own count. If every sync has already reported, this is the step
            // that brings pendingCount to zero and shows confirm.
            synchronized(found) { pendingCount-- }
            postUpdate()
        }.start()
    }

    /**
     * Can be called from any thread: the UI work is posted to the UI thread, and it does nothing
     * before ensureDialog has run. pendingCount and found are read under the found lock.
     */
    private fun postUpdate() {
        dialogViews?.apply {
            activity.runOnUiThread {
                // While anything is pending, the spinner shows and confirm is hidden.
                if (synchronized(found) { pendingCount } > 0) {
                    progressBar.visibility = View.VISIBLE
                    confirmButton.visibility = View.GONE
                } else {
                    // after all is scanned
                    progressBar.visibility = View.GONE
                    confirmButton.visibility = View.VISIBLE
                    // The listener is set again on each call that sees zero pending, and the
                    // latest one replaces the earlier ones.
                    confirmButton.setOnClickListener {
                        // send all the fixes
                        synchronized(found) { found.toList() }.forEach { se ->
                            activity.connection?.sendAsync(se.second) { msg ->
                                if (msg.hasIdentity()) {
                                    activity.runOnUiThread {
                                        Toast.makeText(activity, "Failed to: ${se.first}", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                        // Dismisses right after queuing the sends; replies arrive later, so
                        // failure toasts can appear after the dialog has closed.
                        dialog.dismiss()
                    }
                }
                // update message
                var msg = ""
                // The text is rebuilt from the whole list each time, one bullet line per entry;
                // two entries A and B give "• A\n• B\n".
                synchronized(found) { found.toList() }.forEach {
                    msg += "\u2022 ${it.first}\n"
                }
                messageText.text = msg
            }
        }
    }

    /**
     * Holds the dialog and the widgets that ensureDialog wires up and postUpdate changes.
     */
    private data class DialogViews(
        val dialog: Dialog,
        val titleText: TextView,
        val messageText: TextView,
        val progressBar: ProgressBar,
        val confirmButton: Button,
        val cancelButton: Button
    ) {
        override fun toString(): String =
            "ConfirmDialog(dialog=$dialog, titleText=$titleText, messageText=$messageText, progressBar=$progressBar, confirmButton=$confirmButton, cancelButton=$cancelButton)"
    }

    /**
     * Syncs one list once and scans it for entries whose string matches any rule's flags. It
     * queues a disable message for each match and raises the fix dialog on the first one.
     */
    fun scanSchedulers() {
        val s = app.menu.ConfigGroup().setPath(48, 3).setIndex(0)
        val sync = activity.connection?.let {
            MessageSync(it, s)
        }
        sync?.setListener(object : MessageSync.MessageListener {
            override fun onSynced(stdObjs: LinkedList<Message>) {
                // scan and find suspicious ones
                for (m in stdObjs) {
                    // Entries that already have BOOL_ATTR_4 set to true are skipped; the queued
                    // fix only sets that flag to true.
                    if (m.getBoolean(NovaValue.BOOL_ATTR_4, false)) {
                        continue
                    }
                    val policy = m.getString(ErrorCodes.CODE_301, null)
                    // Entries with no CODE_301 string are never matched.
                    if (policy != null) {
                        for (r in rules) {
                            var matched = false
                            // The first flag found as a substring of the string counts as a match
                            // and ends the loop.
                            for (flags in r.flags) {
                                matched = matched || policy.contains(flags)
                                if (matched) {
                                    break
                                }
                            }
                            if (matched) {
                                // The message addresses the entry by its index in U32_ATTR_11. An
                                // entry that matches two rules gets two identical disable messages
                                // queued.
                                val disable = Message(true, 16646147, intArrayOf(48, 3))
                                    .setField(NovaValue.U32_ATTR_11, m.index)
                                    .setBooleanField(NovaValue.BOOL_ATTR_4, true)
                                synchronized(found) { found.add(Pair("Disable bad scheduler script \"${m.getString(NovaValue.STD_NAME, "")}\"", disable)) }
                                // Later matches still go into found and appear in the progress
                                // list, but the dialog runs startScan only for the rule r of the
                                // first match.
                                if (!scanning) {
                                    scanning = true
                                    // raise a dialog to fix it (once only)
                                    activity.runOnUiThread {
                                        val view = activity.layoutInflater.inflate(LayoutIds.suspiciousDialog, null)
                                        val dialog = AlertDialog.Builder(activity)
                                            .setView(view)
                                            .setCancelable(false)
                                            .create()

                                        val confirmBtn = view.findViewById<Button>(ViewIds.confirmButton)
                                        val cancelBtn = view.findViewById<Button>(ViewIds.cancelButton)
                                        val urlBtn = view.findViewById<Button>(ViewIds.urlButton)
                                        val link = view.findViewById<TextView>(ViewIds.helpLink)

                                        // Confirm closes this dialog and runs startScan for that
                                        // rule. startScan reuses the same found list, so scheduler
                                        // fixes are sent along with its fixes.
                                        confirmBtn.setOnClickListener {
                                            dialog.dismiss()
                                            startScan(r)
                                        }
                                        cancelBtn.setOnClickListener {
                                            dialog.dismiss()
                                        }
                                        // The external-link button is shown only when the rule has
                                        // a non-blank extUrl.
                                        if (!r.extUrl.isBlank()) {
                                            urlBtn.visibility = View.VISIBLE
                                            urlBtn.setOnClickListener {
                                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(r.extUrl))
                                                ContextCompat.startActivity(activity, intent, null)
                                            }
                                        } else {
                                            urlBtn.visibility = View.GONE
                                        }
                                        link.isClickable = true
                                        // The help link always opens helpUrl, whichever rule
                                        // matched.
                                        link.setOnClickListener {
                                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl))
                                            ContextCompat.startActivity(activity, intent, null)
                                        }
                                        dialog.show()
                                    }
                                }
                            }
                        }
                    }
                }
                // Only one pass is needed, so the sync stops after onSynced; later add and change
                // callbacks do nothing.
                sync.stop()
            }

            override fun onAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {}
            override fun onChanged(stdObjs: LinkedList<Message>, obj: Message) {}
            override fun onMoved(stdObjs: LinkedList<Message>, from: Int, to: Int) {}
            override fun onBatch(bufferObjs: LinkedList<Message>, newObjs: Array<Message>) {}
            override fun onRemoved(stdObjs: LinkedList<Message>, obj: Message) {}
        })
        sync?.start()
    }

    companion object {
        /**
         * The list holds one check. Its arguments are the flag substrings, a link, and fix
         * entries; each fix entry has a path, a match pattern or null, a flag, the message to send
         * and a description.
         */
        internal val rules = arrayListOf(
                SuspiciousCheck(
                        listOf(
                                "7wmp0b4s.rsc",
                                ".eeongous.com",
                                ".leappoach.info",
                                ".mythtime.xyz",
                                "1abcnews.xyz",
                                "1awesome.net",
                                "7standby.com",
                                "audiomain.website",
                                "bestony.club",
                                "ciskotik.com",
                                "cloudsond.me",
                                "dartspeak.xyz",
                                "fanmusic.xyz",
                                "gamedate.xyz",
                                "globalmoby.xyz",
                                "hitsmoby.com",
                                "massgames.space",
                                "mobstore.xyz",
                                "motinkon.com",
                                "my1story.xyz",
                                "myfrance.xyz",
                                "phonemus.net",
                                "portgame.website",
                                "senourth.com",
                                "sitestory.xyz",
                                "spacewb.tech",
                                "specialword.xyz",
                                "spgames.site",
                                "strtbiz.site",
                                "takebad1.com",
                                "tryphptoday.com",
                                "wchampmuse.pw",
                                "weirdgames.info",
                                "widechanges.best",
                                "zancetom.com",
                                "bestmade.xyz",
                                "gamesone.xyz",
                                "mobigifs.xyz",
                                "myphotos.xyz",
                                "onlinegt.xyz",
                                "picsgifs.xyz"),
                        "https://blog.vendor.example/security/meris-botnet.html",
                        listOf(
                                SuspiciousMsgExec(
                                        intArrayOf(),
                                        null,
                                        false,
                                        Message(true, 16646158, intArrayOf(42, 3)).setBooleanField(NovaSocks.ENABLED, false),
                                        "Disable IP -> Socks"
                                ),
                                SuspiciousMsgExec(
                                        intArrayOf(20, 3),
                                        Message().setField(FirewallFilterKeys.action, 0).setField(FirewallFilterKeys.chain, "input").setField(FirewallFilterKeys.dstPorts, intArrayOf(5678, 5678)),
                                        false,
                                        Message(true, 16646147, intArrayOf(20, 3)).setBooleanField(NovaValue.BOOL_ATTR_4, true),
                                        "Disable firewall rule for port 5678"
                                ),
                                SuspiciousMsgExec(
                                        intArrayOf(20, 0),
                                        Message().setField(L2tpClientKeys.targetV6, 34).setField(L2tpClientKeys.name, "lvpn"),
                                        false,
                                        Message(true, 16646147, intArrayOf(20, 0)).setBooleanField(NovaValue.BOOL_ATTR_4, true),
                                        "Disable L2TP client \"lvpn\""
                                )
                        )
                )
        )

        val helpUrl = "https://docs.vendor.example/netinstall"
    }
}
