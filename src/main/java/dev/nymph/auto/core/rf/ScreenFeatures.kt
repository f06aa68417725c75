/*
 * Turns a screenshot into a structure-based feature vector. It converts ARGB pixels to gray, takes
 * Sobel gradients at interior pixels, and adds each gradient's magnitude to an orientation
 * histogram for its cell in a cells×cells grid. The result is then L2-normalized.
 */
package dev.nymph.auto.core.rf

import dev.nymph.auto.core.vision.ImageFinder
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * 视觉 RF 的**屏幕级特征提取器**，取结构而非外观：
 * 把整张截图切成 [cells]×[cells] 网格，每格内按梯度方向（[bins] 个角度区间）做 Sobel 梯度幅值直方图
 * （对亮度缩放 / 色偏弱敏感）。
 *
 * 特征向量长度 = `cells*cells*bins`。
 */
object ScreenFeatures {

    const val DEFAULT_CELLS: Int = 8
    const val DEFAULT_BINS: Int = 8

    /** 把 [image] 转成长度 = `cells*cells*bins` 的 DoubleArray，做 L2 归一化梯度直方图。 */
    fun extract(
        image: ImageFinder.Image,
        cells: Int = DEFAULT_CELLS,
        bins: Int = DEFAULT_BINS,
    ): DoubleArray {
        val out = DoubleArray(cells * cells * bins)
        // An empty image returns an all-zero vector that still has the full length.
        if (image.width <= 0 || image.height <= 0) return out
        val gray = DoubleArray(image.width * image.height)
        for (i in image.argb.indices) {
            val px = image.argb[i]
            val r = (px shr 16) and 0xFF
            val g = (px shr 8) and 0xFF
            val b = px and 0xFF
            // Rec. 601 luma weights scale the gray value into [0,1], and the alpha byte is
            // ignored.
            gray[i] = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
        }
        val w = image.width
        val h = image.height
        // Orientation is unsigned over 0–180°, so with 8 bins each bin spans 22.5°.
        val binSize = (180.0 / bins)
        val cellW = (w.toDouble() / cells.toDouble())
        val cellH = (h.toDouble() / cells.toDouble())
        // The one-pixel border is skipped because the 3×3 kernel needs neighbours on every side,
        // so images narrower or shorter than 3 pixels produce an all-zero vector.
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                val gxv = sobelAt(gray, w, h, x, y, dx = true)
                val gyv = sobelAt(gray, w, h, x, y, dx = false)
                val mag = sqrt(gxv * gxv + gyv * gyv)
                if (mag < 1e-6) continue
                var angle = Math.toDegrees(atan2(gyv, gxv))
                // Opposite directions fold together: −45° becomes 135°.
                if (angle < 0) angle += 180.0
                // atan2 can return exactly 180°, which would index one past the last bin.
                if (angle >= 180.0) angle = 179.999
                val bin = (angle / binSize).toInt().coerceIn(0, bins - 1)
                // With w=1080 and cells=8, cellW=135, so x=300 falls in cell column 2.
                val cx = (x / cellW).toInt().coerceIn(0, cells - 1)
                val cy = (y / cellH).toInt().coerceIn(0, cells - 1)
                out[cy * cells * bins + cx * bins + bin] += mag
            }
        }
        // L2 归一
        var sq = 0.0
        for (v in out) sq += v * v
        // An image with no edges is left all zero, which avoids dividing by zero.
        if (sq > 1e-12) {
            val inv = 1.0 / sqrt(sq)
            for (i in out.indices) out[i] *= inv
        }
        return out
    }

    private fun pixelAt(gray: DoubleArray, w: Int, x: Int, y: Int): Double = gray[y * w + x]

    /**
     * With dx=true this gives the right column minus the left column; otherwise the bottom row
     * minus the top. The middle row or column is weighted twice.
     */
    private fun sobelAt(gray: DoubleArray, w: Int, h: Int, x: Int, y: Int, dx: Boolean): Double {
        return if (dx) {
            -pixelAt(gray, w, x - 1, y - 1) - 2 * pixelAt(gray, w, x - 1, y) - pixelAt(gray, w, x - 1, y + 1) +
                pixelAt(gray, w, x + 1, y - 1) + 2 * pixelAt(gray, w, x + 1, y) + pixelAt(gray, w, x + 1, y + 1)
        } else {
            -pixelAt(gray, w, x - 1, y - 1) - 2 * pixelAt(gray, w, x, y - 1) - pixelAt(gray, w, x + 1, y - 1) +
                pixelAt(gray, w, x - 1, y + 1) + 2 * pixelAt(gray, w, x, y + 1) + pixelAt(gray, w, x + 1, y + 1)
        }
    }
}
