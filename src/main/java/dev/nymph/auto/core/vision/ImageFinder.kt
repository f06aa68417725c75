/*
 * Finds where a template image appears in a screenshot using zero-mean normalized
 * cross-correlation on grayscale pixels. find and bestScore try a list of template scales from
 * scalesOf in order. For each scale, matchAtScale picks a downscale factor that keeps the
 * estimated work within budget, then hands off to matchCore. matchCore builds integral images of
 * the screen so that each window's mean and variance cost constant time. It then slides the
 * template over the percentage ROI and maps hit centers back to full-resolution screen pixels.
 */
package dev.nymph.auto.core.vision

import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 模板匹配：在 [screen] 截图里搜 [template] 模板（双方均为 int[] ARGB 像素）。灰度归一化
 *（去光照偏移）+ 归一化互相关 NCC；为控性能按模板尺寸自适应降采样，分数仍归一化到 [-1,1]；
 *"相似度 minSimilar" 映射为阈值 threshold = minSimilar/100，合格即返回（第一个过线的候选）。
 * 多缩放：按 [curDensity] 与 [refDpi] 的比例 k 适配模板，依次尝试 {k, 0.9k, 1.0, 0.75k, 1.1k, 1.25k}（去重），先过阈值者胜。
 */
object ImageFinder {

    /** 截图/模板的轻量 ARGB 像素容器。 */
    data class Image(val width: Int, val height: Int, val argb: IntArray) {
        /**
         * Overridden because IntArray's own equals compares references, so the generated
         * data-class equality would never match two images with equal pixels.
         */
        override fun equals(other: Any?) = other is Image && width == other.width && height == other.height &&
                argb.contentEquals(other.argb)
        override fun hashCode() = 31 * (31 * width + height) + argb.contentHashCode()
        override fun toString() = "Image(width=$width, height=$height, argb=${argb.contentToString()})"
    }

    /**
     * Percent bounds of the search area; the defaults cover the whole screen.
     */
    data class RegionPct(val left: Double = 0.0, val top: Double = 0.0, val right: Double = 100.0, val bottom: Double = 100.0)
    data class Hit(val cx: Int, val cy: Int, val score: Double)

    /**
     * 在 ROI（百分比区域）内搜模板；合格（分数≥minSimilar/100）即返回第一个过线的命中，否则 null。
     * 坐标转换回屏幕 top-left 原点的像素坐标。
     */
    fun find(
        screen: Image, template: Image,
        leftPct: Double, topPct: Double, rightPct: Double, bottomPct: Double,
        minSimilar: Int,
        refDpi: Double,
        curDensity: Double,
    ): Hit? {
        /**
         * The first scale that yields a hit wins; later scales are not tried.
         */
        for (scale in scalesOf(refDpi, curDensity)) {
            val match = matchAtScale(screen, template, leftPct, topPct, rightPct, bottomPct, minSimilar, scale, wantBest = false)
            // A null result means the scale was unusable (template too small, too large, or over
            // budget), so the loop moves on.
            if (match?.first != null) return match.first
        }
        return null
    }

    /**
     * 多缩放全扫的最佳 NCC 分数。
     */
    fun bestScore(screen: Image, template: Image,
                  leftPct: Double, topPct: Double, rightPct: Double, bottomPct: Double,
                  refDpi: Double, curDensity: Double): Double {
        // Starting at 0.0 means negative correlations, and scales that produce nothing, both
        // report 0.0.
        var best = 0.0
        for (scale in scalesOf(refDpi, curDensity)) {
            val r = matchAtScale(screen, template, leftPct, topPct, rightPct, bottomPct,
                minSimilar = 100, scale = scale, wantBest = true)
            if (r != null && r.second > best) best = r.second
        }
        return best
    }

    /** "图像是否存在" 根本就是 "某地合格找到"。 */
    fun exists(screen: Image, template: Image, region: RegionPct, minSimilar: Int): Boolean =
        find(screen, template, region.left, region.top, region.right, region.bottom,
            minSimilar, 0.0, 1.0) != null

