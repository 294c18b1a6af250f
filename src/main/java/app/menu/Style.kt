/*
 * Plain mutable holder; it starts with index -1 and color "#FFFFFF".
 */
package app.menu

class Style {
    var timestamp: Long = 0
    var index: Int = -1
    var state: String = ""
    var color: String = "#FFFFFF"
    var caption: String = ""
}
