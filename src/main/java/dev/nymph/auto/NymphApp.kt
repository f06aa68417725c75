package dev.nymph.auto

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.log.LogStore
import kotlin.system.exitProcess

class NymphApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The crash handler below writes through LogStore, so LogStore is initialised before the
        // handler is installed.
        LogStore.init(this)
        installCrashHandler()
        val ch = NotificationChannel(
            CHANNEL_STATUS, "运行状态", NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "显示当前脚本执行状态"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    /** 未捕获异常兜底：写入运行日志与崩溃文件，再交给原处理器；没有原处理器时直接结束进程。 */
    private fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                RunLog.e("Crash", "未捕获异常：${e.javaClass.name}: ${e.message}")
                RunLog.e("Crash", e.stackTraceToString())
                LogStore.writeCrash(t.name, e)
            }
            // Logging runs inside runCatching, so a failing log or crash-file write still reaches
            // the previous handler or the process kill.
            previous?.uncaughtException(t, e)
                ?: run { android.os.Process.killProcess(android.os.Process.myPid()); exitProcess(10) }
        }
    }

    companion object {
        const val CHANNEL_STATUS = "status"
    }
}
