/*
 * Tests the service's failure paths and its binder through TestHost. Recorder keeps each state
 * change with its message and each traffic report. remote wraps a binder so that every call is
 * marshalled as it would be across processes.
 */
package io.foxit.proxy.bg

import android.os.Binder
import android.os.Parcel
import android.os.Process
import app.aidl.ShadowsocksService
import app.aidl.ShadowsocksServiceCallback
import app.proxy.AppDelegate
import app.proxy.ShadowUidTrafficStats
import app.proxy.ShadowVpnServiceBuilder
import app.proxy.TestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowUidTrafficStats::class])
class VpnServiceTest {
    private lateinit var host: TestHost

    @After
    fun tearDown() = host.close()

    private class Recorder : ShadowsocksServiceCallback.Stub() {
        val states = mutableListOf<Pair<Int, String?>>()
        val traffic = mutableListOf<List<Long>>()

        // State changes arrive here: the code is the new state, with a message when a stop has a
        // reason.
        override fun onError(code: Int, name: String, message: String?) {
            states += code to message
        }

        override fun onTrafficUpdate(profileId: Long, txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
            traffic += listOf(profileId, txRate, rxRate, txTotal, rxTotal)
        }

        override fun onSpeedUpdate(rate: Long) {
        }
    }

    // The same binder as seen from another process: no local interface, every call marshalled.
    private fun remote(local: Binder) = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
            local.transact(code, data, reply, flags)
    }

    @Test
    fun anEmptyProfileStopsWithItsMessage() {
        host = TestHost()
        val recorder = Recorder()
        host.service.getServiceHolder().binder.addListener(recorder)
        AppDelegate.startProxyService()
        host.deliver()
        // With no profile stored, the service goes from stopping to stopped with its message and
        // never connects. It still went foreground with notification id 1 first.
        assertEquals(listOf(3 to null, 4 to "No profile selected"), recorder.states)
        assertTrue(shadowOf(host.service).isStoppedBySelf)
        assertEquals(1, shadowOf(host.service).lastForegroundNotificationId)
    }

    @Test
    fun aVpnThatCannotBeEstablishedStopsWithItsMessage() {
        host = TestHost()
        ShadowVpnServiceBuilder.establishFails = true
        val recorder = Recorder()
        host.service.getServiceHolder().binder.addListener(recorder)
        host.call("turnOnProxy", host.proxyArguments())
        host.await("stopped") { recorder.states.size == 3 }
        // The core started before establish failed, so it was stopped too. The states run
        // connecting, stopping, then stopped with the message, and no core process is left.
        assertEquals(listOf(1 to null, 3 to null, 4 to "Failed to start the VPN"), recorder.states)
        assertEquals(4, host.call("proxyStatus"))
        assertEquals(0L, ProcessHandle.current().children().filter { it.isAlive }.count())
    }

    @Test
    fun remoteBindersCarryStateTrafficAndListeners() {
        host = TestHost()
        ShadowUidTrafficStats.setUidBytes(Process.myUid(), 1000, 2000)
        host.call("turnOnProxy", host.proxyArguments())
        host.await("connected") { host.state() == 2 }
        ShadowUidTrafficStats.setUidBytes(Process.myUid(), 1300, 2700)

        val holder = host.service.getServiceHolder()
        val service = ShadowsocksService.Stub.asInterface(remote(holder.binder))
        assertNotSame(holder.binder, service)
        // A running service with no error reports Idle as its last error.
        assertEquals(2, service.state)
        assertEquals("Idle", service.lastError)

        val recorder = Recorder()
        val callback = ShadowsocksServiceCallback.Stub.asInterface(remote(recorder))
        // Registering sends one traffic report at once. Its id is the config name's hashCode, and
        // its totals are 1300 − 1000 = 300 and 2700 − 2000 = 700, counted from turn-on.
        service.registerCallback(callback)
        assertEquals(1, recorder.traffic.size)
        assertEquals(listOf("config.yaml".hashCode().toLong(), 300L, 700L),
            recorder.traffic[0].let { listOf(it[0], it[3], it[4]) })

        service.addListener(callback)
        host.call("turnOffProxy")
        // As a listener, the remote callback hears stopping and stopped, with no message for a
        // requested stop.
        assertEquals(listOf(3 to null, 4 to null), recorder.states)

        service.removeListener(callback)
        // With the remote listener removed, the counts are back to those right after attach.
        assertEquals(1, holder.callbacks.registeredCallbackCount)
        assertEquals(1, holder.binderTokens.size)
    }
}
