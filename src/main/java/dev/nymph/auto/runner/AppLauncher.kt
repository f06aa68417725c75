package dev.nymph.auto.runner

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import dev.nymph.auto.engine.AutoClickService

/**
 * 应用级操作：启动应用、打开链接。
 *
 * - [run]：通过 PackageManager 解析启动 Intent；[restart] 为 true 时
 *   先 `killBackgroundProcesses` 清掉后台进程再启动。包名不存在返回 false（而非抛出）。
 * - [openLink]：URL 补 scheme 后 ACTION_VIEW 调起系统浏览器。
 *
 * AutoClickService 在线才能执行。
 */
object AppLauncher {
    /**
     * 启动 [pkg]。[restart] 为 true 时先杀后台进程再启动。
     * @return 是否成功（pkg 不存在 / Service 不在线 / 启动抛错返回 false）。
     */
    fun run(pkg: String, restart: Boolean): Boolean {
        val svc = AutoClickService.live() ?: return false
        return try {
            val intent = svc.packageManager.getLaunchIntentForPackage(pkg) ?: return false
            // Starting an activity from a Service context rather than an Activity requires a new
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (restart) {
                // 只能结束后台进程；随后 startActivity 重新拉起应用。
                val am = svc.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // This only affects processes in the background; startActivity below then launches
                // the app.
                am.killBackgroundProcesses(pkg)
            }
            svc.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * 用系统浏览器打开 [url]。自动补 scheme（无 ://）。
     * @return 是否成功（Service 不在线 / url 空 / 解析不到 Activity 返回 false）。
     */
    fun openLink(url: String): Boolean {
        val svc = AutoClickService.live() ?: return false
        val u = url.trim()
        if (u.isEmpty()) return false
        val target = if ("://" in u) u else "https://$u"
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // 有无 Activity 能处理？无则直接返回 false，不去 startActivity。
            if (intent.resolveActivity(svc.packageManager) == null) return false
            svc.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
