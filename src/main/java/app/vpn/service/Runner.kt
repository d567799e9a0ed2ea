/*
 * Start and stop go to the one process-wide TrafficStats monitor.
 */
package app.vpn.service

import app.stats.TrafficStats

/** A connection's run of the traffic monitor. */
class Runner {
    fun start() = TrafficStats.startTrafficMonitor()

    fun stop() = TrafficStats.stopTrafficMonitor()
}
