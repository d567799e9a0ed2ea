/*
 * Keeps one ServiceHolder per registered VpnControl in a weak map, and gives VpnControl default
 * methods that run a VPN service's lifecycle against that holder. register must come first, since
 * every default method reaches its state through getServiceHolder. onStartCommand accepts a start
 * only from STOPPED, and stopRunner releases what it set up, ending in STOPPED. ServiceHolder
 * keeps the shared state and last message, posts changes to remote listeners, and exposes the
 * binder that clients use.
 */
package app.vpn.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.RemoteCallbackList
import android.util.Log
import app.aidl.ShadowsocksService
import app.aidl.ShadowsocksServiceCallback
import app.proxy.AppDelegate
import app.proxy.R
import app.proxy.getPref
import app.state.AppState
import app.status.ProxyStatus
import app.stats.TrafficStats
import app.util.DebugLog
import app.util.createReceiver
import app.util.startThread
import io.foxit.proxy.bg.VpnService
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.util.Timer
import java.util.WeakHashMap
import kotlin.reflect.KClass

object VpnManager {

    /**
     * Weak keys let an entry vanish once its control is unreachable; register must run before any
     * getServiceHolder call.
     */
    private val instances = WeakHashMap<VpnControl, ServiceHolder>()

    /**
     * Default methods cast this to Context, and stopRunner casts it to Service, so an implementer
     * must be an Android Service for them to work.
     */
    interface VpnControl {


        fun buildCommand(args: ArrayList<String>): ArrayList<String>

        fun createProcess(key: String): Process

        fun getTag(): String

        //开启VPN
        @Throws(PackageManager.NameNotFoundException::class, IOException::class, JSONException::class)
        fun startVpn()

        //重置VPN
        fun reset()

        //这里定义了如果密钥的字符串为空则显示错误提示
        fun validateKey(key: String?): Boolean {
            // Null and empty keys both fail, and a failure already stops the runner and the
            // service with the invalid-key message, so a caller only needs to return.
            return if (key.isNullOrEmpty()) {
                stopRunner(true, (this as Context).getString(R.string.invalid_key))
                false
            } else true
        }

        // Restarts the process for the active profile: from CONNECTED it stops the runner but
        // keeps the service alive, from STOPPED it goes straight on, and any other state is only
        // logged.
        fun useService() {
            val key = AppState.getActiveProfile()
            if (key == null) {
                this.stopRunner(true, (this as Context).getString(R.string.profile_empty))
                return
            }
            if (!validateKey(key)) {
                return
            }
            when (val state = getServiceHolder().state) {
                ProxyStatus.CONNECTED.code -> {
                    stopRunner(false)
                }

                ProxyStatus.STOPPED.code -> {
                }
                else -> {
                    DebugLog.log(getTag(), "Illegal state when invoking use: $state")
                    return
                }
            }
            // Reached only from CONNECTED or STOPPED; starting the command does not change the
            // holder's state.
            startClashProcess()
            return
        }


        // Throws NullPointerException when register was never called for this instance.
        fun getServiceHolder() = instances[this]!!
        // Passes the native binary the working path, config name and log name read from
        // preferences, then a literal "0", in that order, to the holder's CommandClient.
        fun startClashProcess() {
            val holder = getServiceHolder()
            val con: Context = this as Context
            val path = con.filesDir.absolutePath + "/clash"
            val config = getPref("PREF_KEY_WORKING_PATH")
            val configName = getPref("PREF_KEY_CONFIG_NAME")
            val logName = getPref("PREF_KEY_LOG_NAME")
            Log.d("baseService", "打开目录 $path")
            val command = arrayListOf<String>()
            command += File(con.applicationInfo.nativeLibraryDir,"libClash.so").absolutePath
            command += config
            command += configName
            command += logName
            command += "0"
            Log.d("baseService", "打开命令 $command")
            holder.commander.execute(command)
        }

        fun closeCommander() {
            getServiceHolder().commander.close()
        }

