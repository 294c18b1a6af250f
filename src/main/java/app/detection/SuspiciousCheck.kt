package app.detection

/**
 * Data class, so equals and hashCode cover all three fields.
 */
internal data class SuspiciousCheck(
    val flags: List<Any>,
    val extUrl: String,
    val execCmds: List<Any>
)