    /** 按密度比例 k 生成的多缩放序列（保序去重）。 */
    private fun scalesOf(refDpr: Double, curDpr: Double): List<Double> {
        // Example: refDpr 2.0 and curDpr 3.0 give k = 1.5, so the scales are 1.5, 1.35, 1.0,
        // 1.125, 1.65, 1.875.
        val k = if (refDpr > 0.01) curDpr / refDpr else 1.0   // 缺失参考就别调改（保守 1.0）
        // The linked set drops duplicates but keeps insertion order. With k = 1.0, the literal 1.0
        // collapses into k, leaving five scales.
        return linkedSetOf(k, 0.9 * k, 1.0, 0.75 * k, 1.1 * k, 1.25 * k).toList()
    }

    /**
     * 在某缩放画面模板上跑一次搜索；返回（命中，分数）。wantBest=全扫最佳；否则第一过线后返回。
     * 模板过小/过大，或已达最大降采样仍超出运算预算时返回 null。
     */
    private fun matchAtScale(screen: Image, template: Image,
                             leftPct: Double, topPct: Double, rightPct: Double, bottomPct: Double,
                             minSimilar: Int, scale: Double, wantBest: Boolean): Pair<Hit?, Double>? {
        val sw0 = screen.width; val sh0 = screen.height
        val area = sw0.toLong() * sh0
        val minDim = minOf(template.width, template.height)
        // Larger templates can tolerate coarser downscaling before they lose detail, so the cap
        // grows with the template's shorter side.
        val maxDownscale = when {
            minDim >= 256 -> 16
            minDim >= 128 -> 8
            minDim >= 64 -> 4
            else -> 2
        }
        val approxBudget = if (maxDownscale <= 2) 400_000_000L else 100_000_000L
        // Example: a 1080×2400 screen has an area of 2,592,000, so it starts at 4. With a 100×100
        // template the cap is 4 and the budget 100M. At scale 1 that gives 270×600 against 25×25,
        // i.e. 245 × 575 offsets × 625 ≈ 88M operations, which runs.
        val baseDownscale = when {
            area > 2_000_000L -> 4
            area > 400_000L -> 2
            else -> 1
        }.coerceAtMost(maxDownscale)

        var downscale = baseDownscale
        while (true) {
            val sw = sw0 / downscale; val sh = sh0 / downscale
            val tw = (template.width * scale / downscale).roundToInt()
            val th = (template.height * scale / downscale).roundToInt()
            // A template shrunk below 4 pixels, or larger than the screen, cannot be matched at
            // this scale.
            if (tw < 4 || th < 4 || tw > sw || th > sh) return null
            val offsets = (sw - tw).toLong() * (sh - th)
            val approxOps = tw.toLong() * th * offsets.coerceAtLeast(1L)
            if (approxOps <= approxBudget) {
                return matchCore(screen, template, sw, sh, tw, th, leftPct, topPct, rightPct, bottomPct,
                    minSimilar, wantBest)
            }
            if (downscale >= maxDownscale) return null
            // Doubling is capped at maxDownscale, so the loop ends at the cap or exits early on
            // the size check above.
            downscale = (downscale * 2).coerceAtMost(maxDownscale)
        }
    }

