/*
 * Shows eSIM profiles along with two spinners that choose the SIM slot and the SIM link, and sends
 * a change request when the user picks a new value. The values shown come from lastResponse, which
 * requestSimInfo fills on resume and sendSlotRequest updates after a successful change.
 * restoreSelections copies those values into the spinners and tags them so that
 * SlotSelectedListener ignores the programmatic selection. After a change, schedulePoll asks for a
 * feature update on the shared Timer thread until a reply without an identity arrives, and then
 * loads or refreshes the MessageSync session that feeds EsimAdapter. onPause stops the session and
 * cancels any pending poll, and onResume rebuilds both.
 */
package app.cellular

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.Toast
import androidx.core.util.keyIterator
import app.adapter.SparseArrayAdapter
import app.codes.NovaValue
import app.config.ConfigParser
import app.esim.ui.EsimAdapter
import app.fragment.BaseFragment
import app.menu.message.Message
import app.menu.message.PendingRequest
import app.resources.AnimIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import app.sync.MessageSync
import app.ui.binding.HomeScreenBinding
import com.garlevan.android.tikapp.R
import com.garlevan.android.tikapp.views.LinearLayoutManagerWrapper
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask
import nova.NovaNet

class SimSettingsFragment : BaseFragment() {

    private var session: MessageSync? = null
    private lateinit var binding: HomeScreenBinding
    /**
     * Only the most recently scheduled poll counts: when a reply arrives for a task that is no
     * longer this one, it is dropped.
     */
    private var pollTask: TimerTask? = null
    /** Set when a pending poll is cancelled by onPause or asked for while paused; onResume schedules it. */
    private var pollOnResume = false
    /**
     * Last known slot and link values; the selection listener compares against them so it sends no
     * request for a value already in effect.
     */
    private var lastResponse: Message = Message()
    private val spinners: MutableList<Spinner> = ArrayList()
    private val adapter = EsimAdapter()
    /**
     * A single background thread runs the poll and refresh tasks, so any UI work they do goes
     * through runOnUiThread; after onDestroy cancels it, nothing more runs on it.
     */
    private val timer = Timer()

    /**
     * If the fragment is not resumed, the poll is only flagged for onResume. Otherwise a new task
     * replaces any pending one. delayOverride applies only to the first attempt, because retries
     * pass delayMillis alone.
     */
    private fun schedulePoll(delayMillis: Long, attemptsLeft: Int, delayOverride: Long? = null) {
        pollTask?.cancel()
        if (!isResumed) {
            pollTask = null
            pollOnResume = true
            return
        }
        pollTask = object : TimerTask() {
            override fun run() {
                // Once the session holds messages, polling ends and no further task is scheduled.
                if (session?.messages?.isNotEmpty() == true) return
                applyUpdate { reply ->
                    if (pollTask !== this) return@applyUpdate
                    if (session?.messages?.isNotEmpty() == true) return@applyUpdate
                    // A reply with an identity counts as a failure, the same rule sendSlotRequest
                    // uses. A reply without one means the change took effect, so the profile
                    // session is loaded or refreshed.
                    if (reply.hasIdentity()) {
                        if (attemptsLeft <= 0) {
                            activity?.runOnUiThread {
                                showMessage(reply.errorMessage, true, false)
                            }
                        } else {
                            schedulePoll(delayMillis, attemptsLeft - 1)
                        }
                    } else {
                        loadSession()
                    }
                }
            }
        }
        // Example: sendSlotRequest calls this with (3000, 2, 8000). The first poll runs after 8 s,
        // and failures retry after 3 s with 1 and then 0 attempts left. A failure on the third
        // poll shows its error.
        timer.schedule(pollTask, delayOverride ?: delayMillis)
    }

    private fun showMessageRes(resId: Int, verticalBar: Boolean, showProgress: Boolean) {
        showMessage(getString(resId), verticalBar, showProgress)
    }

    /**
     * Blank text hides the progress panel, which is how callers clear it; it also stays hidden
     * while the session has messages. verticalBar chooses whether the text goes into messageView
     * or infoView, and the other view is emptied.
     */
    private fun showMessage(text: String, verticalBar: Boolean = false, showProgress: Boolean = false) {
        if (session?.messages?.isNotEmpty() == true || text.isBlank()) {
            binding.progressLayout.visibility = View.GONE
            return
        }
        binding.progressLayout.visibility = View.VISIBLE
        binding.infoView.text = if (verticalBar) "" else text
        binding.messageView.text = if (verticalBar) text else ""
        binding.progressBar.visibility = if (showProgress) View.VISIBLE else View.GONE
    }

