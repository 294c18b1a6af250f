/*
 * Draws the terminal's rows of styled spans in a monospace font and sizes the emulator grid from
 * the view size and font metrics. It turns key presses, pasted clipboard text and chosen file
 * contents into bytes. Those bytes go out as a data Message over the emulator's activity
 * connection. The font size is read from the "settings" preferences at creation and saved there
 * when changed. updateFontMetrics must run before resizeTerminal so that charWidth and lineheight
 * are current.
 */
package terminal.ui

import android.app.AlertDialog
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Environment
import android.text.InputType
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast
import app.codes.StatusCodes
import app.menu.message.Message
import app.resources.AttrIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import app.terminal.TerminalFragment
import app.text.AppCharsets
import app.text.StringUtils
import term.screen.Cell
import term.screen.TerminalEmulator
import ui.filedialog.FileChooserDialog
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

class TerminalView : View, View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {
    private val textColor: Int
    var term: TerminalEmulator? = null
    /**
     * Read only in onTouchEvent, where 0 allows the input-method selection reset.
     */
    var batch: Int = 0
    @Volatile
    var drawing: Boolean = false
    var changeListener: ChangeListener? = null
    var charWidth: Float = 0.0f
    var darkMode: Boolean = false
    /**
     * The rows onDraw paints. They are bottom-aligned to the emulator's scrollBottom line.
     */
    val elements: MutableList<Row> = ArrayList()
    var fontSize: Float = 0.0f
    val fm: Paint.FontMetrics = Paint.FontMetrics()
    val imm: InputMethodManager
    /**
     * Time of the last accepted Enter press, used to drop repeats within 100 ms.
     */
    private var lastEnterTime: Long = 0
    var lineheight: Float = 0.0f

    init {
        // fontSize is still 0 here, so this yields 0 until updateFontMetrics below recomputes
        // lineheight.
        this.lineheight = this.fontSize * 1.2f
        setOnClickListener(this)
        val prefs: SharedPreferences? = context?.getSharedPreferences("settings", Context.MODE_PRIVATE)

        this.fontSize =
            prefs?.getFloat("sm_terminal_font_size", TerminalFragment.DEFAULT_FONT_SIZE.toFloat()) ?: TerminalFragment.DEFAULT_FONT_SIZE.toFloat()
        isFocusableInTouchMode = true
        isFocusable = true
        onFocusChangeListener = this
        this.imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        updateFontMetrics()
        setOnLongClickListener(this)
        // Resolve textColor from theme
        val theme: Resources.Theme = context.getTheme()
        val outValue = TypedValue()
        // The resolved attribute value is stored as textColor, which onDraw uses to fill the
        // background rectangle.
        theme.resolveAttribute(AttrIds.terminalBackground, outValue, true)
        this.textColor = outValue.data
        updateFontMetrics()
    }



    /**
     * onModifierToggled fires on left-Ctrl press and release, and onBackPressed fires on Back key
     * release.
     */
    interface ChangeListener {
        fun onModifierToggled()

        fun onRefresh()

        fun onBackPressed()
    }

    constructor(context: Context?) : super(context)

    /**
     * Measures with a throwaway Paint. charWidth is the width of "M", and lineheight is
     * floor(fontSize × 1.2), e.g. 14 gives floor(16.8) = 16.
     */
    private fun updateFontMetrics() {
        val paint = Paint()
        paint.setTextSize(this.fontSize)
        paint.setTypeface(Typeface.MONOSPACE)
        paint.getFontMetrics(this.fm)
        this.charWidth = paint.measureText("M")
        this.lineheight = Math.floor((this.fontSize * 1.2f).toDouble()).toFloat()
    }

    fun reset() {
    }

    fun sendByte(by: Byte) {
        sendBytes(byteArrayOf(by))
    }

