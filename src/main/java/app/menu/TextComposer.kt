/*
 * Builds a display string from up to two parts joined by a separator. Each part is either a named
 * field (firstText or secondText) read from the data, or a nested TextComposer (first or second);
 * where both are set, the named field wins. format reads values from a Message through
 * ConfigSession.resolveEntry, using the ConfigGroup's field definitions. formatItem and
 * formatItemWithDefault read entries by name from a ConfigSession. Nested composers are formatted
 * recursively with the same inputs.
 */
package app.menu

import app.codes.NovaValue
import app.menu.message.Message
import R.ConfigSession
import app.menu.ConfigGroup as NameMap

class TextComposer {

    fun getFirstTextValue(): String {
        return this.firstText
    }

    /**
     * The second part is appended only when the first is non-empty; otherwise it stands alone. For
     * example, "Alpha", separator " - " and "42" give "Alpha - 42", while an empty first value
     * gives "42".
     */
    fun format(msg: Message, cmap: NameMap): String {
        var firstValue: String
        val stag = msg.findField(NovaValue.STRING_ATTR_4)
        // The message's STRING_ATTR_4 text, or null when that field is empty; it can replace the
        // first value below.
        val staggedNameString = if (stag.isEmpty) null else stag.toString()

        if (firstText.isNotEmpty()) {
            val field = cmap.findFieldByName(firstText)
            val r = ConfigSession.resolveEntry(msg, field, null, null)
            val stringValue = r.toString()
            // When the field has a value node and the resolved integer has no entry in it, the
            // STRING_ATTR_4 text is shown instead of the resolved value.
            if (field != null && field.hasValueNode() && staggedNameString != null) {
                val valueNode = r.def.getValueNode()!!
                val checker = valueNode.getValue(r.intValue2)
                if (checker != null) {
                    firstValue = stringValue
                } else {
                    firstValue = staggedNameString
                }
            } else {
                firstValue = stringValue
            }

        } else if (this.first != null) {
            firstValue = this.first!!.format(msg, cmap)
            if (firstValue.isEmpty()) firstValue = ""
        } else firstValue = ""

        // With no second text and no second composer, control falls through and returns the first
        // value alone.
        if (secondText.isEmpty()) {
            if (this.second != null) {
                val secondValue = this.second!!.format(msg, cmap)
                if (secondValue.isEmpty()) return firstValue
                else return if (firstValue.isNotEmpty()) "${firstValue}$separator$secondValue" else secondValue
            }
        } else {
            val field = cmap.findFieldByName(secondText)
            val r = ConfigSession.resolveEntry(msg, field, null, null)
            // The second field counts as present only if its raw value is non-null; the resolved
            // entry's toString() is what gets appended.
            if (r.getRawValue() != null) {
                return if (firstValue.isNotEmpty()) "${firstValue}$separator$r" else "$r"
            }
        }

        return firstValue
    }

    private var first: TextComposer? = null
    var firstText: String = ""
        private set

    fun setFirst(firstc: TextComposer) {
        this.first = firstc
    }

    fun setFirstText(first: String) {
        this.firstText = first
    }

    /**
     * Looks only at the first part, so a composer with just a second part still reports empty.
     */
    val isEmpty: Boolean
        get() = this.first == null && this.firstText.isEmpty()

    /**
     * True for a composer that is a single named field with no nested first part and no second
     * field name.
     */
    val isFirstOnly: Boolean
        get() = this.firstText.isNotEmpty() && this.secondText.isEmpty() && this.first == null

    fun setSecond(secondc: TextComposer) {
        this.second = secondc
    }

    fun setSecondText(second: String) {
        this.secondText = second
    }

    private var separator: String = ""
    fun setSeparator(sep: String) {
        this.separator = sep
    }

    fun setType(type: String) {
        this.type = type
    }

    private var secondText: String = ""
    private var type: String = ""
    private var second: TextComposer? = null

    fun formatItem(item: ConfigSession): String {
        return formatItemWithDefault(item, null)
    }


    /**
     * Mirrors format, but defaultValue takes the place of the message's STRING_ATTR_4 text and
     * applies only to the first named field. Nested composers are called through formatItem, so
     * they always receive a null default.
     */
    fun formatItemWithDefault(item: ConfigSession, defaultValue: String? = null): String {
        var firstValue: String

        if (firstText.isEmpty()) {
            if (this.first != null) {
                firstValue = this.first!!.formatItem(item)
                if (firstValue.isEmpty()) firstValue = ""
            } else firstValue = ""
        } else {
            val r = item.findNamedEntry(firstText)
            val stringValue = r.toString()
            if (r.def.hasValueNode() && defaultValue != null) {
                val valueNode = r.def.getValueNode()!!
                val checker = valueNode.getValue(r.intValue2)
                if (checker != null) {
                    firstValue = stringValue
                } else {
                    firstValue = defaultValue
                }
            } else {
                firstValue = stringValue
            }
        }

        if (secondText.isEmpty()) {
            if (this.second != null) {
                val secondValue = this.second!!.formatItem(item)
                if (secondValue.isEmpty()) return firstValue
                else return if (firstValue.isNotEmpty()) "${firstValue}$separator$secondValue" else secondValue
            }
            return firstValue
        }

        // Here the second field is skipped when its text is empty, rather than when its raw value
        // is null as in format.
        val r = item.findNamedEntry(secondText).toString()
        if (r.isEmpty()) {
            return firstValue
        } else {
            return if (firstValue.isNotEmpty()) "${firstValue}$separator$r" else "$r"
        }

    }

}
