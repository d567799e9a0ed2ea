/*
 * Drives one full session through TestHost and prints each step, so the output reads as a trace.
 * Consent is asked for and granted, the service connects, and a server switch restarts the core.
 * The mode is then set and read back, the run folder is asked for, and the proxy is turned off.
 */
package app.proxy

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: the hosts' part only (Android through Robolectric, the app's AppDelegate.init, Dart
 * through the Flutter stand-in), sending the channel calls and printing each reply and proxySync.
 * Not part of the test run: `mvn -B -q test -Dtest=ProxyExample`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowUidTrafficStats::class])
class ProxyExample {
    @Test
    fun run() {
        val host = TestHost(consentNeeded = true) { println("proxySync $it") }
        fun send(method: String, arguments: Any? = null) = println("$method -> ${host.call(method, arguments)}")
        try {
            send("turnOnProxy", host.proxyArguments())
            println("VPN consent: RESULT_OK")
            // Request code 1 with RESULT_OK is the consent reply the plugin waits for; only then
            // does it start the service.
            host.activityBinding.onActivityResult(1, Activity.RESULT_OK, null)
            host.await("connected") { host.syncs.lastOrNull() == 2 }
            send("proxyStatus")
            send("switchServer", "127.0.0.1:7891")
            host.await("core restarted") { host.coreLog().size == 2 }
            send("proxyMode", 1)
            send("getProxyMode")
            send("getClashRunDir")
            send("turnOffProxy")
            host.coreLog().forEach { println("core ran with: $it") }
        } finally {
            // Runs even when a step throws, so no core is left running.
            host.close()
        }
    }
}
