/*
 * Each host resets the shared state and shadows, puts the core where the native library folder
 * points, initialises the app and creates the service. It answers the service's bind intent with
 * the service's own binder, so the plugin's bind reaches it. call sends a method and then
 * delivers: the main looper is idled and each start the app asked for is handed to the service.
 * await repeats delivery until a condition holds.
 */
package app.proxy

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.foxit.proxy.bg.VpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.nio.file.Files

/**
 * Plays the hosts' part for the tests and the example: Android's through Robolectric (the service
 * created and bound as Android would, its starts delivered, the core stand-in as the native
 * library), the app's (AppDelegate.init) and Dart's through the Flutter stand-in.
 */
class TestHost(consentNeeded: Boolean = false, onSync: (Any?) -> Unit = {}) {
    val app: Application = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    val plugin = ProxyPlugin()
    val syncs = mutableListOf<Any?>()
    val workDir: File = Files.createTempDirectory("proxy").toFile()
    val controller = Robolectric.buildService(VpnService::class.java)
    val service: VpnService get() = controller.get()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val activityBinding = ActivityPluginBinding(activity)
    // Each delivered start takes the next id, and the count also caps deliveries at 20.
    private var startId = 0

    init {
        // A fresh process: the last known state is stopped.
        AppDelegate.state = 4
        ShadowVpnServiceBuilder.reset()
        ShadowUidTrafficStats.reset()
        val libDir = File(workDir, "lib").apply { mkdirs() }
        // The relative path resolves against the test run's working folder. The file is made
        // executable because the service runs it as the core program.
        File("stubs/libClash.so").copyTo(File(libDir, "libClash.so")).setExecutable(true)
        app.applicationInfo.nativeLibraryDir = libDir.path
        AppDelegate.init(app, Activity::class.java)
        // A non-null prepare intent means the user must still consent; null means consent was
        // already given.
        ShadowVpnService.setPrepareResult(if (consentNeeded) Intent() else null)

        controller.create()
        val bindIntent = Intent(app, VpnService::class.java).setAction("io.flashvpn.android.SERVICE")
        // Robolectric binds nothing itself, so the bind intent is answered with the binder the
        // service's onBind gives for it, as Android would.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bindIntent, ComponentName(app, VpnService::class.java), service.onBind(bindIntent))
        // Only proxySync calls from the plugin are recorded, in the order they arrive.
        messenger.setDartHandler("proxy_flutter") {
            if (it.method == "proxySync") {
                syncs += it.arguments
                onSync(it.arguments)
            }
        }
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        plugin.onAttachedToActivity(activityBinding)
        // Runs what attaching posted, such as connecting to the bound service.
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric lists a bind among the starts too; Android doesn't start a service for it.
        shadowOf(app).clearStartedServices()
    }

    /** A working folder with a config, as turnOnProxy's arguments. */
    fun proxyArguments(): Map<String, String> {
        val working = File(workDir, "work").apply { mkdirs() }
        File(working, "config.yaml").writeText("mixed-port: 7890\n")
        return mapOf("workingPath" to working.path, "configName" to "config.yaml", "logName" to "core.log", "port" to "7890")
    }

    fun coreLog(): List<String> = File(workDir, "work/core.log").takeIf { it.exists() }?.readLines().orEmpty()

    /** Dart's call on the channel: the reply, "error: ..." or "notImplemented" ("no reply" when none came). */
    fun call(method: String, arguments: Any? = null): Any? {
        // Stays no reply if the plugin never answers during the call and its delivery.
        var reply: Any? = "no reply"
        messenger.sendToPlatform("proxy_flutter", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error: $errorMessage"
            }

            override fun notImplemented() {
                reply = "notImplemented"
            }
        })
        deliver()
        return reply
    }

    /** Runs posted work and hands each start the app asked for to the service. */
    fun deliver() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Idling first lets work posted by the last start ask for more starts; the loop ends
            // when none is pending.
            val intent = shadowOf(app).nextStartedService ?: return
            check(startId < 20) { "the service keeps asking to be started" }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun await(what: String, condition: () -> Boolean) {
        // Polls every 20 ms for up to ten seconds, delivering between checks so that work posted
        // from other threads runs.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
            deliver()
        }
    }

    // The service holder's state code, numbered as in ProxyStatus.
    fun state() = service.getServiceHolder().state

    /** Ends a core that a test left running. */
    fun close() = service.closeCommander()
}
