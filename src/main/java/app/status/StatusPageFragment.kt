/*
 * Shows status rows for the bindings of the connection's service manager and keeps their values
 * current by polling. For each binding it creates one cached ConfigSession, one StatusItem per
 * bound field and one started ItemPoller. Rows with a non-negative order are held back and
 * inserted at those indexes after the other rows are sorted by id. Each poll response is merged
 * into the cached session and copied into the rows with matching ids, and the adapter is refreshed
 * at most once a second.
 */
package app.status

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import R.ConfigSession
import R.ListValue
import app.fragment.BaseFragment
import app.menu.message.Message
import app.queue.RouterConnection
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import app.status2.StatusItem
import app.sync.ItemPoller
import app.util.ListUtils
import com.garlevan.android.tikapp.views.LinearLayoutManagerWrapper

class StatusPageFragment : BaseFragment() {

    /**
     * Must be set before onCreateView; while it is null the page shows no list and starts no
     * polling.
     */
    var controller: RouterConnection? = null
    private var recyclerView: RecyclerView? = null
    private var backButton: Button? = null
    internal var adapter: StatusAdapter? = null
    /**
     * The earliest wall-clock time at which the next adapter refresh may run; because it starts at
     * 0, the first response refreshes at once.
     */
    private var lastNotifyTime: Long = 0

    /**
     * Holds the pollers created in onCreateView so that onPause and onResume can stop and restart
     * them.
     */
    private val requests = ArrayList<ItemPoller>()
    /**
     * Holds one session per binding key; poll responses for that key are merged into it instead of
     * replacing it.
     */
    private val valueCache = HashMap<String, ConfigSession>()

    val rows: MutableList<StatusItem> = ArrayList()

    private fun onBackButtonClick(view: View) {
        refresh()
    }

    /**
     * Popping the back stack leaves this page; the back button reaches this method through
     * onBackButtonClick.
     */
    override fun refresh() {
        val fm = fragmentManager
        fm?.popBackStack()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutIds.listFragment, parent, false)
        backButton = v.findViewById(ViewIds.backButton)
        backButton?.setOnClickListener { l -> onBackButtonClick(l) }

        recyclerView = v.findViewById(ViewIds.itemList)
        recyclerView?.setHasFixedSize(true)

        v.findViewById<TextView>(ViewIds.titleText).setText(ResourceIds.statusTitle)

        v.findViewById<LinearLayout>(ViewIds.buttonBar).visibility = View.GONE

        v.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
        v.findViewById<ImageButton>(ViewIds.actionButton).visibility = View.GONE

