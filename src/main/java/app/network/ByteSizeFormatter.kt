/*
 * Turns a byte count into a short string with one decimal and a unit prefix, such as "1.5 KiB",
 * using the app's current locale. The Int and Long versions follow the same steps.
 */
package app.network

import app.menu.filter.Router.AppLocale
import kotlin.math.ln
import kotlin.math.pow

// Formats byte counts as human-readable text; si selects 1000-based units, otherwise 1024-based (KiB, MiB, ...)
abstract class ByteSizeFormatter {
    companion object {
        fun humanReadableInt(value: Int, si: Boolean): String
        {
            // The value is read as unsigned, so -1 counts as 4294967295 bytes and prints as "4.0
            // GiB".
            val bytes: UInt = value.toUInt()
            val dBytes = bytes.toDouble()
            val unit = if (si) 1000L else 1024L
            if (bytes < unit.toULong()) return value.toString() + " B"
            // exp is the largest power of the unit that does not exceed the value. For example,
            // 1536 with unit 1024 gives exp 1, prefix "Ki" and the result "1.5 KiB".
            val exp = (ln(dBytes) / ln(unit.toDouble())).toInt()
            // The index is exp - 1 because exp is at least 1 once the value reaches the unit.
            val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + (if (si) "" else "i")
            return String.format(AppLocale.getCurrentLocale(), "%.1f %sB", dBytes / unit.toDouble().pow(exp.toDouble()), pre)
        }

        fun humanReadableLong(value: Long, si: Boolean): String
        {
            val bytes: ULong = value.toULong()
            val dBytes = bytes.toDouble()
            val unit = if (si) 1000L else 1024L
            if (bytes < unit.toULong()) return value.toString() + " B"
            val exp = (ln(dBytes) / ln(unit.toDouble())).toInt()
            val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + (if (si) "" else "i")
            return String.format(AppLocale.getCurrentLocale(), "%.1f %sB", dBytes / unit.toDouble().pow(exp.toDouble()), pre)
        }
    }
}
