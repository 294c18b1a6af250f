package app.network

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Parses and formats the addresses, times and numbers of router values. An IPv4 address travels
// as an Int whose lowest byte is the first octet, so 192.168.1.2 is 0x0201A8C0; netmasks use the
// same order, /24 being 0x00FFFFFF. Parsers return 0 or an empty array for text they reject.
abstract class AddressUtils {
    companion object {
        private val ipv4Pattern = Regex("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])")
        private val macPattern = Regex("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}")
        private val numericPattern = Regex("-?\\d+")
        // "6.39", "6.45.4", "6.46beta29", "7.20_beta1", optionally followed by " (stable)"
        private val versionPattern = Regex("\\d+\\.\\d+(\\.\\d+)?([^\\d.\\s]+\\d+)?(\\s.*)?")
        private val labelPattern = Regex("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?")
        // "1d 02:03:04", "1d02:03:04" or "02:03:04"
        private val intervalPattern = Regex("(?:(\\d+)d\\s?)?(\\d\\d?):(\\d\\d?):(\\d\\d?)")
        private val hexDigits = "0123456789ABCDEF"

        // Decimal integer text with an optional minus sign, e.g. "42" or "-7", never "" or "4.2"
        @JvmStatic
        fun isNumeric(text: String): Boolean = numericPattern.matches(text)

        // Unsigned decimal digits only, e.g. a port "8080"
        @JvmStatic
        fun isDigits(text: String): Boolean = text.isNotEmpty() && text.all { it in '0'..'9' }

        // What FirmwareVersion can read: major.minor, then a third number or a suffix such as
        // "rc1"; text after a space (a channel like "(stable)") is allowed
        @JvmStatic
        fun isVersion(text: String): Boolean = versionPattern.matches(text)

        // A bare host name like "router", which gets the default domain appended; addresses,
        // dotted names and names with a port are not single labels
        @JvmStatic
        fun isSingleLabel(host: String): Boolean = labelPattern.matches(host) && !isDigits(host)

        @JvmStatic
        fun isIpv4Address(text: String): Boolean = ipv4Pattern.matches(text)

        // Dotted quad to the router's order (first octet lowest); 0 when the text is no address
        @JvmStatic
        fun parseIpv4Address(text: String): Int {
            if (!isIpv4Address(text))
                return 0
            val octets = text.split(".").map { it.toInt() }
            return octets[0] or (octets[1] shl 8) or (octets[2] shl 16) or (octets[3] shl 24)
        }

        // Dotted quad to its numeric value (first octet highest), so addresses sort as numbers;
        // 0 when the text is no IPv4 address
        @JvmStatic
        fun ipToInt(text: String): Int = Integer.reverseBytes(parseIpv4Address(text))

        // Router-order Int to dotted quad
        @JvmStatic
        fun be32toIp(address: Int): String =
            "${address and 0xFF}.${(address shr 8) and 0xFF}.${(address shr 16) and 0xFF}.${address ushr 24}"

        @JvmStatic
        fun be32toRange(from: Int, to: Int): String = be32toIp(from) + "-" + be32toIp(to)

        // Router-order netmask to its prefix length, e.g. "24"; "" when the ones are not contiguous
        @JvmStatic
        fun maskToBits(mask: Int): String {
            val bits = Integer.reverseBytes(mask)
            val hostBits = bits.inv()
            if ((hostBits and (hostBits + 1)) != 0)
                return ""
            return Integer.bitCount(bits).toString()
        }

        // Prefix length to router-order netmask, e.g. 24 gives 255.255.255.0
        @JvmStatic
        fun prefixToNetmask(prefix: Int): Int {
            val bits = when {
                prefix <= 0 -> 0
                prefix >= 32 -> -1
                else -> -1 shl (32 - prefix)
            }
            return Integer.reverseBytes(bits)
        }

        @JvmStatic
        fun isIpv6Address(text: String): Boolean = parseIpv6Address(text, true).size == 16

        // IPv6 text to 16 bytes, "::" standing for a run of zero groups. With allowIpv4 the last
        // 32 bits may be written as a dotted quad, as in "::ffff:192.168.1.2". Rejected text
        // gives an empty array.
        @JvmStatic
        fun parseIpv6Address(text: String, allowIpv4: Boolean): ByteArray {
            val halves = text.split("::")
            if (halves.size > 2)
                return ByteArray(0)
            val compressed = halves.size == 2
            val head = ipv6Groups(halves[0], allowIpv4 && !compressed) ?: return ByteArray(0)
            val tail = (if (compressed) ipv6Groups(halves[1], allowIpv4) else emptyList()) ?: return ByteArray(0)
            val groups = if (compressed) {
                if (head.size + tail.size > 7)
                    return ByteArray(0)
                head + List(8 - head.size - tail.size) { 0 } + tail
            } else {
                if (head.size != 8)
                    return ByteArray(0)
                head
            }
            val bytes = ByteArray(16)
            for (index in 0 until 8) {
                bytes[2 * index] = (groups[index] shr 8).toByte()
                bytes[2 * index + 1] = groups[index].toByte()
            }
            return bytes
        }

        // Colon-separated 16-bit groups; a dotted quad may end the text when allowIpv4 is set
        private fun ipv6Groups(text: String, allowIpv4: Boolean): List<Int>? {
            if (text.isEmpty())
                return emptyList()
            val groups = ArrayList<Int>()
            val words = text.split(":")
            for ((index, word) in words.withIndex()) {
                if (allowIpv4 && index == words.size - 1 && isIpv4Address(word)) {
                    val address = ipToInt(word)
                    groups.add(address ushr 16)
                    groups.add(address and 0xFFFF)
                } else {
                    if (word.length !in 1..4 || !word.all { Character.digit(it, 16) >= 0 })
                        return null
                    groups.add(word.toInt(16))
                }
            }
            return groups
        }

        // Address bytes to IPv6 text, lowercase, with the longest run of two or more zero groups
        // shortened to "::". Missing bytes count as zero.
        @JvmStatic
        fun ipv6BytesToHex(bytes: ByteArray): String {
            val groups = IntArray(8) { (byteAt(bytes, 2 * it) shl 8) or byteAt(bytes, 2 * it + 1) }
            var bestStart = -1
            var bestLength = 1
            var index = 0
            while (index < 8) {
                var end = index
                while (end < 8 && groups[end] == 0)
                    end++
                if (end - index > bestLength) {
                    bestStart = index
                    bestLength = end - index
                }
                index = if (end > index) end else index + 1
            }
            val text = StringBuilder()
            index = 0
            while (index < 8) {
                if (index == bestStart) {
                    text.append("::")
                    index += bestLength
                    continue
                }
                if (text.isNotEmpty() && text.last() != ':')
                    text.append(':')
                text.append(Integer.toHexString(groups[index]))
                index++
            }
            return text.toString()
        }

        private fun byteAt(bytes: ByteArray, index: Int): Int =
            if (index < bytes.size) bytes[index].toInt() and 0xFF else 0

        // "AA:BB:CC:DD:EE:FF", with ':' or '-' between the pairs
        @JvmStatic
        fun isMac(text: String): Boolean = macPattern.matches(text)

        // MAC text to its 6 bytes; an empty array when the text is no MAC
        @JvmStatic
        fun parseMac(text: String): ByteArray {
            if (!isMac(text))
                return ByteArray(0)
            return text.split(':', '-').map { it.toInt(16).toByte() }.toByteArray()
        }

        // Each address byte ANDed with the mask byte at its index (none there keeps it whole), as
        // uppercase hex pairs joined by ':'
        @JvmStatic
        fun bytesWithMaskToHex(address: ByteArray, mask: ByteArray): String {
            val text = StringBuilder()
            for (index in address.indices) {
                val value = address[index].toInt() and (if (index < mask.size) mask[index].toInt() else 0xFF)
                if (text.isNotEmpty())
                    text.append(':')
                text.append(hexDigits[(value shr 4) and 0xF]).append(hexDigits[value and 0xF])
            }
            return text.toString()
        }

        // Pairs of hex digits to bytes, e.g. "0aFF" gives 0x0A, 0xFF; an empty array for an odd
        // length or a non-hex digit
        @JvmStatic
        fun hexToBytes(text: String): ByteArray {
            if (text.length % 2 != 0 || !text.all { Character.digit(it, 16) >= 0 })
                return ByteArray(0)
            return ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        }

        @JvmStatic
        fun concat(first: ByteArray, second: ByteArray): ByteArray = first + second

        // The bytes after the first count ones
        @JvmStatic
        fun dropFirst(bytes: ByteArray, count: Int): ByteArray = bytes.copyOfRange(count, bytes.size)

        // "1d 02:03:04", "1d02:03:04" or "02:03:04" to seconds; 0 for other text
        @JvmStatic
        fun parseInterval(text: String): Int {
            val match = intervalPattern.matchEntire(text.trim()) ?: return 0
            val (days, hours, minutes, seconds) = match.destructured
            val dayCount = if (days.isEmpty()) 0 else days.toInt()
            return dayCount * 86400 + hours.toInt() * 3600 + minutes.toInt() * 60 + seconds.toInt()
        }

        // Seconds to "02:03:04", with a day count in front from one day on ("1d 02:03:04") and a
        // minus sign for negative values; parseInterval reads it back
        @JvmStatic
        fun clockToString(seconds: Int): String {
            val total = Math.abs(seconds.toLong())
            val clock = String.format(Locale.ROOT, "%02d:%02d:%02d", total % 86400 / 3600, total % 3600 / 60, total % 60)
            val text = if (total >= 86400) "${total / 86400}d $clock" else clock
            return if (seconds < 0) "-$text" else text
        }

        // Epoch seconds as "Jan/02/1970 00:00:00", read in UTC or in the device's zone; a
        // negative value stands for no date and gives ""
        @JvmStatic
        fun dateToString(seconds: Long, utc: Boolean): String {
            if (seconds < 0)
                return ""
            val formatter = SimpleDateFormat("MMM/dd/yyyy HH:mm:ss", Locale.ENGLISH)
            formatter.timeZone = if (utc) TimeZone.getTimeZone("GMT+00:00") else TimeZone.getDefault()
            return formatter.format(Date(seconds * 1000))
        }

        // "Jan/02/1970 00:00:00" back to epoch seconds, read in UTC or in the device's zone as
        // dateToString writes it; -1 for other text
        @JvmStatic
        fun parseDate(text: String, utc: Boolean): Int {
            val parser = SimpleDateFormat("MMM/dd/yyyy HH:mm:ss", Locale.ENGLISH)
            parser.timeZone = if (utc) TimeZone.getTimeZone("GMT+00:00") else TimeZone.getDefault()
            parser.isLenient = false
            return try {
                (parser.parse(text.trim())!!.time / 1000).toInt()
            } catch (e: java.text.ParseException) {
                -1
            }
        }

        // "01:02:03" (or "01:02") as hours, minutes and seconds, e.g. [1, 2, 3]; zeros for other
        // text
        @JvmStatic
        fun parseTime(text: String): IntArray {
            val parts = text.trim().split(":")
            if (parts.size !in 2..3 || !parts.all { isDigits(it) })
                return IntArray(3)
            return IntArray(3) { if (it < parts.size) parts[it].toInt() else 0 }
        }

        // Bits per second as text; si selects 1000-based units (kbps, Mbps), otherwise 1024-based
        // (Kibps, Mibps). For example 1500000 with si gives "1.5 Mbps".
        @JvmStatic
        fun humanReadableByteRate(bitsPerSecond: Long, si: Boolean): String {
            val unit = if (si) 1000.0 else 1024.0
            if (bitsPerSecond < unit)
                return "$bitsPerSecond bps"
            var scaled = bitsPerSecond.toDouble()
            var exp = 0
            while (scaled >= unit && exp < 6) {
                scaled /= unit
                exp++
            }
            val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + (if (si) "" else "i")
            return String.format("%.1f %sbps", scaled, pre)
        }

        // The lowest count bytes of value, low byte first: the field lengths of .wbx files
        @JvmStatic
        fun intToBytes(value: Int, count: Int): ByteArray = ByteArray(count) { (value shr (8 * it)).toByte() }

        // Bytes of a stored text field (login, group) as UTF-8 text
        @JvmStatic
        fun bytesToString(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)
    }
}
