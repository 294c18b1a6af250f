/*
 * Emulates a VT102-style terminal over a message connection: connect sends an open request with
 * the password and screen size, and data messages that reach the listener go through onData into
 * processInput. processInput sends each byte either to handleControl or through a
 * ground/escape/CSI state machine into printChar, handleCsiCommand and handleEscapeFinal, which
 * edit the active ScreenBuffer and the shared cursor. In that cursor, row holds the position
 * within a line and column holds the screen line, which buildLine and processInput add to the
 * buffer offset. After each batch, the lines are compared with a snapshot and only rows that
 * differ, or that the cursor left or entered, are rebuilt as styled spans for the TerminalView.
 * Replies, acknowledgements, resizes and close need the sessionId taken from the open reply, and
 * the companion maps colour indices to ARGB values.
 */
package term.screen

import app.codes.StatusCodes
import app.menu.message.Message
import app.menu.message.PathListener
import com.garlevan.android.tikapp.activities.NorlarixActivity
import java.util.Timer
import java.util.TimerTask
import terminal.ui.TerminalView

/**
 * Every connection call goes through activity?.connection, so with a null activity nothing is sent
 * and no listener is added.
 */
class TerminalEmulator(term: TerminalView, a: NorlarixActivity?) {
    /**
     * Parser state: stateGround (0) prints characters, stateEscape (2) collects an escape sequence
     * and stateCsi (1) collects CSI parameters.
     */
    private var state = 0
    var self = this
        private set
    /**
     * Position of the last style cell written by printChar; the next styled write clears entries
     * after its own position up to here, and 'P' copies the style found here.
     */
    private var lastColumn = 0
    private val stateGround = 0
    private val timer = Timer()
    /**
     * The listener's callback is only attached in the init block below, so messages reach onData
     * only after construction.
     */
    private val messageHandler: PathListener = PathListener(intArrayOf(76)).setMatched()

    init {
        messageHandler.setCallback { onMessageReceived(it) }
    }

    private var scrollTop = 0
    private var insertMode = false
    private var cursorKeyMode = false
    /**
     * Lines that scrollUp dropped from the front of the buffer during the current batch;
     * processInput removes as many rows from the view and the snapshot, then resets this to zero.
     */
    private var pendingLines = 0
    /**
     * Set when a resize is requested before the session is open; onSessionOpened replays it once
     * sessionId is known.
     */
    private var resizePending = false
    private val stateCsi = 1
    private val stateEscape = 2
    private val primaryBuffer = ScreenBuffer(0)
    private val alternateBuffer = ScreenBuffer(0)
    private var activeBuffer = alternateBuffer
    private val defaultAttrs = CharStyle()
    private var savedCursor = Cursor2(0, 0, defaultAttrs)
    private var escapeBuffer = ""
    /**
     * Acknowledgement scheduled by onData; sendResponse cancels it, because every outgoing message
     * already carries bytesReceived.
     */
    private var flushTask: TimerTask? = null
    private var view: TerminalView = term
    var activity: NorlarixActivity? = a
        private set
    var appKeypad = false
    /**
     * Written on the connection's thread in onData and read by sendResponse, which can also run on
     * the timer thread.
     */
    @Volatile
    private var bytesReceived = 0
    /**
     * Stays -1 until the open reply arrives; sendResponse leaves the index unset and sendResize
     * defers while it is -1.
     */
    var sessionId = -1
        private set
    var cursor = Cursor2(0, 0, defaultAttrs)
        private set
    val channelId = 76
    private var activeCharset = 0
    var columns = 80
        private set
    private var rows = 30
    var scrollBottom = 29
        private set
    /**
     * Set when a character lands in the last column; the wrap to the next line happens only when
     * the next printable character arrives, and cursor moves, CR, BS and tab cancel it.
     */
    private var wrapPending = false
    /**
     * Set by an SGR ('m') command, so that the next printChar stores a style cell at its position.
     */
    private var attributesChanged = false
    /**
     * Handles the open reply: it records the session index, sends any resize requested before the
     * session existed, then types a waiting command.
     */
    private fun onSessionOpened(msg: Message) {
        if (msg.hasIdentity()) {
            activity?.runOnUiThread { emptyTask() }
        }
        sessionId = msg.index
        if (self.resizePending) sendResize()
        // A command left by openTerminal is typed once, ended by the CR that Enter sends.
        val command = activity?.pendingMessage ?: ""
        if (command.isNotEmpty()) {
            activity?.pendingMessage = ""
            sendResponse((command + "\r").toByteArray())
        }
    }