        // Only an intent carrying the expected service action gets the holder's binder; any other
        // action, including none, gets null.
        fun onBind(intent: Intent): IBinder? {
            return if (intent.action == "io.flashvpn.android.SERVICE") {
                getServiceHolder().binder
            } else {
                null
            }
        }

        fun onCreate() {
        }

        // A start is accepted only from STOPPED; every path returns START_NOT_STICKY, so the
        // system does not recreate the service after killing it.
        fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            val holder = getServiceHolder()
            if (holder.state != ProxyStatus.STOPPED.code) {
                return Service.START_NOT_STICKY
            }

            val context = this as Context
            val data = AppState.getActiveProfile()
            // With an empty profile a process is still created with an empty key, and stopRunner
            // then stops and clears it while reporting the error.
            if (data.isEmpty()) {
                holder.process = this.createProcess("")
                this.stopRunner(true, context.getString(R.string.profile_empty))
                return Service.START_NOT_STICKY
            }
            // Runs only once a start is accepted, so the start command it sends is ignored.
            this.startServiceCompat()
            TrafficStats.resetTraffic()
            holder.runner = Runner()
            holder.runner!!.start()
            // The flag keeps the receiver from being registered twice; stopRunner unregisters it
            // and clears the flag.
            if (!holder.receiverRegistered) {
                val filter = IntentFilter().apply {
                    addAction("io.flashvpn.android.RELOAD")
                    addAction(Intent.ACTION_SHUTDOWN)
                    addAction("io.flashvpn.android.CLOSE")
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(holder.reloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    context.registerReceiver(holder.reloadReceiver, filter)
                }
                holder.receiverRegistered = true
            }
            holder.process = this.createProcess(data)
            AppDelegate.logEvent(this.getTag(), "start")
            // State becomes CONNECTING before the worker starts, and only a normal return from
            // startVpn moves it to CONNECTED.
            holder.updateState(ProxyStatus.CONNECTING.code)

            startThread("${getTag()}-Connecting") {
                try {
                    this.closeCommander()
                    startVpn()
                    holder.updateState(ProxyStatus.CONNECTED.code)
                } catch (e: UnknownHostException) {
                    this.stopRunner(true, context.getString(R.string.unknown_host))
                } catch (e: VpnService.StartException) {
                    this.stopRunner(true, context.getString(R.string.vpn_start_failed))
                } catch (e: Throwable) {
                    this.stopRunner(true, context.getString(R.string.service_failed) + ": " + e.message)
                    AppDelegate.logThrowable(e)
                }
            }

            return Service.START_NOT_STICKY
        }

        fun startServiceCompat() {
            val context = this as Context
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(Intent(context, javaClass))
            } else {
                context.startService(Intent(context, javaClass))
            }
        }

