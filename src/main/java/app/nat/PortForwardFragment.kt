package app.nat

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.fragment.BaseFragment
import app.menu.MessageStore
import app.menu.message.Message
import app.queue.RouterConnection
import app.resources.AnimIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import app.sync.ObjectListPoller
import com.google.android.material.floatingactionbutton.FloatingActionButton
import mibezo.ui.NatRuleAdapter
import request.Request
import java.util.LinkedList

/**
 * The router's port forwarding: its destination NAT rules (path NatRuleAdapter.ports), listed by
 * NatRuleAdapter, which opens NatRuleFragment on a rule; the add button opens it on a new rule.
 * The rules are read each time the screen shows.
 */
class PortForwardFragment : BaseFragment() {
    /** The session's link to the router (setConnection, as the home hands it over). */
    var router: RouterConnection? = null
    /** The request that reads the rules; its path is where the adapter sends its changes. */
    val handler: Request = Request().setPath(*NatRuleAdapter.ports).setCommand(GET_ALL)
    /** The router's interfaces (path 20,0), for the editor's interface names. */
    var interfaces: MessageStore? = null
    /** The interfaces' internet detection state (path 132,2), by interface id. */
    var wanInterfaces: MessageStore? = null
    private var loader: ObjectListPoller? = null
    private var adapter: NatRuleAdapter? = null
    private var loadingItems: ProgressBar? = null

    fun setConnection(connection: RouterConnection?) {
        this.router = connection
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutIds.portForward, container, false)
        v.findViewById<TextView>(ViewIds.titleText).setText(ResourceIds.portForwardTitle)
        loadingItems = v.findViewById(ViewIds.loadingItems)
        val listView = v.findViewById<RecyclerView>(ViewIds.listView)
        listView.layoutManager = LinearLayoutManager(context)
        adapter = NatRuleAdapter(this)
        listView.adapter = adapter
        val fab = v.findViewById<FloatingActionButton>(ViewIds.fabPrimary)
        fab.setOnClickListener { openEditor() }
        val sync = router?.getFileSync()
        interfaces = sync?.getStore(intArrayOf(20, 0))
        wanInterfaces = sync?.getStore(intArrayOf(132, 2))
        return v
    }

    /** Opens the editor on a new rule, which it builds itself. */
    private fun openEditor() {
        val editor = NatRuleFragment()
        editor.interfaces = interfaces
        editor.wanInterfaces = wanInterfaces
        editor.router = router
        activity?.supportFragmentManager?.beginTransaction()
            ?.setCustomAnimations(AnimIds.enter, AnimIds.exit, AnimIds.popEnter, AnimIds.popExit)
            ?.replace(ViewIds.fragmentContainer, editor)?.addToBackStack(null)?.commit()
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    override fun onPause() {
        loader?.stop()
        loader = null
        super.onPause()
    }

    /** Back: closes the screen. */
    override fun refresh() {
        fragmentManager?.popBackStack()
    }

    /** Reads the rules again and shows them. */
    private fun load() {
        val connection = router ?: return
        loader?.stop()
        val poller = ObjectListPoller(connection, handler)
        poller.setListener(object : ObjectListPoller.Listener {
            override fun onUpdate(stdObjs: LinkedList<Message>, newStdObjs: Array<Message>) {
                val rules = SparseArray<Message?>()
                for (rule in stdObjs) {
                    rules.put(rule.index, rule)
                }
                activity?.runOnUiThread {
                    adapter?.loadRules(rules)
                    adapter?.notifyDataSetChanged()
                    loadingItems?.visibility = View.GONE
                }
            }

            override fun onError(reason: String) {
                activity?.runOnUiThread { loadingItems?.visibility = View.GONE }
            }
        })
        loader = poller
        poller.start(emptyList())
    }

    companion object {
        /** The command that lists every object of a path. */
        const val GET_ALL = 0xFE0004
    }
}
