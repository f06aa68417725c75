/*
 * Builds flat x,y float arrays for drawing paths: evenly spaced points on a straight line, points
 * along a quadratic Bézier curve, and arc-length resampling of an existing polyline. Each function
 * clamps its point count to a small range, so it always returns at least two pairs. line and quad
 * place their first and last points exactly at the given endpoints.
 */
package dev.nymph.auto.core.visual

import kotlin.math.sqrt

object VisualGeometry {

    fun line(
        x1: Float, y1: Float, x2: Float, y2: Float, n: Int = 12,
    ): FloatArray {
        // Example: the default 12 gives t steps of 1/11, from 0 to exactly 1; values below 2
        // become 2, so the division never uses zero.
        val k = n.coerceIn(2, 32)
        val out = FloatArray(k * 2)
        for (i in 0 until k) {
            val t = i.toFloat() / (k - 1).toFloat()
            out[i * 2]     = x1 + (x2 - x1) * t
            out[i * 2 + 1] = y1 + (y2 - y1) * t
        }
        return out
    }

    fun quad(
        x0: Float, y0: Float,
        cx: Float, cy: Float,
        x1: Float, y1: Float,
        n: Int = 16,
    ): FloatArray {
        // Curves need at least 3 samples; t runs from 0 at (x0,y0) to 1 at (x1,y1), and the
        // control point pulls the middle.
        val k = n.coerceIn(3, 32)
        val out = FloatArray(k * 2)
        for (i in 0 until k) {
            val t = i.toFloat() / (k - 1).toFloat()
            val mt = 1f - t
            out[i * 2]     = mt * mt * x0 + 2f * mt * t * cx + t * t * x1
            out[i * 2 + 1] = mt * mt * y0 + 2f * mt * t * cy + t * t * y1
        }
        return out
    }

    fun resample(src: FloatArray, maxPoints: Int = 24): FloatArray {
        val n = src.size / 2
        // With fewer than one full pair, the result is two copies of the first point, or of the
        // origin if src is empty.
        if (n < 2) {
            val x = if (src.size >= 2) src[0] else 0f
            val y = if (src.size >= 2) src[1] else 0f
            return line(x, y, x, y, n = 2)
        }
        val k = maxPoints.coerceIn(2, 32)

        // Cumulative arc length at each input point.
        val cum = FloatArray(n)
        var total = 0f
        for (i in 1 until n) {
            val dx = src[i * 2] - src[(i - 1) * 2]
            val dy = src[i * 2 + 1] - src[(i - 1) * 2 + 1]
            total += sqrt(dx * dx + dy * dy)
            cum[i] = total
        }
        // A path whose points all coincide has no length to spread samples over, so it collapses
        // to two copies of its first point.
        if (total <= 1e-4f) {
            return line(src[0], src[1], src[0], src[1], n = 2)
        }

        val out = FloatArray(k * 2)
        var seg = 1
        for (j in 0 until k) {
            val target = total * j.toFloat() / (k - 1).toFloat()
            // Targets only grow, so seg moves forward and never resets; the whole loop is linear
            // in n + k.
            while (seg < n - 1 && cum[seg] < target) seg++
            val span = cum[seg] - cum[seg - 1]
            // A zero-length segment gives t = 0, so its start point is used.
            val t = if (span > 1e-4f) (target - cum[seg - 1]) / span else 0f
            val ax = src[(seg - 1) * 2]
            val ay = src[(seg - 1) * 2 + 1]
            val bx = src[seg * 2]
            val by = src[seg * 2 + 1]
            out[j * 2]     = ax + (bx - ax) * t
            out[j * 2 + 1] = ay + (by - ay) * t
        }
        return out
    }
}