        // STOPPING is published first, then the commander, receiver, working directory, process
        // and runner are released, and STOPPED is published last with msg; a null msg leaves the
        // previous lastError in place.
        fun stopRunner(stopService: Boolean, msg: String? = null) {
            val holder = getServiceHolder()
            holder.updateState(ProxyStatus.STOPPING.code)
            AppDelegate.logEvent(getTag(), "stop")
            closeCommander()

            val service = this as Service
            if (holder.receiverRegistered) {
                service.unregisterReceiver(holder.reloadReceiver)
                holder.receiverRegistered = false
            }
            holder.workingDir?.delete()
            holder.workingDir = null
            holder.process?.stop()
            holder.process = null
            // Totals are read here, before resetTraffic on the next line clears them.
            holder.recordTraffic(TrafficStats.getTxTotal(), TrafficStats.getRxTotal())
            TrafficStats.resetTraffic()
            holder.runner?.stop()
            holder.runner = null
            holder.updateState(ProxyStatus.STOPPED.code, msg)
            if (stopService) {
                service.stopSelf()
            }
        }
    }


    fun getVpnServiceClass(): KClass<out Any> = VpnService::class


    /**
     * A second register for the same instance replaces its holder with a fresh one in STOPPED,
     * dropping the old binder and callbacks.
     */
    fun register(instance: VpnControl) {
        Log.d(VpnManager::class.java.simpleName, "register ${instance.getTag()}")
        instances[instance] = ServiceHolder(instance)
    }

    abstract class CallbackStub : ShadowsocksService.Stub()


    /**
     * 服务状态持有，每个进程维护着唯一的一份持有，通过遍历InstanceS来获取持有
     */

    class ServiceHolder(private val service: VpnControl) {
        // 1 connecting, 2 connected, 3 stopping, 4 stopped
        @Volatile
        var state = ProxyStatus.STOPPED.code
            private set

        // The last message given with a state; getLastError reports it.
        @Volatile
        var lastError: String? = null

        /**
         * Returns early only for an unchanged state with no message; a message always replaces
         * lastError and is broadcast, so STOPPED to STOPPED with "x" still notifies listeners.
         */
        fun updateState(newState: Int, msg: String? = null) {
            if (state == newState && msg == null) return
            if (msg != null) lastError = msg
            if (callbacks.registeredCallbackCount > 0) {
                // Callbacks run on the main handler; the field is assigned immediately, so
                // getState can report newState before listeners are told.
                AppDelegate.mainHandler.post {
                    // beginBroadcast must be matched by finishBroadcast, so listener exceptions
                    // are caught per item; binder.lastError is read when the task runs and may
                    // hold a newer message than msg.
                    val n = callbacks.beginBroadcast()
                    for (i in 0 until n) try {
                        callbacks.getBroadcastItem(i).onError(newState, binder.lastError, msg)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        AppDelegate.logThrowable(e)
                    }
                    callbacks.finishBroadcast()
                }
            }
            this.state = newState

        }

        val commander = CommandClient()

        var workingDir: File? = null
        var process: Process? = null
        /**
         * Exists while at least one callback binder is registered; registerCallback creates it and
         * unregisterCallback cancels it when the last binder leaves.
         */
        var idleTimer: Timer? = null
        var runner: Runner? = null

        var receiverRegistered = false
        val binderTokens = HashSet<IBinder>()
        val callbacks = RemoteCallbackList<ShadowsocksServiceCallback>()

        /**
         * The reload action resets the service; shutdown and close, the other registered actions,
         * stop the runner and the service.
         */
        val reloadReceiver: BroadcastReceiver = createReceiver { _, intent ->
            if (intent.action == "io.flashvpn.android.RELOAD") service.reset()
            else service.stopRunner(true)
        }

        val binder = object : CallbackStub() {
            @Synchronized
            override fun registerCallback(cb: ShadowsocksServiceCallback) {
                // Only the first registration of a binder has effect: it ensures the timer exists,
                // starts the traffic monitor, and, if already CONNECTED, sends one immediate
                // traffic update.
                if (binderTokens.add(cb.asBinder())) {
                    if (idleTimer == null) {
                        idleTimer = Timer(true)
                    }
                    TrafficStats.startTrafficMonitor()
                    if (getState() != ProxyStatus.CONNECTED.code) return
                    val rx = TrafficStats.getRxTotal()
                    val tx = TrafficStats.getTxTotal()
                    val txR = TrafficStats.getTxSpeed()
                    val rxR = TrafficStats.getRxSpeed()
                    val profileId = AppState.getActiveProfile().hashCode().toLong()
                    cb.onTrafficUpdate(profileId, txR, rxR, tx, rx)
                }
            }

            override fun getLastError(): String = this@ServiceHolder.lastError ?: "Idle"
            override fun getState() = this@ServiceHolder.state
            override fun addListener(cb: ShadowsocksServiceCallback) {
                callbacks.register(cb)
            }

            @Synchronized
            override fun unregisterCallback(cb: ShadowsocksServiceCallback) {
                // Removing an unknown binder changes nothing; both methods synchronize on the
                // stub, so token and timer changes never interleave with registerCallback.
                if (binderTokens.remove(cb.asBinder()) && binderTokens.isEmpty()) {
                    idleTimer!!.cancel()
                    idleTimer = null
                }
            }

            override fun removeListener(cb: ShadowsocksServiceCallback) {
                unregisterCallback(cb)
                callbacks.unregister(cb)
            }
        }

        fun recordTraffic(txTotal: Long, rxTotal: Long) {

        }

    }
}
