/*
 * stop closes and drops the interface, so a second stop does nothing.
 */
package app.vpn.service

import android.os.ParcelFileDescriptor

/** The profile's VPN session: holds the interface that startVpn establishes; stop closes it. */
class Process {
    var tun: ParcelFileDescriptor? = null

    fun stop() {
        tun?.close()
        tun = null
    }
}
