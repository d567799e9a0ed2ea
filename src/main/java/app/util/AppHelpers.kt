/*
 * Small helpers that wrap a lambda as a BroadcastReceiver, turn a numeric address string into an
 * InetAddress through native parsing, and build threads that report uncaught exceptions to
 * AppDelegate.
 */
@file:JvmName("AppHelpers")

package app.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.proxy.AppDelegate
import io.flashvpn.base.JniHelper
import java.net.InetAddress
import kotlin.concurrent.thread

fun createReceiver(callback: (context: Context, intent: Intent) -> Unit): BroadcastReceiver {
    return object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            callback(context, intent)
        }
    }
}

fun String.parseNumericAddress():InetAddress? {
    val address = JniHelper.parseNumericAddress(this)
    // Raw bytes are supplied, so no name lookup happens, and a null from the native parser gives
    // null.
    return if(null == address) null else InetAddress.getByAddress(this, address)
}

fun startThread(name:String? = null, start:Boolean = true, isDaemon:Boolean = false, contextClassLoader:ClassLoader? = null, priority:Int = -1,block: () -> Unit) : Thread
{
    // The thread is built unstarted so the crash handler is set before it can run.
    val thread = thread(false, isDaemon, contextClassLoader, name, priority, block).apply {
        setUncaughtExceptionHandler(AppDelegate::reportCrash)
    }
    if (start)
        thread.start()
    return thread
}
