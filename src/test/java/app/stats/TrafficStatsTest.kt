/*
 * Sets the uid counters through the traffic shadow. It checks that totals count from the last
 * reset and that rates follow once the monitor samples.
 */
package app.stats

import android.os.Process
import app.proxy.ShadowUidTrafficStats
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUidTrafficStats::class])
class TrafficStatsTest {
    @Test
    fun totalsAndRatesCountFromTheLastReset() {
        // Stopped first, since the monitor is one per process and another test may have left it
        // running.
        TrafficStats.stopTrafficMonitor()
        TrafficStats.resetTraffic()
        assertEquals(0, TrafficStats.getTxTotal())
        assertEquals(0, TrafficStats.getRxTotal())

        val uid = Process.myUid()
        ShadowUidTrafficStats.setUidBytes(uid, 1000, 5000)
        TrafficStats.resetTraffic()
        TrafficStats.startTrafficMonitor()
        ShadowUidTrafficStats.setUidBytes(uid, 1600, 5900)
        assertEquals(600, TrafficStats.getTxTotal())
        assertEquals(900, TrafficStats.getRxTotal())

        val deadline = System.currentTimeMillis() + 5000
        while (TrafficStats.getRxSpeed() == 0L && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Bytes per second over a sample of a second or more.
        assertTrue("${TrafficStats.getTxSpeed()}", TrafficStats.getTxSpeed() in 150..660)
        assertTrue("${TrafficStats.getRxSpeed()}", TrafficStats.getRxSpeed() in 225..990)

        TrafficStats.stopTrafficMonitor()
        TrafficStats.resetTraffic()
        assertEquals(0, TrafficStats.getTxTotal())
        assertEquals(0, TrafficStats.getRxSpeed())
    }
}
