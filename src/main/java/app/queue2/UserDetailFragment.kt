/*
 * Edits one schedule user. The fragment fills its widgets from a DeviceSchedule, writes edits back
 * into that same object, and keeps a dirty flag. It sends create, update, enable/disable and
 * delete messages, and their replies update the host UserListFragment's users list. setHost and
 * setUser must run before the view is built, because onCreateView reads both once: to pick the
 * rate editor, to hide delete/disable for new entries, and to build the TimetableView. Reply
 * callbacks post adapter refreshes and exits through runOnUiThread. The nested TimetableView draws
 * a seven-row day chart from the same user object.
 */
package app.queue2

import android.content.Context
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garlevan.android.tikapp.activities.MainActivity
import app.fragment.BaseFragment
import app.config.ConfigParser
import app.codes.NovaKc
import app.codes.NovaValue
import app.device.DeviceSchedule
import app.menu.filter.Router
import app.menu.message.Message
import app.queue.FirmwareVersion
import com.garlevan.android.tikapp.R

/**
 * Detail view for editing a schedule user.
 *
 * Features:
 * - Name editing
 * - Disable/Enable toggle
 * - Delete user
 * - Rate limit selection
 * - Visual timetable to set availability
 */
class UserDetailFragment : BaseFragment() {

    // Active UI elements
    lateinit var name: EditText
    lateinit var timetable: TimetableView
    lateinit var toolbar: Toolbar
    lateinit var deletebtn: Button
    lateinit var disablebtn: Button
    lateinit var backBtn: Button
    lateinit var savebtn: FloatingActionButton
    lateinit var rateContainer: LinearLayout
    lateinit var rateLimitSeekBar: SeekBar
    lateinit var rateValue: TextView
    lateinit var rateEditText: EditText
    /**
     * Set once in onCreateView when the stored rate equals one of the rateOptions keys; it decides
     * whether the seek bar or the free-text field is shown.
     */
    private var rateSeekMatched = false
    /**
     * Cleared at the end of onCreateView and after a successful save; while true, exitFragment
     * asks before leaving instead of popping at once.
     */
    private var isDirty = false
    private var host: UserListFragment? = null

    /**
     * Starts as a blank schedule, so a fragment shown without setUser edits a new entry.
     */
    private var user: DeviceSchedule = DeviceSchedule()
    private var entries = mutableListOf<Any?>()

    // Evaluated on each read, so it reflects the host set later
    private val legacyVersion: Boolean get() = host?.let { host ->
        host.norlarixActivity?.let { wba ->
            wba.connection?.let { wbaCon ->
                wbaCon.serviceManager?.let { wbaConSm ->
                    wbaConSm.version?.let {
                        FirmwareVersion("6.44").isNewerThan(it)
                    }
                }
            }
        }
    } ?: false

    private var isNew = true

    /**
     * Seek bar positions map one-to-one onto this array: index 3 stores "1M" and shows "1 Mbps",
     * and the last index (17) stores an empty limit labelled Unlimited.
     */
    val rateOptions = arrayOf(
        Pair("256k", "256 kbps"),
        Pair("512k", "512 kbps"),
        Pair("768k", "768 kbps"),
        Pair("1M", "1 Mbps"),
        Pair("2M", "2 Mbps"),
        Pair("3M", "3 Mbps"),
        Pair("4M", "4 Mbps"),
        Pair("5M", "5 Mbps"),
        Pair("6M", "6 Mbps"),
        Pair("7M", "7 Mbps"),
        Pair("8M", "8 Mbps"),
        Pair("9M", "9 Mbps"),
        Pair("10M", "10 Mbps"),
        Pair("20M", "20 Mbps"),
        Pair("25M", "25 Mbps"),
        Pair("50M", "50 Mbps"),
        Pair("100M", "100 Mbps"),
        Pair("", "Unlimited"),
    )

    fun getUser(): DeviceSchedule {
        return user
    }

    /**
     * A null argument is ignored and keeps the current user. A priority of -1 marks an entry the
     * device has not yet assigned, which makes saveUser create it rather than update it.
     */
    fun setUser(usr: DeviceSchedule?) {
        if (usr != null) {
            isNew = usr.getPriority() == -1
            user = usr
        }
    }

    fun setHost(host: UserListFragment?) {
        this.host = host
    }

    /**
     * Refreshing this screen means leaving it, so the host list is shown again.
     */
    override fun refresh() {
        exitFragment()
    }