    private fun emptyTask() {}
    /**
     * Copies the style fields but not the cursor mark, which buildLine sets separately for each
     * span.
     */
    private fun copyCell(source: Cell): Cell {
        val copy = Cell()
        copy.italic = source.italic
        copy.bold = source.bold
        copy.underline = source.underline
        copy.foreground = source.foreground
        copy.background = source.background
        copy.flags = source.flags
        return copy
    }
    private fun invalidateFromScroll() {
        view.invalidate()
    }

    private fun invalidateFromResize() {
        view.invalidate()
    }

    private fun onMessageReceived(msg: Message) {
        onData(msg)
    }

    /**
     * Returns false as soon as any pair differs, either list has a null entry, or either cell has
     * non-zero flags, so such lines are always redrawn by processInput.
     */
    private fun sameAttributes(left: List<Cell?>, right: List<Cell?>): Boolean {
        if (left.size != right.size) return false
        run {
            var i = 0
            val size = left.size
            while (i < size) {
                val a = left[i]
                val b = right[i]
                if (a == null || b == null) return false
                if (a.italic != b.italic) return false
                if (a.flags != 0 || b.flags != 0) return false
                if (a.foreground != b.foreground) return false
                if (a.underline != b.underline) return false
                if (a.bold != b.bold) return false
                if (a.background != b.background) return false
                i++
            }
        }
        return true
    }

    /**
     * Past the end it returns NUL, which parseParams treats as the end of the parameter string.
     */
    fun safeCharAt(seq: String, index: Int): Char {
        return if (seq.length > index) seq[index] else '\u0000'
    }

    /**
     * Each outgoing data message reports the running bytesReceived total, and an empty array sends
     * only that acknowledgement.
     */
    fun sendResponse(arr: ByteArray) {
        if (flushTask != null) {
            flushTask?.cancel()
            flushTask = null
        }
        val out = Message(false, 655463, intArrayOf(channelId))
        if (arr.isNotEmpty()) out.setField(StatusCodes.DATA, arr)
        out.setField(StatusCodes.RECEIVED, bytesReceived)
        if (sessionId != -1) out.setIndex(sessionId)
        activity?.connection?.sendAsync(out, null)
    }

    fun isNotNumeric(ch: Char): Boolean {
        return ch !in '0'..'9'
    }

    /**
     * Sets the size before building the open message, and scrollBottom starts at the last row; the
     * reply is passed to onSessionOpened.
     */
    fun connect(columns: Int, rows: Int, pw: String) {
        this.rows = rows
        this.columns = columns
        scrollBottom = rows - 1
        val msg = Message(true, 655461, intArrayOf(channelId))
        msg.setField(StatusCodes.PASSWORD, pw)
        msg.setField(StatusCodes.TERM_TYPE, "vt102")
        msg.setField(StatusCodes.COLUMNS, this.columns)
        msg.setField(StatusCodes.ROWS, this.rows)
        // The listener is added before the open is sent, so the first output is not missed.
        activity?.connection?.addListener(messageHandler)
        activity?.connection?.sendAsync(msg) { onSessionOpened(it) }
    }

    /**
     * Turns CSI parameters into numbers, with -1 for an empty field; for example "1;;5" gives [1,
     * -1, 5], "?25" gives [25] after the '?' is skipped, and "" gives an empty array.
     */
    fun parseParams(seq: String): IntArray {
        val numbers = ArrayList<Int>()
        var index = 0
        while (true) {
            // Skip separators other than ';'
            if (safeCharAt(seq, index) != '\u0000' && isNotNumeric(safeCharAt(seq, index)) && safeCharAt(seq, index) != ';') {
                index++
                continue
            }
            // A NUL (end of string) or any other non-digit that is not ';' ends the scan.
            if (isNotNumeric(safeCharAt(seq, index)) && safeCharAt(seq, index) != ';') break
            var buffer = ""
            var next = index
            while (!isNotNumeric(safeCharAt(seq, next))) {
                buffer += safeCharAt(seq, next)
                next++
            }
            // Consumes the separator that ends this field, so an empty field still moves index
            // forward.
            if (safeCharAt(seq, next) == ';') next++
            if (index == next) break
            // A field that begins with ';' has no digits, so it is stored as -1, which
            // argOrDefault replaces with the command's default.
            if (safeCharAt(seq, index) == ';') buffer = "-1"
            numbers.add(buffer.toInt())
            index = next
        }
        return numbers.toIntArray()
    }

