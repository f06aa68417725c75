package dev.nymph.auto.core.editor

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.CoordUnit

/**
 * 点击 / 长按 / 多击 / 滑动的「简单编辑」契约。
 *
 * 本守卫把四类动作统一抽象为「共享参数集合」，提供三类行为：
 *   1) 是否支持简单编辑（[supportsSimpleEdit]）
 *   2) 应用补丁得到替换动作（[apply]）
 *   3) 把原 Action 反解为补丁以便预填（[patchOf]）
 *
 * 替换动作由原动作 copy 得到，补丁未涉及的字段（含 id）保留原值。
 */
object ActionEditGuard {

    /**
     * These values travel in Patch.kind. typeOf maps any other Int to null, and apply then returns
     * the original unchanged.
     */
    const val KIND_TAP = 0
    const val KIND_LONG_PRESS = 1
    const val KIND_MULTI_TAP = 2
    const val KIND_SWIPE = 3
    /** 非点击/长按/多击/滑动 */
    const val KIND_UNSUPPORTED = -1

    /**
     * This set must list the same four types that kindOf and typeOf map.
     */
    val SIMPLE_TYPES: Set<ActionType> = setOf(
        ActionType.TAP, ActionType.LONG_PRESS, ActionType.MULTI_TAP, ActionType.SWIPE
    )

    /** 动作类型是否属于可简单编辑的类型集合。 */
    fun supportsSimpleEdit(a: Action): Boolean = a.type in SIMPLE_TYPES

    /** a 的类型 → 内部 KIND_*（不支持时 KIND_UNSUPPORTED）。 */
    fun kindOf(a: Action): Int = when (a.type) {
        ActionType.TAP        -> KIND_TAP
        ActionType.LONG_PRESS -> KIND_LONG_PRESS
        ActionType.MULTI_TAP  -> KIND_MULTI_TAP
        ActionType.SWIPE      -> KIND_SWIPE
        else                  -> KIND_UNSUPPORTED
    }

    fun typeOf(kind: Int): ActionType? = when (kind) {
        KIND_TAP        -> ActionType.TAP
        KIND_LONG_PRESS -> ActionType.LONG_PRESS
        KIND_MULTI_TAP  -> ActionType.MULTI_TAP
        KIND_SWIPE      -> ActionType.SWIPE
        else            -> null
    }

    /**
     * 应用补丁得到替换动作。
     *
     * 生成物由 original.copy 得到，只改写该类型用到的字段，其余字段保留原动作的值；
     * 坐标单位统一改为 [CoordUnit.PCT]。
     *
     * 若 patch.kind 无效，或原动作类型不在 SIMPLE_TYPES 中，返回原动作不做修改。
     */
    fun apply(original: Action, patch: Patch): Action {
        // Both guards return the same original instance, so callers can detect a no-op by
        // identity.
        val newType = typeOf(patch.kind) ?: return original
        if (!supportsSimpleEdit(original)) return original

        // 夹紧补丁值到合法范围
        val newX = patch.x.coerceIn(0.0, 100.0)
        val newY = patch.y.coerceIn(0.0, 100.0)
        // holdMs is kept within 0..600000 ms. durationMs has a floor of 20 ms, so a swipe never
        // gets a zero or negative duration.
        val newHold = patch.holdMs.coerceIn(0L, 600_000L)
        val newDuration = patch.durationMs.coerceIn(20L, 600_000L)
        // A times value of 0 or less becomes 1. MULTI_TAP then raises it to at least 2.
        val newTimes = patch.times.coerceAtLeast(1)
        val newWait = patch.waitMs.coerceAtLeast(0L)

        return when (newType) {
            // TAP and LONG_PRESS write the same fields and differ only in type. x2, y2, durationMs
            // and gapMs keep the original's values.
            ActionType.TAP -> original.copy(
                type = ActionType.TAP,
                desc = patch.desc,
                unit = CoordUnit.PCT,
                x = newX,
                y = newY,
                holdMs = newHold,
                times = newTimes,
                waitMs = newWait
            )
            ActionType.LONG_PRESS -> original.copy(
                type = ActionType.LONG_PRESS,
                desc = patch.desc,
                unit = CoordUnit.PCT,
                x = newX,
                y = newY,
                holdMs = newHold,
                times = newTimes,
                waitMs = newWait
            )
            // gapMs is always reset to 80 here. holdMs is capped at 60, so a patch holdMs of
            // 100 becomes 60.
            ActionType.MULTI_TAP -> original.copy(
                type = ActionType.MULTI_TAP,
                desc = patch.desc,
                unit = CoordUnit.PCT,
                x = newX,
                y = newY,
                holdMs = newHold.coerceAtMost(60L),
                gapMs = 80L,
                times = newTimes.coerceAtLeast(2),
                waitMs = newWait
            )
            // SWIPE leaves holdMs and gapMs at the original's values. x2 and y2 are clamped
            // like x and y.
            ActionType.SWIPE -> original.copy(
                type = ActionType.SWIPE,
                desc = patch.desc,
                unit = CoordUnit.PCT,
                x = newX,
                y = newY,
                x2 = patch.x2.coerceIn(0.0, 100.0),
                y2 = patch.y2.coerceIn(0.0, 100.0),
                durationMs = newDuration,
                times = newTimes,
                waitMs = newWait
            )
            // typeOf 只返回上述四种类型，这里仅为穷尽
            else -> original
        }
    }

    /** 反解原动作为补丁，供简单编辑对话框预填初值。 */
    fun patchOf(a: Action): Patch {
        // Unsupported types prefill as TAP. apply still returns such actions unchanged, because
        // supportsSimpleEdit rejects them.
        val k = kindOf(a).let { if (it == KIND_UNSUPPORTED) KIND_TAP else it }
        // A holdMs or durationMs of 0 or less prefills the Patch defaults of 100 and 400 ms. times
        // is shown as at least 1.
        return Patch(
            kind = k,
            x = a.x,
            y = a.y,
            x2 = a.x2,
            y2 = a.y2,
            holdMs = if (a.holdMs > 0) a.holdMs else 100L,
            durationMs = if (a.durationMs > 0) a.durationMs else 400L,
            times = maxOf(1, a.times),
            waitMs = a.waitMs,
            desc = a.desc
        )
    }

    /**
     * 简单编辑补丁。字段全集涵盖四类动作，apply 仅取相关字段（desc 均使用）。
     *   • TAP       — x, y, holdMs, times, waitMs
     *   • LONG_PRESS— x, y, holdMs, times, waitMs
     *   • MULTI_TAP — x, y, holdMs（最多 60ms）, times（至少 2）, waitMs
     *   • SWIPE     — x, y, x2, y2, durationMs, times, waitMs
     */
    data class Patch(
        val kind: Int = KIND_TAP,
        val x: Double,
        val y: Double,
        val x2: Double = 0.0,
        val y2: Double = 0.0,
        val holdMs: Long = 100L,
        val durationMs: Long = 400L,
        val times: Int = 1,
        val waitMs: Long = 0L,
        val desc: String = ""
    )
}
