/*
 * Builds a dialog that sends a pause or resume request over a RouterConnection for whatever params
 * holds. onCreate binds the views and routes clicks to onClick. Choosing till or duration swaps
 * the mode buttons for an input panel and rebinds buttonOk to the matching submit method, while
 * indefinite pause and resume send at once. Every send builds a Message carrying params, passes it
 * to client.sendAsync and dismisses the dialog. The reply callback moves to the owner activity's
 * UI thread and may show a toast; params, subtitle and client are read at send time, so they must
 * be set before any request.
 */
package pause

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import com.garlevan.android.tikapp.R
import app.codes.NovaKc
import app.codes.NovaValue
import app.menu.message.Message
import app.queue.RouterConnection
import android.app.Dialog
import java.util.Calendar
import java.util.TimeZone

/**
 * Acts as its own click listener for every wired button except buttonOk.
 */
class PauseDialog(context: Context) : Dialog(context), View.OnClickListener {

    /**
     * Selects which field sendPause writes; PAUSE_INDEF ignores the value argument.
     */
    private enum class PauseMode {
        PAUSE_TILL,
        PAUSE_DURATION,
        PAUSE_INDEF
    }

    /**
     * All views are lateinit and bound in onCreate, so any method touching them, setTitle
     * included, throws if called before the dialog is created.
     */
    lateinit var titleText: TextView
    lateinit var buttonTill: Button
    lateinit var buttonDuration: Button
    lateinit var buttonIndef: Button
    lateinit var buttonResume: Button
    lateinit var tillDate: DatePicker
    lateinit var tillTime: TimePicker
    lateinit var durationHours: EditText
    lateinit var durationMin: EditText
    lateinit var buttonHrUp: ImageButton
    lateinit var buttonHrDown: ImageButton
    lateinit var buttonMinUp: ImageButton
    lateinit var buttonMinDown: ImageButton
    /**
     * buttonsLayout holds the mode choices, while tillLayout and durationLayout are the input
     * panels; after a mode is picked only the matching panel is visible.
     */
    lateinit var buttonsLayout: LinearLayout
    lateinit var tillLayout: LinearLayout
    lateinit var durationLayout: LinearLayout
    lateinit var buttonCancel: Button
    lateinit var buttonOk: Button

    /**
     * Date and time tabs inside the till panel; onClick shows one of layoutDate or layoutTime and
     * moves the underline to match.
     */
    lateinit var buttonDate: Button
    lateinit var buttonTime: Button

    lateinit var buttonDateUnderline: View
    lateinit var buttonTimeUnderline: View

    lateinit var layoutDate: LinearLayout
    lateinit var layoutTime: LinearLayout

    /**
     * Sent unchanged as the U32_ATTR_11 field of both pause and resume requests; empty until
     * assigned.
     */
    var params: IntArray = intArrayOf()
    /**
     * Formatted into the till and duration titles.
     */
    var subtitle: String = ""

    /**
     * When null, a pause or resume sends nothing but the dialog still dismisses.
     */
    var client: RouterConnection? = null

    private fun showDuration() {
        val title = context.getString(R.string.menu_pause_duration, subtitle)
        setTitle(title)
        buttonsLayout.visibility = View.GONE
        tillLayout.visibility = View.GONE
        durationLayout.visibility = View.VISIBLE
        buttonOk.visibility = View.VISIBLE
        // Replaces any earlier Ok listener, so after switching modes Ok submits only the last
        // panel shown.
        buttonOk.setOnClickListener { submitDuration() }
    }

    private fun submitDuration() {
        // Blank or non-numeric fields count as zero; for example 1 hour and 30 minutes give 3600 +
        // 1800 = 5400 seconds.
        val hours = durationHours.text.toString().toIntOrNull() ?: 0
        val minutes = durationMin.text.toString().toIntOrNull() ?: 0
        val duration = (hours * 3600) + (minutes * 60)
        sendPause(PauseMode.PAUSE_DURATION, duration)
    }

    private fun showTill() {
        val title = context.getString(R.string.menu_pause_till, subtitle)
        setTitle(title)
        buttonsLayout.visibility = View.GONE
        tillLayout.visibility = View.VISIBLE
        durationLayout.visibility = View.GONE
        buttonOk.visibility = View.VISIBLE
        buttonOk.setOnClickListener { submitTill() }
    }

    private fun submitTill() {
        val year = tillDate.year
        val month = tillDate.month
        val day = tillDate.dayOfMonth
        val hour = tillTime.hour
        val minute = tillTime.minute
        // The picked wall-clock values are read as UTC, not the device time zone; DatePicker's
        // month is zero-based, as Calendar.set expects.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Seconds are zeroed here, and any leftover milliseconds from getInstance are dropped by
        // the division below.
        calendar.set(year, month, day, hour, minute, 0)
        // Seconds since the epoch
        val time = (calendar.timeInMillis / 1000).toInt()
        sendPause(PauseMode.PAUSE_TILL, time)
    }

    private fun sendPause(mode: PauseMode, value: Int) {
        // Pause and resume use the same header array and differ only in the second constructor
        // argument, 1 here and 2 in resume.
        val message = Message(true, 1, intArrayOf(0x86, 2))
        message.setField(NovaValue.U32_ATTR_11, params)
        when (mode) {
            PauseMode.PAUSE_TILL -> message.setField(NovaKc.PAUSE_TILL, value)
            PauseMode.PAUSE_DURATION -> message.setField(NovaKc.PAUSE_DURATION, value)
            PauseMode.PAUSE_INDEF -> message.setBooleanField(NovaKc.PAUSE_INDEF, true)
        }
        // The reply is handled later by onPauseResponse; dismiss does not wait for it.
        client?.sendAsync(message, ::onPauseResponse)
        dismiss()
    }

