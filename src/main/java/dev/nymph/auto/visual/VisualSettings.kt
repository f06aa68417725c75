/*
 * Stores the six VisualConfig switches as booleans in the shared "nymphauto" preferences file.
 * load rebuilds a VisualConfig, using a default for each missing key. save writes every field back
 * in one edit, so the two methods must use the same keys.
 */
package dev.nymph.auto.visual

import android.content.Context
import dev.nymph.auto.core.visual.VisualConfig

/**
 * 视觉开关持久化—— SharedPreferences，存到 "nymphauto" 文件。
 * 缺省：总开关 OFF、tap/trail/badge ON、preview 与 restrained OFF。
 */
object VisualSettings {
    /**
     * These key strings identify each setting on disk. Renaming one makes load return its default
     * for settings saved before the rename.
     */
    private const val K_ENABLED = "visual_enabled"
    private const val K_TAP = "visual_tap"
    private const val K_TRAIL = "visual_trail"
    private const val K_BADGE = "visual_badge"
    private const val K_PREVIEW = "visual_preview"
    private const val K_RESTRAINED = "visual_restrained"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("nymphauto", Context.MODE_PRIVATE)

    /** 读当前保存的视觉开关；缺省总 OFF、子 ON、preview 与 restrained OFF。 */
    fun load(ctx: Context): VisualConfig = prefs(ctx).run {
        VisualConfig(
            enabled = getBoolean(K_ENABLED, false),
            tapEnabled = getBoolean(K_TAP, true),
            trailEnabled = getBoolean(K_TRAIL, true),
            stepBadgeEnabled = getBoolean(K_BADGE, true),
            previewEnabled = getBoolean(K_PREVIEW, false),
            restrained = getBoolean(K_RESTRAINED, false),
        )
    }

    /**
     * All six switches are set in one editor and applied together, so a later load cannot see a
     * mix of old and new values.
     */
    fun save(ctx: Context, cfg: VisualConfig) {
        prefs(ctx).edit()
            .putBoolean(K_ENABLED, cfg.enabled)
            .putBoolean(K_TAP, cfg.tapEnabled)
            .putBoolean(K_TRAIL, cfg.trailEnabled)
            .putBoolean(K_BADGE, cfg.stepBadgeEnabled)
            .putBoolean(K_PREVIEW, cfg.previewEnabled)
            .putBoolean(K_RESTRAINED, cfg.restrained)
            .apply()
    }
}
