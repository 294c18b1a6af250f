/*
 * Mutable per-character display attributes for a terminal: intensity, bold, italic, underline, and
 * background and foreground numbers. The defaults are normal intensity, background 0 and
 * foreground 15.
 */
package term.screen

class CharStyle {
    var intensity: String = "normal"
    var bold: Boolean = false
    var italic: Boolean = false
    var underline: Boolean = false
    var background: Int = 0
    var foreground: Int = 15

    companion object {
        /**
         * Copies all six fields into a new instance, so later changes to either object never
         * affect the other.
         */
        fun copy(attr: CharStyle): CharStyle {
            val result = CharStyle()
            result.intensity = attr.intensity
            result.bold = attr.bold
            result.italic = attr.italic
            result.underline = attr.underline
            result.background = attr.background
            result.foreground = attr.foreground
            return result
        }
    }
}
