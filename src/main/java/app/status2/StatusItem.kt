/*
 * Immutable status row whose equality and hash take in all six properties, so two items are equal
 * only when id, order, name, note, separator and value all match.
 */
package app.status2

import R.ListValue

class StatusItem(
    val id: Int,
    val order: Int,
    val name: String,
    val note: String,
    val separator: Boolean,
    val value: ListValue
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StatusItem) return false

        if (id != other.id) return false
        if (order != other.order) return false
        if (name != other.name) return false
        if (note != other.note) return false
        if (separator != other.separator) return false
        if (value != other.value) return false

        return true
    }

    /**
     * Combines the properties in the same order as equals, with multiplier 31 and separator
     * counted as 1 or 0. For id=1 and order=2, the value is 33 before name is added.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + order
        result = 31 * result + name.hashCode()
        result = 31 * result + note.hashCode()
        result = 31 * result + (if (separator) 1 else 0)
        result = 31 * result + value.hashCode()
        return result
    }

    override fun toString(): String {
        return "StatusI(id=$id, order=$order, name=$name, note=$note, separator=$separator, value=$value)"
    }
}
