package dev.nymph.auto.core.vision

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Pure geometry for an on-screen point / region picker: clamping, dragging, tap-vs-drag
 * decisions, region normalization and formatting.
 */
object PickerGeometry {

    /** Clamps a coordinate into the screen range [0..extent-1]. */
    fun clamp(v: Float, extent: Int): Float = v.coerceIn(0f, maxOf(0, extent - 1).toFloat())

    /** Incremental drag: move by the delta, clamped to the screen. */
    fun drag(x: Float, y: Float, dx: Int, dy: Int, w: Int, h: Int): Pair<Float, Float> =
        clamp(x + dx, w) to clamp(y + dy, h)

    /**
     * Absolute placement: follow the raw finger position minus a grab offset fixed at
     * touch-down, so the point under the finger never changes; clamped to the screen.
     */
    fun placeFromGrab(raw: Float, grabOffset: Float, extent: Int): Float =
        clamp(raw - grabOffset, extent)

    /** Whether a displacement counts as a real drag rather than a tap. */
    fun shouldCommit(dx: Float, dy: Float, threshold: Float = 1f): Boolean =
        abs(dx) >= threshold || abs(dy) >= threshold

    /** A percent of [total] converted to a clamped pixel coordinate. */
    fun px(pct: Double, total: Int): Float = clamp((total * pct / 100.0).toFloat(), total)

    /**
     * Locale.US always gives '.' as the decimal separator, so a comma can't collide with
     * regionExpr's separators.
     */
    fun fmt(v: Double, digits: Int): String = String.format(Locale.US, "%.${digits}f", v)
    fun fmt4(v: Double): String = fmt(v, 4)
    fun fmt2(v: Double): String = fmt(v, 2)

    data class Rect(val l: Int, val t: Int, val r: Int, val b: Int)

    /**
     * Two-corner region normalization: the corners may come in either order, and each is
     * rounded and clamped into [0..w-1]x[0..h-1]. A degenerate (zero-width or zero-height)
     * rect is widened by 1px where there is room.
     */
    fun normalizeRegion(x1: Float, y1: Float, x2: Float, y2: Float, w: Int, h: Int): Rect {
        // A floor of 0 keeps coerceIn's range valid, since it throws when max < min, for example
        // when w is 0.
        val mx = maxOf(0, w - 1)
        val my = maxOf(0, h - 1)
        var l = minOf(x1, x2).roundToInt().coerceIn(0, mx)
        var t = minOf(y1, y2).roundToInt().coerceIn(0, my)
        var r = maxOf(x1, x2).roundToInt().coerceIn(0, mx)
        var b = maxOf(y1, y2).roundToInt().coerceIn(0, my)
        // A degenerate rect at the right edge widens leftwards. For example, w=100 with both
        // x=99.6 gives l=98, r=99. With w=1 it stays 0,0.
        if (r <= l) { if (l < mx) r = l + 1 else l = (r - 1).coerceAtLeast(0) }
        if (b <= t) { if (t < my) b = t + 1 else t = (b - 1).coerceAtLeast(0) }
        return Rect(l, t, r, b)
    }

    /** The region as "left,top,right,bottom" percents of the screen, each with 4 decimals. */
    fun regionExpr(rect: Rect, w: Int, h: Int): String =
        listOf(fmt4(pct(rect.l, w)), fmt4(pct(rect.t, h)),
            fmt4(pct(rect.r, w)), fmt4(pct(rect.b, h))).joinToString(",")

    /** Offset between the raw pointer position at touch-down and the target being dragged. */
    fun grabOffset(downRaw: Float, target: Float): Float = downRaw - target

    /**
     * A zero or negative total gives 0.0 instead of dividing by zero.
     */
    fun pct(px: Int, total: Int): Double = if (total > 0) px * 100.0 / total else 0.0
}