    /**
     * Wraps the bytes with the emulator's channelId and sessionId and sends them asynchronously.
     * term must be non-null or the !! throws.
     */
    fun sendBytes(bytes: ByteArray) {
        val sshMsg = Message(
            false, 655463,
            intArrayOf(term!!.channelId)
        )
        sshMsg.setIndex(term!!.sessionId)
        sshMsg.setField(StatusCodes.DATA, bytes)
        term?.activity?.connection?.sendAsync(sshMsg, null)
    }

    /**
     * Truncates the size to whole cells. For example, 1080 / 27 gives 40 columns and 1600 / 48
     * gives 33 rows. If either result is 0, as when the view is not laid out yet, it falls back to
     * 80×40.
     */
    fun resizeTerminal(w: Int, h: Int) {
        val t = term ?: return
        val cols: Int = (w.toFloat() / this.charWidth).toInt()
        val rows: Int = (h.toFloat() / this.lineheight).toInt()
        if (cols == 0 || rows == 0) {
            t.resize(80, 40)
        } else {
            t.resize(cols, rows)
        }
    }

    /**
     * Returning true lets the input method treat this view as a text editor and attach a soft
     * keyboard.
     */
    override fun onCheckIsTextEditor(): Boolean {
        return true
    }

    override fun onClick(v: View) {
        this.imm.showSoftInput(this, 0)
    }

