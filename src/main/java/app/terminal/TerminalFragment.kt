/*
 * Shows a terminal session: on first creation it builds a TerminalView and a TerminalEmulator
 * bound to it and the activity, connects with the activity's securePassword, and wires the
 * on-screen keys to synthetic key-down events on the view. The built root view is cached, so later
 * onCreateView calls reuse it without reconnecting. The view's ChangeListener grows the canvas as
 * lines arrive and scrolls to the bottom. The session is closed on onAttached, refresh, back and
 * onDestroy, and a settings dialog changes the font size with a live PromptView preview.
 */
package app.terminal

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import app.fragment.NorlarixFragment
import app.resources.AttrIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garlevan.android.tikapp.activities.MainActivity
import com.garlevan.android.tikapp.activities.NorlarixActivity
import term.screen.TerminalEmulator
import terminal.ui.TerminalView

class TerminalFragment : NorlarixFragment() {
    /**
     * Holds the first inflated root; because onCreateView returns it early, the emulator,
     * connection and listeners are set up only once per fragment instance.
     */
    private var cachedView: View? = null
    lateinit var canvas: TerminalView
    lateinit var term: TerminalEmulator
    lateinit var buttonCtrl: Button
    lateinit var buttonUp: ImageButton
    lateinit var buttonDown: ImageButton
    lateinit var buttonLeft: ImageButton
    lateinit var buttonRight: ImageButton
    lateinit var ctrlBkg: LinearLayout
    lateinit var buttonSettings: ImageButton
    lateinit var buttonTab: Button
    /**
     * Copied into the canvas and the preview only when they are built, so later changes do not
     * reach existing views.
     */
    var darkMode: Boolean = false
    override val layoutResId: Int get() { return 5 }
    override val title: String get() { return "Terminal" }
    override val colors: IntArray get() { return intArrayOf(76) }
    /**
     * Reads term, so this and onAttached throw UninitializedPropertyAccessException if called
     * before onCreateView has run.
     */
    override val menuResId: Int get() { return term.sessionId }
    override val subTitle: String get() { return "Terminal" }
    override val identifier: String get() { return "Terminal" }
    override val baseUrl: String get() { return "" }
    override fun onAttached() { term.closeSession() }
    override fun refresh() { term.closeSession(); attach() }
    override fun onCreateView(inflater: LayoutInflater, container:ViewGroup?, savedInstanceState: Bundle?): View? {
        if (cachedView != null) {
            return cachedView
        }
        val root_view = inflater.inflate(LayoutIds.fragmentTerminal, container, false)
        if (MainActivity.isCrashOptedIn()) { FirebaseCrashlytics.getInstance().setCustomKey("last_UI_fragment", "TerminalF") }
        // Starting canvas height in pixels; onRefresh only ever enlarges it.
        val heightCA = 300
        val canvasArea: LinearLayout = root_view.findViewById(ViewIds.canvasArea)
        val scrollCanvas: ScrollView = root_view.findViewById(ViewIds.scrollCanvas)
        buttonCtrl = root_view.findViewById(ViewIds.buttonCtrl)
        buttonTab = root_view.findViewById(ViewIds.buttonTab)
        buttonUp = root_view.findViewById(ViewIds.buttonUp)
        buttonDown = root_view.findViewById(ViewIds.buttonDown)
        buttonLeft = root_view.findViewById(ViewIds.buttonLeft)
        buttonRight = root_view.findViewById(ViewIds.buttonRight)
        ctrlBkg = root_view.findViewById(ViewIds.ctrlBkg)
        buttonSettings = root_view.findViewById(ViewIds.buttonSettings)
        canvas = TerminalView(getNorlarixActivity())
        canvas.darkMode = darkMode
        canvas.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightCA)
        canvas.changeListener = object : TerminalView.ChangeListener {
            override fun onModifierToggled() {
                applyThemeColors(canvas.context)
            }
            override fun onRefresh() {
                val activity = this@TerminalFragment.getNorlarixActivity()
                if (activity != null) {
                    // One pixel above the lines' total height: 25 elements at lineheight 40 gives
                    // 1001, and with zero elements it is 1, so the check below passes.
                    val requiredHeight = (canvas.elements.size * canvas.lineheight).toInt() + 1
                    if (requiredHeight > 0) {
                        // Layout changes run on the UI thread, where Android requires view updates
                        // to happen.
                        getNorlarixActivity()?.runOnUiThread {
                            // Adds one more line of space, e.g. 1001 + 40 = 1041, and the params
                            // are replaced only when that exceeds the current height, so the
                            // canvas never shrinks.
                            val newHeight = requiredHeight + canvas.lineheight.toInt()
                            if (newHeight > canvas.height) {
                                canvas.layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    newHeight
                                )
                            }
                            canvas.invalidate()
                            // 130 is View.FOCUS_DOWN; posting lets the new height be laid out
                            // before scrolling to the bottom.
                            scrollCanvas.post { scrollCanvas.fullScroll(130) }
                        }
                    }
                }
            }
            override fun onBackPressed() {
                term.closeSession()
                getNorlarixActivity()?.closeFragment(this@TerminalFragment, this@TerminalFragment.getNorlarixParent())
            }
        }
        // Throws if the fragment has no NorlarixActivity. term must exist before canvas.term is set
        // and before connect.
        term = TerminalEmulator(canvas, getNorlarixActivity()!!)
        canvas.term = term
        canvasArea.addView(canvas, 0)
        if (getNorlarixActivity() != null) {
            // An absent securePassword is sent as an empty string.
            val pw = getNorlarixActivity()?.securePassword ?: ""
            term.connect(40, 25, pw)
        }
        // Runs after every layout pass, including those caused by the canvas growing, so the
        // terminal size tracks the canvas's pixel size.
        root_view.viewTreeObserver.addOnGlobalLayoutListener {
            canvas.resizeTerminal(canvas.width, canvas.height)
        }
        // Toggles the emulator's appKeypad mode and recolors the control strip to show it.
        buttonCtrl.setOnClickListener { v: View ->
            term.appKeypad = !term.appKeypad
            applyThemeColors(v.context)
        }
        buttonTab.setOnClickListener { v: View ->
            canvas.onKeyDown(9, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB))
        }
        // Arrow buttons send only a key-down event for the matching D-pad key to the canvas, not a
        // key-up.
        buttonUp.setOnClickListener { v: View ->
            canvas.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        }
        buttonDown.setOnClickListener { v: View ->
            canvas.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        }
        buttonLeft.setOnClickListener { v: View ->
            canvas.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        }
        buttonRight.setOnClickListener { v: View ->
            canvas.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        }
        buttonSettings.setOnClickListener(createSettingsClickListener())
        cachedView = root_view
        return root_view
    }
    override fun onDestroy() {
        // term is unset when onCreateView never ran, and reading it then would throw.
        if (this::term.isInitialized) {
            term.closeSession()
        }
        super.onDestroy()
    }
    /**
     * Builds a new dialog on each click: the field starts at the canvas's font size truncated to
     * an integer, the plus and minus buttons rewrite the field, the watcher redraws the preview on
     * each edit, and only OK applies the size to the canvas.
     */
    private fun createSettingsClickListener(): View.OnClickListener {
        return View.OnClickListener { v: View ->
            val builder = AlertDialog.Builder(v.context)
            builder.setTitle(ResourceIds.terminalSettings)
            val inflater = layoutInflater
            val dialogView = inflater.inflate(LayoutIds.dialogTerminalSettings, null, false)
            val hierarchyContainer: LinearLayout = dialogView.findViewById(ViewIds.previewContainer)
            val fontSizeET = dialogView.findViewById<EditText>(ViewIds.fontSizeEdit)
            val buttonUp: ImageButton = dialogView.findViewById(ViewIds.buttonFontUp)
            val buttonDown: ImageButton = dialogView.findViewById(ViewIds.buttonFontDown)
            fontSizeET.setText(canvas.fontSize.toInt().toString())
            builder.setView(dialogView)
            val minicanvas = PromptView(context)
            minicanvas.darkMode = darkMode
            minicanvas.fontSize = canvas.fontSize
            minicanvas.invalidate()
            // Preview height is fontSize plus a quarter, e.g. 36 gives 45, leaving room below the
            // baseline PromptView places fontSize/4 above its bottom.
            minicanvas.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (canvas.fontSize + canvas.fontSize / 4).toInt())
            hierarchyContainer.addView(minicanvas)
            buttonUp.setOnClickListener { v1: View ->
                val oldFont = fontSizeET.text.toString()
                // Steps by 2, so "40" becomes "42"; text that is not a number resets to 36 rather
                // than stepping.
                val newFont = oldFont.toIntOrNull()?.let { it + 2 } ?: DEFAULT_FONT_SIZE
                fontSizeET.setText(newFont.toString())
            }
            buttonDown.setOnClickListener { v1: View ->
                val oldFont = fontSizeET.text.toString()
                // Falls back to DEFAULT_FONT_SIZE when the text is not a number.
                val newFont = oldFont.toIntOrNull()?.let { it - 2 } ?: DEFAULT_FONT_SIZE
                fontSizeET.setText(newFont.toString())
            }
            // setText from the plus and minus buttons also fires this watcher, so the preview
            // follows them too.
            fontSizeET.addTextChangedListener(FontPreviewWatcher(this@TerminalFragment, minicanvas))
            builder.setPositiveButton(ResourceIds.ok) { dialog: DialogInterface, which: Int ->
                val newFontSize = fontSizeET.text.toString()
                // Non-numeric text applies DEFAULT_FONT_SIZE; closing the dialog any other way
                // leaves the canvas font unchanged.
                val newFontSizeInt = newFontSize.toIntOrNull() ?: DEFAULT_FONT_SIZE
                canvas.setFontSz(newFontSizeInt)
            }
            builder.show()
        }
    }
    /**
     * Resizes and redraws the preview PromptView after each edit of the font field; the fragment
     * is kept only to reach its activity's UI thread.
     */
    private class FontPreviewWatcher(
        private val fragment: TerminalFragment,
        private val promptView: PromptView
    ) : TextWatcher {
        private fun updatePreview(text: Editable?, minicanvas: PromptView) {
            val fontSizeStr = text.toString()
            val newFontSizeInt = fontSizeStr.toIntOrNull() ?: DEFAULT_FONT_SIZE
            // Integer division: 38 gives 38 + 9 = 47 px of height.
            val heightCA = newFontSizeInt + newFontSizeInt / 4
            minicanvas.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightCA)
            minicanvas.fontSize = newFontSizeInt.toFloat()
            minicanvas.invalidate()
        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // The update is skipped when the fragment has no NorlarixActivity.
            fragment.getNorlarixActivity()?.runOnUiThread {
                updatePreview(s, promptView)
            }
        }
    }
    companion object {
        /**
         * Used wherever the font field does not parse, and equal to PromptView's default fontSize.
         */
        val DEFAULT_FONT_SIZE = 36
    }
    /**
     * Picks the active or normal background and text attribute pair by term.appKeypad, so it needs
     * term set, and applies the resolved colors to the control strip and the Ctrl button.
     */
    fun applyThemeColors(context: Context) {
        val theme = context.theme
        val value = TypedValue()
        val value2 = TypedValue()
        if (term.appKeypad) {
            theme.resolveAttribute(AttrIds.ctrlBkgActive, value, true)
            theme.resolveAttribute(AttrIds.ctrlTextActive, value2, true)
        } else {
            theme.resolveAttribute(AttrIds.ctrlBkgNormal, value, true)
            theme.resolveAttribute(AttrIds.ctrlTextNormal, value2, true)
        }
        ctrlBkg.setBackgroundColor(value.data)
        buttonCtrl.setTextColor(value2.data)
    }
}