        if (controller != null) {
            val packetQueue = controller!!.serviceManager
            adapter = StatusAdapter(packetQueue, rows)
            adapter!!.setHasStableIds(true)

            val layoutManager: LinearLayoutManager = LinearLayoutManagerWrapper(context, LinearLayoutManager.VERTICAL, false)

            recyclerView?.layoutManager = layoutManager
            recyclerView?.adapter = adapter

            // An empty status name keeps the default title that was set above.
            val filterName = packetQueue.statusName
            if (filterName.isNotEmpty()) {
                v.findViewById<TextView>(ViewIds.titleText).text = packetQueue.statusName
            }

            // rows with a non-negative order are inserted at that position after sorting
            val topRows = ArrayList<StatusItem>()

            val dataBindings = packetQueue.bindings

            for ((key, value) in dataBindings) {
                val unit = value.field

                // The session created here is both cached and passed to buildTree for each row of
                // this binding.
                val sessionData = ConfigSession.create(unit)
                valueCache[key] = sessionData

                Log.i("SKIN-MAP", "Show ${unit.displayName} *${value.index} fieds:")

                for (fieldPair in value.bindings) {
                    val second = fieldPair.second
                    val listValue = ListValue.buildTree(second.target, unit, sessionData, false)
                    Log.d("SKIN-MAP", "  -- ${second.label}")

                    val row = StatusItem(fieldPair.first, second.order, second.label, second.note, second.isSeparator, listValue)

                    // For example, rows with orders 0 and 3 go to topRows, while a row with order
                    // -1 goes straight into rows.
                    if (second.order >= 0) {
                        topRows.add(row)
                    } else {
                        rows.add(row)
                    }
                }

                val poller = ItemPoller(controller!!)
                poller.requestType = unit.priority

                poller.fieldIds = unit.getPath()
                poller.priority = value.index

                // Bitwise OR keeps the bits of 5 set whatever the flags are: flags 8 gives 13, and
                // flags 4 gives 5.
                poller.maxCount = 5 or unit.getMenuFlags()
                poller.buildRequest()
                poller.listener = object: ItemPoller.ItemListener {
                    override fun onResponse(packet: Message) {
                        // A response that carries an identity is logged as a failed read and
                        // changes nothing.
                        if (packet.hasIdentity()) {
                            Log.e("SKIN-POL", " >>> failed to get data")
                            return
                        }
                        val readSD = ConfigSession.fromResolved(packet, unit, true)

                        // The session is looked up again by the captured key; if it is missing,
                        // the response is dropped without a refresh.
                        val sessionData = valueCache[key]
                        if (sessionData != null) {
                            // Rates are updated from the fresh read before its values are copied
                            // into the cached session.
                            sessionData.updateRates(readSD.collectLinked(), readSD.timestamp)

                            sessionData.copyValuesFrom(readSD, true)
                            for (fieldPair in value.bindings) {
                                val first = fieldPair.first
                                val second = fieldPair.second
                                val v = sessionData.findMatchingEntry(second.target)
                                if (v != null) {
                                    Log.d("SKIN-POL", " >>> $second = $v")
                                }
                                // Every row is scanned for each binding; a row whose id equals the
                                // field id receives the matched entry, which may be null, and a
                                // null field id updates no row.
                                for (row in rows) {
                                    if (first != null) {
                                        if (row.id == first) {
                                            row.value.copyFrom(v)
                                        }
                                    }
                                }
                            }
                            // notify the adapter at most once per second
                            if (System.currentTimeMillis() >= lastNotifyTime) {
                                activity?.runOnUiThread { notifyAdapterChanged() }
                                lastNotifyTime = System.currentTimeMillis() + 1000
                            }
                        }
                    }

                    override fun onMessage(packet: Message) {
                    }

                    override fun onStop() {
                    }

                    private fun notifyAdapterChanged() {
                        adapter?.notifyDataSetChanged()
                    }

                }
                // The poller is registered in requests so the lifecycle callbacks below can stop
                // and restart it.
                poller.start()
                requests.add(poller)
            }

            // Only the unordered rows are sorted, by field id, before the top rows are inserted.
            if (rows.size > 1) {
                ListUtils.sortWith(rows, ByFieldIdComparator())
            }

            // insert top items at their positions
            if (topRows.size > 1) {
                ListUtils.sortWith(topRows, ByPositionComparator())
            }
            for (row in topRows) {
                rows.add(row.order, row)
            }
        }

        return v
    }

    /**
     * Stops polling while the page is not in the foreground.
     */
    override fun onPause() {
        for (request in requests) {
            request.stop()
        }

        super.onPause()
    }

    override fun onResume() {
        for (request in requests) {
            request.start()
        }

        super.onResume()
    }

    /**
     * Sorts by field id in ascending order; a null item fails the non-null assertion.
     */
    class ByFieldIdComparator: Comparator<StatusItem> {
        override fun compare(o1: StatusItem?, o2: StatusItem?): Int {
            return o1!!.id.compareTo(o2!!.id)
        }
    }

    /**
     * Sorts by order in ascending order, which gives the insertion order used in onCreateView.
     */
    class ByPositionComparator: Comparator<StatusItem> {
        override fun compare(o1: StatusItem?, o2: StatusItem?): Int {
            return o1!!.order.compareTo(o2!!.order)
        }
    }

}