    /**
     * Each connection is a TerminalInputConnection, which re-dispatches committed text as key
     * events that end up in onKeyDown.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType =
            (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
        return TerminalInputConnection(this)
    }

    override fun onDraw(canvas: Canvas) {
        // Draw the terminal on the screen.
        super.onDraw(canvas)
        if (term == null) {
            return
        }
        // Draws from a snapshot so the loop never iterates the live list directly.
        val elements2 = ArrayList<Row>()
        elements2.addAll(elements)
        drawing = true
        var paint = Paint()
        paint.setColor(textColor)
        canvas.drawRect(
            0.0f,
            0.0f,
            term!!.columns.toFloat() * 20.0f,
            (term!!.scrollBottom.toFloat() * this.lineheight) + 4.0f,
            paint
        )
        // The start is set so the last row's baseline lands on scrollBottom × lineheight. For
        // example, scrollBottom 24, lineheight 20 and 10 rows start y at 280, and the baselines
        // run 300 to 480.
        var y = (term!!.scrollBottom
            .toFloat() * this.lineheight) - (elements2.size.toFloat() * this.lineheight)

        paint = Paint()
        paint.setTextSize(this.fontSize)
        paint.setTypeface(Typeface.MONOSPACE)

        for (row in elements2) {
            if (row != null) {
                y += this.lineheight
                var x = 0.0f
                var text = ""

                for (elt in row.elements) {
                    val len = elt.text.length.toFloat() * this.charWidth
                    // Backgrounds of 0 and -1 get no rectangle. Other values fill one line upward
                    // from the baseline.
                    if (elt.style.background != 0 && elt.style.background != -1) {
                        paint.setColor(elt.style.background)
                        canvas.drawRect(x, y, x + len, y - this.lineheight, paint)
                    }
                    // A foreground of 0 is replaced by one of two fixed colors, chosen by
                    // darkMode.
                    if (elt.style.foreground == 0) {
                        if (this.darkMode) {
                            paint.setColor(-1)
                        } else {
                            paint.setColor(-16777216)
                        }
                    } else {
                        paint.setColor(elt.style.foreground)
                    }

                    // The values 0 to 3 match Typeface NORMAL, BOLD, ITALIC and BOLD_ITALIC.
                    val typeFaceOption =
                        if (elt.style.bold && elt.style.italic) 3 else if (elt.style.bold) 1 else if (elt.style.italic) 2 else 0
                    paint.setTypeface(Typeface.create(Typeface.MONOSPACE, typeFaceOption))
                    paint.setUnderlineText(elt.style.underline)
                    canvas.drawText(elt.text, x, y, paint)
                    // Advancing by length × charWidth assumes every glyph has the monospace width.
                    x += len
                    text = text + elt.text
                }
            }
        }
        paint.setColor(-32058)
        // The cursor box is charWidth wide and fontSize tall, with its right edge at (cursor.row +
        // 1) × space width and its bottom at (cursor.column + 1) × lineheight.
        val cx = (term!!.cursor.row.toFloat() + 1.0f) * paint.measureText(" ")
        val cy: Float = (term!!.cursor.column.toFloat() + 1.0f) * this.lineheight
        canvas.drawLine(cx, cy, cx - this.charWidth, cy, paint)
        canvas.drawLine(cx, cy - this.fontSize, cx - this.charWidth, cy - this.fontSize, paint)
        canvas.drawLine(cx, cy, cx, cy - this.fontSize, paint)
        canvas.drawLine(cx - this.charWidth, cy, cx - this.charWidth, cy - this.fontSize, paint)
        this.drawing = false
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            this.imm.showSoftInput(view, 0)
        } else {
            this.imm.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    /**
     * Enter presses within 100 ms of the last accepted one return false and send nothing. Other
     * keys start from the event's Unicode character.
     */
    override fun onKeyDown(whichKey: Int, event: KeyEvent): Boolean {
        var key: Int
        var which = whichKey
        if (which != KeyEvent.KEYCODE_ENTER) {
            key = event.getUnicodeChar()
        } else {
            val currentTimeMillis: Long = System.currentTimeMillis()
            if (currentTimeMillis < lastEnterTime + 100) {
                return false
            }
            lastEnterTime = currentTimeMillis
            key = event.getUnicodeChar()
        }
        // With appKeypad on, an empty character is retried without meta state, e.g. to get the
        // base letter while Ctrl is held.
        if (key == 0 && term?.appKeypad == true) {
            key = event.getUnicodeChar(0)
        }
        // toByte keeps the low 8 bits, so a key of 353 becomes 97 and passes the printable check
        // below.
        val by = key.toByte()
        // Returning false without an emulator leaves the key unhandled.
        if (term == null) {
            return false
        }
        // Left Ctrl only turns appKeypad on. onKeyUp turns it off, so the mask below applies while
        // Ctrl is held.
        if (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT) {
            term?.appKeypad = true
            changeListener?.onModifierToggled()
            return true
        }
        // Keys 48 to 122 are masked to a control byte, so 'a' (97) becomes 1 and 'z' (122) 26.
        // Keys from 123 up are sent unchanged.
        if (term!!.appKeypad && key > 47) {
            // For example, 'c' (99) & 31 gives 3.
            sendByte((if (48 <= key && key < 123) (key and 31) else key).toByte())
            return true
        } else if (' ' <= by.toInt().toChar() && by.toInt()
                .toChar() < '\u007f'
        ) {
            sendByte(by)
            return true
        }
        // Keys with no character fall back to the key code for the keyBytes lookup.
        if (key == 0) {
            key = which
        }
        // Delete always sends byte 8. Other keys send whatever keyBytes returns, and nothing if
        // that is null or empty.
        if (which == KeyEvent.KEYCODE_DEL) {
            sendByte(8.toByte())
        } else {
            val buffer: ByteArray? = term!!.keyBytes(key)
            if (buffer != null && (buffer.size > 0)) {
                sendBytes(buffer)
            }
        }
        return true
    }