    private fun setupSpinner(
        entries: SparseArray<Message>,
        container: View,
        spinner: Spinner,
        attr: NovaValue,
        label: String
    ) {
        // Labels are keyed by each entry's index rather than by its SparseArray key, and entries
        // whose name is blank are left out.
        val labels = SparseArray<String>()
        for (i in entries.keyIterator()) {
            val entry = entries[i]
            val name = entry.getStringOrDefault(NovaValue.STRING_ATTR_4, "")
            if (!name.isBlank()) {
                labels.put(entry.index, name)
            }
        }
        val spinnerAdapter = SparseArrayAdapter(
            spinner.context,
            LayoutIds.layoutSimpleItem,
            labels
        )
        spinnerAdapter.setDropDownResource(LayoutIds.layoutDropDownItem)
        spinner.adapter = spinnerAdapter
        // This checks the raw entries, not the filtered labels, so a container whose entries all
        // have blank names still shows. The empty adapter is set before this check so no stale
        // items remain.
        if (entries.size() == 0) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE
        // A new listener starts with a null tag, so it ignores its first selection event.
        spinner.onItemSelectedListener = SlotSelectedListener(spinner, this, attr, label)
        spinners.add(spinner)
    }

    /**
     * Linear search for the adapter position whose item id matches. If none matches, the spinner
     * is left unchanged and no selection event fires.
     */
    private fun selectSpinnerItem(spinner: Spinner, itemId: Long) {
        val adapter = spinner.adapter
        var selectedPosition: Int? = null
        for (i in 0 until adapter.count) {
            if (adapter.getItemId(i) == itemId) {
                selectedPosition = i
                break
            }
        }
        val position = selectedPosition ?: return
        spinner.setSelection(position, false)
    }

    private fun restoreSelections() {
        // -1 stands for a value missing from the last response.
        val slot = lastResponse.getIntOrDefault(NovaNet.ModemSettings.WIRED, -1)
        val link = lastResponse.getIntOrDefault(NovaNet.ModemSettings.WIRELESS, -1)
        val currentSlot = binding.firstSpinner.selectedItemId
        val currentLink = binding.secondSpinner.selectedItemId
        // A tag other than "user" makes the listener ignore the next, programmatic selection
        if (currentSlot != slot.toLong() || currentSlot == Long.MIN_VALUE) {
            val prevSlotTag = binding.firstSpinner.tag
            binding.firstSpinner.tag = "prog"
            selectSpinnerItem(binding.firstSpinner, slot.toLong())
            // If the selection did not move, no event will consume the "prog" tag, so the old tag
            // is put back; otherwise the user's next real pick would be ignored.
            if (binding.firstSpinner.selectedItemId == currentSlot) binding.firstSpinner.tag = prevSlotTag
        }
        if (currentLink == link.toLong() && currentLink != Long.MIN_VALUE) {
            return
        }
        val prevLinkTag = binding.secondSpinner.tag
        binding.secondSpinner.tag = "prog"
        selectSpinnerItem(binding.secondSpinner, link.toLong())
        if (binding.secondSpinner.selectedItemId == currentLink) binding.secondSpinner.tag = prevLinkTag
    }

    /**
     * Returns false only when there is no handler. True means the request was sent, not that the
     * modem accepted it.
     */
    private fun sendSlotRequest(attr: NovaValue, slot: Int): Boolean {
        val handler = ConfigParser.handler ?: return false
        // The messages are cleared first because showMessage stays hidden while the session holds
        // any.
        session?.clearMessages()
        activity?.runOnUiThread {
            adapter.notifyDataSetChanged()
            showMessageRes(ResourceIds.slotChanging, false, true)
        }
        val request = Message(true, 16646158, REQUEST_CODES)
        request.setField(attr, slot)
        handler.sendWithCallback(request) { reply ->
            if (reply.hasIdentity()) {
                activity?.runOnUiThread {
                    showMessage(reply.errorMessage, true, false)
                }
            } else {
                // Recording the new value now keeps restoreSelections and the listener from
                // treating the old value as current while the poll runs.
                lastResponse.setField(attr, slot)
                schedulePoll(3000L, 2, 8000L)
            }
        }
        return true
    }

    private fun requestSimInfo() {
        val handler = ConfigParser.handler ?: return
        activity?.runOnUiThread {
            showMessageRes(ResourceIds.loadingSimInfo, false, true)
        }
        // A reply with an identity leaves lastResponse and the spinners unchanged.
        handler.sendWithCallback(Message(true, 16646157, REQUEST_CODES)) { reply ->
            if (!reply.hasIdentity()) {
                lastResponse = reply
                activity?.runOnUiThread {
                    restoreSelections()
                }
            }
        }
    }

    /**
     * A live session is only refreshed. After onPause nulls the session, a new one is built from
     * the service item found for LINK_CODES and connected to the listener and the adapter.
     */
    private fun loadSession() {
        val active = session
        if (active != null) {
            active.refresh()
            return
        }
        val handler = ConfigParser.handler ?: return
        val cmap = handler.serviceManager.findItemByCapsDefault(*LINK_CODES)
        val newSession = MessageSync(handler, cmap, timeout = 0L)
        session = newSession
        newSession.setListener(StatusListener())
        adapter.setProfiles(newSession)
        newSession.start()
    }

    private fun applyUpdate(callback: PendingRequest.Callback) {
        // When this returns early, the callback never runs, so a poll chain ends here without an
        // error.
        if (session?.messages?.isNotEmpty() == true) return
        val handler = ConfigParser.handler ?: return
        handler.serviceManager.requestFeature(-1, callback)
    }

