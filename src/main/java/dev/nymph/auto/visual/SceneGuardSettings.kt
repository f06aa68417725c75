/*
 * Stores the scene guard switch under its own key in the shared "nymphauto" preferences file. A
 * key that was never written reads as enabled.
 */
package dev.nymph.auto.visual

import android.content.Context

/**
 * 场景守卫开关持久化—— 比 [VisualSettings] 更小的同构：单开关，默认 ON。
 */
object SceneGuardSettings {
    private const val K_ENABLED = "scene_guard_enabled"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("nymphauto", Context.MODE_PRIVATE)

    /** 守卫开关——默认 ON。 */
    fun load(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ENABLED, true)

    fun save(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(K_ENABLED, enabled).apply()
    }
}
