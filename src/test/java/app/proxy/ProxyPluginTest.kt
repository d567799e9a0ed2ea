/*
 * Tests the plugin's channel methods end to end through TestHost. Calls go through the Flutter
 * messenger, the starts the app asks for reach a VpnService built by Robolectric, and the core
 * writes one log line per run. Each test makes a fresh host, and tearDown ends any core a test
 * left running, so one test's child processes do not skew another's counts.
 */
package app.proxy

import android.app.Activity
import app.dns.LocalDns
import app.dns.TrustServerDns
import app.network.DnsManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.foxit.proxy.bg.VpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowUidTrafficStats::class])
class ProxyPluginTest {
    private lateinit var host: TestHost

    @After
    fun tearDown() = host.close()

    /**
     * Counts live child processes of this JVM. The core runs as one, so 1 means it is running and
     * 0 means it was ended.
     */
    private fun coreProcesses() = ProcessHandle.current().children().filter { it.isAlive }.count()

    @Test
    fun initStoresPrefsSetsUpDnsAndCopiesCountryData() {
        host = TestHost()
        putPref("k", "v")
        assertEquals("v", getPref("k"))
        // A missing key reads as the empty string, not null.
        assertEquals("", getPref("missing"))
        assertSame(LocalDns, DnsManager.instance.localDns)
        assertSame(TrustServerDns, DnsManager.instance.trustDns)
        assertTrue(DnsManager.instance.enabled)
        val copy = File(host.app.filesDir, "clash/Country.mmdb")
        // The copy can finish after init returns, so the test waits for it.
        host.await("Country.mmdb") { copy.exists() && copy.length() > 0 }
        assertEquals(host.app.assets.open("Country.mmdb").use { it.readBytes() }.toList(), copy.readBytes().toList())
    }

    @Test
    fun attachConnectsToTheServiceAndDetachLetsGo() {
        host = TestHost(consentNeeded = true)
        val holder = host.service.getServiceHolder()
        // Attaching bound the service, whose listener was registered once as a callback and once
        // as a listener. The state is 4, stopped, as TestHost sets it.
        assertEquals(1, holder.callbacks.registeredCallbackCount)
        assertEquals(1, holder.binderTokens.size)
        assertEquals(4, host.call("proxyStatus"))

        host.plugin.onDetachedFromActivity()
        host.activityBinding.onActivityResult(1, Activity.RESULT_OK, null)
        assertNull(shadowOf(host.app).nextStartedService)

        host.plugin.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(host.app, host.messenger))
        assertEquals("notImplemented", host.call("proxyStatus"))
    }

    @Test
    fun turnOnProxyConnectsAndTurnOffProxyStops() {
        host = TestHost()
        val args = host.proxyArguments()
        assertNull(host.call("turnOnProxy", args))
        assertEquals("7890", getPref("PREF_KEY_PROXY_PORT"))
        assertEquals(args["workingPath"], getPref("PREF_KEY_WORKING_PATH"))
        assertEquals("config.yaml", getPref("PREF_KEY_CONFIG_NAME"))
        assertEquals("core.log", getPref("PREF_KEY_LOG_NAME"))
        host.await("connected") { host.state() == 2 && host.syncs.lastOrNull() == 2 }
        // proxySync reports each state in order: 1 connecting, then 2 connected.
        assertEquals(listOf<Any>(1, 2), host.syncs)
        assertEquals(2, host.call("proxyStatus"))
        host.await("core log") { host.coreLog().isNotEmpty() }
        // One core run, given the working path and the config and log names from the arguments.
        assertEquals(listOf("${args["workingPath"]} config.yaml core.log 0"), host.coreLog())
        assertEquals(1L, coreProcesses())

        // turnOffProxy stops before replying. By then the states have run 3 then 4, the service
        // has stopped itself and the core process is gone.
        assertEquals(0, host.call("turnOffProxy"))
        assertEquals(listOf<Any>(1, 2, 3, 4), host.syncs)
        assertEquals(4, host.call("proxyStatus"))
        assertTrue(shadowOf(host.service).isStoppedBySelf)
        assertEquals(0L, coreProcesses())
    }

    @Test
    fun consentResultStartsTheServiceOnlyWhenGranted() {
        host = TestHost(consentNeeded = true)
        assertNull(host.call("turnOnProxy", host.proxyArguments()))
        // When consent is needed, turnOnProxy starts the consent activity with request code 1 and
        // starts no service yet.
        assertEquals(1, shadowOf(host.activity).nextStartedActivityForResult.requestCode)
        assertNull(shadowOf(host.app).nextStartedService)

        // Only request code 1 with RESULT_OK starts the service, and onActivityResult returns
        // false for each reply.
        assertFalse(host.activityBinding.onActivityResult(1, Activity.RESULT_CANCELED, null))
        assertFalse(host.activityBinding.onActivityResult(2, Activity.RESULT_OK, null))
        assertNull(shadowOf(host.app).nextStartedService)
        assertFalse(host.activityBinding.onActivityResult(1, Activity.RESULT_OK, null))
        assertEquals(VpnService::class.java.name, shadowOf(host.app).nextStartedService.component!!.className)
    }

    @Test
    fun turnOnProxyWithAMissingArgumentFailsAndStoresNothing() {
        host = TestHost()
        // Without port, turnOnProxy replies with an error before storing or starting anything.
        val reply = host.call("turnOnProxy", host.proxyArguments() - "port")
        assertTrue(reply.toString(), reply.toString().startsWith("error"))
        assertEquals("", getPref("PREF_KEY_WORKING_PATH"))
        assertNull(shadowOf(host.app).nextStartedService)
    }

    @Test
    fun proxyModeIsStoredAndReadBackWithDefaultTwo() {
        host = TestHost()
        // With nothing stored the mode reads as 2; proxyMode writes KEY_PROXY_MODE in the app's
        // MMKV store.
        assertEquals(2, host.call("getProxyMode"))
        assertNull(host.call("proxyMode", 1))
        assertEquals(1, AppDelegate.mmkv.decodeInt("KEY_PROXY_MODE", 0))
        assertEquals(1, host.call("getProxyMode"))
    }

    @Test
    fun switchServerStoresTheServerAndReloadsOnlyWhenConnected() {
        host = TestHost()
        assertNull(host.call("switchServer", "127.0.0.1:7891"))
        assertEquals("127.0.0.1:7891", AppDelegate.mmkv.decodeString("KEY_SERVER"))
        assertTrue(shadowOf(host.app).broadcastIntents.isEmpty())

        host.call("turnOnProxy", host.proxyArguments())
        host.await("connected") { host.state() == 2 && host.syncs.lastOrNull() == 2 }
        host.await("core log") { host.coreLog().size == 1 }
        // While connected, a switch reloads the core. It logs a second run, the state stays 2 and
        // one core process is left, since reset restarts only the core.
        assertNull(host.call("switchServer", "127.0.0.1:7892"))
        host.await("core restarted") { host.coreLog().size == 2 }
        assertEquals(2, host.state())
        assertEquals(1L, coreProcesses())
    }

    @Test
    fun runDirAndUnknownMethods() {
        host = TestHost()
        // The run folder is clash under the app's files folder, where init copies Country.mmdb.
        assertEquals("${host.app.filesDir}/clash", host.call("getClashRunDir"))
        assertEquals("notImplemented", host.call("noSuchMethod"))
    }
}
