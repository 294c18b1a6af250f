package app.interfaces

/**
 * Text sizes (sp) and width factors of list rows and table cells, shared by the list adapters and
 * the column header.
 */
object DisplayScale {
    val headerTextSize: Float = 18f
    val mediumTextSize: Float = 14f
    val largeTextSize: Float = 14f
    val smallTextSize: Float = 12f
    val commentTextSize: Float = 14f
    val rowScale: Float = 0.8f
    val lineSpacing = 2.2f
}
