/*
 * Pure layout arithmetic for a floating editor panel, kept free of Android types: it converts dp
 * to px, caps the panel height, tells taps from drags, clamps and de-duplicates window moves, and
 * converts between an Action and a text form. A drag's window position is recomputed from the
 * gesture's start point on every move, clamped to the screen with an EDGE_PX margin, and only
 * returned when it moved at least DRAG_COMMIT_PX from the last committed spot. Form numbers are
 * stored as text and parsed back with per-field fallbacks, so a bad entry becomes a default
 * instead of failing.
 */
package dev.nymph.auto.core.editor

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.Region
import java.util.Locale
import kotlin.math.roundToInt

object FloatingEditorLayout {

    enum class State { COLLAPSED, EXPANDED }

    fun toggle(s: State): State =
        if (s == State.COLLAPSED) State.EXPANDED else State.COLLAPSED

    const val COLLAPSED_DP = 40
    const val EXPANDED_W_DP = 168
    /**
     * Used by maxHeightPx; a 2000 px tall screen gives an 800 px cap.
     */
    const val MAX_H_FRACTION = 0.4f

    // 拖拽 commit dedup 阈值（px）；屏幕边距（px）。
    const val DRAG_COMMIT_PX = 1
    const val EDGE_PX = 2

    // 拖拽启动阈值（dp）。
    const val DRAG_START_DP = 4

    /**
     * Rounds through dp(), so density 2.75 gives 4 × 2.75 + 0.5 = 11.5, truncated to 11 px.
     */
    fun dragStartPx(density: Float): Float = dp(DRAG_START_DP, density).toFloat()

    // --- 纯函数（与 Android 无关）---

    /** 最大高度：screenHeight × 0.4 px */
    fun maxHeightPx(screenHpx: Int): Int = (screenHpx * MAX_H_FRACTION).toInt()

    /** 移动距离 |dx| + |dy| 超过阈值 → 算拖拽；否则算点击 */
    fun isDragMove(dx: Float, dy: Float, thresholdPx: Float): Boolean =
        kotlin.math.abs(dx) + kotlin.math.abs(dy) > thresholdPx

    /** 位置钳制在屏幕内（保留 EDGE_PX 边距） */
    fun clampPosition(
        x: Int, y: Int, w: Int, h: Int, sw: Int, sh: Int,
    ): Pair<Int, Int> {
        // The floor at EDGE_PX keeps coerceIn's range non-empty when the panel is wider than the
        // screen: sw = 100, w = 120 gives -22, raised to 2, so x is pinned to 2 instead of
        // coerceIn throwing.
        val maxX = (sw - w - EDGE_PX).coerceAtLeast(EDGE_PX)
        val maxY = (sh - h - EDGE_PX).coerceAtLeast(EDGE_PX)
        return x.coerceIn(EDGE_PX, maxX) to y.coerceIn(EDGE_PX, maxY)
    }

    /** 相对拖拽：位置 + (dx, dy)，再钳制。 */
    fun drag(
        x: Int, y: Int, dx: Int, dy: Int,
        w: Int, h: Int, sw: Int, sh: Int,
    ): Pair<Int, Int> = clampPosition(x + dx, y + dy, w, h, sw, sh)

    /** 绝对拖拽：位置 = 起始窗口位置 + (raw - down)，再钳制。 */
    fun dragAbsolute(
        startWinX: Int, startWinY: Int,
        downRawX: Float, downRawY: Float,
        rawX: Float, rawY: Float,
        w: Int, h: Int, sw: Int, sh: Int,
    ): Pair<Int, Int> =
        clampPosition(
            startWinX + (rawX - downRawX).roundToInt(),
            startWinY + (rawY - downRawY).roundToInt(),
            w, h, sw, sh,
        )

    /** drag commit dedup：任一方向落点差 ≥ DRAG_COMMIT_PX 才 commit。 */
    fun shouldCommit(x: Int, y: Int, committedX: Int, committedY: Int): Boolean =
        kotlin.math.abs(x - committedX) >= DRAG_COMMIT_PX ||
            kotlin.math.abs(y - committedY) >= DRAG_COMMIT_PX

    /** 追加一条后，尾索引 = 旧长度。 */
    fun afterAppend(size: Int): Int = size

    /** 编辑表单（数值字段以文本保存） */
    data class Form(
        val kind: Int = ActionEditGuard.KIND_TAP,
        val x: String = "50",
        val y: String = "50",
        val x2: String = "50",
        val y2: String = "50",
        val holdMs: String = "100",
        val durationMs: String = "400",
        val times: String = "1",
        val waitMs: String = "0",
        val desc: String = "",
        /** 显式 region；无显式 region 时为 null */
        val region: Region? = null,
    )