    private fun onPauseResponse(response: Message) {
        // runOnUiThread keeps the toast on the UI thread whichever thread delivers the reply; with
        // no owner activity nothing is shown.
        ownerActivity?.runOnUiThread { showPauseResult(response) }
    }

    private fun showPauseResult(response: Message) {
        // Toasts only when hasIdentity is true; otherwise the reply shows nothing.
        if (response.hasIdentity()) {
            Toast.makeText(ownerActivity, response.getErrorMessage(), Toast.LENGTH_SHORT).show()
        }
    }

    private fun pauseIndefinitely() {
        sendPause(PauseMode.PAUSE_INDEF, 0)
        dismiss()
    }

    private fun resume()  {
        // Carries only params, with no mode field, unlike sendPause.
        val message = Message(true, 2, intArrayOf(0x86, 2))
        message.setField(NovaValue.U32_ATTR_11, params)
        client?.sendAsync(message, ::onResumeResponse)
        dismiss()
    }

    private fun onResumeResponse(response: Message) {
        ownerActivity?.runOnUiThread { showResumeResult(response) }
    }

    private fun showResumeResult(response: Message) {
        if (response.hasIdentity()) {
            Toast.makeText(ownerActivity, response.getErrorMessage(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clamps at zero: empty, non-numeric, zero or negative text becomes "0", so "3" becomes "2"
     * and "0" stays "0".
     */
    private fun decrement(text: EditText) {
        val i = text.text.toString().toIntOrNull()
        if (i == null || i <= 0) {
            text.setText("0")
        } else {
            val d = i - 1
            text.setText(d.toString())
        }
    }

    /**
     * Empty or non-numeric text resets to "0" rather than stepping to 1; "4" becomes "5".
     */
    private fun increment(text: EditText) {
        val i = text.text.toString().toIntOrNull()
        if (i == null) {
            text.setText("0")
        } else {
            val d = i + 1
            text.setText(d.toString())
        }
    }

    /**
     * Both setTitle overloads write to titleText in the custom layout instead of the window title.
     */
    override fun setTitle(titleId: Int) {
        titleText.setText(titleId)
    }

    override fun setTitle(title: CharSequence?) {
        titleText.text = title
    }

    override fun onClick(view: View?) {
        // Branches are tried in order and the first matching id wins; a null view matches none,
        // and buttonOk is absent because its listener is set per mode.
        when (view?.id) {
            buttonTill.id -> showTill()
            buttonDuration.id -> showDuration()
            buttonIndef.id -> pauseIndefinitely()
            buttonResume.id -> resume()

            buttonHrUp.id -> increment(durationHours)
            buttonHrDown.id -> decrement(durationHours)
            buttonMinUp.id -> increment(durationMin)
            buttonMinDown.id -> decrement(durationMin)
            buttonCancel.id -> dismiss()

            // The hidden tab's underline is INVISIBLE rather than GONE, so it keeps its space and
            // the tabs do not shift.
            buttonDate.id -> {
                layoutDate.visibility = View.VISIBLE
                layoutTime.visibility = View.GONE
                buttonDateUnderline.visibility = View.VISIBLE
                buttonTimeUnderline.visibility = View.INVISIBLE
            }
            buttonTime.id -> {
                layoutDate.visibility = View.GONE
                layoutTime.visibility = View.VISIBLE
                buttonDateUnderline.visibility = View.INVISIBLE
                buttonTimeUnderline.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views are looked up only after setContentView, since findViewById searches the inflated
        // layout.
        setContentView(R.layout.dialog_pause)

        titleText = findViewById(R.id.textTitle)
        buttonTill = findViewById(R.id.buttonTill)
        buttonDuration = findViewById(R.id.buttonDuration)
        buttonIndef = findViewById(R.id.buttonIndef)
        buttonResume = findViewById(R.id.buttonResume)

        tillDate = findViewById(R.id.datePicker)
        tillTime = findViewById(R.id.timePicker)

        buttonHrUp = findViewById(R.id.buttonHrUp)
        buttonHrDown = findViewById(R.id.buttonHrDown)
        buttonMinUp = findViewById(R.id.buttonMinUp)
        buttonMinDown = findViewById(R.id.buttonMinDown)
        durationHours = findViewById(R.id.durationHours)
        durationMin = findViewById(R.id.durationMin)

        buttonsLayout = findViewById(R.id.buttonsLayout)
        tillLayout = findViewById(R.id.tillLayout)
        durationLayout = findViewById(R.id.durationLayout)

        buttonCancel = findViewById(R.id.buttonCancel)
        buttonOk = findViewById(R.id.buttonOk)

        buttonDate = findViewById(R.id.buttonDate)
        buttonTime = findViewById(R.id.buttonTime)
        buttonDateUnderline = findViewById(R.id.buttonDateUnderline)
        buttonTimeUnderline = findViewById(R.id.buttonTimeUnderline)

        layoutDate = findViewById(R.id.date)
        layoutTime = findViewById(R.id.time)

        // Ok stays hidden until a till or duration panel is chosen, because it has no listener
        // before then.
        buttonOk.visibility = View.GONE
        buttonHrDown.setOnClickListener(this)
        buttonHrUp.setOnClickListener(this)
        buttonMinUp.setOnClickListener(this)
        buttonMinDown.setOnClickListener(this)
        buttonTill.setOnClickListener(this)
        buttonDuration.setOnClickListener(this)
        buttonIndef.setOnClickListener(this)
        buttonResume.setOnClickListener(this)
        buttonCancel.setOnClickListener(this)

        buttonDate.setOnClickListener(this)
        buttonTime.setOnClickListener(this)

        setTitle(R.string.menu_pause)
    }

}