    /**
     * Validation check for dirty state before exiting
     */
    fun exitFragment() {
        // With no pending edits the back stack is popped directly. Otherwise the dialog's Yes runs
        // saveUser, which exits on its own after a successful reply; No pops without sending
        // anything.
        if (!isDirty) {
            fragmentManager?.popBackStack()
        } else {
            val alert = AlertDialog.Builder(requireContext(), R.style.DialogTheme)
            alert.setTitle(R.string.discard_changes)
            alert.setPositiveButton(R.string.yes) { _, _ ->
                saveUser()
                isDirty = false
            }
            alert.setNegativeButton(R.string.no_) { _, _ ->
                fragmentManager?.popBackStack()
            }
            alert.show()
        }
    }

    /**
     * Marks data as dirty
     */
    fun markDirty() {
        isDirty = true
    }

    /**
     * Updates "Disable" button text based on current state
     */
    fun updateDisableLabel() {
        // Reads the local active flag, which the disable button's reply handler toggles before
        // calling this again.
        if (user.isActive()) {
            disablebtn.setText(R.string.enable_entry)
        } else {
            disablebtn.setText(R.string.disable_entry)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers the fragment as taking part in the options menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_user, container, false)
        // The crash-report key is written only for users who opted in.
        if (MainActivity.isCrashOptedIn()) {
            FirebaseCrashlytics.getInstance().setCustomKey("last_UI_fragment", "KcUF")
        }

        name = v.findViewById(R.id.name_edit2)
        toolbar = v.findViewById(R.id.backbon)
        deletebtn = v.findViewById(R.id.BTN_ConFirewall)
        disablebtn = v.findViewById(R.id.small_button)
        savebtn = v.findViewById(R.id.fab)
        backBtn = v.findViewById(R.id.leftButton)
        rateContainer = v.findViewById(R.id.rateContainer)
        rateLimitSeekBar = v.findViewById(R.id.rateLimitSeekBar)
        rateValue = v.findViewById(R.id.rateValueText)
        rateEditText = v.findViewById(R.id.rateEditText)

        // Temporarily one past the last index; it is reset to size - 1 further down, before the
        // listener is attached.
        rateLimitSeekBar.max = rateOptions.size
        name.addTextChangedListener(object:
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Any keystroke, including the programmatic setText near the end of onCreateView,
            // marks the form dirty; that is why isDirty is reset right after it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                markDirty()
            }
        })

        fun onDeleteClicked(v: View) {
            val confirmBuilder = AlertDialog.Builder(requireContext(), R.style.DialogTheme)
            confirmBuilder.setTitle(R.string.dlg_delete_entry)
            fun onDeleteConfirmed(dialog: DialogInterface, which: Int) {
                // The delete request targets the entry by its priority, which serves as its index
                // on the device.
                val msg = Message(true, 16646150, intArrayOf(134, 2))
                msg.index = user.getPriority()
                ConfigParser.handler.send(msg) { response ->
                    if (response.hasIdentity()) {
                        activity!!.runOnUiThread {
                            Toast.makeText(
                                activity, response.errorMessage, Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        // On success every local entry with the same priority is removed. The
                        // adapter refresh and exit then run on the UI thread.
                        host?.users?.removeAll { it.getPriority() == user.getPriority() }
                        activity?.runOnUiThread {
                            host?.refreshAdapter()
                            exitFragment()
                        }
                    }
                }
            }
            confirmBuilder.setPositiveButton(R.string.yes) { dialog, which -> onDeleteConfirmed(dialog, which) }
            confirmBuilder.setNegativeButton(R.string.no_, null)
            confirmBuilder.show()
        }
        // On non-legacy firmware the rate controls are shown. Otherwise the whole container is
        // hidden and the rate is left as it is.
        if (!legacyVersion) {
            rateContainer.visibility = View.VISIBLE
            // The text is set before the watcher is attached, so the initial value does not mark
            // the form dirty.
            rateEditText.setText(user.getRateLimit())
            rateEditText.addTextChangedListener(object :
                TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Each edit is copied straight into the user object, so saveUser picks up the
                    // typed rate without reading the field.
                    user.setRateLimit(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    markDirty()
                }
            })
            val currentRate = user.getRateLimit()
            // Matching ignores case: a stored "1m" selects index 3 and "1 Mbps". A value such as
            // "1500k" matches nothing and falls back to the free-text field.
            for (index in rateOptions.indices) {
                val option = rateOptions[index]
                if (option.first.equals(currentRate, ignoreCase = true)) {
                    rateSeekMatched = true
                    rateValue.text = option.second
                    // Progress is set before the change listener exists, so this does not write
                    // the rate back or mark the form dirty.
                    rateLimitSeekBar.progress = index
                    break
                }
            }
            if (rateSeekMatched) {
                rateLimitSeekBar.visibility = View.VISIBLE
                rateValue.visibility = View.VISIBLE
                rateEditText.visibility = View.GONE
            } else {
                rateLimitSeekBar.visibility = View.GONE
                rateValue.visibility = View.GONE
                rateEditText.visibility = View.VISIBLE
            }
        } else {
            rateContainer.visibility = View.GONE
        }

        updateDisableLabel()

        disablebtn.setOnClickListener { v ->
            val alert = host?.norlarixActivity?.let { AlertDialog.Builder(it) }
            val msg = Message(true, 16646147, intArrayOf(134, 2))
            msg.index = user.getPriority()
            // The request asks for the opposite of the current state: an active user gets
            // BOOL_ATTR_4 set to false, an inactive one true.
            if (user.isActive()) {
                alert?.setTitle("${resources.getString(R.string.enable_entry)} ${user.getName()}?")
                msg.setBooleanField(NovaValue.BOOL_ATTR_4, false)
            } else {
                alert?.setTitle("${resources.getString(R.string.disable_entry)} ${user.getName()}?")
                msg.setBooleanField(NovaValue.BOOL_ATTR_4, true)
            }
            alert?.setPositiveButton(R.string.yes) { dialog, which ->
                host?.norlarixActivity?.connection?.sendAsync(msg) { response ->
                    if (!response.hasIdentity()) {
                        // Only a reply without an identity flips the local flag. The label update
                        // is posted to the UI thread.
                        user.setActive(!user.isActive())
                        host?.norlarixActivity?.runOnUiThread {
                            updateDisableLabel()
                        }
                    }
                }
            }
            alert?.setNegativeButton(R.string.no_) { dialog, which ->
            }?.show()
        }
        // Valid positions are now 0..17, one per rate option.
        rateLimitSeekBar.max = rateOptions.size - 1
        rateLimitSeekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Out-of-range progress falls back to the last option, which is the empty
                // Unlimited key.
                val option = if (progress in rateOptions.indices) rateOptions[progress]
                else rateOptions.last()
                user.setRateLimit(option.first)
                rateValue.text = option.second
                markDirty()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        val timetableContainer = v.findViewById<LinearLayout>(R.id.terrain_profile)
        val context = this.getContext()
        // The view keeps this same user instance, so changes made in TimetableFragment are drawn
        // from the object that saveUser sends.
        val usr = user
        // May be null when the host or its connection is missing; it is passed on unchanged to
        // TimetableView.
        val router = host?.norlarixActivity?.connection?.serviceManager
        timetable = TimetableView(context, usr, router)
        timetableContainer.addView(timetable)
        timetable.setClickable(true)

        fun onTimetableClicked(v: View) {
            // Opening the Timetable view
            val ttf = TimetableFragment()
            // TimetableFragment gets a reference back to this fragment, and the transaction puts
            // it on the back stack so back returns here.
            ttf.frag = this
            // Throws if the fragment is no longer attached to a manager.
            val transaction = fragmentManager!!.beginTransaction()
            transaction.replace(R.id.content_frame, ttf)
            transaction.addToBackStack("Timetable")
            transaction.commit()
        }

        // New entries have no device index yet, so delete and disable are hidden rather than
        // wired.
        if (!isNew) {
            deletebtn.setOnClickListener { v -> onDeleteClicked(v) }
        } else {
            deletebtn.visibility = View.GONE
            disablebtn.visibility = View.GONE
        }

        savebtn.let {
            fun onSaveClicked(v: View) {
                this.saveUser()
            }
            it.setOnClickListener { v -> onSaveClicked(v) }
        }

        backBtn.let {
            fun onBackClicked(v: View) {
                this.exitFragment()
            }
            it.setOnClickListener { v -> onBackClicked(v) }
        }

        timetable.setOnClickListener { v -> onTimetableClicked(v) }
        // This setText triggers the name watcher; the next line clears the dirty flag it sets.
        name.setText(user.getName())
        isDirty = false
        return v
    }

    /**
     * Sends user updates to the router
     */
    fun saveUser() {
        // The name is copied from the field only here; the other fields are written into the user
        // as they change.
        user.setName(name.text.toString())

        fun onSaveResponse(response: Message) {
            // As with delete, a reply with an identity is treated as a failure and its error
            // message is shown.
            if (response.hasIdentity()) {
                activity?.runOnUiThread {
                    // error toast
                    Toast.makeText(
                        activity, activity!!.getString(R.string.saved_succesfully, response.errorMessage),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                // update local list
                val u = user
                if (isNew) {
                    // get new ID
                    val index = response.index
                    // send the pending exceptions for the new entry
                    for (e in u.getExceptions()) {
                        // Each pending exception is sent as its own request tagged with the new
                        // USER_ID, without waiting for a reply. The list is then cleared so the
                        // same exceptions are not sent twice.
                        val i = intArrayOf(134, 1)
                        val exReq = Message(false, 16646149, i)
                        exReq.setField(NovaValue.STD_NAME, e.name)
                        exReq.setField(NovaKc.MAC, e.mac)
                        exReq.setField(NovaKc.USER_ID, index)
                        ConfigParser.handler.sendAsync(exReq, null)
                    }
                    u.getExceptions().clear()
                    u.setMode(0)
                    u.setPriority(index)

                    host?.users?.add(u)
                } else {
                    // An existing entry replaces the host list item with the same priority. If the
                    // host is null, nothing is replaced.
                    val i = host?.users?.indexOfFirst {
                        it.getPriority() == user.getPriority()
                    }
                    if (i != null) {
                        host?.users?.set(i, u)
                    }
                }
                // Cleared before exitFragment, so the exit pops at once instead of asking again.
                isDirty = false
                activity?.runOnUiThread {
                    host?.refreshAdapter()
                    exitFragment()
                }
            }
        }
        // The request type depends on isNew. Only updates carry the priority in U32_ATTR_11 so the
        // device knows which entry to change.
        val msg = Message(
            true, if (isNew) 16646149
            else 16646147, intArrayOf(134, 2)
        )
        if (!isNew) {
            msg.setField(NovaValue.U32_ATTR_11, user.getPriority())
        }
        msg.setField(NovaValue.STD_NAME, user.getName())
        // Day numbers 1 to 7 pair with the MON to SUN fields, both for blocked times and, below,
        // for allowed times.
        msg.setField(NovaKc.TRU_MON, user.getBlockedTimes(1))
        msg.setField(NovaKc.TRU_TUE, user.getBlockedTimes(2))
        msg.setField(NovaKc.TRU_WED, user.getBlockedTimes(3))
        msg.setField(NovaKc.TRU_THU, user.getBlockedTimes(4))
        msg.setField(NovaKc.TRU_FRI, user.getBlockedTimes(5))
        msg.setField(NovaKc.TRU_SAT, user.getBlockedTimes(6))
        msg.setField(NovaKc.TRU_SUN, user.getBlockedTimes(7))
        msg.setField(NovaKc.TIME_MON, user.getAllowedTimes(1))
        msg.setField(NovaKc.TIME_TUE, user.getAllowedTimes(2))
        msg.setField(NovaKc.TIME_WED, user.getAllowedTimes(3))
        msg.setField(NovaKc.TIME_THU, user.getAllowedTimes(4))
        msg.setField(NovaKc.TIME_FRI, user.getAllowedTimes(5))
        msg.setField(NovaKc.TIME_SAT, user.getAllowedTimes(6))
        msg.setField(NovaKc.TIME_SUN, user.getAllowedTimes(7))
        msg.setField(NovaKc.RATE_LIMIT, user.getRateLimit())
        ConfigParser.handler.send(msg) { resp -> onSaveResponse(resp) }
    }

    /**
     * Draws the weekly time ranges of a schedule user.
     */
    class TimetableView(context: Context?, usr: DeviceSchedule, router: Router?) : View(
        context), View.OnTouchListener {
        /**
         * Holds the view height from the last onDraw; the row helpers measure their y positions
         * upward from it.
         */
        var sh = 0f
        val textpaint: Paint = Paint()
        /**
         * Computed once at construction; when true, blocked ranges are not drawn.
         */
        val pre44: Boolean = FirmwareVersion("6.44").isNewerThan(router?.version)
        val typedValue: TypedValue = TypedValue()
        val user: DeviceSchedule = usr

        /**
         * Resolves the theme's primaryTextColor into typedValue; onDraw uses its data as the hour
         * label colour.
         */
        init {
            context?.let { c ->
                val theme = c.getTheme()
                theme?.let { t ->
                    t.resolveAttribute(R.attr.primaryTextColor, typedValue, true)
                }
            }
        }

        /**
         * The draw order sets what shows on top: the allowed-colour background first, then blocked
         * ranges over it, then day bounds over both.
         */
        fun drawUserRow(user: DeviceSchedule, dayIndex: Int, width: Float, rowHeight: Float, chartY: Int, canvas: Canvas) {
            val blockedColor = R.color.colorTimeInactive
            val allowedColor = R.color.colorTimeActive
            val boundsColor = R.color.colorTimeNight
            // draw the row background
            drawBackground(width, rowHeight, chartY, canvas, allowedColor)
            if (!pre44) {
                val activeRanges = user.getBlockedRanges(dayIndex)
                drawRanges(activeRanges, width, rowHeight, chartY, canvas, blockedColor)
            }
            val boundsRanges = user.getDayBounds(dayIndex)
            // draw "night" overlays
            drawRanges(boundsRanges, width, rowHeight, chartY, canvas, boundsColor)
        }

        fun drawRanges(dataLimited: List<Int>, width: Float, rowHeight: Float, chartY: Int, canvas: Canvas, colorId: Int) {
            val rectPaint = Paint().apply {
                color = ContextCompat.getColor(this@TimetableView.getContext(), colorId)
            }
            // Top and bottom are inset by 2 px. With sh = 400, slot 2 and rowHeight 46.43, y1 =
            // 400 - 92.86 + 2 = 309.14 and y2 = 351.57.
            val y1 = sh-(chartY*rowHeight)+(2.toFloat())
            val y2 = sh-(chartY*rowHeight)+(rowHeight)-(2.toFloat())
            // the list holds start/end pairs in seconds of the day
            for (rangeIndex in 0 until dataLimited.size step 2) {
                val index = dataLimited[rangeIndex]
                val length = dataLimited[rangeIndex + 1]
                // Seconds are scaled by width / 86400: with width 864, a pair 21600..43200 becomes
                // x from 216 to 432.
                val x1 = index.toFloat() * (width / 86400)
                val x2 = length.toFloat() * (width / 86400)
                canvas.drawRect(x1, y1, x2, y2, rectPaint)
            }

        }

        fun drawBackground(width: Float, rowHeight: Float, chartY: Int, canvas: Canvas, colorId: Int) {
            val y1 = sh-(chartY*rowHeight)+(2.toFloat())
            val y2 = y1 + (rowHeight-4.toFloat())
            // Corners are rounded by an eighth of the row height, and the rectangle keeps the same
            // 2 px inset as the range rectangles.
            val radius = rowHeight/8
            val bgPaint = Paint().apply {
                color = ContextCompat.getColor(this@TimetableView.getContext(), colorId)
                strokeWidth = 0.toFloat()
            }
            canvas.drawRoundRect(0.toFloat(), y1, width, y2, radius, radius, bgPaint)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // calculate assumed dimensions
            val height = this.getHeight().toFloat()
            val width = this.getWidth().toFloat()
            sh = height
            // and use them to calculate the object size we can reasonably produce
            val labelHeight = sh/8
            val tickWidth = width/12
            // draw the hour markings
            textpaint.textSize = (sh/12)
            textpaint.color = typedValue.data
            // Only multiples of 3 are labelled, which gives nine labels from 0 to 24. x = i/2 ×
            // width/12: with width 480, label "9" is drawn at 180.
            for (i in 0..24) {
                if (i % 3 == 0) {
                    val hourLabel = "$i"
                    val hourLabelX = i.toFloat()/2* tickWidth
                    canvas.drawText(hourLabel, hourLabelX, labelHeight, textpaint)
                }
            }
            // each row shall be an equal fractional size of the "usable" vertical
            // space available on a canvas, which is height-labelheight, minus another
            // labelheight/2, as that's a useful amount of padding for bottom labels
            val chartY = (height - labelHeight - labelHeight/2)/7
            // draw each day's row
            drawUserRow(user, 1, width, chartY, Router.firstDayOfWeekOrder()[6], canvas)
            // Day index d is placed in the row slot given by firstDayOfWeekOrder()[7 - d], so the
            // order that function returns decides the vertical order of the days.
            drawUserRow(user, 2, width, chartY, Router.firstDayOfWeekOrder()[5], canvas)
            drawUserRow(user, 3, width, chartY, Router.firstDayOfWeekOrder()[4], canvas)
            drawUserRow(user, 4, width, chartY, Router.firstDayOfWeekOrder()[3], canvas)
            drawUserRow(user, 5, width, chartY, Router.firstDayOfWeekOrder()[2], canvas)
            drawUserRow(user, 6, width, chartY, Router.firstDayOfWeekOrder()[1], canvas)
            drawUserRow(user, 7, width, chartY, Router.firstDayOfWeekOrder()[0], canvas)
            val linePaint = Paint().apply { this.setColor(Color.WHITE) }
        }

        /**
         * Returning false leaves touch events unconsumed, so they pass on to the view's normal
         * handling.
         */
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            return false
        }
    }
}
