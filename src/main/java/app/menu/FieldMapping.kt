/*
 * Copies one value from a source display item into a named field of a config session, converting
 * it as the conv string selects. apply finds both values first. When their types differ, it clears
 * the destination's children and, if the destination's definition has a child of the source's
 * type, writes into a new list child of that type. The three specs start as invalid NovaValues and
 * are used as keys only by the multi_network conversion.
 */
package app.menu

import app.codes.NovaValue
import app.config.ConfigParser
import R.ConfigSession
import R.DisplayItem
import R.ListValue

class FieldMapping(val src: String, val dst: String, val conv: String) {
    var srcSpec: NovaValue? = NovaValue.invalidValue()
    var dstSpec: NovaValue? = NovaValue.invalidValue()
    var convSpec: NovaValue? = NovaValue.invalidValue()
    fun apply(srcItem: DisplayItem, dstItem: ConfigSession) {
        val srcValue = srcItem.findValueFor(this)

        var dstValue = dstItem.findByName(dst)
        if (dstValue.getDef().getType2() != srcValue.getDef().getType2()) {
            dstValue.children.clear()
            val appendChild =
                dstValue.getDef().children.firstOrNull { it.getType2() == srcValue.getDef().getType2() }

            if (appendChild != null) {
                val l3 = ListValue(appendChild, dstValue.registry, dstItem)
                dstValue.addChild(l3)
                dstValue = l3
            }
        }
        when(conv) {
            "multi_network" -> {
                srcValue.getMessages().firstOrNull()?.also {
                    // Reads only the first message: the address comes from dstSpec with default 0,
                    // the mask from convSpec with default -1; with no messages nothing is written.
                    val addr = it.getInteger(dstSpec, 0)
                    val mask = it.getInteger(convSpec, -1)

                    dstValue.setValue(addr)
                    dstValue.putValue(dstValue.def.getMaskId(), mask)
                }
            }
            "any_network" -> {
                // first throws when no child has network type, and the cast requires children to
                // be an ArrayList.
                val first = (srcValue.children as ArrayList<ListValue>).first {
                    it.def.getType2() == ConfigParser.FieldType.NETWORK
                }
                val l3 = first.getInt()
                val maskL3 = first.getIntValue()
                dstValue.setValue(l3)
                dstValue.putValue(dstValue.def.getMaskId(), maskL3)
            }
            "u32vector_u32" -> {
                val intArray = srcValue.intArray
                dstValue.setValue(intArray.toTypedArray())
            }
            "id_str" -> dstValue.setValue(srcItem.fullValue)
            else -> {
                // Copies the raw value, then replaces the destination's value list with the
                // source's values.
                dstValue.setValue(srcValue.getRawValue())
                dstValue.values.clear()
                dstValue.setValues(srcValue.values)
            }
        }
    }
}
