/*
 * Serves both as the Android VPN service and as VpnManager's VpnControl. It registers with
 * VpnManager when created, answers a bind with the platform's binder or the control binder
 * according to its action, and goes foreground before passing each start on. startVpn starts the
 * core, then builds a one-address interface and stores it on the service holder's process, whose
 * stop closes it.
 */
package io.foxit.proxy.bg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ProxyInfo
import android.os.Build
import android.os.IBinder
import app.proxy.AppDelegate
import app.proxy.getPref
import app.vpn.service.Process
import app.vpn.service.VpnManager
import android.net.VpnService as BaseVpnService

/** The VPN service: runs the core and holds the VPN interface; VpnControl drives its life. */
class VpnService : BaseVpnService(), VpnManager.VpnControl {
    class StartException(message: String) : Exception(message)

    override fun onCreate() {
        super<BaseVpnService>.onCreate()
        VpnManager.register(this)
    }

    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == SERVICE_INTERFACE) super<BaseVpnService>.onBind(intent)
        else super<VpnManager.VpnControl>.onBind(intent)

    // Started with startForegroundService, so it goes foreground before anything else.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 on, a notification needs a channel; creating a channel that already
            // exists does no harm.
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getTag(), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        startForeground(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(getTag())
            .setContentIntent(AppDelegate.createPendingIntent(this))
            .build())
        return super<VpnManager.VpnControl>.onStartCommand(intent, flags, startId)
    }

    override fun getTag() = "VpnService"

    override fun buildCommand(args: ArrayList<String>) = args

    override fun createProcess(key: String) = Process()

    override fun startVpn() {
        startClashProcess()
        val builder = Builder().setSession(getTag()).addAddress(PRIVATE_ADDRESS, 30)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 and later let a VPN offer an HTTP proxy, which here points apps at the
            // core's local port stored by turnOnProxy. A stored port that is not a number throws
            // NumberFormatException here.
            builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", getPref("PREF_KEY_PROXY_PORT").toInt()))
        }
        // establish() gives null when the app is not prepared for VPN use; the exception turns
        // that into a failed start instead of a null interface.
        getServiceHolder().process!!.tun = builder.establish() ?: throw StartException("establish() gave no interface")
    }

    // The reload broadcast: the core restarts with the stored settings, the VPN staying up.
    override fun reset() {
        startClashProcess()
    }

    private companion object {
        const val CHANNEL_ID = "vpn"
        const val NOTIFICATION_ID = 1
        const val PRIVATE_ADDRESS = "172.19.0.1"
    }
}