    /**
     * Applies one batch of output and refreshes only what changed: it snapshots every line, parses
     * the bytes, drops the rows that scrolled off, marks the cursor's old and new lines as
     * changed, then rebuilds each row whose text or styles differ.
     */
    fun processInput(dat: ByteArray) {
        view.reset()
        val originalRow = cursor.row
        val originalColumn = cursor.column
        val originalOffset = activeBuffer.offset
        // Snapshot of the lines before processing, used to find the lines that changed
        val originalSlice = ArrayList<Line>()
        var i = 0
        val size = activeBuffer.lines.size
        while (i < size) {
            originalSlice.add(Line(activeBuffer.lines[i].text, activeBuffer.lines[i].styles))
            i++
        }
        for (b in dat) {
            // Bytes 0 to 31 are control codes; every other byte, including DEL, goes through the
            // parser state machine.
            if (b in 0..31) handleControl(b.toChar()) else handleChar(b.toChar())
        }
        i = 0
        val count = pendingLines
        // Keeps view.elements and the snapshot aligned with the buffer after lines were removed
        // from its front.
        while (i < count) {
            view.elements.removeAt(0)
            originalSlice.removeAt(0)
            i++
        }
        // Old cursor line as a buffer index, moved up by the lines dropped in this batch and kept
        // at zero or above.
        var oldColumn = originalColumn + originalOffset - pendingLines
        pendingLines = 0
        if (oldColumn < 0) oldColumn = 0
        val newRow = cursor.row
        val newColumn = this.cursor.column + activeBuffer.offset
        // Force a redraw of the lines the cursor left and entered
        if (oldColumn != newColumn) {
            // Replacing a snapshot entry with an empty Line makes the comparison below fail, so
            // the row is rebuilt with the cursor mark moved.
            if (originalSlice.size > oldColumn) originalSlice[oldColumn] = Line()
            if (originalSlice.size > newColumn) originalSlice[newColumn] = Line()
        } else if (originalRow != newRow && originalSlice.size > newColumn) {
            originalSlice[newColumn] = Line()
        }
        // Makes sure the cursor's line and cell exist, so buildLine can mark it even when nothing
        // was printed there.
        padLineToCursor()
        val lines = activeBuffer.lines
        val count2 = lines.size
        i = 0
        while (i < count2) {
            if (originalSlice.getOrNull(i) == null ||
                originalSlice[i].text != lines[i].text ||
                !sameAttributes(originalSlice[i].styles, activeBuffer.lines[i].styles)
            ) {
                val row = buildLine(i)
                if (view.elements.getOrNull(i) == null) view.elements.add(TerminalView.Row(row))
                else view.elements[i] = TerminalView.Row(row)
            }
            i++
        }
        // Spins until the view reports it is no longer drawing, then asks it to refresh.
        while (view.drawing) {
        }
        view.changeListener?.onRefresh()
    }

    fun printChar(c: Char) {
        var ch = if (c >= '\u0000') c else ' '
        // DEC special graphics character set
        if (cursor.flags[activeCharset] && ch.code in 96..127) {
            val mapped = charArrayOf(
                '\u2666',
                '\u2592',
                'H',
                'F',
                'C',
                'L',
                '\u00b0',
                '\u00b1',
                'N',
                'V',
                '\u2518',
                '\u2510',
                '\u250c',
                '\u2514',
                '\u253c',
                '\u00af',
                '\u00af',
                '\u2500',
                '_',
                '_',
                '\u251c',
                '\u2524',
                '\u2534',
                '\u252c',
                '\u2502',
                '\u2264',
                '\u2265',
                '\u00b6',
                '\u2260',
                '\u00a3',
                '\u2219',
                ' '
            )
            ch = mapped[c - '`']
        }
        // A wrap left by the previous character is done now: back to the start of the line, then a
        // line feed.
        if (wrapPending) {
            cursor.row = 0
            lineFeed()
            wrapPending = false
        }
        padLineToCursor()
        val bold = cursor.style.intensity
        var background = if (!cursor.style.underline) cursor.style.background else cursor.style.foreground
        val foreground = if (!cursor.style.underline) cursor.style.foreground else cursor.style.background
        // Colour indices 0 to 7 are raised by 8 (for example 3 becomes 11) when the style is
        // italic, or bold with a foreground other than 15.
        if (background < 8 && (cursor.style.italic || (bold == "bold" && cursor.style.foreground != 15))) background += 8
        val text = ch.toString()
        var column = cursor.row
        val row = activeBuffer.getText(cursor.column)
        val styles = activeBuffer.getStyles(cursor.column)
        // The write position is clamped to the line length; padLineToCursor normally makes the
        // line long enough already.
        if (row.length < column) column = row.length
        val before = row.substring(0, column)
        val shift = row.substring(column)
        // In overwrite mode the character at the position is dropped; in insert mode the rest of
        // the line shifts right by one.
        val after = if (shift.isNotEmpty()) shift.substring(1) else shift
        if (insertMode) {
            activeBuffer.setText(cursor.column, before + text + shift)
        } else {
            activeBuffer.setText(cursor.column, before + text + after)
        }
        // Style entries mark where a style starts and null entries continue the previous one,
        // which is how buildLine splits spans.
        if (attributesChanged) {
            val style = Cell()
            style.italic = cursor.style.italic
            style.bold = cursor.style.bold
            style.background = ColorPalette.computeColor(foreground, view.darkMode, true)
            style.foreground = ColorPalette.computeColor(background, view.darkMode, false)
            if (styles.size > column) {
                // Clears the style marks left after the previous styled write, from the next cell
                // up to lastColumn, so an older style does not restart after this cell.
                var i = column + 1
                val lastIndex = lastColumn
                while (i <= lastIndex) {
                    if (styles.size > i) {
                        styles[i] = null
                    }
                    i++
                }
            }
            if (styles.size > column) {
                styles[column] = style
            } else {
                styles.add(style)
            }
            lastColumn = column
            attributesChanged = false
        } else if (styles.size > column) {
            styles[column] = null
        } else {
            styles.add(null)
        }
        // Advances within the line; at the last column the cursor stays there and wrapPending is
        // set instead.
        cursor.row++
        if (cursor.row == columns) {
            cursor.row--
            wrapPending = true
        }
    }