    /**
     * Releasing left Ctrl clears appKeypad and notifies the listener. Back notifies it too, and
     * super still handles the event.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_CTRL_LEFT -> {
                term?.appKeypad = false
                changeListener?.onModifierToggled()
            }

            KeyEvent.KEYCODE_BACK -> changeListener?.onBackPressed()
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Acts only on a plain-text or HTML primary clip, otherwise returns false so the long click is
     * not consumed. It offers a dialog to paste that text or to pick a file.
     */
    override fun onLongClick(view: View?): Boolean {
        // Offer to paste the clipboard text or the contents of a file
        val clipboard = context
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (!clipboard.hasPrimaryClip()) {
            return false
        }
        if (clipboard.getPrimaryClipDescription()
                ?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) == true
            || clipboard.getPrimaryClipDescription()
                ?.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML) == true
        ) {
            val item = clipboard.getPrimaryClip()?.getItemAt(0)
            // Uses the item's plain text and falls back to its HTML text.
            val text = (item?.text ?: item?.getHtmlText()).toString()

            val dialogView = View.inflate(context, LayoutIds.pasteDialog, null)
            val copyButton = dialogView.findViewById<Button>(ViewIds.pasteTextButton)
            val pasteButton = dialogView.findViewById<Button>(ViewIds.pasteFileButton)
            val anchor = AlertDialog.Builder(context)
                .setView(dialogView)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
            copyButton.setOnClickListener { pasteClipText(text, this, anchor, it) }
            pasteButton.setOnClickListener { showFilePicker(this, anchor, it) }
            anchor.show()
            return true
        }
        return false
    }



    /**
     * Blank text shows a toast and returns before dismiss, so the dialog stays open. Otherwise the
     * text is encoded with the app text charset and sent in one call.
     */
    private fun pasteClipText(text: CharSequence, v: TerminalView, anchor: AlertDialog, it: View) {
        val txt = text.toString()
        when {
            StringUtils.isBlank(txt) -> {
                Toast.makeText(v.context, ResourceIds.clipboardEmpty, Toast.LENGTH_SHORT)
                    .show()
                return
            }
            else -> {
                val b = txt.toByteArray(AppCharsets.textCharset)
                v.sendBytes(b)
            }
        }
        anchor.dismiss()
    }

    /**
     * The file the user picks is handed to sendFileContents through the read listener.
     */
    private fun showFilePicker(v: TerminalView, anchor: AlertDialog, it: View) {
        val dialog = FileChooserDialog(v.context, Environment.getExternalStorageDirectory(),
            0, ".rsc").apply {
            setReadListener { file ->
                sendFileContents(v, anchor, file)
            }
        }
        dialog.show()
    }

    /**
     * readLine strips each original terminator, so files with LF or CR LF endings are sent with
     * uniform endings. The whole file is built in memory and sent in one call.
     */
    private fun sendFileContents(v: TerminalView, anchor: AlertDialog, file: File) {
        val sb = StringBuilder()
        val br: BufferedReader
        try {
            br = BufferedReader(FileReader(file))
            var line: String? = br.readLine()
            while (line != null) {
                sb.append(line)

                // end every line with CR LF
                sb.append(13.toChar())
                sb.append(10.toChar())
                line = br.readLine()
            }
            br.close()
            val contents = sb.toString()
            val b = contents.toByteArray(AppCharsets.textCharset)
            v.sendBytes(b)
        } catch (e: IOException) {
            Toast.makeText(v.context, ResourceIds.fileReadError, Toast.LENGTH_SHORT).show()
        }

        anchor.dismiss()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When batch is 0, each touch release reports an empty selection and then clears the input
        // method's composing range with -1.
        if (event.action == MotionEvent.ACTION_UP && this.batch == 0) {
            this.imm.updateSelection(this, 0, 0, 0, 0)
            this.imm.updateSelection(this, 0, 0, -1, -1)
        }
        return super.onTouchEvent(event)
    }

    /**
     * The order matters: metrics first so the resize uses the new cell size, then the value is
     * saved under the key init reads.
     */
    fun setFontSz(i: Int) {
        this.fontSize = kotlin.math.floor(i.toFloat().toDouble()).toFloat()
        updateFontMetrics()
        resizeTerminal(width, height)
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().apply {
            putFloat("sm_terminal_font_size", fontSize)
            apply()
        }
    }

    /**
     * onDraw draws each Row as one line and its spans left to right.
     */
    class Row(val elements: List<Span>)

    /**
     * onDraw reads style's background, foreground, bold, italic and underline.
     */
    class Span(val text: String, val style: Cell)
}
