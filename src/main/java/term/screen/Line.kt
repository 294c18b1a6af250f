package term.screen

class Line(line: String = "", attr: MutableList<CharStyle> = mutableListOf()) {
    /**
     * Holds the passed list itself, not a copy of it.
     */
    val styles: MutableList<CharStyle> = attr
    var text: String = line
}