    fun handleCsiChar(c: Char) {
        // Bytes '@' to '~' end a CSI sequence; anything else, such as digits, ';' or '?', is
        // stored. escapeBuffer is cleared only after the command, because 'h', 'l' and 'n' still
        // read its leading '?'.
        if (c > '?' && c < '\u007f') {
            handleCsiCommand(c, parseParams(escapeBuffer))
            escapeBuffer = ""
            state = stateGround
        } else {
            escapeBuffer += c
            trimEscapeBuffer()
        }
    }

    fun handleEscapeChar(c: Char) {
        // A '[' right after ESC starts CSI mode and is not stored in the buffer.
        if (escapeBuffer.isEmpty() && c == '[') {
            state = stateCsi
            return
        }
        // Bytes '0' to '~' end the sequence; earlier bytes such as '(', ')' or '#' stay in
        // escapeBuffer for handleEscapeFinal to check.
        if (c in '0'..'~') {
            handleEscapeFinal(c)
            escapeBuffer = ""
            state = stateGround
        } else {
            escapeBuffer += c
            trimEscapeBuffer()
        }
    }

    /**
     * Adds the byte count to the running total and schedules one acknowledgement 10 ms later
     * unless one is already pending, then parses the data.
     */
    fun onData(msg: Message) {
        val dat = msg.findField(StatusCodes.DATA).bytes
        if (dat.isEmpty()) return
        bytesReceived += dat.size
        // Acknowledge the received bytes shortly after they arrive
        if (flushTask == null) {
            self = this
            flushTask = object : TimerTask() {
                override fun run() {
                    self.sendResponse(ByteArray(0))
                }
            }
            timer.schedule(flushTask, 10L)
        }
        processInput(dat)
    }

    /**
     * While the buffer can hold more lines than offset plus rows, the top line moves into
     * scrollback by raising the offset; otherwise the first line is removed and counted in
     * pendingLines.
     */
    fun scrollUp() {
        if (activeBuffer.visibleRows > 0) {
            if (activeBuffer.maxLines > activeBuffer.offset + rows) {
                activeBuffer.offset++
            } else {
                pendingLines++
                activeBuffer.removeLines(0, 1)
            }
        }
        activity?.runOnUiThread { invalidateFromScroll() }
    }

    fun reverseIndex() {
        if (cursor.column == scrollTop) {
            if (scrollBottom < activeBuffer.visibleRows) {
                activeBuffer.removeLines(activeBuffer.offset + scrollBottom, 1)
            }
            if (scrollTop <= activeBuffer.visibleRows) {
                activeBuffer.lines.add(activeBuffer.offset + scrollTop, Line())
            }
        } else if (cursor.column > 0) {
            cursor.column--
        }
    }

    fun lineFeed() {
        if (cursor.column == scrollBottom) {
            when (scrollTop) {
                0 -> scrollUp()
                scrollTop -> if (scrollTop < activeBuffer.visibleRows) {
                    activeBuffer.removeLines(activeBuffer.offset + scrollTop, 1)
                }
            }
            if (scrollBottom <= activeBuffer.visibleRows) {
                activeBuffer.lines.add(activeBuffer.offset + scrollBottom, Line())
            }
        } else {
            cursor.column++
        }
    }

