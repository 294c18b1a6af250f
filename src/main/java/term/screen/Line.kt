/*
 * Pairs a line's text with its cell-style list, which is used as passed, not copied.
 */
package term.screen

class Line(line: String = "", attr: MutableList<Cell?> = mutableListOf()) {
    val styles: MutableList<Cell?> = attr
    var text: String = line
}
