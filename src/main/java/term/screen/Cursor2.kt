/*
 * Cursor position plus a private style copy and two flags. copy() duplicates all of them so saved
 * cursors stay independent.
 */
package term.screen

class Cursor2(var row: Int, var column: Int, attr: CharStyle) {

    var style: CharStyle
    /**
     * Always two entries, starting false and true. copy() transfers both by index.
     */
    val flags: BooleanArray

    init {
        flags = booleanArrayOf(false, true)
        // The constructor's attr is copied, so the caller's CharStyle is not shared with the
        // cursor.
        style = CharStyle.copy(attr)
    }

    companion object {
        fun copy(cursor: Cursor2): Cursor2 {
            val result = Cursor2(cursor.row, cursor.column, CharStyle.copy(cursor.style))
            result.flags[0] = cursor.flags[0]
            result.flags[1] = cursor.flags[1]
            return result
        }
    }
}