    fun applySgr(args: IntArray) {
        // An empty parameter list is handled as a single default of 0, which resets the style.
        val count = if (args.isEmpty()) 1 else args.size
        var sgrIndex = 0
        while (sgrIndex < count) {
            val arg = argOrDefault(args, sgrIndex, 0)
            when (arg) {
                // Copies the default so that later changes to cursor.style cannot change
                // defaultAttrs.
                0 -> cursor.style = CharStyle.copy(defaultAttrs)
                1 -> {
                    cursor.style.intensity = "bold"
                    cursor.style.italic = true
                }
                2 -> {
                    cursor.style.intensity = "normal"
                    cursor.style.bold = false
                    cursor.style.italic = false
                }
                22 -> {
                    cursor.style.intensity = "normal"
                    cursor.style.italic = false
                }
                21 -> cursor.style.italic = true
                24 -> {
                    cursor.style.intensity = "normal"
                    cursor.style.italic = false
                }
                38 -> {
                    cursor.style.background = 0
                    cursor.style.bold = true
                }
                39 -> {
                    cursor.style.background = 0
                    cursor.style.intensity = "nomal"
                }
                49 -> cursor.style.foreground = 15
                4 -> cursor.style.bold = true
                5, 7 -> cursor.style.underline = true
                25, 27 -> cursor.style.underline = false
            }
            // Colour parameters go to a second when, so they are handled after any attribute set
            // by the first one.
            when (arg) {
                in 30..37 -> cursor.style.background = arg - 30
                in 40..47 -> cursor.style.foreground = arg - 40
            }
            sgrIndex++
        }
    }

    /**
     * Without a session the request is only noted, and onSessionOpened sends it later with the
     * size current at that time.
     */
    fun sendResize() {
        if (sessionId == -1) {
            resizePending = true
            return
        }
        resizePending = false
        val resize = Message(true, 655464, intArrayOf(channelId))
        resize.setIndex(sessionId)
        resize.setField(StatusCodes.COLUMNS, columns)
        resize.setField(StatusCodes.ROWS, rows)
        self = this
        activity?.connection?.sendAsync(resize) { onResizeReply(it) }
    }

    private fun onResizeReply(msg: Message) {
        activity?.runOnUiThread { invalidateFromResize() }
    }

    fun setAnsiMode(mode: Int, enabled: Boolean) {
        if (mode == 4) insertMode = enabled
    }

    /**
     * Mode 1 chooses the sequences keyBytes sends for arrow keys; modes 47 and 1047 switch
     * activeBuffer between the two buffers.
     */
    fun setPrivateMode(mode: Int, enabled: Boolean) {
        when (mode) {
            1 -> cursorKeyMode = enabled
            1047, 47 -> activeBuffer = if (enabled) primaryBuffer else alternateBuffer
        }
    }

    /**
     * Arrow keys send ESC O plus a letter in cursor-key mode and ESC [ plus a letter otherwise;
     * key 10 sends CR, key 9 a tab, and unknown codes an empty array.
     */
    fun keyBytes(keyCode: Int): ByteArray {
        return when (keyCode) {
            19 -> if (cursorKeyMode) csiBytes("A", true) else byteArrayOf(27, 91, 65)
            20 -> if (cursorKeyMode) csiBytes("B", true) else byteArrayOf(27, 91, 66)
            22 -> if (cursorKeyMode) csiBytes("C", true) else byteArrayOf(27, 91, 67)
            21 -> if (cursorKeyMode) csiBytes("D", true) else byteArrayOf(27, 91, 68)
            33 -> csiBytes("5~", false)
            34 -> csiBytes("6~", false)
            35 -> csiBytes("4~", false)
            36 -> csiBytes("1~", false)
            46 -> csiBytes("3~", false)
            112 -> csiBytes("P", true)
            113 -> csiBytes("Q", true)
            114 -> csiBytes("R", true)
            115 -> csiBytes("S", true)
            116 -> csiBytes("t", true)
            117 -> csiBytes("17~", false)
            118 -> csiBytes("v", true)
            119 -> csiBytes("l", true)
            120 -> csiBytes("w", true)
            121 -> csiBytes("x", true)
            10 -> byteArrayOf(13)
            9 -> byteArrayOf(9)
            else -> ByteArray(0)
        }
    }

    fun resize(newColumns: Int, newRows: Int) {
        if (columns == newColumns && rows == newRows) return
        columns = newColumns
        val oldRows = rows
        if (oldRows != newRows) {
            rows = newRows
            scrollBottom = newRows - 1
            // Shift the view so the cursor stays on the same text line
            val shift = kotlin.math.max(kotlin.math.min(kotlin.math.min(oldRows - newRows, activeBuffer.visibleRows), cursor.column), -activeBuffer.offset)
            activeBuffer.offset += shift
            cursor.column -= shift
        }
        sendResize()
    }