    /** 按搜索 ROI 计算的单次（缩放）NCC 滑动，结果返回原始图像尺寸坐标。 */
    private fun matchCore(screen: Image, template: Image,
                          sw: Int, sh: Int, tw: Int, th: Int,
                          leftPct: Double, topPct: Double, rightPct: Double, bottomPct: Double,
                          minSimilar: Int, wantBest: Boolean): Pair<Hit?, Double> {
        val sg = grayOf(scaleImage(screen, sw, sh))
        val tg = grayOf(scaleImage(template, tw, th))

        // 模板均值与零均 NCC 的分母
        val n = (tw * th).toDouble()
        // Centering the template makes its values sum to zero; the cross loop relies on this.
        var sum = 0.0; for (v in tg) sum += v
        val tMean = sum / n
        val tCent = DoubleArray(tg.size) { tg[it] - tMean }
        var tEnergy = 0.0; for (v in tCent) tEnergy += v * v
        val tNorm = sqrt(tEnergy)
        val zero = Pair<Hit?, Double>(null, 0.0)
        // A uniform template has no variance, so NCC is undefined; it returns score 0 with no hit.
        if (tNorm < 1e-9) return zero // 抹平模板无匹配

        // 屏幕灰度积分图：sum 与 sum-of-squares
        val iStride = sw + 1
        // Integral tables with an extra zero row and column. Entry (y+1, x+1) holds the sum over
        // rows 0..y and columns 0..x.
        val sumGray = DoubleArray(iStride * (sh + 1))
        val sumSq = DoubleArray(iStride * (sh + 1))
        for (y in 0 until sh) {
            var rowS = 0.0; var rowQ = 0.0
            val vRow = y * sw; val vRow2 = (y + 1) * iStride; val vRow1 = y * iStride
            for (x in 0 until sw) {
                val v = sg[vRow + x]
                rowS += v; rowQ += v * v
                sumGray[vRow2 + x + 1] = sumGray[vRow1 + x + 1] + rowS
                sumSq[vRow2 + x + 1] = sumSq[vRow1 + x + 1] + rowQ
            }
        }

        // Returns the sum over a w×h window at (x, y) from four corner lookups, by
        // inclusion–exclusion.
        fun area(sum: DoubleArray, x: Int, y: Int, w: Int, h: Int): Double {
            val a = sum[y * iStride + x]
            val b = sum[y * iStride + x + w]
            val c = sum[(y + h) * iStride + x]
            val d = sum[(y + h) * iStride + x + w]
            return d - c - b + a
        }

        val okSim = minSimilar.coerceIn(1, 100)
        val threshold = okSim / 100.0
        var bestScore = 0.0
        // Percentages map to downscaled pixels. Left and top are truncated and right and bottom
        // are rounded up, so the ROI is never empty.
        val left = (leftPct / 100.0 * sw).toInt().coerceIn(0, sw - 1)
        val top = (topPct / 100.0 * sh).toInt().coerceIn(0, sh - 1)
        val right = kotlin.math.ceil(rightPct / 100.0 * sw).toInt().coerceIn(left + 1, sw)
        val bottom = kotlin.math.ceil(bottomPct / 100.0 * sh).toInt().coerceIn(top + 1, sh)
        val offsX = (right - tw)
        val offsY = (bottom - th)
        // The template does not fit inside the ROI, so there is nothing to scan.
        if (offsX < left || offsY < top) return zero
        for (vy in top..offsY) {
            for (vx in left..offsX) {
                val sS = area(sumGray, vx, vy, tw, th)
                val sQ = area(sumSq, vx, vy, tw, th)
                // Equals n times the window's variance, which matches tEnergy's scale so the two
                // norms are comparable.
                val windowVar = sQ - sS * sS / n
                // Flat screen windows would divide by zero, so they are skipped.
                if (windowVar <= 1e-6) continue
                val wNorm = sqrt(windowVar)
                var cross = 0.0
                for (ty in 0 until th) {
                    val yOff = (vy + ty) * sw
                    val tOff = ty * tw
                    for (tx in 0 until tw) {
                        // Raw screen values are used instead of centered ones; since tCent sums to
                        // zero, the window-mean term cancels out.
                        cross += sg[yOff + vx + tx] * tCent[tOff + tx]
                    }
                }
                val score = cross / (wNorm * tNorm)
                if (score > bestScore) bestScore = score
                // The same test as score ≥ threshold, written with multiplication instead of the
                // divided score.
                if (!wantBest && cross >= wNorm * threshold * tNorm) {
                    // The window center is scaled back by the screen-to-downscaled ratio, giving
                    // full-resolution pixel coordinates.
                    val hx = (vx + tw / 2) * screen.width / sw
                    val hy = (vy + th / 2) * screen.height / sh
                    return Hit(hx, hy, score) to score
                }
            }
        }
        return Pair<Hit?, Double>(null, bestScore)
    }

    /** 最近邻缩放到 w×h。 */
    private fun scaleImage(src: Image, w: Int, h: Int): Image {
        // When the size is unchanged, the same instance is returned and nothing is copied.
        if (src.width == w && src.height == h) return src
        val out = IntArray(w * h)
        for (y in 0 until h) {
            // Integer division picks the nearest-lower source row; for example, a height of 2400
            // mapped to 600 samples every fourth row.
            val sy = src.height * y / h
            for (x in 0 until w) {
                val sx = src.width * x / w
                out[y * w + x] = src.argb[sy * src.width + sx]
            }
        }
        return Image(w, h, out)
    }

    /**
     * Unlike the filter helper, this keeps fractional gray values as doubles.
     */
    private fun grayOf(bmp: Image): DoubleArray {
        val a = bmp.argb
        return DoubleArray(a.size) { i ->
            val c = a[i]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            0.299 * r + 0.587 * g + 0.114 * b
        }
    }
}
