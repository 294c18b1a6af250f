/*
 * Groups an IntArray path, an optional match Message, a strict flag, an exec Message and a
 * description; the generated equals compares matchPath by reference.
 */
package app.detection

import app.menu.message.Message

internal data class SuspiciousMsgExec(
    val matchPath: IntArray,
    val match: Message?,
    val strict: Boolean,
    val exec: Message,
    val desc: String
)
