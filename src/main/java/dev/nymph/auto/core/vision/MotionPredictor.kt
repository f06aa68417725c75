package dev.nymph.auto.core.vision

import kotlin.math.hypot
import kotlin.math.min

/**
 * Predicts where a moving target will be at a future time from its recent observed
 * positions.
 */
class MotionPredictor(
    private val maxSamples: Int = 6,
    /** Velocity cap (device px/ms). */
    private val maxSpeedPxPerMs: Double = 3.0,
    /** Never extrapolate past this many ms beyond the last real observation. */
    private val maxExtrapolateMs: Long = 250,
    private val minConfidence: Double = 0.15,
) {
    data class Sample(val x: Double, val y: Double, val tMs: Long)

    data class Prediction(
        val x: Double, val y: Double,
        /** Device px/ms. */
        val vx: Double, val vy: Double,
        /** 0..1 — drops as the fix goes stale or the sample history stays thin. */
        val confidence: Double,
        /** How long since the last real sample. */
        val staleMs: Long,
    )

    private val samples = ArrayDeque<Sample>()

    val sampleCount: Int get() = samples.size

    fun observe(x: Double, y: Double, tMs: Long) {
        // Samples not newer than the last one are dropped.
        if (samples.lastOrNull()?.let { tMs <= it.tMs } == true) return
        samples.addLast(Sample(x, y, tMs))
        while (samples.size > maxSamples) samples.removeFirst()
    }

    fun reset() = samples.clear()

    /**
     * Extrapolated position at [atMs], or null with fewer than two usable samples or when
     * the confidence falls below [minConfidence].
     */
    fun predict(atMs: Long): Prediction? {
        if (samples.size < 2) return null
        val a = samples[samples.size - 2]
        val b = samples[samples.size - 1]
        val dtLast = (b.tMs - a.tMs).toDouble()
        if (dtLast <= 0) return null
        var vx = (b.x - a.x) / dtLast
        var vy = (b.y - a.y) / dtLast
        // Average in the velocity over the last three samples when a third sample exists.
        if (samples.size >= 3) {
            val c = samples[samples.size - 3]
            val dt = (b.tMs - c.tMs).toDouble()
            if (dt > 0) {
                // This blends the last-pair velocity with the velocity across three samples. For
                // example, 1.0 and 1.5 px/ms give 1.25.
                vx = (vx + (b.x - c.x) / dt) / 2.0
                vy = (vy + (b.y - c.y) / dt) / 2.0
            }
        }
        // Clamp the speed to maxSpeedPxPerMs, keeping the direction.
        val speed = hypot(vx, vy)
        if (speed > maxSpeedPxPerMs) {
            val s = maxSpeedPxPerMs / speed
            vx *= s; vy *= s
        }
        // A query time before the last sample gives 0 here, so the prediction never runs
        // backwards.
        val staleMs = (atMs - b.tMs).coerceAtLeast(0)
        // Confidence: 1.0 dropping linearly to 0 at twice maxExtrapolateMs staleness, scaled by sample depth.
        val conf = (1.0 - staleMs / (maxExtrapolateMs * 2.0)) *
            min(1.0, samples.size / 4.0)
        if (conf < minConfidence) return null
        // Extrapolate only within maxExtrapolateMs of the last real observation.
        val extrapolateMs = staleMs.coerceAtMost(maxExtrapolateMs)
        return Prediction(
            x = b.x + vx * extrapolateMs,
            y = b.y + vy * extrapolateMs,
            vx = vx, vy = vy,
            confidence = conf.coerceIn(0.0, 1.0),
            staleMs = staleMs,
        )
    }

    /**
     * A square ROI (percent units) around the predicted position: [baseRadiusPct] plus the
     * travel since the last observation, widened as confidence drops, clamped to 4..45%.
     * Null when there is no prediction.
     */
    fun predictRoi(atMs: Long, screenW: Int, screenH: Int, baseRadiusPct: Double = 12.0): ImageFinder.RegionPct? {
        if (screenW <= 0 || screenH <= 0) return null
        val p = predict(atMs) ?: return null
        val travelPx = hypot(p.vx, p.vy) * p.staleMs.coerceAtMost(maxExtrapolateMs)
        // Travel is measured against screenW. The divisor runs from 0.5 to 1.0, so zero confidence
        // doubles the radius. For example, base 12 at confidence 0.5 gives 16.
        val radiusPct = (baseRadiusPct + (travelPx / screenW) * 100.0 * 1.5) /
            (0.5 + p.confidence * 0.5)
        val r = radiusPct.coerceIn(4.0, 45.0)
        val cx = (p.x * 100.0 / screenW).coerceIn(0.0, 100.0)
        // r counts as percent of width horizontally and percent of height vertically.
        val cy = (p.y * 100.0 / screenH).coerceIn(0.0, 100.0)
        // Near an edge the ROI is cut off rather than shifted, so it can end up smaller than 2r.
        return ImageFinder.RegionPct(
            left = (cx - r).coerceIn(0.0, 100.0),
            top = (cy - r).coerceIn(0.0, 100.0),
            right = (cx + r).coerceIn(0.0, 100.0),
            bottom = (cy + r).coerceIn(0.0, 100.0),
        )
    }
}
