package app.dns

/**
 * Reads a DNS reply (wire format): the first A record of its answers, as a dotted address.
 */
object DnsParser {

    class Record(val address: String?)

    class Result(private val record: Record?) {
        fun unwrap(): Record? = record
    }

    fun parse(data: ByteArray): Result {
        return try {
            Result(readFirstA(data))
        } catch (ex: IndexOutOfBoundsException) {
            Result(null)
        }
    }

    private fun u16(data: ByteArray, at: Int): Int =
        ((data[at].toInt() and 0xFF) shl 8) or (data[at + 1].toInt() and 0xFF)

    private fun skipName(data: ByteArray, start: Int): Int {
        var at = start
        while (true) {
            val len = data[at].toInt() and 0xFF
            if (len == 0) return at + 1
            if (len and 0xC0 == 0xC0) return at + 2
            at += len + 1
        }
    }

    private fun readFirstA(data: ByteArray): Record? {
        val questions = u16(data, 4)
        val answers = u16(data, 6)
        var at = 12
        repeat(questions) { at = skipName(data, at) + 4 }
        repeat(answers) {
            at = skipName(data, at)
            val type = u16(data, at)
            val length = u16(data, at + 8)
            at += 10
            if (type == 1 && length == 4) {
                return Record((0 until 4).joinToString(".") { (data[at + it].toInt() and 0xFF).toString() })
            }
            at += length
        }
        return null
    }
}