    /**
     * Whitespace is trimmed before parsing, so " 12 " reads as 12.0, while blank or non-numeric
     * text returns the fallback.
     */
    fun num(s: String, fallback: Double): Double =
        s.trim().toDoubleOrNull() ?: fallback

    fun long(s: String, fallback: Long): Long =
        s.trim().toLongOrNull() ?: fallback

    fun int(s: String, fallback: Int): Int =
        s.trim().toIntOrNull() ?: fallback

    /** 表单初始化（从 Action 读入） */
    fun formOf(a: Action): Form {
        // Numbers come from ActionEditGuard.patchOf, not from the Action directly; the region is
        // copied only when RoiApplier.hasExplicitRegion accepts it, otherwise the form holds null.
        val p = ActionEditGuard.patchOf(a)
        return Form(
            kind = p.kind,
            x = fmt(p.x), y = fmt(p.y),
            x2 = fmt(p.x2), y2 = fmt(p.y2),
            holdMs = p.holdMs.toString(), durationMs = p.durationMs.toString(),
            times = p.times.toString(), waitMs = p.waitMs.toString(),
            desc = p.desc,
            region = if (RoiApplier.hasExplicitRegion(a.region)) a.region else null,
        )
    }

    /** 表单 → Patch（提交前） */
    fun toPatch(f: Form): ActionEditGuard.Patch = ActionEditGuard.Patch(
        x = num(f.x, 50.0), y = num(f.y, 50.0),
        x2 = num(f.x2, 50.0), y2 = num(f.y2, 50.0),
        holdMs = long(f.holdMs, 100L), durationMs = long(f.durationMs, 400L),
        times = int(f.times, 1), waitMs = long(f.waitMs, 0L),
        desc = f.desc,
        kind = f.kind,
    )

    /** 保留 4 位小数（Locale.US） */
    fun fmt(v: Double): String = String.format(Locale.US, "%.4f", v)

    /** dragThresholdsValid：拖拽判定阈值自洽 — dragStartPx > 0 且 dragStartPx < slopPx。 */
    fun dragThresholdsValid(dragStartPx: Float, slopPx: Float): Boolean =
        dragStartPx > 0f && slopPx > dragStartPx

    enum class MeasureMode { UNSPECIFIED, EXACTLY, AT_MOST }

    /** measureHeight：由 (mode, size, maxH) 推 resolvedMode；resolvedSize ≤ maxH。 */
    fun measureHeight(
        mode: MeasureMode,
        size: Int,
        maxH: Int,
    ): Pair<MeasureMode, Int> = when (mode) {
        // An unconstrained parent is turned into AT_MOST maxH, so the panel can never outgrow the
        // cap; EXACTLY 900 with maxH 800 resolves to EXACTLY 800.
        MeasureMode.UNSPECIFIED -> MeasureMode.AT_MOST to maxH
        MeasureMode.EXACTLY -> MeasureMode.EXACTLY to size.coerceAtMost(maxH)
        MeasureMode.AT_MOST -> MeasureMode.AT_MOST to size.coerceAtMost(maxH)
    }

    /**
     * A tap needs no drag already started and a Manhattan movement within slop: dx = 3, dy = -2
     * sums to 5, a tap when slopPx is 8.
     */
    fun isTap(dragging: Boolean, dx: Float, dy: Float, slopPx: Float): Boolean =
        !dragging && !isDragMove(dx, dy, slopPx)

    /** 拖拽 clamp + dedup 合一。
     *  返回 null = 无需 commit；否则为钳制后的 (x, y)。 */
    fun commitDrag(
        startWinX: Int, startWinY: Int,
        downRawX: Float, downRawY: Float,
        rawX: Float, rawY: Float,
        w: Int, h: Int, sw: Int, sh: Int,
        committedX: Int, committedY: Int,
    ): Pair<Int, Int>? {
        // The position is rebuilt from the start window position plus the total raw pointer delta,
        // so rounding never accumulates across moves: start 100, down 50.0, raw 63.6 gives 100 +
        // 14 = 114.
        val (x, y) = dragAbsolute(
            startWinX, startWinY, downRawX, downRawY, rawX, rawY,
            w, h, sw, sh,
        )
        // Because clamping runs first, pushing against a screen edge yields the same clamped point
        // again, and this returns null rather than committing an unchanged position.
        if (!shouldCommit(x, y, committedX, committedY)) return null
        return x to y
    }

    /**
     * Adding 0.5 before truncation rounds half up for non-negative products.
     */
    fun dp(v: Int, density: Float): Int = (v * density + 0.5f).toInt()

    /** 索引移动 delta，钳制在 [0, size - 1]；size ≤ 0 时返回 0。 */
    fun step(index: Int, delta: Int, size: Int): Int {
        // Without this guard, coerceIn(0, -1) would throw on an empty list; step(2, 5, 4) clamps
        // to 3.
        if (size <= 0) return 0
        return (index + delta).coerceIn(0, size - 1)
    }
}
