/*
 * Stores terminal lines in a growable list, with offset marking the first line that index-based
 * accessors see. getText, setText and getStyles all add offset to the caller's index. trim caps
 * growth at maxLines by dropping 500 entries and pulling offset back.
 */
package term.screen

import app.util.ListUtils

class ScreenBuffer(private var rows: Int) {

    private var line: MutableList<Line> = mutableListOf()
    val maxLines = 1000
    var offset: Int = 0
        set(v) { field = v }
    /**
     * Counts lines from offset to the end. For example, 1200 lines with offset 100 gives 1100.
     */
    val visibleRows: Int get() = line.size - offset
    fun addLine() { line.add(Line()) }
    fun getStyles(index: Int): MutableList<Cell?> = line[offset + index].styles
    fun clear() {
        line = mutableListOf()
        offset = 0
    }
    /**
     * Removes at the same raw index each time, without adding offset, so it deletes lines index to
     * index+count-1. It throws if fewer remain.
     */
    fun removeLines(index: Int, count: Int) {
        for (i in 0 until count) line.removeAt(index)
    }
    fun getText(index: Int): String = line[offset + index].text

    /**
     * Continuing the example, 1100 > 1000 triggers the drop, and offset becomes max(0, 100 - 500)
     * = 0. The index parameter is not read.
     */
    fun trim(index: Int) {
        if (visibleRows > maxLines) {
            ListUtils.drop(line, 500)
            offset = maxOf(0, offset - 500)
        }
    }

    fun setText(index: Int, line: String) {
        this.line[offset + index].text = line
    }

    val lines: MutableList<Line> get() = line
}
