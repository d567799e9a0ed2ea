/*
 * connect binds the service, creating it if needed. When the binder arrives, onServiceConnected
 * wraps it as the AIDL service and registers the one status listener both ways, so that listener
 * hears state changes and traffic.
 */
package app.proxy

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.aidl.ShadowsocksService
import app.aidl.ShadowsocksServiceCallback
import app.vpn.service.VpnManager

/**
 * Binds the VPN service and, once connected, hands the callback's status listener to it for state
 * changes (as a listener) and traffic (as a callback).
 */
class ShadowsocksConnection(private val callback: Callback) : ServiceConnection {
    interface Callback {
        val statusListener: ShadowsocksServiceCallback.Stub
    }

    fun connect(context: Context) {
        // An action other than the system's VPN interface action makes VpnService.onBind return
        // the control binder instead of the platform one.
        val intent = Intent(context, VpnManager.getVpnServiceClass().java).setAction("io.flashvpn.android.SERVICE")
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // asInterface gives null for a null binder, and then nothing is registered.
        val service = ShadowsocksService.Stub.asInterface(binder) ?: return
        service.addListener(callback.statusListener)
        service.registerCallback(callback.statusListener)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
    }
}
