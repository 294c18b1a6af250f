/*
 * Turns the stored value of a ListValue field into the text shown for it. There is one formatter
 * per way of rendering: plain and scaled numbers, flag and bit-name sets, IPv4 and IPv6 addresses
 * with masks, prefixes and ranges, MAC addresses, times and dates, and composite fields built from
 * child values. Each formatter reads the raw value through ListValue accessors (int, long,
 * byteValue, intArray, vector) and the field's definition through def (scale, maskId, isOpt,
 * isZeroInvalid, valueNode, children), and returns an empty string when nothing should be shown.
 * Formatters reuse one another; for example, the list formatters bind a temporary ListValue to the
 * first child definition and format each element with the single-value formatter. Two formatters
 * have side effects: formatFieldMap sends a request and fills fields when the reply arrives, and
 * formatEnumName asks the value node to reload when a code has no name.
 */
package R

import android.util.SparseArray
import androidx.core.util.keyIterator
import androidx.core.util.putAll
import codes.TargetCodes
import app.codes.NovaValue
import app.config.ConfigParser
import app.menu.message.Message
import app.network.AddressUtils
import app.network.ByteSizeFormatter
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Holds no state of its own; every formatter lives in the companion object and is called without
 * an instance.
 */
abstract class FieldFormatter
{
    companion object Formatters {
        /**
         * Upper-case lookup table indexed by a nibble from 0 to 15, used to build MAC address
         * text.
         */
        private val hexDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
        /**
         * The pattern groups digits by three and keeps at most one fraction digit, and the
         * grouping separator becomes a space, so 1234567.89 prints as "1 234 567.9".
         */
        private val decimalFormat = DecimalFormat("###,###,###,###.#").apply {
            val format = decimalFormatSymbols
            format.groupingSeparator = ' '
            // decimalFormatSymbols returns a copy, so the edited symbols must be assigned back or
            // the space separator would not take effect.
            decimalFormatSymbols = format
        }
        /**
         * Each item produced by expandItems for the field's own definition is rendered with
         * toString, and the results are joined with a comma and a space; no items gives an empty
         * string.
         */
        fun joinLvStrings(lv: ListValue): String {
            val itemStrings = mutableListOf<String>()
            for (item in lv.expandItems(lv.def)) {
                itemStrings.add(item.toString())
            }
            return itemStrings.joinToString(", ")
        }
        /**
         * Counts the 1 bits of the 32-bit value, so 0b1011 gives "3"; the sign bit counts too, so
         * -1 gives "32".
         */
        fun countSetBits(listValue: ListValue): String {
            var bitCount = 0
            for (i in 0 until 32)
                if ((listValue.int and (1 shl i)) != 0)
                    bitCount++
            return bitCount.toString()
        }
        fun formatTimeValue(listValue: ListValue): String {
            val seconds = listValue.int
            // A name from the value node for the raw number wins over clock formatting.
            if (listValue.def.hasValueNode()) {
                val text = listValue.def.valueNode?.getValue(seconds)
                if (text != null)
                    return text
            }
            if (seconds == 0)
                return ""
            // Integer division by scale drops any fraction, so with a scale of 100 the value 12345
            // is passed to clockToString as 123 seconds.
            return AddressUtils.clockToString(seconds / listValue.def.scale)
        }
        private fun isAllZero(rawData: ByteArray): Boolean = allBytesEqual(rawData, 0)
        private fun isSixBytes(rawData: ByteArray): Boolean = rawData.size == 6
        private fun allBytesEqual(rawData: ByteArray, value: Byte): Boolean = rawData.all { it == value }
        /**
         * Parses the text as an unsigned 32-bit number, so "4294967295" is accepted and comes back
         * as -1 with the same bit pattern. Text that is not an unsigned number, including a
         * negative one, also returns -1.
         */
        fun parseIntValue(text: String): Int {
            val parser = text.toUIntOrNull()
            return parser?.toInt() ?: -1
        }
        /**
         * Same rule at 64 bits: "18446744073709551615" and unparseable text both yield -1L.
         */
        fun parseLongValue(text: String): Long {
            val parser = text.toULongOrNull()
            return parser?.toLong() ?: -1L
        }
        /**
         * Flag names come from the first child's value node, keyed by bit index. SparseArray keys
         * iterate in ascending order, so the value 5 with names {0:"a", 1:"b", 2:"c"} gives
         * "a\nc".
         */
        fun formatBitmapFlags(lv: ListValue): String {
            val bitmapValue = lv.int
            // The field must have at least one child definition, otherwise indexing throws.
            val flagField = lv.def.children[0]
            val valueNode = flagField.valueNode
            val flagNames = valueNode?.collectValues()
            val result = mutableListOf<String>()
            flagNames?.let {
                for (bitIndex in it.keyIterator()) {
                    if ((bitmapValue and (1 shl bitIndex)) != 0)
                        result.add(it[bitIndex])
                }
            }
            return result.joinToString("\n")
        }
        /**
         * A single ListValue bound to the first child definition is reused: each byte array from
         * vector is set into it and rendered by formatAddressBytes, one address per line.
         */
        fun formatByteArrays(lv: ListValue): String {
            val lines = mutableListOf<String>()
            val tempListValue = ListValue(lv.def.children[0], lv.registry)
            for (arrayData in lv.vector) {
                tempListValue.setValue(arrayData)
                lines.add(formatAddressBytes(tempListValue))
            }
            return lines.joinToString("\n")
        }
        /**
         * Works like formatByteArrays, but each int from intArray is rendered as an IPv4 address
         * through formatIpv4Address, so the child's isOpt and isZeroInvalid rules apply to every
         * element.
         */
        fun formatIntArray(lv: ListValue): String {
            val lines = mutableListOf<String>()
            val tempListValue = ListValue(lv.def.children[0], lv.registry)
            for (addressValue in lv.intArray) {
                tempListValue.setValue(addressValue)
                lines.add(formatIpv4Address(tempListValue))
            }
            return lines.joinToString("\n")
        }
        /**
         * An empty byte value gives an empty string whichever way isZeroInvalid is set.
         */
        fun formatIpv6Prefix(listValue: ListValue): String {
            val rawBytes = listValue.byteValue
            if (rawBytes.isEmpty() && !listValue.def.isZeroInvalid)
                return ""
            if (rawBytes.isNotEmpty()) {
                // The prefix length is read from the field named by maskId; 128 covers the whole
                // address, so no "/128" suffix is added.
                val prefixLength = listValue.getInt(listValue.def.maskId)
                if (prefixLength != 128)
                    return AddressUtils.ipv6BytesToHex(rawBytes) + "/" + prefixLength
                return AddressUtils.ipv6BytesToHex(rawBytes)
            }
            return ""
        }
        /**
         * Returns the architecture string from the service's action map, or an empty string when
         * any link in that chain is null.
         */
        fun getDescription(listValue: ListValue): String {
            var result = listValue.registry.service?.actionMap?.architecture
            if (result == null)
                result = ""
            return result
        }
        /**
         * The lines are the children's texts. When boolean2 is set, a single "!" is put before the
         * joined text, so children "a" and "b" give "!a\nb".
         */
        fun formatNegatedLines(listValue: ListValue): String {
            val lines = mutableListOf<String>()
            for (child in listValue.children)
                lines.add(child.toString())
            if (listValue.boolean2)
                return "!" + lines.joinToString("\n")
            return lines.joinToString("\n")
        }
        /**
         * Reinterprets the 32-bit pattern as unsigned; the toUInt and toInt round trip keeps the
         * bits, so -1 gives "4294967295".
         */
        fun formatUnsigned(listValue: ListValue): String {
            val value = listValue.int
            return java.lang.Integer.toUnsignedString(value.toUInt().toInt())
        }
        fun formatIpv6Bytes(rawBytes: ByteArray, allowMappedV4: Boolean): String {
            // An IPv4-mapped address (::ffff:a.b.c.d) is shown as plain IPv4
            if (allowMappedV4 && rawBytes.size >= 10) {
                // The first ten bytes must all be zero and bytes 10 and 11 must be 0xFF for the
                // mapped form to apply.
                var allZero = true
                for (index in 0 until 10)
                    if (rawBytes[index] != 0.toByte())
                        allZero = false
                if (allZero && rawBytes[10] == 0xFF.toByte() && rawBytes[11] == 0xFF.toByte()) {
                    var packedIpv4 = (rawBytes[12].toInt() and 0xFF) or
                        ((rawBytes[13].toInt() shl 8) and 0xFF00) or
                        ((rawBytes[14].toInt() shl 16) and 0xFF0000) or
                        ((rawBytes[15].toInt() shl 24) and -0x1000000)
                    return AddressUtils.be32toIp(packedIpv4)
                }
            }
            // Every other address, and every address when allowMappedV4 is false, is rendered by
            // ipv6BytesToHex.
            return AddressUtils.ipv6BytesToHex(rawBytes)
        }
        /**
         * The fallback rendering is the scaled decimal of formatDecimal.
         */
        fun formatDefault(listValue: ListValue): String = this.formatDecimal(listValue)
        /**
         * The long is converted to double and divided by scale only when scale is above 1, so a
         * scale of 0 or 1 leaves it unchanged. For example, 12345 with scale 10 becomes 1234.5 and
         * prints as "1 234.5".
         */
        fun formatDecimal(listValue: ListValue): String {
            val scale = listValue.def.scale.toDouble()
            val value = listValue.long.toDouble()
            val scaledValue = if (scale > 1.0) value / scale else value
            return decimalFormat.format(scaledValue)
        }
        fun formatByteCount(listValue: ListValue): String {
            // The value is taken to count units of 1024 bytes. Widening to Long before multiplying
            // avoids Int overflow: 3000000 becomes 3072000000, which is beyond the Int range.
            val byteCount = listValue.int.toLong() * 1024L
            return ByteSizeFormatter.humanReadableLong(byteCount, false)
        }
        /**
         * Looks up another configuration table named by def.path. For each stored message it
         * compares the field named def.dst with the display text of this context's entry named
         * def.src. On the first match it returns that message's def.val field text, or "unknown"
         * if the message lacks it. It returns an empty string when there is no skin config, when
         * either named field is missing from the command map, or when no message matches.
         */
        fun formatLookupValue(listValue: ListValue): String {
            val skinConfig = listValue.context?.root?.service?.actionMap?.skinConfig
            if (skinConfig != null) {
                val store = skinConfig.getStore(listValue.def.path)
                val commandMap = store.getCmap()
                val code = commandMap.findFieldByName(listValue.def.dst)
                val resultField = commandMap.findFieldByName(listValue.def.`val`)
                val sourceValue = listValue.context.findNamedEntry(listValue.def.src).displayText
                if (code != null && resultField != null) {
                    for (message in store.getMessages()) {
                        // Each stored message is decoded against the table's command map before
                        // its fields can be compared.
                        val session = ConfigSession.fromResolved(message, commandMap, false)
                        val matchedField = session.findMatchingEntry(code)
                        if (matchedField?.displayText == sourceValue) {
                            val resultText = session.findMatchingEntry(resultField)?.displayText
                            return resultText ?: "unknown"
                        }
                    }
                }
            }
            return ""
        }
        /**
         * Any length other than six gives an empty string. Otherwise each byte becomes two
         * upper-case hex digits separated by colons, e.g. "00:1A:2B:3C:4D:5E".
         */
        fun formatMacAddress(macBytes: ByteArray): String {
            if (macBytes.size != 6)
                return ""
            var macText = ""
            for (index in 0 until 6) {
                val nibbles = macBytes[index].toInt()
                val lowerNibble = nibbles and 0xF
                // Shifting the sign-extended Int and masking keeps only the high nibble, so the
                // byte -1 yields 15 and 15, giving "FF".
                val upperNibble = (nibbles shr 4) and 0xF
                // The colon goes before every pair except the first.
                if (macText.length != 0)
                    macText += ":"
                macText += hexDigits[upperNibble]
                macText += hexDigits[lowerNibble]
            }
            return macText
        }
        /**
         * Bytes of the wrong length give an empty string, and an optional field whose six bytes
         * are all zero is treated as unset.
         */
        fun formatMacIfValid(listValue: ListValue): String {
            val macBytes = listValue.byteValue
            if (!isSixBytes(macBytes))
                return ""
            if (listValue.def.isOpt && isAllZero(macBytes))
                return ""
            return formatMacAddress(macBytes)
        }
        /**
         * The mask is appended after a slash unless it adds nothing. For a non-zero MAC an all-FF
         * mask means an exact match; for an all-zero MAC an all-zero mask means any address. For
         * example, 00:11:22:33:44:55 with mask FF:FF:FF:00:00:00 gives
         * "00:11:22:33:44:55/FF:FF:FF:00:00:00".
         */
        fun formatMacWithMask(listValue: ListValue): String {
            val macBytes = listValue.byteValue
            val maskBytes = listValue.getBytes(listValue.def.maskId)
            val baseText = this.formatMacAddress(macBytes)
            if (macBytes.size == 6) {
                val macAllZero = allBytesEqual(macBytes, 0)
                if (!macAllZero) {
                    // allBytesEqual is true for an empty array, so a missing mask counts as all-FF
                    // here and as all-zero in the other branch; either way only the MAC is shown.
                    val maskAllFf = allBytesEqual(maskBytes, -1)
                    if (maskAllFf)
                        return baseText
                }
                else if (allBytesEqual(maskBytes, 0))
                    return baseText
                return "$baseText/${formatMacAddress(maskBytes)}"
            }
            // When the MAC is not six bytes, baseText is already empty.
            return baseText
        }
        @OptIn(ExperimentalUnsignedTypes::class)
        fun formatLongArray(listValue: ListValue): String {
            // Each long is shown as an unsigned 64-bit number, so -1 prints as
            // 18446744073709551615.
            return listValue.longArray.toULongArray().joinToString(", ")
        }
        fun formatIpv4Address(listValue: ListValue): String {
            val intValue = listValue.int
            if (listValue.def.isOpt && intValue == 0)
                return ""
            if (listValue.def.isZeroInvalid && intValue == 0)
                return "0.0.0.0"
            return AddressUtils.be32toIp(intValue)
        }
        fun formatIpv4Port(listValue: ListValue): String {
            val intValue = listValue.int
            // A zero address on a field with either flag gives an empty string; otherwise the text
            // from the port field named by portId follows a colon.
            if ((listValue.def.isOpt || listValue.def.isZeroInvalid) && intValue == 0)
                return ""
            val portValue = listValue.getValue(listValue.def.portId)
            return AddressUtils.be32toIp(intValue) + ":" + portValue
        }
        fun formatAddressBytes(listValue: ListValue): String {
            val rawBytes = listValue.byteValue
            // Empty bytes are hidden unless isZeroInvalid is set; in that case they still go to
            // formatIpv6Bytes.
            if (rawBytes.isEmpty() && !listValue.def.isZeroInvalid)
                return ""
            return this.formatIpv6Bytes(rawBytes, listValue.def.isAllowIpv4)
        }
        /**
         * Address i is paired with mask i from the field named by maskId. An address beyond the
         * end of the mask list is used as its own mask.
         */
        fun formatIpMasks(listValue: ListValue): String {
            val addressValue = listValue.vector
            val maskValue = listValue.getVector(listValue.def.maskId)
            val textBuilder = StringBuilder()
            for (index in 0 until addressValue.size) {
                if (textBuilder.length != 0)
                    textBuilder.append("\n")
                if (index >= maskValue.size)
                    // Every vector element is cast to ByteArray, so an element of any other type
                    // throws ClassCastException.
                    textBuilder.append(AddressUtils.bytesWithMaskToHex(addressValue[index] as ByteArray, addressValue[index] as ByteArray))
                else
                    textBuilder.append(AddressUtils.bytesWithMaskToHex(addressValue[index] as ByteArray, maskValue[index] as ByteArray))
            }
            return textBuilder.toString()
        }
        /**
         * Handles two layouts. Without a mask field, intArray is flat pairs [from, to or mask,
         * ...], and an odd final element is paired with itself. With a mask field, value i is
         * paired with mask i, falling back to the value itself. The first child's isRange chooses
         * between a from-to range and an address with a prefix.
         */
        fun formatIpRangeList(listValue: ListValue): String {
            val values = listValue.intArray
            val firstChild = listValue.def.children.getOrNull(0)
            val rangeMode = firstChild != null && firstChild.isRange
            val lines = mutableListOf<String>()
            val maskId = listValue.def.maskId
            if (maskId.isInvalid) {
                var index = 0
                while (index < values.size) {
                    val fromValue = values[index]
                    val hasNext = values.size > index + 1
                    val toValue = if (hasNext) values[index + 1] else fromValue
                    if (rangeMode) {
                        lines.add(AddressUtils.be32toRange(fromValue, toValue))
                    } else {
                        // When maskToBits gives empty text, only the address is shown, with no
                        // slash.
                        val maskText = AddressUtils.maskToBits(toValue)
                        lines.add(if (maskText.isNotEmpty())
                            AddressUtils.be32toIp(values[index]) + "/" + maskText
                        else
                            AddressUtils.be32toIp(values[index]))
                    }
                    // Steps over a whole pair, so each line uses two array elements.
                    index += 2
                }
            }
            else {
                val maskValues = listValue.getIntArray(maskId)
                for (index in values.indices) {
                    val fromValue = values[index]
                    // A value with no matching mask is paired with itself.
                    val toValue = if (maskValues.size > index) maskValues[index] else fromValue
                    if (rangeMode) {
                        lines.add(AddressUtils.be32toRange(fromValue, toValue))
                    } else {
                        val maskText = AddressUtils.maskToBits(toValue)
                        lines.add(if (maskText.isNotEmpty())
                            AddressUtils.be32toIp(values[index]) + "/" + maskText
                        else
                            AddressUtils.be32toIp(values[index]))
                    }
                }
            }
            return lines.joinToString("\n")
        }
        /**
         * Names come from the first child's value node. A value with no name is printed unsigned,
         * e.g. -1 as "4294967295". Without a value node the values are joined as signed numbers.
         */
        fun formatNamedIntList(listValue: ListValue): String {
            val firstChild = listValue.def.children.getOrNull(0)
            val rangeMode = firstChild != null && firstChild.hasValueNode()
            val values = listValue.intArray
            if (rangeMode) {
                val lines = mutableListOf<String>()
                val nameMap = firstChild?.valueNode?.collectValues()
                for (value in values) {
                    val name: String? = nameMap?.get(value)
                    if (name != null) {
                        lines.add(name)
                    }
                    else {
                        lines.add(value.toUInt().toString())
                    }
                }
                return lines.joinToString(", ")
            }
            return values.joinToString(", ")
        }
        /**
         * Reads intArray as [start, end] pairs and expects an even count, because values[index +
         * 1] is read without a bounds check. Equal ends collapse to one number, e.g. [10, 20, 7,
         * 7] gives "10-20, 7".
         */
        fun formatTuples(listValue: ListValue): String {
            val firstChild = listValue.def.children.getOrNull(0)
            val values = listValue.intArray
            val parts = mutableListOf<String>()
            var index = 0
            while (index < values.size) {
                val startValue = values[index]
                val endValue = values[index + 1]
                // For a TUPLE child, each end is rendered through a new ListValue built from the
                // tuple's first or second child definition. Each end then takes that definition's
                // own format, and the two ends are compared as text.
                if (firstChild != null && firstChild.type2 == ConfigParser.FieldType.TUPLE) {
                    val startField = ListValue(firstChild.children[0])
                    val endField = ListValue(firstChild.children[1])
                    startField.setValue(startValue)
                    endField.setValue(endValue)
                    val startText = startField.toString()
                    val endText = endField.toString()
                    parts.add(if (startText == endText) startText else "$startText-$endText")
                }
                else {
                    parts.add(if (startValue == endValue)
                        startValue.toString()
                    else
                        startValue.toString() + "-" + endValue.toString())
                }
                index += 2
            }
            return parts.joinToString(", ")
        }
        fun formatMacList(listValue: ListValue): String {
            val parts = mutableListOf<String>()
            for (macBytes in listValue.vector)
                // Each element is cast to ByteArray; an element that is not six bytes shows as an
                // empty entry between commas.
                parts.add(formatMacAddress(macBytes as ByteArray))
            return parts.joinToString(", ")
        }
        fun formatStringArray(listValue: ListValue): String {
            return listValue.stringArray.joinToString("\n")
        }
        /**
         * Walks bits 0 to count-1, where count is the number of names, so names are expected at
         * keys 0 to count-1. A set bit adds the name, and a clear bit that is set in the mask adds
         * "!name". For example, value 0b01 with mask 0b11 and names {0:"a", 1:"b"} gives "a, !b".
         */
        fun formatBitNames(listValue: ListValue): String {
            val flagNames = listValue.def.valueNode!!.collectValues()
            val bitValue = listValue.int
            val maskValue = listValue.getInt(listValue.def.maskId)
            val result = mutableListOf<String>()
            val flagCount = flagNames.size()
            for (bitIndex in 0 until flagCount) {
                val bitMask = 1 shl bitIndex
                if ((bitValue and bitMask) != 0) {
                    val name: String? = flagNames[bitIndex]
                    result.add(name ?: "")
                }
                else if ((maskValue and bitMask) != 0) {
                    result.add("!${flagNames[bitIndex]}")
                }
            }
            return result.joinToString(", ")
        }
        /**
         * Values in this field's intArray are shown by name, then values in the array of the field
         * named by oid are shown negated. For example, on [1] and off [3] give "one, !three".
         */
        fun formatOnOffNames(listValue: ListValue): String {
            val onValues = listValue.intArray
            val offValues = listValue.getIntArray(listValue.def.oid)
            val flagNames = listValue.def.valueNode!!.collectValues()
            val result = mutableListOf<String>()
            for (value in onValues) {
                val name: String? = flagNames[value]
                result.add(name ?: "")
            }
            for (value in offValues) {
                result.add("!${flagNames[value]}")
            }
            return result.joinToString(", ")
        }
        /**
         * The children's texts are joined with " / ".
         */
        fun formatSlashValues(listValue: ListValue): String {
            val lines = mutableListOf<String>()
            for (child in listValue.children)
                lines.add(child.toString())
            return lines.joinToString(" / ")
        }
        fun formatAddress(listValue: ListValue): String {
            val message = listValue.message
            if (message.fields.size() == 0)
                return ""
            val routerFilter = listValue.def
            val address = message.getInteger(TargetCodes.c_target_addr, 0)
            val addressBytes = message.getByteArrayOrDefault(TargetCodes.c_target_addr6, ByteArray(0))
            val iface = message.getInteger(TargetCodes.c_target_if, -1)
            val vrf = message.getInteger(TargetCodes.c_target_vrf, -1)
            message.getString(TargetCodes.c_target_label, "")
            val prefixLen = message.getInteger(TargetCodes.c_target_length, -1)
            val rd = message.getString(TargetCodes.h_target_rd, "")
            val domain = message.getString(TargetCodes.c_target_dynamic, "")
            val mac = message.getByteArrayOrDefault(TargetCodes.c_target_mac, ByteArray(0))
            val content = StringBuffer("")
            // Characters in the field's allow string select which parts are shown
            val includePrefix = routerFilter.allow.contains('/')
            val treatAsIpv4 = routerFilter.allow.contains('4')
            val includeIpv6 = routerFilter.allow.contains('6')
            val includeContext = routerFilter.allow.contains('i')
            val includeSession = routerFilter.allow.contains('v')
            routerFilter.allow.contains('t')
            val includeRd = routerFilter.allow.contains('R')
            val includeDomain = routerFilter.allow.contains('D')
            val includeMac = routerFilter.allow.contains('m')
            // The skin config comes from the context's root when there is a context, and from the
            // registry otherwise.
            val storeMgr = if (listValue.context != null) {
                listValue.context?.root?.service?.actionMap?.skinConfig
            } else {
                listValue.registry?.service?.actionMap?.skinConfig
            }
            // With no prefix requested and both the IPv4 and IPv6 address empty, the domain
            // replaces the address, but only when 'D' is allowed and the domain is not blank.
            if (!includePrefix && address != null && address == 0 && addressBytes.isEmpty()) {
                if (includeDomain && !domain.isBlank()) {
                    content.append(domain)
                }
            }
            else if (!includeIpv6) {
                // Without '6', only the IPv4 address is shown, even when IPv6 bytes are present.
                content.append(AddressUtils.be32toIp(address))
            }
            else if (addressBytes.isEmpty()) {
                content.append(AddressUtils.be32toIp(address))
            }
            else {
                // With '4' also allowed, an IPv4-mapped IPv6 address is shown in dotted form.
                content.append(this.formatIpv6Bytes(addressBytes, treatAsIpv4))
            }
            if (includeMac && mac.size == 6) {
                content.append(formatMacAddress(mac))
            }
            // -1 is the default used when the message has no prefix length, so that case adds
            // nothing.
            if (includePrefix && (prefixLen == null || prefixLen != -1)) {
                content.append("/" + prefixLen)
            }
            if (includeContext && (iface == null || iface != -1)) {
                if (storeMgr != null) {
                    // The interface name is looked up by number in the store at this fixed path;
                    // without a store the interface shows as "%<unknown>".
                    val interfaceStore = storeMgr.getStore(intArrayOf(0x14, 0x00))
                    content.append("%" + interfaceStore.getName(iface))
                }
                else {
                    content.append("%<unknown>")
                }
            }
            if (includeSession && (vrf == null || vrf != -1)) {
                if (storeMgr != null) {
                    val vrfStore = storeMgr.getStore(intArrayOf(0x14, 0x65))
                    // Routing instance names come from another fixed store path; without a store
                    // the instance shows as "@main".
                    content.append("@" + vrfStore.getName(vrf))
                }
                else {
                    content.append("@main")
                }
            }
            if (includeRd) {
                if (!rd.isBlank()) {
                    content.append("&" + rd)
                }
            }
            val text = content.toString()
            // With '4' set, a result of exactly "::" (an all-zero IPv6 address with nothing
            // appended) is hidden.
            if (treatAsIpv4 && text == "::") {
                return ""
            }
            return text
        }
        /**
         * An unset value gives an empty string. In range mode the address is paired with intValue,
         * or with itself when the field named by maskId has no value. Otherwise the address is
         * shown with "/bits" when that field has a value and maskToBits returns non-empty text.
         */
        fun formatIpRange(listValue: ListValue): String {
            if (listValue.rawValue == null)
                return ""
            val addressValue = listValue.int
            val bitsValue = listValue.intValue
            if (listValue.def.isRange) {
                if (listValue.getValue(listValue.def.maskId) == null)
                    return AddressUtils.be32toRange(addressValue, addressValue)
                return AddressUtils.be32toRange(addressValue, bitsValue)
            }
            val text = AddressUtils.be32toIp(addressValue)
            if (listValue.getValue(listValue.def.maskId) != null) {
                val prefixLength = AddressUtils.maskToBits(bitsValue)
                if (prefixLength.isNotEmpty())
                    return "$text/$prefixLength"
            }
            return text
        }
        /**
         * The value is scaled to seconds and subtracted from the current uptime, which counts as 0
         * when the service is missing. For example, uptime 5000 and value 4000 with scale 1 passes
         * 1000 to clockToString.
         */
        fun formatTimeRemaining(listValue: ListValue): String {
            val uptimeSeconds = listValue.registry.service?.actionMap?.uptimeSeconds() ?: 0L
            val valueSeconds = listValue.int / listValue.getDef().scale
            // -1 after scaling, or 0 on an optional field, means no time is set.
            if (valueSeconds == -1 || (valueSeconds == 0 && listValue.def.isOpt))
                return ""
            return AddressUtils.clockToString((uptimeSeconds - valueSeconds).toInt())
        }
        /**
         * An unset flag gives an empty string if the field is optional and "no" otherwise. A set
         * flag gives "yes" when boolean2 differs from isInv, so an inverted field with boolean2
         * false shows "yes".
         */
        fun formatFlag(listValue: ListValue): String {
            if (listValue.rawValue == null)
                return if (listValue.def.isOpt)
                    ""
                else
                    "no"
            if (listValue.boolean2 != listValue.getDef().isInv)
                return "yes"
            return "no"
        }
        fun formatOptionalChildren(listValue: ListValue): String {
            // A field with no id of its own is shown only when at least one child has a raw value.
            val noOwnId = listValue.def.id.isInvalid
            var anyChildSet = !noOwnId
            if (noOwnId) {
                for (child in listValue.children) {
                    if (child.rawValue != null) {
                        anyChildSet = true
                        break
                    }
                }
                if (!anyChildSet)
                    return ""
            }
            val lines = mutableListOf<String>()
            // Unset children are dropped only for fields with no id whose showUnset is false.
            val skipUnset = listValue.def.id.isInvalid && listValue.def.showUnset == false
            for (child in listValue.children) {
                if (skipUnset && child.rawValue == null)
                    continue
                lines.add(child.toString())
            }
            // && binds tighter than ||. The text is hidden when an id-less field ends with no
            // lines, or when the field has a value whose boolean2 equals isInv, meaning its
            // enabling flag reads as off.
            if (listValue.def.id.isInvalid && lines.isEmpty() || listValue.rawValue != null && listValue.boolean2 == listValue.def.isInv)
                return ""
            return lines.joinToString("\n")
        }
        /**
         * Finds the message in the store at def.path whose index equals the value and returns the
         * root name of the decoded entry. It returns "unknown" when no skin config is available or
         * no message matches.
         */
        fun formatDstValueName(listValue: ListValue): String {
            val storeMgr = listValue.context?.root?.service?.actionMap?.skinConfig
            if (storeMgr != null) {
                val configSpec = storeMgr.getStore(listValue.def.path)
                val messageStore = configSpec.getCmap()
                for (message in configSpec.getMessages()) {
                    if (message.index == listValue.int) {
                        val rootEntry = ConfigSession.fromResolved(message, messageStore, false).rootName
                        return rootEntry
                    }
                }
            }
            return "unknown"
        }
        fun formatEntries(listValue: ListValue): String {
            val lines = mutableListOf<String>()
            // A field with its own id whose boolean2 is false shows "Nothing". Otherwise each
            // child definition is listed as "name: value".
            if (!listValue.def.id.isInvalid && !listValue.boolean2)
                return "Nothing"
            for (field in listValue.def.children) {
                val entry = listValue.findChild(field)
                lines.add("$field: $entry")
            }
            return lines.joinToString("\n")
        }
        /**
         * Returns the text of the first child that is valid and renders to non-empty text, or an
         * empty string if none does.
         */
        fun formatFirstNonEmpty(listValue: ListValue): String {
            for (child in listValue.children) {
                // A child counts as valid when it has children or a raw value of its own.
                var isValid = !(child.children.isEmpty() && child.rawValue == null)
                // Only children with more than one grandchild are checked further: every
                // non-optional grandchild must have a value that is within range.
                if (child.children.size > 1) {
                    for (grandChild in child.children) {
                        if (grandChild.rawValue == null || !grandChild.isInRange) {
                            if (!grandChild.getDef().isOpt) {
                                isValid = false
                                break
                            }
                        }
                    }
                }
                if (isValid) {
                    val result = child.toString()
                    if (result.length > 0)
                        return result
                }
            }
            return ""
        }
        /**
         * Uses the largest unit that divides the value exactly. 3000000 gives "3M", 2500000 gives
         * "2500k", 1500 stays "1500", and -1 read as unsigned gives "4294967295".
         */
        fun formatCountUnsigned(listValue: ListValue): String {
            val value = listValue.int.toUInt()
            if (value >= 1000u) {
                if (value >= 1000000u) {
                    if (value >= 1000000000u && value % 1000000000u == 0u)
                        return (value / 1000000000u).toString() + "G"
                    if (value % 1000000u == 0u)
                        return (value / 1000000u).toString() + "M"
                }
                if (value % 1000u == 0u)
                    return (value / 1000u).toString() + "k"
            }
            return value.toString()
        }
        fun formatValueOrRadix(listValue: ListValue): String {
            val value = listValue.int
            val excludedValue = listValue.def.optVal
            // Returns an empty string only when the field is optional, has an optVal, and the
            // value equals it.
            if (excludedValue == null || value != excludedValue || !listValue.def.isOpt) {
                if (listValue.def.hasValueNode()) {
                    val text = listValue.def.valueNode?.getValueOrDefault(value, value.toString())
                    return text ?: value.toString()
                }
                // Without a value node the number is printed in def.radix, e.g. 255 in radix 16
                // gives "ff".
                return value.toString(listValue.def.radix)
            }
            return ""
        }
        /**
         * Shows "from..to", or just "from" when the ends are equal or the field named by highId
         * has no value.
         */
        fun formatRangeRaw(listValue: ListValue): String {
            val fromValue = listValue.int
            val toValue = listValue.getInt(listValue.def.highId)
            return if (fromValue == toValue || listValue.getValue(listValue.def.highId) == null)
                fromValue.toString()
            else
                "$fromValue..$toValue"
        }
        /**
         * An unset value gives an empty string if the field is optional and "none" otherwise. A
         * number with a name in the value node shows that name.
         */
        fun formatEnumName(listValue: ListValue): String {
            val rawText = listValue.rawValue
            if (rawText == null) {
                return if (listValue.def.isOpt) "" else "none"
            }
            val numericValue = listValue.int
            val lookup = listValue.def.valueNode!!
            val valuesMap = lookup.collectValues()
            var name: String? = valuesMap[numericValue]
            if (name == null) {
                // -1 on an optional field has no name and means not set.
                if (listValue.def.isOpt && numericValue == -1)
                    return ""
                // With child definitions, the raw value is handed to a ListValue for the first
                // child and that child's text is used instead.
                if (listValue.def.hasChildren()) {
                    val firstChild = listValue.def.children[0]
                    val childValue = ListValue(firstChild, listValue.registry)
                    childValue.setValue(listValue.rawValue)
                    name = childValue.toString()
                    return name
                }
                if (numericValue != -1) {
                    if (numericValue != 0) {
                        if (ConfigParser.handler != null) {
                            // Marks the value node unresolved and reloads it through the handler,
                            // so later calls can find names added since the last load.
                            listValue.def.valueNode!!.markUnresolved()
                            listValue.def.refreshValues(ConfigParser.handler, true)
                        }
                        return "<unknown>"
                    }
                }
            }
            // Only 0 and -1 reach here without a name; 0 on an optional field is hidden and
            // everything else shows "<unknown>".
            if (name == null) {
                if (numericValue == 0 && listValue.def.isOpt)
                    return ""
                else return "<unknown>"
            }
            return name
        }
        /**
         * Returns the raw value's toString, or an empty string when the value is unset.
         */
        fun formatValueString(listValue: ListValue): String {
            return if (listValue.rawValue == null) "" else listValue.rawValue.toString()
        }
        fun formatIntHuman(listValue: ListValue): String {
            val numericValue = listValue.int
            return ByteSizeFormatter.humanReadableInt(numericValue, false)
        }
        /**
         * Shows the 64-bit pattern as unsigned, so -1 gives "18446744073709551615".
         */
        fun formatUnsignedLong(listValue: ListValue): String {
            val value = listValue.long.toULong()
            return value.toString()
        }
        /**
         * The children's texts are joined with def.sep.
         */
        fun joinWithSeparator(listValue: ListValue): String {
            val separatorText = listValue.def.sep
            val lines = mutableListOf<String>()
            for (child in listValue.children)
                lines.add(child.toString())
            return lines.joinToString(separatorText)
        }
        /**
         * Same rule as formatCountUnsigned at 64 bits: 5000000000 gives "5G" and 1200000 gives
         * "1200k".
         */
        fun formatScaledCount(listValue: ListValue): String {
            val value = listValue.long.toULong()
            if (value >= 1000uL) {
                if (value >= 1000000uL) {
                    if (value >= 1000000000uL && value % 1000000000uL == 0uL)
                        return (value / 1000000000uL).toString() + "G"
                    if (value % 1000000uL == 0uL)
                        return (value / 1000000uL).toString() + "M"
                }
                if (value % 1000uL == 0uL)
                    return (value / 1000uL).toString() + "k"
            }
            return value.toString()
        }
        fun formatLinesJoined(listValue: ListValue): String {
            val lines = mutableListOf<String>()
            for (child in listValue.children)
                lines.add(child.toString())
            return lines.joinToString("\n")
        }
        fun formatBitRate(listValue: ListValue): String {
            // Multiplies by 8 to turn a byte count into bits, e.g. 125000 is passed as 1000000.
            val bitView = listValue.long * 8L
            return AddressUtils.humanReadableByteRate(bitView, true)
        }
        fun formatIface(listValue: ListValue): String {
            return listValue.registry.getTitle()
        }
        /**
         * Children whose text is empty are skipped. The others are wrapped in their definition's
         * prefix and postfix, and characters up to the space are trimmed, so an empty prefix
         * leaves no leading space: "" + "10" + "ms" gives "10 ms".
         */
        fun formatTrimmedJoin(listValue: ListValue): String {
            val separatorText = listValue.def.sep
            val lines = mutableListOf<String>()
            for (portEntry in listValue.children) {
                val text = portEntry.toString()
                if (text.length == 0)
                    continue
                val entryDef = portEntry.def
                val decorated = entryDef.prefix + " " + text + " " + entryDef.postfix
                lines.add(decorated.trim { it <= ' ' })
            }
            return lines.joinToString(separatorText)
        }
        /**
         * An optional field whose value equals optVal gives an empty string. Otherwise the value
         * is divided by scale with integer division, so 1500 with scale 1000 gives "1".
         */
        fun formatRatioValue(listValue: ListValue): String {
            if (listValue.def.isOpt) {
                val value = listValue.int
                val excludedValue = listValue.def.optVal
                if (excludedValue != null && value == excludedValue)
                    return ""
            }
            return (listValue.int / listValue.def.scale).toString()
        }
        /**
         * Same rule as formatRangeRaw but joined with "-", e.g. 5 and 9 give "5-9".
         */
        fun formatRange(listValue: ListValue): String {
            val fromValue = listValue.int
            val toValue = listValue.getInt(listValue.def.highId)
            return if (fromValue == toValue || listValue.getValue(listValue.def.highId) == null)
                fromValue.toString()
            else
                "$fromValue-$toValue"
        }
        /**
         * Reads intArray as [start, end] pairs, pairs an odd last element with itself, and joins
         * without spaces. For example, [1, 5, 7, 7, 9] gives "1-5,7,9".
         */
        fun formatIntRanges(listValue: ListValue): String {
            val parts = mutableListOf<String>()
            val values = listValue.intArray
            var index = 0
            while (index < values.size) {
                val startValue = values[index]
                val endValue = if (values.size > index + 1) values[index + 1] else startValue
                if (startValue == endValue)
                    parts.add(startValue.toString())
                else
                    parts.add(startValue.toString() + "-" + endValue.toString())
                index += 2
            }
            return parts.joinToString(",")
        }
        fun formatRatio(listValue: ListValue): String {
            val intValue = listValue.int
            // Uses float division, so 15 with scale 10 gives "1.5" rather than a truncated value.
            val ratio = (intValue.toFloat() + 0.0f) / (listValue.def.scale.toFloat() + 0.0f)
            return ratio.toString()
        }
        fun formatDate(listValue: ListValue): String {
            // An unset value is passed to dateToString as -1.
            val dateValue = if (listValue.rawValue == null) -1L else listValue.long
            return AddressUtils.dateToString(dateValue, true)
        }
        /**
         * The value is in seconds, e.g. 19800 gives "+05:30", -12600 gives "-03:30" and -1800
         * gives "-00:30".
         */
        fun formatUtcOffset(listValue: ListValue): String {
            // Integer division truncates toward zero, so seconds below a whole minute are dropped
            // and 59 gives "+00:00".
            val totalMinutes = listValue.int / 60
            var hourPart = totalMinutes / 60
            var minutePart = totalMinutes % 60
            // The sign is taken from the total minutes rather than the hour part, which is 0 for
            // -1800; this keeps the minus in "-00:30".
            val isNegative = totalMinutes < 0
            if (isNegative) {
                hourPart = -hourPart
                minutePart = -minutePart
            }
            val hoursText = (if (hourPart < 10) "0" else "") + hourPart
            val minutesText = (if (minutePart < 10) "0" else "") + minutePart
            return (if (isNegative) "-" else "+") + hoursText + ":" + minutesText
        }
        /**
         * Lists every child definition as "name: value", with no check on the field's own flag.
         */
        fun formatEntryList(listValue: ListValue): String {
            val lines = mutableListOf<String>()
            for (field in listValue.def.children) {
                val entry = listValue.findChild(field)
                lines.add("$field: $entry")
            }
            return lines.joinToString("\n")
        }
        fun formatFieldMap(listValue: ListValue): String {
            // Only fields with a path and a command load their values from a message.
            if (listValue.def.path.size != 0 && listValue.def.cmd != 0) {
                val messageFields = listValue.message.fields
                if (messageFields.size() == 0) {
                    if (ConfigParser.handler != null) {
                        // Before the request is sent, the message is replaced with a placeholder
                        // holding an invalid value, and the real reply replaces it in the
                        // callback.
                        listValue.setValue(Message().setField(NovaValue.invalidValue(), 0))
                        val handler = ConfigParser.handler
                        // The fields are filled in once the reply arrives
                        handler?.sendWithCallback(Message(true, listValue.def.cmd, listValue.def.path)) { 
                            response -> listValue.setValue(response)
                         }
                    }
                }
                else {
                    // With a message present, each descendant is set from the message field that
                    // carries its definition's id.
                    for (descendantEntry in listValue.getAllDescendants())
                        (descendantEntry as ListValue).setValue(listValue.message.findField(descendantEntry.def.id).value)
                }
            }
            val lines = mutableListOf<String>()
            for (childField in listValue.def.children) {
                // Separator definitions are left out of the listing.
                if (!childField.isSeparator) {
                    val childEntry = listValue.findChild(childField)
                    lines.add("$childField: $childEntry")
                }
            }
            return lines.joinToString("\n")
        }
        fun formatClock(listValue: ListValue): String {
            return AddressUtils.clockToString(listValue.int)
        }
        fun formatStringLines(listValue: ListValue): String {
            return listValue.stringArray.joinToString("\n")
        }
        /**
         * A value of 0 shows the second mode and any other value the first, so def.modes needs at
         * least two entries.
         */
        fun formatLabel(listValue: ListValue): String {
            if (listValue.int == 0)
                return listValue.def.modes[1]
            return listValue.def.modes[0]
        }
        /**
         * Each element appears as "index: value | ", with the separator after the last one too;
         * [7, 9] gives "0: 7 | 1: 9 | ".
         */
        fun formatIndexedInts(listValue: ListValue): String {
            val textBuilder = StringBuilder()
            val values = listValue.intArray
            for (index in values.indices) {
                textBuilder.append(index.toString() + ": " + values[index] + " | ")
            }
            return textBuilder.toString()
        }
        /**
         * An unset value gives an empty string. An absolute value is seconds since the epoch and
         * is shown in GMT. A relative value is uptime in hundredths of a second and is converted
         * to wall-clock time in the default time zone.
         */
        fun formatUtcTime(listValue: ListValue): String {
            if (listValue.rawValue == null)
                return ""
            var timeZone = TimeZone.getTimeZone("GMT+00:00")
            var timeValue = listValue.int.toLong()
            if (listValue.getDef().isRelative) {
                val currentSeconds = System.currentTimeMillis() / 1000
                val offsetSeconds = Math.floor((listValue.int / 100).toDouble())
                val uptimeSeconds = listValue.registry.service!!.actionMap.uptimeSeconds()
                // Now plus the offset minus uptime: with now 1000000, uptime 5000 and value 300000
                // (an offset of 3000), the time shown is 998000.
                timeValue = (currentSeconds.toDouble() + offsetSeconds - uptimeSeconds).toLong()
                timeZone = TimeZone.getDefault()
            }
            val dateValue = Date(timeValue * 1000)
            val formatter = SimpleDateFormat("MMM/dd/yyyy HH:mm:ss", Locale.ENGLISH)
            formatter.timeZone = timeZone
            return formatter.format(dateValue)
        }
        fun formatSlotNames(listValue: ListValue): String {
            val slotNode = listValue.def.valueNode
            val slotNames = slotNode?.getValueMapValue() ?: SparseArray()
            // For SLOTENUM nodes, names and numbers read from two other entries in the context are
            // added to the map, paired by index.
            if (slotNode!!.getTypeValue() == ConfigParser.FieldType.SLOTENUM) {
                val names = listValue.context.findNamedEntry(slotNode.getNamesValue()).stringArray
                val values = listValue.context.findNamedEntry(slotNode.getValuesKeyValue()).intArray
                for (index in names.indices) {
                    slotNames.put(values[index], names[index])
                }
            }
            // Copying into a new SparseArray keeps the keys in ascending order.
            val sortedNames = SparseArray<String>()
            sortedNames.putAll(slotNames)
            val result = mutableListOf<String>()
            val numericValue = listValue.int
            var bitMask = 1
            for (bitIndex in sortedNames.keyIterator()) {
                // For a read-only value node the mask starts at 1 and shifts once per name, so
                // names test bits 0, 1, 2 by position. Otherwise each name's key is used as its
                // bit index.
                if (!listValue.def.valueNode!!.isReadOnlyValue())
                    bitMask = 1 shl bitIndex
                if ((bitMask and numericValue) != 0)
                    result.add(sortedNames.get(bitIndex))
                bitMask = bitMask shl 1
            }
            return result.joinToString(", ")
        }
        fun formatByteRate(listValue: ListValue): String {
            // The value is passed unchanged, unlike formatBitRate, which multiplies it by 8 first.
            return AddressUtils.humanReadableByteRate(listValue.long, true)
        }
        fun formatRawMac(listValue: ListValue): String {
            // Uses the field's raw bytes without the length or zero checks of formatMacIfValid.
            return formatMacAddress(listValue.bytes)
        }
        fun formatBytesValue(listValue: ListValue): String {
            // The value is treated as a byte count, with no scaling.
            val bytesView = listValue.long
            return ByteSizeFormatter.humanReadableLong(bytesView, false)
        }
    }
}
