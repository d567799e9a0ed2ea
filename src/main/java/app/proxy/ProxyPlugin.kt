/*
 * Bridges the Dart "proxy_flutter" method channel to the VPN service. On engine attach it connects
 * the `ShadowsocksConnection` with this object as callback and registers itself as the channel
 * handler. "turnOnProxy" saves the launch settings, then either starts the service directly or
 * shows the system VPN consent screen with request code 1, whose result the activity listener
 * turns into a service start. Status and error callbacks from the service arrive on a binder
 * thread, are posted to the main handler, update `AppDelegate.state` and are pushed back to Dart
 * as "proxySync". Channel, bindings and context live in the companion, so they are shared by every
 * plugin instance.
 */
package app.proxy

import android.app.Activity
import android.content.Context
import android.net.VpnService
import android.util.Log
import app.aidl.ShadowsocksServiceCallback
import app.service.ServiceManager
import app.status.ProxyStatus
import app.status.proxyStatusOf
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class ProxyPlugin : FlutterPlugin, ActivityAware, ShadowsocksConnection.Callback, MethodCallHandler {
    private val serviceManager by lazy { ServiceManager() }
    /**
     * Lazy, so the connection object is first created in `onAttachedToEngine`.
     */
    private val connection by lazy { ShadowsocksConnection(this) }

    /**
     * Request code 1 matches the `startActivityForResult` call in "turnOnProxy"; returning false
     * leaves the result unconsumed for other listeners.
     */
    private val activityResultListener by lazy {
        PluginRegistry.ActivityResultListener { requestCode, resultCode, _ ->
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) AppDelegate.startProxyService()
            false
        }
    }

    /**
     * Handed to the connection as the binder callback for service status and traffic updates.
     */
    override val statusListener: ShadowsocksServiceCallback.Stub by lazy { ProxyStatusCallback() }

    private inner class ProxyStatusCallback : ShadowsocksServiceCallback.Stub() {
        private fun logTraffic(
            profileId: Long,
            txRate: Long,
            rxRate: Long,
            txTotal: Long,
            rxTotal: Long){
            Log.d(TAG,"profileId:$profileId")
            Log.d(TAG,"txRate:$txRate")
            Log.d(TAG,"rxRate:$rxRate")
            Log.d(TAG,"txTotal:$txTotal")
            Log.d(TAG,"rxTotal:$rxTotal")
        }

        /**
         * Called on a binder thread; the values are only logged, after being posted to the main
         * thread.
         */
        override fun onTrafficUpdate(
            profileId: Long,
            txRate: Long,
            rxRate: Long,
            txTotal: Long,
            rxTotal: Long
        ) {
            AppDelegate.mainHandler.post {
                logTraffic(profileId,txRate,rxRate,txTotal,rxTotal)
            }
        }

        override fun onSpeedUpdate(txRate: Long) {

        }

        /**
         * Forwards the error's state code to Dart through `notifyStateChanged` on the main thread.
         */
        override fun onError(state: Int, lastError: String, msg: String?) {
            AppDelegate.mainHandler.post {
                postStateChange(this@ProxyPlugin,state,msg)
            }
        }

        private fun postStateChange(proxy: ProxyPlugin, state: Int, msg: String?){
            proxy.notifyStateChanged(state, msg, true)
        }
    }

    companion object {
        private const val TAG = "ProxyPlugin"

        /**
         * Null before attach and after engine detach, so outgoing calls use `?.` and are dropped
         * while detached.
         */
        private var channel: MethodChannel? = null
        /**
         * Lateinit: "turnOnProxy" before `onAttachedToActivity` throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var activityBinding: ActivityPluginBinding
        private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
        private lateinit var applicationContext: Context
    }

    /**
     * Stores the raw code, then maps it through `proxyStatusOf` and sends that status's code, so
     * Dart receives the code of the resolved `ProxyStatus` rather than the raw value.
     */
    fun notifyStateChanged(state: Int, msg: String?, checkPermission: Boolean){
        AppDelegate.state = state
        val proxyStatus = proxyStatusOf(AppDelegate.state)
        Log.d(TAG,"changeState ${proxyStatus.name}")
        channel?.invokeMethod("proxySync",proxyStatus.code)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(activityResultListener)
    }

    /**
     * Detaching removes the result listener and reattaching adds it again, so a configuration
     * change does not leave it registered twice.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activityBinding.removeActivityResultListener(activityResultListener)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding = binding
        applicationContext = binding.applicationContext
        //第一次注册服务链接回调
        connection.connect(binding.applicationContext)
        val channelLocal = MethodChannel(binding.binaryMessenger, "proxy_flutter")
        channelLocal.setMethodCallHandler(this)
        channel = channelLocal
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops further Dart calls from reaching this instance.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {

        when (call.method) {
            "turnOnProxy" -> {
                // Unchecked cast; all four lookups use `!!` before any `putPref`, so a missing key
                // throws and nothing is saved.
                val arguments = call.arguments as Map<String, String>
                val workingPath = arguments["workingPath"]!!
                val configName = arguments["configName"]!!
                val logName = arguments["logName"]!!
                val port = arguments["port"]!!

                putPref("PREF_KEY_PROXY_PORT", port)
                putPref("PREF_KEY_WORKING_PATH", workingPath)
                putPref("PREF_KEY_CONFIG_NAME", configName)
                putPref("PREF_KEY_LOG_NAME", logName)


                // `prepare` returns null when consent is already granted; otherwise the returned
                // intent opens the consent dialog and the service starts only from the result
                // listener.
                val consentIntent = VpnService.prepare(activityBinding.activity.applicationContext)
                if (consentIntent != null) {
                    activityBinding.activity.startActivityForResult(consentIntent, 1)
                } else {

                    AppDelegate.startProxyService()
                }

                // Replies right away, before the service is running; the resulting state reaches
                // Dart later through "proxySync".
                result.success(null)
            }

            "turnOffProxy" -> {

                Log.d(TAG,"flutter call turnOffProxy")
                // Stopping is requested by broadcast only; the state change comes back through the
                // service callbacks.
                AppDelegate.sendCloseBroadcast()

                result.success(0)
            }
            "getProxyMode" -> {
                // Returns 2 when no mode has been stored yet.
                val mode = AppDelegate.mmkv.decodeInt("KEY_PROXY_MODE",2)
                Log.d(TAG,"flutter call getProxyMode $mode")
                result.success(mode)
            }
            "proxyMode" -> {
                val mode = call.arguments as Int
                Log.d(TAG,"flutter call setProxyMode $mode")
                AppDelegate.mmkv.encode("KEY_PROXY_MODE",mode)
                result.success(null)
            }
            "switchServer" -> {
                // The argument is stored as-is under KEY_SERVER, with no parsing of address or
                // port.
                val serverIPAndPort = call.arguments as String
                Log.d(TAG,"节点切换${serverIPAndPort}")
                AppDelegate.mmkv.encode("KEY_SERVER",serverIPAndPort)

                // The update broadcast is sent only when connected. Otherwise the new server is
                // only stored.
                if (AppDelegate.state == ProxyStatus.CONNECTED.code){
                    AppDelegate.sendUpdateBroadcast()
                }


                result.success(null)
            }

            "getClashRunDir" -> {
                // Same directory that `AppDelegate.initProxy` fills with `Country.mmdb`.
                result.success("${applicationContext.filesDir}/clash")
            }
            "proxyStatus" -> {
                Log.d(TAG,"flutter call proxyStatus")
                // Passing the stored code through `proxyStatusOf` returns the code of the resolved
                // status, the same conversion `notifyStateChanged` applies.
                val status = proxyStatusOf(AppDelegate.state).code
                result.success(status)
            }
            else -> {
                Log.d(TAG,"flutter call call.method noImplemented ${call.method}")
                // Tells Dart the method is unknown, which raises a MissingPluginException on the
                // Dart side.
                result.notImplemented()
            }
        }
    }

}
