/*
 * Totals are read live as the uid's counters minus the bases that resetTraffic records. Rates come
 * from a daemon timer that startTrafficMonitor schedules and stopTrafficMonitor cancels. The timer
 * thread writes the rates and callers read them, hence the volatile fields. The two synchronized
 * monitor methods keep at most one timer running.
 */
package app.stats

import android.os.Process
import java.util.Timer
import kotlin.concurrent.timer

/**
 * The app's own traffic (the core runs in its uid) since the last reset, and its rates in bytes
 * per second, sampled once a second by the monitor.
 */
object TrafficStats {
    private const val SAMPLE_PERIOD_MS = 1000L

    @Volatile private var txBase = 0L
    @Volatile private var rxBase = 0L
    @Volatile private var txSpeed = 0L
    @Volatile private var rxSpeed = 0L
    private var monitor: Timer? = null

    // An unsupported counter (-1) reads as no traffic.
    private fun uidTx() = android.net.TrafficStats.getUidTxBytes(Process.myUid()).coerceAtLeast(0)
    private fun uidRx() = android.net.TrafficStats.getUidRxBytes(Process.myUid()).coerceAtLeast(0)

    fun resetTraffic() {
        txBase = uidTx()
        rxBase = uidRx()
        txSpeed = 0
        rxSpeed = 0
    }

    fun getTxTotal() = uidTx() - txBase
    fun getRxTotal() = uidRx() - rxBase
    fun getTxSpeed() = txSpeed
    fun getRxSpeed() = rxSpeed

    @Synchronized
    fun startTrafficMonitor() {
        if (monitor != null) return
        var lastTime = System.nanoTime()
        var lastTx = uidTx()
        var lastRx = uidRx()
        monitor = timer("TrafficMonitor", true, SAMPLE_PERIOD_MS, SAMPLE_PERIOD_MS) {
            val time = System.nanoTime()
            val tx = uidTx()
            val rx = uidRx()
            // At least 1 ns, so the division below never divides by zero.
            val elapsed = (time - lastTime).coerceAtLeast(1)
            // Example: 3000 more bytes over 1.5e9 ns gives 3000 × 1e9 / 1.5e9 = 2000 bytes per
            // second. A counter that went down counts as 0, never as a negative rate.
            txSpeed = (tx - lastTx).coerceAtLeast(0) * 1_000_000_000 / elapsed
            rxSpeed = (rx - lastRx).coerceAtLeast(0) * 1_000_000_000 / elapsed
            lastTime = time
            lastTx = tx
            lastRx = rx
        }
    }

    @Synchronized
    fun stopTrafficMonitor() {
        monitor?.cancel()
        monitor = null
        txSpeed = 0
        rxSpeed = 0
    }
}
