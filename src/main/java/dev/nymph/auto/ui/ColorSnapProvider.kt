package dev.nymph.auto.ui

import android.graphics.Bitmap
import kotlin.math.abs

/**
 * A [SnapProvider] that finds the centroid of the colour-similar neighbourhood around
 * the magnifier cursor.
 *
 * Algorithm:
 *   1. Sample the starting pixel colour.
 *   2. Walk a square of radius [radiusPx] pixels.
 *   3. For each pixel within the square, compute Manhattan distance in RGB space.
 *   4. Collect pixels whose distance ≤ 3 × [tolerance].
 *   5. Return the integer centroid of those pixels.
 *
 * Graceful failure: if the bitmap is null or the starting point is outside it,
 * returns null so the caller keeps the raw cursor position.
 */
class ColorSnapProvider(
    private val bitmap: Bitmap?,
    private val radiusPx: Int    = 24,
    private val tolerance: Int   = 26,   // per channel; summed over RGB
) : SnapProvider {

    override fun snap(xPx: Int, yPx: Int): Pair<Int, Int>? {
        val bmp = bitmap ?: return null
        if (xPx < 0 || yPx < 0 || xPx >= bmp.width || yPx >= bmp.height) return null

        val startPx = bmp.getPixel(xPx, yPx)
        // Extracts the RGB channels from the ARGB int; alpha is ignored.
        val sr = (startPx shr 16) and 0xFF
        val sg = (startPx shr 8)  and 0xFF
        val sb =  startPx         and 0xFF

        var sumX = 0L; var sumY = 0L; var count = 0

        // The window is clamped to the bitmap edges. Near an edge it shrinks, which pulls the
        // centroid inward.
        val xMin = (xPx - radiusPx).coerceAtLeast(0)
        val xMax = (xPx + radiusPx).coerceAtMost(bmp.width  - 1)
        val yMin = (yPx - radiusPx).coerceAtLeast(0)
        val yMax = (yPx + radiusPx).coerceAtMost(bmp.height - 1)

        for (py in yMin..yMax) {
            for (px in xMin..xMax) {
                val c = bmp.getPixel(px, py)
                val r = (c shr 16) and 0xFF
                val g = (c shr 8)  and 0xFF
                val b =  c         and 0xFF
                val dist = abs(r - sr) + abs(g - sg) + abs(b - sb)
                // The threshold applies to the summed RGB distance. With the default tolerance of
                // 26, pixels within 78 are kept.
                if (dist <= tolerance * 3) {
                    sumX += px; sumY += py; count++
                }
            }
        }

        if (count == 0) return null
        // Integer division truncates. Coordinates are non-negative, so this rounds down.
        return (sumX / count).toInt() to (sumY / count).toInt()
    }
}