    /**
     * A missing index or a -1 from parseParams gives the fallback; for example "[;5H" parses to
     * [-1, 5], so the line defaults to 1.
     */
    fun argOrDefault(array: IntArray, index: Int, fallback: Int): Int {
        if (array.size > index) {
            val value = array[index]
            if (value != -1) return value
        }
        return fallback
    }

    /**
     * Splits a line into spans at each style mark, at the line end, and around the cursor, so the
     * cursor cell is a span of its own. For "abcdef" with the cursor at 3 and no marks, the spans
     * are "ab", "c", "d" (marked as the cursor) and "ef".
     */
    fun buildLine(rowIndex: Int): List<TerminalView.Span> {
        val spans = ArrayList<TerminalView.Span>()
        val line = activeBuffer.lines[rowIndex]
        val row = line.text
        val styles = line.styles
        var style = styles.getOrNull(0)
        // The cursor is marked only on the line at offset plus the cursor's line; elsewhere
        // position is -1 and cannot match.
        val position = if (rowIndex == activeBuffer.offset + cursor.column) cursor.row else -1
        val count = row.length
        if (count < 1) return spans
        var buffer = ""
        var offset = 0
        var k = 1
        while (true) {
            if (k != row.length && styles.getOrNull(k) == null && kotlin.math.abs(k - position) > 1) {
                if (k == count) break
                k++
                continue
            }
            val end = offset + k - offset
            val text = row.substring(offset, if (end > row.length) row.length else end).let {
                // An empty piece is drawn as a no-break space so the span still takes up room.
                if (it.isEmpty()) "\u00a0" else it
            }
            buffer += text
            val spanStyle = style?.let { copyCell(it) } ?: Cell()
            spanStyle.cursor = k - 1 == position
            spans.add(TerminalView.Span(text, spanStyle))
            // A new style takes effect only for the text after this boundary, because the span
            // just added used the previous style.
            if (styles.getOrNull(k) != null) style = styles[k]
            offset = k
            if (k == count) break
            k++
        }
        return spans
    }

    fun handleChar(c: Char) {
        if (state == stateEscape) {
            handleEscapeChar(c)
            return
        }
        if (state == stateGround) {
            printChar(c)
        } else if (state == stateCsi) {
            handleCsiChar(c)
        }
    }

    /**
     * Control bytes are handled in every parser state; ESC starts a new escape sequence.
     */
    fun handleControl(c: Char) {
        when (c.code) {
            8 -> {
                if (cursor.row > 0) cursor.row--
                wrapPending = false
            }
            9 -> {
                // Moves to the next multiple of 8, kept within the line: 5 goes to 8, 8 goes to
                // 16, and at 80 columns nothing goes past 79.
                cursor.row = kotlin.math.min((cursor.row + 8) and -8, columns - 1)
                wrapPending = false
            }
            10, 11 -> lineFeed()
            // Form feed is treated here as carriage return plus line feed.
            12 -> {
                cursor.row = 0
                lineFeed()
                wrapPending = false
            }
            13 -> {
                cursor.row = 0
                wrapPending = false
            }
            14 -> activeCharset = 1
            15 -> activeCharset = 0
            27 -> state = stateEscape
        }
    }

