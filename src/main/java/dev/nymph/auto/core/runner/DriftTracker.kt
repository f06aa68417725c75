/*
 * Adds up correction offsets and reports a layout change when one correction or the running total
 * exceeds its budget; reset starts a new total.
 */
package dev.nymph.auto.core.runner

import kotlin.math.sqrt

/**
 * 累计漂移追踪。单次修正超预算**或**累计漂移超预算，判定布局已变。
 */
class DriftTracker(
    private val maxSinglePx: Double = 8.0,
    private val maxCumulativePx: Double = 40.0,
) {
    var cumulative: Double = 0.0
        private set

    fun record(dx: Double, dy: Double): String? {
        val d = sqrt(dx * dx + dy * dy)
        // The distance is added before either check, so an over-budget correction still counts.
        cumulative += d
        if (d > maxSinglePx) {
            return "单次修正 ${"%.1f".format(d)}px 超过预算 ${maxSinglePx}px，判定布局已变"
        }
        if (cumulative > maxCumulativePx) {
            return "累计漂移 ${"%.1f".format(cumulative)}px 超过预算 ${maxCumulativePx}px，判定布局已变"
        }
        return null
    }

    fun reset() {
        cumulative = 0.0
    }
}
