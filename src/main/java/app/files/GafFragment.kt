package app.files

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.codes.CommandIds
import app.codes.NovaValue
import app.config.ConfigParser
import app.fragment.NorlarixFragment
import app.menu.ConfigGroup
import app.menu.FormField
import app.menu.filter.Router
import app.menu.message.Message
import app.menu.message.PendingRequest
import app.resources.AttrIds
import app.resources.LayoutIds
import app.resources.ResourceIdGroup
import app.resources.ResourceIds
import app.resources.ViewIds
import R.ConfigSession
import R.DisplayItem
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garlevan.android.tikapp.activities.MainActivity
import com.garlevan.android.tikapp.activities.NorlarixActivity
import com.garlevan.android.tikapp.views.fields.DecksField
import com.garlevan.android.tikapp.views.fields.FieldView

class GafFragment : NorlarixFragment() {
    private var map: ConfigGroup? = null
    private var gridField: FormField? = null
    private var gridItem: DisplayItem? = null
    
    private var topContainer: LinearLayout? = null
    private var bottomContainer: LinearLayout? = null
    private var titleView: TextView? = null
    private var statusView: TextView? = null
    private var descriptionView: TextView? = null
    private var actionButton: Button? = null
    private var secondButton: Button? = null
    
    private var valuesState: ConfigSession? = null
    private var readOnlyValues: ConfigSession? = null
    private var actionMode = false
    private var running = false
    private var pending = false
    private val viewsByKey = HashMap<NovaValue, FieldView>()
    private var lastId = -1
    private val formViews = ArrayList<FieldView>()
    private val outputViews = ArrayList<FieldView>()
    private val statusFields = ArrayList<FormField>()

    // The support output generator map is recognised by its title
    private val isMakeItemMap: Boolean
        get() = map!!.getShortTitle() == "Make it!"

    fun setMap(map: ConfigGroup) {
        this.map = map
    }

    fun setFieldAndItem(field: FormField, item: DisplayItem) {
        this.gridItem = item
        this.gridField = field
    }

    override val layoutResId: Int get() {
        return 4
    }

    override val title: String get() {
        if (map != null) {
            val title = map!!.getShortTitle()
            if (title != null) return title
        }
        return ""
    }

    override val subTitle: String get() {
        // The support output map shows a fixed subtitle, which also serves as its identifier.
        if (this.isMakeItemMap) return "Support output generator"
        return map!!.getShortTitle()
    }

    override val identifier: String get() {
        return subTitle
    }

    override val baseUrl: String get() {
        return ""
    }

    override val menuResId: Int get() {
        // Holds -1 until a start response supplies an index.
        return lastId
    }

    override fun refresh() {
        // While polling, refresh first asks to stop the running request; cancel leaves it running.
        if (this.pending) {
            val activity = this.activity
            if (activity != null) {
                androidx.appcompat.app.AlertDialog.Builder(activity, ResourceIdGroup.dialogTheme)
                    .setTitle(ResourceIds.stopConfirmTitle)
                    .setPositiveButton(ResourceIds.ok) {
                        dialog: DialogInterface?, which: Int ->
                        this.stopRequest()
                        this.attach()
                    }
                    .setNegativeButton(ResourceIds.cancel, null as DialogInterface.OnClickListener?)
                    .show()
            }
        } else {
            this.attach()
        }
    }

    fun updateStatusFields(msg: Message?) {
        var hasData = false
        var statusText = ""
        for (field in statusFields) {
            // Each non-empty value is followed by a space. Example: "12" and "" give "12 ". If
            // every value is empty, the status line is hidden.
            val value = msg!!.findField(field.id).toString()
            if (value.isEmpty()) continue
            statusText += value + " "
            hasData = true
        }
        val showStatus = hasData
        val finalText = statusText
        // Called from request callbacks, so the view is updated on the UI thread.
        this.norlarixActivity!!.runOnUiThread {
            this.statusView!!.visibility = if (showStatus) View.VISIBLE else View.GONE
            this.statusView!!.text = finalText
        }
    }

    override val colors: IntArray? get() {
        return if (map != null) map!!.getPath() else null as IntArray?
    }

