package dev.nymph.auto.core.vision

/**
 * Suppresses known regions of an image so template / colour matching can't match inside them.
 *
 * [suppress] overwrites each region with the pixel row just outside it (above, else below),
 * so the region no longer holds the shape that was there, while the rest of the image stays
 * untouched.
 */
object ImageMask {

    /** A rectangle given in percents (0..100) of the image's width and height. */
    data class RectPct(val left: Double, val top: Double, val right: Double, val bottom: Double)

    /**
     * Overwrites each rectangle in [rects] with a donor row from just outside it, in place
     * (mutates [image]'s [ImageFinder.Image.argb]). Returns how many rects were actually
     * masked (skipped: a rect with no donor row either above or below).
     */
    fun suppress(image: ImageFinder.Image, rects: List<RectPct>): Int {
        val w = image.width; val h = image.height
        if (w <= 0 || h <= 0 || rects.isEmpty()) return 0
        val pix = image.argb
        var masked = 0
        for (r in rects) {
            // Percents are truncated to whole pixels and clamped, so left stays within 0..w-1 and
            // top within 0..h-1.
            val left = ((r.left / 100.0) * w).toInt().coerceIn(0, w - 1)
            val top = ((r.top / 100.0) * h).toInt().coerceIn(0, h - 1)
            // A lower bound of left + 1 means every rect covers at least one column. For example,
            // w=200 with left and right both 10% gives columns 20..21. left + 1 never exceeds w,
            // so the range stays valid.
            val right = ((r.right / 100.0) * w).toInt().coerceIn(left + 1, w)
            val bottom = ((r.bottom / 100.0) * h).toInt().coerceIn(top + 1, h)
            // The donor row is always outside [top, bottom), so the copy never reads a row it has
            // already overwritten.
            val donorRow = when {
                top > 0 -> top - 1                 // just above the band
                bottom < h -> bottom               // fall back to just below
                else -> continue                   // no room for a donor — skip this rect
            }
            val donor = donorRow * w
            for (row in top until bottom) {
                val base = row * w
                for (c in left until right) pix[base + c] = pix[donor + c]
            }
            masked++
        }
        return masked
    }
}
