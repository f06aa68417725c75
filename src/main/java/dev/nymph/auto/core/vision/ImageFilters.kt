/*
 * Runs a chain of per-pixel filters over an ARGB image before image matching. apply copies the
 * pixel array and passes it through applyOne once per filter, in list order, so each filter sees
 * the previous one's output. applyOne dispatches on the filter kind and writes into a fresh array
 * each step. Every kind keeps each pixel's alpha byte and rewrites only RGB. sobel and the two
 * small helpers serve applyOne only.
 */
package dev.nymph.auto.core.vision

import dev.nymph.auto.core.model.FilterKind
import dev.nymph.auto.core.model.ImageFilter
import kotlin.math.sqrt

/**
 * 图像识别执行前的预处理。
 * 输入输出均为 ARGB 像素数组（ImageFinder.Image.argb）。按列表顺序逐步应用。
 */
object ImageFilters {

    /** 对 [image] 依次应用 [filters]，返回新 Image（不修改入参）。 */
    fun apply(image: ImageFinder.Image, filters: List<ImageFilter>): ImageFinder.Image {
        // An empty list returns the same Image instance rather than a copy.
        if (filters.isEmpty()) return image
        val w = image.width
        val h = image.height
        // Copying here means the caller's pixel array is never written, even though each step also
        // allocates its own output.
        var src = image.argb.copyOf()
        for (f in filters) {
            src = applyOne(src, w, h, f)
        }
        return ImageFinder.Image(w, h, src)
    }

    /**
     * Returns a new array of the same size; w and h are read only by the contour branch, which
     * needs neighbours.
     */
    private fun applyOne(src: IntArray, w: Int, h: Int, f: ImageFilter): IntArray {
        val out = IntArray(src.size)
        when (f.kind) {
            FilterKind.RGB -> for (i in src.indices) {
                val c = src[i]
                // The mask keeps the top byte, so alpha passes through unchanged, as in every
                // branch below.
                val a = c and 0xffffff.inv()
                val r = clamp255(((c shr 16) and 0xff) + f.r)
                val g = clamp255(((c shr 8) and 0xff) + f.g)
                val b = clamp255((c and 0xff) + f.b)
                out[i] = a or (r shl 16) or (g shl 8) or b
            }
            FilterKind.BRIGHTNESS -> for (i in src.indices) {
                val c = src[i]
                val a = c and 0xffffff.inv()
                val r = clamp255(((c shr 16) and 0xff) + f.brightness)
                val g = clamp255(((c shr 8) and 0xff) + f.brightness)
                val b = clamp255((c and 0xff) + f.brightness)
                out[i] = a or (r shl 16) or (g shl 8) or b
            }
            // Example: contrast 50 gives alpha 1.5, so a channel of 200 becomes (72 × 1.5 + 128) =
            // 236, and 20 becomes -34, which is clamped to 0.
            FilterKind.CONTRAST -> {
                // contrast in [-100,100]：相对 128 中点的拉伸系数 alpha = (contrast+100)/100
                val alpha = (f.contrast.coerceIn(-100, 100) + 100) / 100.0
                for (i in src.indices) {
                    val c = src[i]
                    val a = c and 0xffffff.inv()
                    val r = clamp255(((((c shr 16) and 0xff) - 128) * alpha + 128).toInt())
                    val g = clamp255(((((c shr 8) and 0xff) - 128) * alpha + 128).toInt())
                    val b = clamp255((((c and 0xff) - 128) * alpha + 128).toInt())
                    out[i] = a or (r shl 16) or (g shl 8) or b
                }
            }
            FilterKind.GRAY -> for (i in src.indices) {
                val c = src[i]
                val a = c and 0xffffff.inv()
                val gray = grayOf(c)
                out[i] = a or (gray shl 16) or (gray shl 8) or gray
            }
            FilterKind.BLACK_WHITE -> {
                // Example: with threshold 128, a pure red pixel has gray 76 and turns black, while
                // white (gray 255) stays white.
                val th = f.threshold.coerceIn(0, 255)
                for (i in src.indices) {
                    val c = src[i]
                    val a = c and 0xffffff.inv()
                    val v = if (grayOf(c) >= th) 255 else 0
                    out[i] = a or (v shl 16) or (v shl 8) or v
                }
            }
            FilterKind.INVERT -> for (i in src.indices) {
                val c = src[i]
                val a = c and 0xffffff.inv()
                val r = 255 - ((c shr 16) and 0xff)
                val g = 255 - ((c shr 8) and 0xff)
                val b = 255 - (c and 0xff)
                out[i] = a or (r shl 16) or (g shl 8) or b
            }
            // Only exact RGB equality counts; the source pixel's alpha is ignored in the test and
            // kept in the result, and the alpha bits of toColor are dropped.
            FilterKind.COLOR_REPLACE -> {
                val fa = f.fromColor.toInt()
                val ta = f.toColor.toInt()
                val fr = (fa shr 16) and 0xff; val fg = (fa shr 8) and 0xff; val fb = fa and 0xff
                val tr = (ta shr 16) and 0xff; val tg = (ta shr 8) and 0xff; val tb = ta and 0xff
                for (i in src.indices) {
                    val c = src[i]
                    val r = (c shr 16) and 0xff; val g = (c shr 8) and 0xff; val b = c and 0xff
                    out[i] = if (r == fr && g == fg && b == fb) {
                        (c and 0xffffff.inv()) or (tr shl 16) or (tg shl 8) or tb
                    } else c
                }
            }
            // Returns directly because sobel fills and returns the same out array.
            FilterKind.CONTOUR -> return sobel(src, out, w, h)
        }
        return out
    }

    /** Sobel 梯度幅值（轮廓），alpha 保留；边缘像素 RGB 置 0。 */
    private fun sobel(src: IntArray, out: IntArray, w: Int, h: Int): IntArray {
        // Without a full 3×3 neighbourhood the kernel cannot run, so the pixels are copied
        // unchanged.
        if (w < 3 || h < 3) {
            src.copyInto(out)
            return out
        }
        // Gray is computed once per pixel, because each interior pixel is read by up to nine
        // kernel windows.
        val gray = DoubleArray(src.size) { grayOf(src[it]).toDouble() }
        for (y in 0 until h) {
            for (x in 0 until w) {
                val idx = y * w + x
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    out[idx] = src[idx] and 0xffffff.inv()
                    continue
                }
                val tl = gray[idx - w - 1]; val tc = gray[idx - w]; val tr = gray[idx - w + 1]
                val ml = gray[idx - 1]; val mr = gray[idx + 1]
                val bl = gray[idx + w - 1]; val bc = gray[idx + w]; val br = gray[idx + w + 1]
                // These are the standard 3×3 Sobel kernels. For a hard vertical edge from 0 to
                // 255, gx = 4 × 255 = 1020, which the clamp below caps at 255.
                val gx = (tr + 2 * mr + br) - (tl + 2 * ml + bl)
                val gy = (bl + 2 * bc + br) - (tl + 2 * tc + tr)
                val mag = sqrt(gx * gx + gy * gy).toInt().coerceIn(0, 255)
                out[idx] = (src[idx] and 0xffffff.inv()) or (mag shl 16) or (mag shl 8) or mag
            }
        }
        return out
    }

    private fun clamp255(v: Int): Int = v.coerceIn(0, 255)

    private fun grayOf(argb: Int): Int {
        val r = (argb shr 16) and 0xff
        val g = (argb shr 8) and 0xff
        val b = argb and 0xff
        // Weighted luma truncated to an int; pure red gives 76.245, so 76.
        return (0.299 * r + 0.587 * g + 0.114 * b).toInt()
    }
}
