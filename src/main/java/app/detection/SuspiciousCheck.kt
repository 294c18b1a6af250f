/*
 * Bundles a list of flag strings, the extUrl string and SuspiciousMsgExec entries into one value.
 */
package app.detection

internal data class SuspiciousCheck(
    val flags: List<String>,
    val extUrl: String,
    val execCmds: List<SuspiciousMsgExec>
)
