/*
 * Maps a fixed set of Chinese key names to AccessibilityService global actions and fires them
 * through the live AutoClickService.
 */
package dev.nymph.auto.runner

import android.accessibilityservice.AccessibilityService
import dev.nymph.auto.engine.AutoClickService

/**
 * 按键名 → Android 全局动作的映射与执行。
 *
 * [perform] 经 [AutoClickService.live] 触发 `global()`；Service 离线
 * 返回 false（不抛异常）。
 */
object KeyMapper {
    /**
     * 按键名执行系统按键。未知键返回 false；Service 离线也返回 false。
     */
    fun perform(name: String): Boolean {
        val svc = AutoClickService.live() ?: return false
        // The service is checked before the name, so an offline service and an unknown key both
        // return the same false; the power key maps to the lock-screen action.
        val action = when (name) {
            "任务键" -> AccessibilityService.GLOBAL_ACTION_RECENTS
            "主页键" -> AccessibilityService.GLOBAL_ACTION_HOME
            "电源键" -> AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN
            "返回键" -> AccessibilityService.GLOBAL_ACTION_BACK
            "通知栏" -> AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
            else -> return false
        }
        return svc.global(action)
    }
}
