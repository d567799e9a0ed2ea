/*
 * Checks parseNumericAddress against InetAddress's own parsing for well-formed text, and checks
 * that host names and malformed text give null.
 */
package app.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.InetAddress

class AppHelpersTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun parseNumericAddressTakesOnlyNumericAddresses() {
        val v4 = "192.168.1.254".parseNumericAddress()!!
        assertArrayEquals(bytes(192, 168, 1, 254), v4.address)
        assertEquals("192.168.1.254", v4.hostName)
        assertArrayEquals(InetAddress.getByName("2001:db8::1").address, "2001:db8::1".parseNumericAddress()!!.address)
        assertArrayEquals(InetAddress.getByName("::").address, "::".parseNumericAddress()!!.address)
        assertArrayEquals(InetAddress.getByName("1:2:3:4:5:6:7:8").address, "1:2:3:4:5:6:7:8".parseNumericAddress()!!.address)
        // A trailing dotted IPv4 part fills the last four bytes.
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 1), "::10.0.0.1".parseNumericAddress()!!.address)
        // Each breaks one rule: a host name, an octet over 255, three octets, two ::, seven and
        // nine groups, a five-digit group, a short IPv4 tail, and empty text.
        for (text in listOf("example.com", "256.1.1.1", "1.2.3", "1::2::3", "1:2:3:4:5:6:7", "1:2:3:4:5:6:7:8:9", "12345::", "::1.2.3", ""))
            assertNull(text, text.parseNumericAddress())
    }
}