    fun handleCsiCommand(final: Char, args: IntArray) {
        if (final == 'A') {
            cursor.column = kotlin.math.max(cursor.column - argOrDefault(args, 0, 1), 0)
            return
        }
        if (final == 'B') {
            cursor.column = kotlin.math.min(cursor.column + argOrDefault(args, 0, 1), rows - 1)
            return
        }
        if (final == 'C') {
            cursor.row = kotlin.math.min(cursor.row + argOrDefault(args, 0, 1), columns - 1)
            wrapPending = false
            return
        }
        if (final == 'D') {
            cursor.row = kotlin.math.max(cursor.row - argOrDefault(args, 0, 1), 0)
            wrapPending = false
            return
        }
        if (final == 'f' || final == 'H') {
            cursor.row = kotlin.math.min(kotlin.math.max(argOrDefault(args, 1, 1) - 1, 0), columns - 1)
            cursor.column = kotlin.math.min(kotlin.math.max(argOrDefault(args, 0, 1) - 1, 0), rows - 1)
            wrapPending = false
            return
        }
        // Erase in line: 0 cuts the line at the cursor, 1 replaces the text before the cursor with
        // spaces, and 2 empties the line; style entries are left unchanged.
        if (final == 'K') {
            var prefix = ""
            padLineToCursor()
            val row = activeBuffer.getText(cursor.column)
            when (argOrDefault(args, 0, 0)) {
                0 -> activeBuffer.setText(cursor.column, row.substring(0, cursor.row))
                1 -> {
                    var i = 0
                    while (i < cursor.row) {
                        prefix += " "
                        i++
                    }
                    val tail = row.substring(cursor.row)
                    activeBuffer.setText(cursor.column, prefix + tail)
                }
                2 -> activeBuffer.setText(cursor.column, "")
            }
            wrapPending = false
            return
        }
        // Erase in display: 0 cuts at the cursor and trims the following lines, 1 empties earlier
        // lines and blanks the start of this one, and 2 trims everything.
        if (final == 'J') {
            padLineToCursor()
            when (argOrDefault(args, 0, 0)) {
                0 -> {
                    val row = activeBuffer.getText(cursor.column)
                    activeBuffer.setText(cursor.column, row.substring(0, cursor.row))
                    activeBuffer.trim(cursor.column + 1)
                }
                1 -> {
                    var i = 0
                    while (i < cursor.column) {
                        activeBuffer.setText(i, "")
                        i++
                    }
                    val row = activeBuffer.getText(cursor.column)
                    var prefix = ""
                    i = 0
                    while (i < cursor.row) {
                        prefix += " "
                        i++
                    }
                    val tail = row.substring(cursor.row)
                    activeBuffer.setText(cursor.column, prefix + tail)
                }
                2 -> activeBuffer.trim(0)
            }
            wrapPending = false
            return
        }
        // Deletes characters at the cursor. If the deletion reaches the line end, the same number
        // of spaces is appended first, so "abcdef" with the cursor at 2 and a count of 10 becomes
        // "ab    "; a shorter count of 2 gives "abef".
        if (final == 'P') {
            padLineToCursor()
            var row = activeBuffer.getText(cursor.column)
            var count = argOrDefault(args, 0, 1)
            if (cursor.row + count > row.length) count = row.length - cursor.row
            if (cursor.row + count == row.length) {
                val styles = activeBuffer.getStyles(cursor.column)
                val lastStyle = styles.getOrNull(lastColumn)
                var i = 0
                while (i < count) {
                    row += " "
                    if (styles.size > lastColumn + i) styles[lastColumn + i] = lastStyle
                    i++
                }
            }
            val head = row.substring(0, cursor.row)
            val tail = row.substring(cursor.row + count)
            activeBuffer.setText(cursor.column, head + tail)
            wrapPending = false
            return
        }
        // Sets the scroll region from 1-based top;bottom; the default bottom of 65535 is clamped
        // to the last row.
        if (final == 'r') {
            scrollTop = kotlin.math.max(argOrDefault(args, 0, 1), 1) - 1
            scrollBottom = kotlin.math.min(argOrDefault(args, 1, 65535) - 1, rows - 1)
            return
        }
        if (final == 'm') {
            attributesChanged = true
            applySgr(args)
            return
        }
        if (final == 'h') {
            if (escapeBuffer.isNotEmpty() && escapeBuffer[0] == '?') setPrivateMode(argOrDefault(args, 0, 0), true)
            else setAnsiMode(argOrDefault(args, 0, 0), true)
            return
        }
        if (final == 'l') {
            if (escapeBuffer.isNotEmpty() && escapeBuffer[0] == '?') setPrivateMode(argOrDefault(args, 0, 0), false)
            else setAnsiMode(argOrDefault(args, 0, 0), false)
            return
        }
        if (final == 'n') {
            if (escapeBuffer.isNotEmpty() && escapeBuffer[0] == '?') {
                if (argOrDefault(args, 0, 0) == 6) {
                    sendResponse(csiBytes("?${cursor.column + 1};${cursor.row + 1}R", false))
                }
            } else when (argOrDefault(args, 0, 0)) {
                5 -> sendResponse(csiBytes("0n", false))
                6 -> sendResponse(csiBytes("${cursor.column + 1};${cursor.row + 1}R", false))
            }
            return
        }
        // Device attributes are answered only for no parameter or a parameter of 0.
        if (final == 'c' && args.size <= 1) {
            val param = argOrDefault(args, 0, 0)
            if (param == 0) sendResponse(csiBytes("?1;2c", false))
        }
    }

