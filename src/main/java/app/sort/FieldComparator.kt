package app.sort

import app.config.ConfigParser
import app.menu.ConfigGroup
import app.menu.FormField
import R.MessageItem

/**
 * Orders list rows by a chosen field, by the group's own order, or by name,
 * where names that share a text prefix are compared by their numeric part.
 */
class FieldComparator(
    private val map: ConfigGroup,
    private val sortField: FormField?,
    private val descending: Boolean
) : Comparator<MessageItem> {

    companion object {
        val disabled = false
        val enabled = true
        /** The direction a list is sorted in until the user picks one. */
        val legacyOrder = enabled
    }

    fun compareRows(o1: MessageItem, o2: MessageItem): Int {
        return if (sortField != null){
            val v1 = o1.messageSource.findField(sortField.id)
            val v2 = o2.messageSource.findField(sortField.id)
            // IP and network values are byte-reversed and compared unsigned so they sort numerically.
            if (sortField.type2 == ConfigParser.FieldType.IP_ADDRESS || sortField.type2 == ConfigParser.FieldType.NETWORK) {
                // toUInt keeps values with the top bit set ordered above the rest: 0x80000000 is
                // negative as Int but 2147483648 as UInt.
                val int1 = Integer.reverseBytes(v1.integer.toInt()).toUInt()
                val int2 = Integer.reverseBytes(v2.integer.toInt()).toUInt()
                if (descending)
                    int1.compareTo(int2)
                else
                    int2.compareTo(int1)
            } else {
                if (descending)
                    v1.compareValues(v2)
                else
                    v2.compareValues(v1)
            }
        } else if (map.showsRowNumbers()){
            if (descending)
                o2.getOrder().compareTo(o1.getOrder())
            else
                o1.getOrder().compareTo(o2.getOrder())
        } else compareNatural(o1.name,o2.name)
    }

    override fun compare(o1: MessageItem, o2: MessageItem): Int {
        return compareRows(o1,o2)
    }

    fun findDigitIndex(str: String): Int {
        for ( i in str.indices ) {
            if (str[i].isDigit())
                return i
        }
        return str.length
    }

    /**
     * Strings without digits, or whose digits start at different positions, use plain order.
     * "ether2" and "ether10" share "ether" before index 5, so 2 < 10 puts "ether2" first.
     */
    fun compareNatural(s1: String, s2: String): Int {
        val index1 = findDigitIndex(s1)
        if (index1 == s1.length) return s1.compareTo(s2)
        val index2 = findDigitIndex(s2)
        if (index2 == s2.length) return s1.compareTo(s2)
        if (index1 != index2) return s1.compareTo(s2)
        val compText = s1.take(index2).compareTo(s2.take(index2))
        if (compText != 0) return compText
        val part1 = s1.substring(index1)
        val part2 = s2.substring(index1)
        // A suffix that is not a whole number, like "2a", or that overflows Long counts as 0;
        // equal numbers then compare as text.
        val num1 = part1.toLongOrNull() ?: 0L
        val num2 = part2.toLongOrNull() ?: 0L
        return if (num1 != num2) num1.compareTo(num2) else part1.compareTo(part2)
    }

}
