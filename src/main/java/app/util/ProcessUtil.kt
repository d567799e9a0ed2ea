/*
 * Finds the name of the current process and tells whether it is the app's main process.
 * getProcessName tries three sources in turn: the API 28 Application call, then the
 * ActivityManager's running processes matched by pid, then reflection on ActivityThread. It stores
 * each result in processName. isMainProcess is the only public entry point.
 */
package app.util

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.util.Log

object ProcessUtil {

    private var processName: String? = null


    private fun getProcessName(context: Context): String? {
        // An empty or null cache counts as unset, so a failed lookup is retried on the next call.
        if (!TextUtils.isEmpty(processName)) {
            return processName
        }


        processName = getProcessNameFromApplication()
        if (!TextUtils.isEmpty(processName)) {
            return processName
        }


        processName = findProcessNameByPid(context)
        if (!TextUtils.isEmpty(processName)) {
            return processName
        }


        processName = reflectProcessName()
        return processName
    }

    private fun findProcessNameByPid(context: Context?): String? {
        context ?: return null


        val currentPid = Process.myPid()


        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.runningAppProcesses.forEach {
            if (it.pid == currentPid) {
                return it.processName
            }
        }

        return null
    }

    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    private fun reflectProcessName(): String? {
        var processName: String? = null
        try {
            val clazz = Class.forName("android.app.ActivityThread", false,
                    Application::class.java.classLoader)
            @SuppressLint("DiscouragedPrivateApi") val m = clazz.getDeclaredMethod("currentProcessName")
            m.isAccessible = true
            // currentProcessName is static, so it is invoked with a null receiver; any failure is
            // printed and yields null.
            val result = m.invoke(null)
            if (result is String) {
                processName = result
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return processName
    }

    private fun getProcessNameFromApplication(): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else null

    }

    fun isMainProcess(context: Context): Boolean {
        val processName = getProcessName(context)
        Log.e("ProcessUtil", "进程 isMainProcess processName=$processName")
        Log.e("ProcessUtil", "packageName${context.packageName}")
        // The main process is named after the package, so a process such as "pkg:remote" gives
        // false, as does a null name.
        return context.packageName == processName
    }
}