    fun handleEscapeFinal(final: Char) {
        // ESC ( and ESC ) choose, for charset slot 0 or 1, whether printChar maps characters
        // through its table; final '0' turns that on.
        if (escapeBuffer.isNotEmpty() && escapeBuffer[0] == '(') {
            cursor.flags[0] = final == '0'
            return
        }
        if (escapeBuffer.isNotEmpty() && escapeBuffer[0] == ')') {
            cursor.flags[1] = final == '0'
            return
        }
        if (escapeBuffer.isNotEmpty() && escapeBuffer[0] == '#') {
            // Screen alignment test: fill the screen with 'E'
            if (final == '8') {
                activeBuffer.trim(rows)
                var i = 0
                while (i < rows) {
                    var row = ""
                    var j = 0
                    while (j < columns) {
                        row += "E"
                        j++
                    }
                    activeBuffer.setText(i, row)
                    i++
                }
            }
            return
        }
        if (final == 'D') {
            lineFeed()
            return
        }
        if (final == 'M') {
            reverseIndex()
            return
        }
        if (final == 'E') {
            lineFeed()
            cursor.row = 0
            wrapPending = false
            return
        }
        if (final == 'N' || final == 'O') {
            return
        }
        if (final == '7') {
            // Saves a copy, so later cursor moves do not change the saved state; restore clamps it
            // to the current size.
            savedCursor = Cursor2.copy(cursor)
            return
        }
        if (final == '8') {
            cursor = Cursor2.copy(savedCursor)
            cursor.row = kotlin.math.min(cursor.row, columns - 1)
            cursor.column = kotlin.math.min(cursor.column, rows - 1)
            wrapPending = false
            return
        }
        // Full reset: it clears both buffers and the style state, and sets the cursor flags to
        // false for slot 0 and true for slot 1.
        if (final == 'c') {
            cursor.row = 0
            cursor.column = 0
            cursor.flags[0] = false
            cursor.flags[1] = true
            cursor.style = CharStyle.copy(defaultAttrs)
            primaryBuffer.clear()
            alternateBuffer.clear()
            pendingLines = 0
            lastColumn = 0
            attributesChanged = false
            return
        }
        if (final == 'Z') {
            sendResponse(csiBytes("?1;2c", false))
            return
        }
    }

    fun padLineToCursor() {
        if (cursor.column >= activeBuffer.visibleRows) {
            val needed = cursor.column - activeBuffer.visibleRows
            if (needed >= 0) {
                var i = 0
                while (true) {
                    activeBuffer.addLine()
                    if (i == needed) break
                    i++
                }
            }
        }
        val row = activeBuffer.getText(cursor.column)
        if (cursor.row < row.length) return
        val needed = cursor.row - row.length
        var buffer = row
        if (needed >= 0) {
            var i = 0
            while (true) {
                buffer += '\u00a0'
                if (i == needed) break
                i++
            }
        }
        activeBuffer.setText(cursor.column, buffer)
    }

    /**
     * A sequence longer than 128 bytes is dropped and the parser returns to ground.
     */
    fun trimEscapeBuffer() {
        if (escapeBuffer.length > 128) {
            state = stateGround
            escapeBuffer = ""
        }
    }

    /**
     * The listener is removed before the close is sent, so no further data is processed for this
     * session.
     */
    fun closeSession() {
        activity?.connection?.removeListener(messageHandler)
        val close = Message(false, 655462, intArrayOf(channelId))
        close.setIndex(sessionId)
        activity?.connection?.sendAsync(close, null)
    }

    /**
     * Builds ESC followed by 'O' for SS3 or '[' for CSI, then the low byte of each character.
     */
    fun csiBytes(ch: String, ss3: Boolean): ByteArray {
        val data = ArrayList<Byte>()
        data.add(27.toByte())
        data.add((if (ss3) 79 else 91).toByte())
        var i = 0
        val length = ch.length
        while (i < length) {
            data.add(ch[i].code.toByte())
            i++
        }
        return data.toByteArray()
    }
    companion object ColorPalette {
        fun getColor(index: Int, background: Boolean): Int = computeColor(index, false, background)

        /**
         * Bit 0 selects red, bit 1 green and bit 2 blue; indices 8 and up use 0xff over 0x55, the
         * others 0x9b over 0x00. For example, 9 gives 0xFFFF5555 and 4 gives 0xFF00009B.
         */
        fun computeColor(index: Int, darkMode: Boolean, background: Boolean): Int {
            val high = if (index >= 8) 0xff else 0x9b
            val low = if (index >= 8) 0x55 else 0x00
            val red = if (index and 1 != 0) high else low
            val green = if (index and 2 != 0) high else low
            val blue = if (index and 4 != 0) high else low
            val color = (0xff shl 24) or (blue shl 0) or (green shl 8) or (red shl 16)
            if (darkMode) {
                // On a dark theme black becomes white and white backgrounds become transparent
                if (color == (0xff shl 24)) return -1
                if (color == -1 && background) return 0
            }
            return color
        }
    }
}
