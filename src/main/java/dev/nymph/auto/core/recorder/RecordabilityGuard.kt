/*
 * Turns a recording session's event counts into a Verdict and maps each Verdict to user-facing
 * text. The diagnose function tests its conditions in a fixed order, and shouldWarnDuring and
 * warningVerdict both build on it with extra checks on elapsed time and empty counts. Each text
 * function is an exhaustive when over Verdict, so adding a Verdict means updating every one of
 * them. The object holds no state, so callers can call any function in any order.
 */
package dev.nymph.auto.core.recorder

/**
 * 录制能力边界评估（纯 Kotlin，无 Android 依赖）。
 *
 * 背景：录制基于无障碍事件。游戏 / 视频 / 全绘页面的按钮不是 Android View，
 * 被动无障碍录制收不到这类界面上的点击事件，这是能力边界而非脚本错误。
 *
 * 本类根据录制期的事件计数给出结论，并提供录制期间与录制结束时共用的原因说明及替代路径文案。
 */
object RecordabilityGuard {

    /** 录制时长达到该毫秒数且明显录不到交互时，开始给出提示。 */
    const val EARLY_WARN_AFTER_MS: Long = 8_000L

    /** interactionEvents ≤ 该值视为"几乎无交互"。 */
    const val LOW_SIGNAL_MAX_INTERACTIONS = 2

    /** 当 interaction 极少且窗口事件远多于 interaction 时，判为混有自绘区域。 */
    const val LOW_SIGNAL_WINDOW_RATIO = 3

    enum class Verdict {
        /** 录制尚未进入拦截状态，无法判定。 */
        WAITING,
        /** 正常录到交互事件。 */
        RECORDABLE,
        /** 完全无任何事件：无障碍服务未开 / 目标 App 不触发事件。 */
        NO_EVENTS,
        /** 有事件但没有任何交互事件：游戏 / 视频 / 全绘页面。 */
        SELF_DRAWN,
        /** 极少交互事件但混有较多窗口事件：部分自绘区域。 */
        LOW_SIGNAL,
    }

    /** 录制期计数快照。 */
    data class Signal(
        val armed: Boolean = false,
        val interactionEvents: Int = 0,
        val windowEvents: Int = 0,
        val totalEvents: Int = 0,
        val elapsedMs: Long = 0L,
    )

    /**
     * The order matters: an armed signal with zero total events is NO_EVENTS and never reaches
     * SELF_DRAWN, and an unarmed signal is WAITING whatever its counts are.
     */
    fun diagnose(s: Signal): Verdict = when {
        !s.armed -> Verdict.WAITING
        s.totalEvents <= 0 -> Verdict.NO_EVENTS
        s.interactionEvents <= 0 -> Verdict.SELF_DRAWN
        /**
         * Only 1 or 2 interactions can reach this branch. With 2 interactions and 6 window events,
         * 6 ≥ 2×3 gives LOW_SIGNAL, while 5 window events give RECORDABLE.
         */
        s.interactionEvents <= LOW_SIGNAL_MAX_INTERACTIONS &&
            s.windowEvents >= s.interactionEvents * LOW_SIGNAL_WINDOW_RATIO -> Verdict.LOW_SIGNAL
        else -> Verdict.RECORDABLE
    }

    fun shouldWarnDuring(s: Signal): Boolean {
        // Before 8000 ms nothing warns, even with no events at all.
        if (s.elapsedMs < EARLY_WARN_AFTER_MS) return false
        return when {
            // This is checked before diagnose, so an unarmed session with zero events still warns,
            // although diagnose would call it WAITING.
            s.totalEvents <= 0 -> true
            diagnose(s) in setOf(Verdict.SELF_DRAWN, Verdict.LOW_SIGNAL) -> true
            else -> false
        }
    }

    /** 无任何事件时直接判为 NO_EVENTS，否则同 [diagnose]。 */
    fun warningVerdict(s: Signal): Verdict = when {
        // This mirrors shouldWarnDuring, so an unarmed, empty session reports NO_EVENTS instead of
        // WAITING.
        s.totalEvents <= 0 -> Verdict.NO_EVENTS
        else -> diagnose(s)
    }

    fun reason(v: Verdict): String = when (v) {
        Verdict.WAITING -> "录制仍在待命：请切到目标 APP 后再操作，本应用内的点击不会记入脚本。"
        Verdict.NO_EVENTS -> "系统未向无障碍服务派发任何事件，请确认已在系统设置中开启 NymphAuto 无障碍服务。"
        Verdict.SELF_DRAWN ->
            "当前界面疑似自绘界面（游戏 / 视频 / 全绘页面）：按钮不是 Android View，被动无障碍录制收不到点击事件，" +
                "这是能力边界而非脚本错误。"
        Verdict.LOW_SIGNAL -> "只录到极少交互事件、窗口事件却很多，界面可能混有自绘区域，脚本大概率不完整。"
        Verdict.RECORDABLE -> "本次录制正常收到交互事件。"
    }

    /** 对用户的替代路径指导：视频导入找图。 */
    fun alternative(v: Verdict): String = when (v) {
        Verdict.WAITING -> "切到目标 APP 后照常操作即可。"
        Verdict.NO_EVENTS -> "开启无障碍服务后重试；若目标 APP 仍不派发事件，同样可改用「视频导入」生成找图脚本。"
        Verdict.SELF_DRAWN, Verdict.LOW_SIGNAL -> "替代路径：先录一段操作视频 → 主界面点「视频导入」" +
            "勾选触点生成找图脚本 → 把循环设为指定次数或无限循环。找图点击会轮询等待按钮出现（不依赖固定延时），" +
            "因此结算动画时长随机、领取弹窗时有时无也能自动重复执行。"
        // The empty string is dropped by finishGuidance's isNotBlank check.
        Verdict.RECORDABLE -> ""
    }

    /** 录制期间的持续提示（空串=不显示）。 */
    fun duringHint(v: Verdict): String = when (v) {
        Verdict.WAITING, Verdict.RECORDABLE -> ""
        Verdict.NO_EVENTS -> "⚠ 未收到任何无障碍事件\n请检查无障碍服务是否开启"
        Verdict.SELF_DRAWN -> "⚠ 该界面收不到点击（自绘界面）\n请用「视频导入 + 循环」实现"
        Verdict.LOW_SIGNAL -> "⚠ 交互事件过少\n建议改用「视频导入 + 循环」"
    }

    /** 结束时的统一指导文案：原因 + 替代路径 + 诊断计数。 */
    fun finishGuidance(v: Verdict, diagnostics: String): String = buildString {
        append(reason(v))
        // The separating space is added only when an alternative exists, so there is no double
        // space before the diagnostics bracket.
        alternative(v).takeIf { it.isNotBlank() }?.let { append(" ").append(it) }
        append(" [诊断：").append(diagnostics).append("]")
    }

    /** 结束时的简短提示文案。 */
    fun finishToast(v: Verdict): String = when (v) {
        Verdict.WAITING -> "录制期间未切到目标 APP，请切到目标 APP 后再操作"
        Verdict.NO_EVENTS -> "未收到任何无障碍事件，请检查无障碍服务；也可改用「视频导入」"
        Verdict.SELF_DRAWN -> "该界面为自绘界面，无障碍录制收不到点击；请用「视频导入」生成找图脚本并设循环"
        Verdict.LOW_SIGNAL -> "交互事件过少，建议用「视频导入」生成找图脚本并设循环"
        Verdict.RECORDABLE -> "未录到有效动作，已取消"
    }

}