    override fun onAttached() {
        // Any request still running is stopped when the fragment is attached.
        this.stopRequest()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
        if (this.map == null) {
            Log.e("GAF", "map not available")
            return
        }
        if (MainActivity.isCrashOptedIn()) {
            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_gaf", map!!.getShortTitle())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Views are found and filled here, so setMap and setFieldAndItem must be called before the
        // view is created.
        val view = inflater.inflate(LayoutIds.genericActionFragment, container, false)
        if (MainActivity.isCrashOptedIn()) {
            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_fragment", "GAF")
        }
        this.topContainer = view.findViewById(ViewIds.topContainer) as LinearLayout?
        this.bottomContainer = view.findViewById(ViewIds.bottomContainer) as LinearLayout?
        this.titleView = view.findViewById(ViewIds.titleView) as TextView?
        this.statusView = view.findViewById(ViewIds.statusView) as TextView?
        this.descriptionView = view.findViewById(ViewIds.descriptionView) as TextView?
        this.actionButton = view.findViewById(ViewIds.actionButton) as Button?
        this.secondButton = view.findViewById(ViewIds.secondButton) as Button?
        this.titleView!!.text = subTitle
        this.statusView!!.text = ""
        this.statusView!!.visibility = View.GONE
        // Action maps take their inputs from sort and show items as read-only output. Other maps
        // edit items directly.
        this.actionMode = map!!.type3 == ConfigParser.FieldType.ACTION
        this.valuesState = ConfigSession.createWithValues(map!!, if (this.actionMode) map!!.sort else map!!.getItems())
        this.readOnlyValues = ConfigSession.createWithValues(map!!, map!!.getItems())
        this.valuesState!!.updateConditions()
        if (!actionMode) {
            this.actionButton!!.text = map!!.getTitle()
        }
        this.descriptionView!!.text = map!!.getConfirm()
        // Grid listeners seed the session from the chosen item before any view reads it.
        if (this.gridField != null && this.gridItem != null && this.valuesState != null) {
            for (listener in this.gridField!!.listeners) {
                listener.apply(this.gridItem!!, this.valuesState!!)
            }
        }
        val items = if (this.actionMode) map!!.sort else map!!.getItems()
        for (obj in items) {
            val field = obj as FormField
            if (field.valueNode != null) {
                // Cached values that are not empty are marked unresolved so that updateValues
                // fetches them again.
                if (!field.valueNode!!.isEmpty()) field.valueNode!!.markUnresolved()
                field.updateValues(this.connection!!)
            }
            for (child in field.allChildren) {
                if (child.valueNode != null) {
                    if (!child.valueNode!!.isEmpty()) child.valueNode!!.markUnresolved()
                    child.updateValues(this.connection!!)
                }
            }
            val entry = this.valuesState!!.findForSymbol(field)
            // Fields with no entry in the session, or marked non-public, get no view.
            if (entry != null && !field.isNonPublic) {
                val fieldView = FieldView.createFromField(this.context, field, this.norlarixActivity!!.routerData())
                fieldView.lock()
                this.topContainer!!.addView(fieldView)
                fieldView.setValue(entry)
                fieldView.listValue = entry
                this.formViews.add(fieldView)
                // A form view is shown only while its value is dirty. Every change re-evaluates
                // conditions and visibility for all form views.
                fieldView.visibility = if (fieldView.listValue.isDirty) View.VISIBLE else View.GONE
                fieldView.setValueChangeListener { value ->
                    fieldView.applyValue(value)
                    this.valuesState!!.updateConditions()
                    for (formView in this.formViews) {
                        formView.visibility = if (formView.listValue.isDirty) View.VISIBLE else View.GONE
                        val deckView = formView as? DecksField
                        if (deckView != null) {
                            deckView.updateVisibility(this.valuesState)
                            // Deck views stay visible whatever their dirty state; updateVisibility
                            // handles only their inner parts.
                            deckView.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        if (this.actionMode) {
            for (item2 in map!!.getItems()) {
                val field2 = item2 as FormField
                if (field2.valueNode != null) {
                    field2.updateValues(this.connection!!)
                }
                if (field2.type2 == ConfigParser.FieldType.STATUS_BAR) {
                    // Status bar children are not given views. Their values are joined into the
                    // status line on each poll.
                    statusFields.addAll(field2.children)
                } else {
                    field2.withRo()
                    val fieldView2 = FieldView.createFromField(this.context, field2, this.connection!!.getServiceManager())
                    fieldView2.isEnabled = false
                    fieldView2.listValue = readOnlyValues!!.findMatchingEntry(field2)
                    fieldView2.lock()
                    this.bottomContainer!!.addView(fieldView2)
                    this.outputViews.add(fieldView2)
                    val id = field2.id
                    // Only valid ids are indexed in viewsByKey.
                    if (!id.isInvalid) {
                        this.viewsByKey.put(id, fieldView2)
                    }
                }
            }
        }
        this.actionButton!!.setOnClickListener { view2: View? ->
            if (this.running) {
                this.stopRequest()
            } else {
                this.submitRequest()
            }
        }
        this.secondButton!!.setOnClickListener { v: View? ->
            this.refresh()
        }
        // onInit runs on the UI thread about 500 ms after the view is built.
        Thread {
            try {
                Thread.sleep(500L)
                this.norlarixActivity!!.runOnUiThread {
                    for (formView in this.formViews) {
                        formView.onInit()
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }.start()
        return view
    }

    private fun stopRequest() {
        // Cleared first so the poll loop stops sending before the stop message goes out.
        this.pending = false
        // The stop message uses maxCount as its id and carries the current session output.
        val stopMsg = Message(true, map!!.getMaxCount(), map!!.getPath())
        stopMsg.addFields(valuesState!!.collectOutput(true))
        val req = PendingRequest(stopMsg)
        req.setCallback {
            this.norlarixActivity!!.runOnUiThread {
                this.statusView!!.text = ""
                this.statusView!!.visibility = View.GONE
                this.norlarixActivity!!.toolbar.setSubtitle("")
                this.setRunningState(false)
            }
        }
        this.connection!!.sendHandler(req)
        // Form views are re-enabled at once, without waiting for the stop reply.
        this.enableViews()
    }

    private fun submitRequest() {
        // Stops at the first field that will not parse and shows only that field's error.
        var errorMsg = ""
        
        // Validate fields
        for (view in formViews) {
            if (!view.isParseable) {
                errorMsg = view.error
                break
            }
        }
        
        if (errorMsg.isEmpty()) {
            var requestId = map!!.getLastRow()
            // DO_IT maps send on their form's command (menuFlags); all others send on lastRow.
            if (map!!.type3 == ConfigParser.FieldType.DO_IT) {
                requestId = map!!.getMenuFlags()
            }
            
            val msg = Message(true, requestId, map!!.getPath())
            msg.addFields(ConfigSession.collectValues(valuesState!!.allEntries, true))
            
            val req = PendingRequest(msg)
            req.setCallback { response: Message ->
                if (response.index != -1) {
                    this.lastId = response.index
                } else if (valuesState!!.countValue != -1) {
                    this.lastId = valuesState!!.countValue
                } else {
                    this.lastId = -1
                }
                
                this.norlarixActivity!!.runOnUiThread {
                    if (response.hasIdentity()) {
                        Toast.makeText(this.norlarixActivity, response.errorMessage, Toast.LENGTH_LONG).show()
                        this.norlarixActivity!!.toolbar.setSubtitle("")
                        this.setRunningState(false)
                    } else {
                        this.disableViews()
                        this.norlarixActivity!!.toolbar.setSubtitle(ResourceIds.runningSubtitle)
                        this.setRunningState(true)
                    }
                }
                
                // Plain maps close after a single send. Action maps start polling only when the
                // start did not return an error.
                if (!this.actionMode) {
                    this.norlarixActivity!!.supportFragmentManager.popBackStack()
                } else if (!response.hasIdentity()) {
                    createWorkerThread().start()
                }
            }
            
            this.connection!!.sendHandler(req)
        } else {
            val activity = norlarixActivity!!
            activity.runOnUiThread {
                Toast.makeText(this.norlarixActivity, errorMsg, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setRunningState(isRunning: Boolean) {
        this.running = isRunning
        if (isRunning) {
            actionButton!!.setText(ResourceIds.stop)
        } else {
            actionButton!!.setText(ResourceIds.start)
        }
    }

    private fun disableViews() {
        activity?.runOnUiThread {
            for (view in formViews) {
                view.isEnabled = false
            }
        }
    }

    private fun enableViews() {
        activity?.runOnUiThread {
            for (view in formViews) {
                view.isEnabled = true
            }
        }
    }

    private fun createWorkerThread(): Thread {
        return Thread {
            val timeout = Math.max(map!!.depth.toLong(), 0L)
            // Set before the first poll so that refresh asks for confirmation, and cleared by
            // stopRequest, which ends both the wait and the outer loop.
            this.pending = true
            
            // Reloads the value lists for every field of the map and its children before polling,
            // so output fields can resolve the values that come back.
            for (field in map!!.allItems) {
                if (field.valueNode != null) {
                    field.updateValues(this.connection!!)
                }
            }
            
            for (child in map!!.getChildren()) {
                for (field in child.allItems) {
                    if (field.valueNode != null) {
                        field.updateValues(this.connection!!)
                    }
                }
            }

            do {
                val inProgress = booleanArrayOf(false)
                try {
                    // Create output request
                    val outMsg = Message(true, map!!.pollId, map!!.getPath())
                    outMsg.setIndex(this.lastId)
                    if (this.lastId == -1) {
                        outMsg.addFields(ConfigSession.collectValues(valuesState!!.items, true))
                    }
                    
                    val req = PendingRequest(outMsg)
                    req.setCallback { response: Message? ->
                        updateStatusFields(response)
                        inProgress[0] = false

                        // Update view values
                        val parsedResponse = ConfigSession.fromResolved(response, map, false)
                        if (response != null && !response.hasIdentity()) {
                            norlarixActivity!!.runOnUiThread {
                                for (view in outputViews) {
                                    view.setValue(parsedResponse.findMatchingEntry(view.field))
                                }
                            }
                        }

                        // Handle Make It! flow
                        if (!response!!.findField(NovaValue.BOOL_ATTR_5).isFlagged && response.findField(
                                NovaValue.BOOL_ATTR_5
                            )
                            .isPresent
                        ) {
                            // Only the support output map saves a file. Every other map just stops
                            // polling when this condition is met.
                            if (this.isMakeItemMap) {
                                var fileNameStr: String? = this.valuesState?.findOrCreate(CommandIds.fileName)?.string
                                // Names without a dot get ".rif" appended, so the document picker
                                // always gets an extension.
                                if (!(fileNameStr ?: "").contains('.')) {
                                    fileNameStr = fileNameStr + ".rif"
                                }
                                
                                val dialogBuilder = AlertDialog.Builder(this.activity, ResourceIdGroup.dialogTheme)
                                    .setTitle(ResourceIds.saveFileTitle)
                                    .setMessage(ResourceIds.saveFileMessage)
                                    .setNegativeButton(ResourceIds.cancel, null as DialogInterface.OnClickListener?)
                                    .setPositiveButton(ResourceIds.ok) { dialog: DialogInterface?, which: Int ->
                                        if (Router.requestWriteStorage(this.activity)) {
                                            norlarixActivity?.startCreateDocument(fileNameStr ?: "")
                                        }
                                    }
                                
                                // The response callback may not run on the UI thread, so the
                                // dialog is posted to it.
                                activity?.runOnUiThread {
                                    dialogBuilder.show()
                                }
                            }
                            this.stopRequest()
                        }
                        
                        // An error response ends polling after the error is shown.
                        if (response.hasIdentity()) {
                            norlarixActivity!!.showError(response.errorMessage)
                            this.stopRequest()
                        }
                    }
                    inProgress[0] = true
                    this.connection!!.sendHandler(req)
                    
                    // Waits for the current reply window, polling every 5 ms. It also stops
                    // waiting if the activity is gone.
                    val deadline = System.currentTimeMillis() + timeout
                    while (this.pending) {
                        if (deadline < System.currentTimeMillis()) break
                        if (norlarixActivity == null) break
                        Thread.sleep(5L)
                    }
                } catch (e: InterruptedException) {
                    // Ignore
                }
            } while (this.pending && NorlarixActivity.isConnected())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends polling so the worker thread does not outlive the fragment.
        this.stopRequest()
    }

    override fun onResume() {
        if (this.norlarixActivity != null) {
            val typedValue = TypedValue()
            this.norlarixActivity!!.theme.resolveAttribute(AttrIds.statusBarColor, typedValue, true)
            this.norlarixActivity!!.applyStatusBarColor(typedValue.data)
        }
        super.onResume()
    }
}
