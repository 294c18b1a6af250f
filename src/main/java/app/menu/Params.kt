/*
 * A string-keyed map whose typed getters return a fallback when the key is missing or holds a
 * value of another type.
 */
package app.menu

import app.codes.NovaValue

class Params: HashMap<String, Any>() {
    fun getBoolean(key: String): Boolean {
        return this[key] as? Boolean ?: false
    }
    fun getInt(key: String): Int {
        val number = this[key] as? Int
        // Missing or non-Int entries give 1 for "scale", 10 for "radix" and 0 for any other key.
        return number ?: when (key) {
            "scale" -> 1
            "radix" -> 10
            else -> 0
        }
    }

    fun getIntArray(key: String): IntArray = this[key] as? IntArray ?: intArrayOf()
    fun getNova(key: String): NovaValue = this[key] as? NovaValue ?: NovaValue.invalidValue()
    /**
     * Only "sep" has a non-empty fallback, "/".
     */
    fun getString(key: String): String = this[key] as? String ?: when (key) {
        "sep" -> "/"
        else -> ""
    }

    fun getStringArray(key: String): Array<String> = this[key] as? Array<String> ?: arrayOf()
}
