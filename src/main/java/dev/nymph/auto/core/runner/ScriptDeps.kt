package dev.nymph.auto.core.runner

/**
 * 一份脚本**实际用到**的依赖面。
 *
 * - [packages]：脚本用到的包。
 * - [needsScreenshot] / [refWidth] / [refHeight] / [refRotation]：截图需求与基准分辨率 / 屏幕方向。
 * - [needsAi]：是否需要 AI 找目标。
 */
data class ScriptDeps(
    /** 脚本用到的包。 */
    val packages: List<String> = emptyList(),
    /** 是否需要截图。 */
    val needsScreenshot: Boolean = false,
    /** 基准宽；0 = 未指定。 */
    val refWidth: Int = 0,
    /** 基准高；0 = 未指定。 */
    val refHeight: Int = 0,
    /** 旋转模式；0 = 未指定，1 / 3 为横屏，其余为竖屏。 */
    val refRotation: Int = 0,
    /** 图像步骤数。 */
    val imageStepCount: Int = 0,
    /** 是否用到 AI 找目标。 */
    val needsAi: Boolean = false,
    /** AI 步骤数。 */
    val aiStepCount: Int = 0,
) {
    /** 一行清单摘要，例："无障碍 · 截图 · 720×1520 · 竖屏 · 包名"。 */
    fun oneLine(): String {
        val parts = mutableListOf<String>()
        // The accessibility entry is always listed first, even when no other dependency is needed.
        parts.add("无障碍")
        if (needsScreenshot) parts.add("截图")
        if (needsAi) parts.add("AI找目标")
        // Resolution is shown only when both sides are set; for example, 720 by 0 prints nothing.
        if (refWidth > 0 && refHeight > 0) parts.add("${refWidth}×${refHeight}")
        // Rotation 1 or 3 means landscape and any other nonzero value means portrait, while 0
        // leaves the orientation out.
        if (refRotation != 0) parts.add(if (refRotation == 1 || refRotation == 3) "横屏" else "竖屏")
        packages.forEach { parts.add(it) }
        return parts.joinToString(" · ")
    }
}
