package term.screen

/**
 * The style of a run of characters as drawn: a CharStyle whose palette indexes are resolved to
 * ARGB colours (0 = the default colour for foreground, no fill for background). cursor marks the
 * span under the cursor; flags other than 0 force a redraw of the line.
 */
class Cell {
    var italic: Boolean = false
    var bold: Boolean = false
    var underline: Boolean = false
    var foreground: Int = 0
    var background: Int = 0
    var flags: Int = 0
    var cursor: Boolean = false
}
