/*
 * Holds app-wide state for the proxy: the application context, the multi-process MMKV store, the
 * current proxy status code and a main-thread handler. `init` must run before any other member is
 * used, because `applicationContext`, `mainActivityClass` and `mmkv` are lateinit and throw if
 * read first. The service start and broadcast helpers all go through the stored application
 * context, and `ProxyPlugin` reads and writes `state` to keep Dart in sync.
 */
package app.proxy

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.dns.LocalDns
import app.dns.TrustServerDns
import app.network.DnsManager
import app.status.ProxyStatus
import app.util.DeviceProtectedContext
import app.util.ProcessUtil
import app.vpn.service.VpnManager
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.io.File

object AppDelegate:CoroutineScope by MainScope(){

    /**
     * Holds a `ProxyStatus` code, starting at STOPPED; `ProxyPlugin.notifyStateChanged` writes it
     * and the server switch reads it to decide whether to broadcast a reload.
     */
    var state:Int =ProxyStatus.STOPPED.code
    lateinit var applicationContext: Context
    lateinit var mainActivityClass: Class<*>
    lateinit var mmkv: MMKV



    /**
     * Lazy, so it is built on first access, which must come after `init`; on API 24 and up it
     * wraps the application context in `DeviceProtectedContext`.
     */
    val appContext by lazy {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            applicationContext
        } else {
            DeviceProtectedContext(applicationContext)
        }
    }

    /**
     * Used to move binder-thread status callbacks onto the main thread.
     */
    val mainHandler by lazy { Handler(Looper.getMainLooper()) }



    fun init(context: Context,mainActivityClass: Class<*>) {
        Log.d("AppDelegate", "AppDelegate onCreate")
        // Set first because `initProxy` and every helper below read `applicationContext`.
        this.applicationContext=context.applicationContext

        this.mainActivityClass = mainActivityClass

        //初始化native存储库
        MMKV.initialize(applicationContext)
        //多进程存储
        mmkv = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null)!!

        //设置DNS
        DnsManager.instance.setLocalDns(LocalDns)
        // `MMKV.initialize` above must precede `defaultMMKV`, and `!!` turns a null store into an
        // immediate crash.
        DnsManager.instance.setTrustDns(TrustServerDns)

        DnsManager.instance.setEnabled(true)

        initProxy(context)


    }


    /**
     * Runs only in the main process and copies `Country.mmdb` from assets into `filesDir/clash` on
     * the IO dispatcher, overwriting any existing file on each start. Any failure is logged and
     * swallowed, so startup continues without the file. `ProxyPlugin` reports this same directory
     * for `getClashRunDir`.
     */
    private fun initProxy(context: Context) {
        if (ProcessUtil.isMainProcess(context)) {
            launch(Dispatchers.IO) {
                try {
                    File(applicationContext.filesDir,"clash").also {
                        it.mkdirs()
                    }.let { clashRunDir ->
                        File(clashRunDir, "Country.mmdb").writeBytes(applicationContext.assets.open("Country.mmdb").use { it.readBytes() })
                    }

                } catch (e: Throwable) {
                    Log.e(javaClass.simpleName, "Clash ~ Country.mmb init error please check \"assets/Country.mmdb\"", e)
                }
            }
        }
    }

     /**
      * Request code 0 with the same intent yields the same PendingIntent each call; FLAG_IMMUTABLE
      * is only passed on API 23 and up.
      */
     fun createPendingIntent(context: Context): PendingIntent {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.getActivity(context,0, Intent(context,mainActivityClass).setFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),PendingIntent.FLAG_IMMUTABLE)
        else
            PendingIntent.getActivity(context,0, Intent(context,mainActivityClass).setFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),0)
    }


    fun startProxyService(){

        val intent = Intent(applicationContext, VpnManager.getVpnServiceClass().java)
        // From API 26 a service started this way must call startForeground soon after, or the
        // system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(intent)
        } else {
            applicationContext.startService(intent)
        }
    }


    fun sendCloseBroadcast(){
        // Implicit broadcast identified only by its action string; whatever receiver handles it is
        // registered elsewhere.
        applicationContext.sendBroadcast(Intent("io.flashvpn.android.CLOSE"))
    }

    fun sendUpdateBroadcast(){
        applicationContext.sendBroadcast(Intent("io.flashvpn.android.RELOAD"))
    }

    fun reportCrash(thread:Thread,t:Throwable){
        //这里可以做第三库，用来收集奔溃日志
    }

    fun logThrowable(t: Throwable){
        // Attributes the throwable to the calling thread before handing it to `reportCrash`.
        val currentThread = Thread.currentThread()
        reportCrash(currentThread,t)
    }


    fun logEvent(category: String, action: String){
        //这里可以做第三库，用来收集功能点日志
    }




}
