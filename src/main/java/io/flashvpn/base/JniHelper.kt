/*
 * IPv4 text must match the dotted-quad pattern as a whole and splits into four bytes. Text with a
 * colon goes to parseIpv6, which rewrites a trailing IPv4 part as two hex groups and splits at the
 * one allowed ::. It then checks each group, fills the gap with zero words and writes eight words
 * big-endian.
 */
package io.flashvpn.base

/** Parses numeric IPv4 and IPv6 text into address bytes, with no DNS lookup. */
object JniHelper {
    private val ipv4 = Regex("""((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)""")
    private val group = Regex("[0-9a-fA-F]{1,4}")

    // The address bytes, or null for anything that is not a numeric address.
    @JvmStatic
    fun parseNumericAddress(text: String): ByteArray? = when {
        ipv4.matches(text) -> text.split('.').map { it.toInt().toByte() }.toByteArray()
        ':' in text -> parseIpv6(text)
        else -> null
    }

    private fun parseIpv6(text: String): ByteArray? {
        // A trailing dotted IPv4 part stands for the last two groups.
        val last = text.substringAfterLast(':')
        val hex = if ('.' in last) {
            if (!ipv4.matches(last)) return null
            val v4 = last.split('.').map { it.toInt() }
            text.dropLast(last.length) + "%x:%x".format(v4[0] shl 8 or v4[1], v4[2] shl 8 or v4[3])
        } else text
        val halves = hex.split("::")
        if (halves.size > 2) return null
        val groups = halves.map { half ->
            if (half.isEmpty()) emptyList() else half.split(':').map { if (group.matches(it)) it.toInt(16) else return null }
        }
        val count = groups.sumOf { it.size }
        // Without :: exactly eight groups are needed, and with it at most seven. For 2001:db8::1
        // there are three, so five zero words fill the gap.
        if (if (halves.size == 1) count != 8 else count > 7) return null
        val words = groups[0] + List(8 - count) { 0 } + groups.getOrElse(1) { emptyList() }
        return words.flatMap { listOf((it shr 8).toByte(), it.toByte()) }.toByteArray()
    }
}
