package app.format

import app.menu.filter.Router.AppLocale
import kotlin.math.ln
import kotlin.math.pow

// Formats a rate in bits per second as text; si selects 1000-based steps (kbps, Mbps, ...), otherwise 1024-based
fun formatRate(value: Long, si: Boolean): String
{
    val unit = if (si) 1000L else 1024L
    if (value < unit) return value.toString() + " bps"
    // exp is the whole power of unit, e.g. 2500 with 1000 gives exp 1 and 2.5 kbps.
    val exp = (ln(value.toDouble()) / ln(unit.toDouble())).toInt()
    val pre = "kMGTPE"[exp - 1]
    return String.format(AppLocale.getCurrentLocale(), "%.1f %sbps", value / unit.toDouble().pow(exp.toDouble()), pre)
}