    override fun refresh() {
        closeScreen()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = HomeScreenBinding.inflate(layoutInflater)
        val root = binding.root
        binding.toolbarButton.setOnClickListener {
            closeScreen()
        }
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManagerWrapper(activity, 1, false)
        binding.recyclerView.adapter = adapter
        val handler = ConfigParser.handler
        if (handler != null) {
            val simSlots = handler.serviceManager.wiredModemIfaces
            val simLinks = handler.serviceManager.wirelessModemIfaces
            setupSpinner(simSlots, binding.firstSpinnerLayout, binding.firstSpinner, NovaNet.ModemSettings.WIRED, "SIM Slot")
            setupSpinner(simLinks, binding.secondSpinnerLayout, binding.secondSpinner, NovaNet.ModemSettings.WIRELESS, "SIM Link")
        }
        binding.floatingButton.setOnClickListener {
            val fragment = CellularFragment()
            requireFragmentManager().beginTransaction()
                .setCustomAnimations(
                    AnimIds.enter,
                    AnimIds.exit,
                    AnimIds.popEnter,
                    AnimIds.popExit
                )
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit()
        }
        return root
    }

    override fun onPause() {
        // TimerTask.cancel returns true only if it stopped a pending run, so onResume repeats a
        // poll only when one was actually waiting.
        pollOnResume = pollTask?.cancel() == true
        pollTask = null
        session?.stop()
        session = null
        super.onPause()
    }

    override fun onResume() {
        requestSimInfo()
        loadSession()
        // A resumed poll uses the normal 3 s delay and two retries, whatever override it was first
        // scheduled with.
        if (pollOnResume) {
            pollOnResume = false
            schedulePoll(3000L, 2)
        }
        super.onResume()
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    fun closeScreen() {
        session?.stop()
        requireFragmentManager().popBackStack()
    }

    inner class StatusListener : MessageSync.MessageListener {
        private val timer = this@SimSettingsFragment.timer
        private var refreshTask: TimerTask? = null

        /**
         * An empty list is reported only if it is still current after 1 s; a non-empty sync in the
         * meantime cancels that report. A non-empty list updates at once.
         */
        override fun onSynced(stdItems: LinkedList<Message>) {
            if (stdItems.isEmpty()) {
                scheduleRefresh(stdItems, 1000L)
            } else {
                cancelRefresh()
                updateFromList(stdItems)
            }
        }

        override fun onChanged(stdItems: LinkedList<Message>, changed: Message) {
            onSynced(stdItems)
        }

        /**
         * Removals update at once, even when the list becomes empty, without the 1 s delay.
         */
        override fun onRemoved(stdItems: LinkedList<Message>, removed: Message) {
            updateFromList(stdItems)
        }

        override fun onAdded(stdItems: LinkedList<Message>, added: LinkedList<Message>) {
            onSynced(stdItems)
        }

        override fun onMoved(stdItems: LinkedList<Message>, fromIndex: Int, toIndex: Int) {
        }

        override fun onBatch(stdItems: LinkedList<Message>, batch: Array<Message>) {
        }

        private fun cancelRefresh() {
            refreshTask?.cancel()
            refreshTask = null
        }

        private fun updateFromList(list: LinkedList<*>) {
            activity?.runOnUiThread {
                if (list.isEmpty()) {
                    showMessageRes(ResourceIds.noProfiles, false, false)
                } else {
                    // Blank text hides the progress panel once profiles exist.
                    showMessage("", false, false)
                }
                adapter.notifyDataSetChanged()
            }
        }

        private fun scheduleRefresh(list: LinkedList<*>, delayMillis: Long) {
            cancelRefresh()
            refreshTask = RefreshTask(list)
            timer.schedule(refreshTask, delayMillis)
        }

        inner class RefreshTask(private val list: LinkedList<*>) : TimerTask() {
            override fun run() {
                updateFromList(list)
            }
        }
    }

    private class SlotSelectedListener(
        private val spinner: Spinner,
        private val fragment: SimSettingsFragment,
        private val attr: NovaValue,
        private val label: String
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Swallows a single event after a programmatic selection or after the listener is
            // attached, then arms the spinner for real user picks.
            if (spinner.tag != "user") {
                spinner.tag = "user"
                return
            }
            val slot = id.toInt()
            // The default is the picked value itself, so if lastResponse lacks this field, no
            // request is sent. Example: with a stored value of 1, picking id 2 sends a request for
            // 2.
            val current = fragment.lastResponse.getIntOrDefault(attr, slot)
            if (current == slot) return
            if (!fragment.sendSlotRequest(attr, slot)) {
                val message = fragment.getString(ResourceIds.esimModemSlotFailed, label)
                Toast.makeText(spinner.context, message, Toast.LENGTH_SHORT).show()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    companion object {
        val SLOT_CODES = intArrayOf(0x14, 0x3D)
        private val LINK_CODES = intArrayOf(0x14, 0x80)
        private val REQUEST_CODES = intArrayOf(0x14, 0x6B)
    }
}
