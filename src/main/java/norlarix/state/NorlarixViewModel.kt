/*
 * Holds a remote entry's editable strings (id, fragments, username, password, error, comment) in a
 * ViewModel. It also keeps a private list of fragment links that callers can only append to or
 * clear.
 */
package norlarix.state

import androidx.lifecycle.ViewModel
import app.fragment.NorlarixFragment

class NorlarixViewModel : ViewModel() {
    var remoteId: String = ""
    var fragments: String = ""
    var username: String = ""
    var password: String = ""
    var error: String = ""
    var comment: String = ""
    private val fLinks: MutableList<WbFragmentLink> = mutableListOf()

    fun clearLinks() = fLinks.clear()
    fun addLink(link: WbFragmentLink) { fLinks.add(link) }

    /**
     * Because path is an IntArray, the generated equals and hashCode compare it by reference, so
     * two links with equal-content arrays are not equal.
     */
    data class WbFragmentLink(val type: Int, val path: IntArray?, val name: String,
                              val stdid: Int, val visible: Boolean) {
        /**
         * Maps layoutResId to type, colors to path, title to name and menuResId to stdid.
         */
        constructor(f: NorlarixFragment, visible: Boolean) : this(
            f.layoutResId,
            f.colors,
            f.title,
            f.menuResId,
            visible
        )
    }
}
