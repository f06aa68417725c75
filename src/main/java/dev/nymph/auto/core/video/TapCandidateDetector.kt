/*
 * Finds likely tap positions in a sequence of same-sized grayscale frames using arithmetic on
 * pixel arrays alone. detect compares each adjacent pair of frames and sums the changed pixels
 * into a square grid. It keeps the grid cells whose energy is a local peak, scores each one by its
 * 3x3 neighborhood's share of the frame's change, then passes everything to dedupe, which caps the
 * list and returns it in time order. pickDefaults works separately on a candidate list and returns
 * indices into whatever list it receives. The object holds no state between calls.
 */
package dev.nymph.auto.core.video

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 離線 tap 候選偵測器（純演算法）。
 *
 * Pipeline：
 *  1) 對相鄰兩幀計算灰階差分，門檻化後累積到網格（差分能量與加權座標）。
 *  2) 拒絕「整體強烈變化／全屏切換」型轉場（變化像素比例過高的幀）。
 *  3) 取能量為局部峰值的格，以 3x3 鄰域求變化質心與分數。
 *  4) 合併重複（時間視窗 + 空間距離）+ 上限。
 *  5) 對外提供 [pickDefaults]：依時間分段，每段挑分數最高者作為預設勾選。
 *
 * 幀資料由呼叫端以 [FrameSample] 餵入，偵測器本身不碰任何 Android 圖像 API。
 */
object TapCandidateDetector {

    data class Options(
        /** 灰階差分門檻（相鄰幀）。愈高愈只抓大變化，愈低愈敏。 */
        val diffThreshold: Int = 26,
        /** 全屏變化比例門檻：超過視為全屏轉場，整幀不產生候選，0..1。 */
        val rejectGlobalChangeRatio: Double = 0.35,
        /** 網格切分數：格邊長為短邊除以此值（至少 4 px）。 */
        val gridCells: Int = 24,
        /** 每格最小差分能量（門檻以上差值的總和）。 */
        val minCellEnergy: Int = 12,
        /** 重複合併：候選時間視窗（毫秒內視為同一次）。 */
        val mergeTimeMs: Long = 250L,
        /** 重複合併：空間距離門檻（短邊的比例）。 */
        val mergeDistPct: Double = 0.06,
        /** 最低分數：鄰域能量佔整幀能量的比例 × (1 − 全屏變化比例)。 */
        val minScore: Double = 0.02,
        /** 最大候選點數。 */
        val maxCandidates: Int = 60,
    )

    /** 一張灰階幀（呼叫端抽幀後餵入）。[gray] 長度須為 width * height。 */
    data class FrameSample(val tMs: Long, val width: Int, val height: Int, val gray: IntArray)

    /**
     * frameIndex and tMs belong to the later frame of the compared pair. radiusPx is the grid cell
     * edge, so it is the same for every candidate from one detect call.
     */
    data class TapCandidate(
        val tMs: Long,
        val frameIndex: Int,
        val x: Int,
        val y: Int,
        val radiusPx: Int,
        val score: Double,
    )

    /**
     * 對相鄰幀差分，回傳按時間排序、已合併與去重的候選清單。
     * [frames] 至少 2 幀，尺寸須一致，否則回傳空清單。
     */
    fun detect(frames: List<FrameSample>, opts: Options = Options()): List<TapCandidate> {
        /**
         * With fewer than two frames there is no pair to compare.
         */
        if (frames.size < 2) return emptyList()
        val w = frames[0].width
        val h = frames[0].height
        if (w <= 0 || h <= 0) return emptyList()
        /**
         * One mismatched frame rejects the whole input. The frame is not skipped.
         */
        if (frames.any { it.width != w || it.height != h || it.gray.size != w * h }) return emptyList()

        /**
         * For 1080x1920 frames, cell is max(4, 1080/24) = 45, the grid is 24x43, and mergeDist is
         * 1080 × 0.06 = 64.8 px.
         */
        val cell = max(4, min(w, h) / max(1, opts.gridCells))
        /**
         * Ceiling division keeps a partial cell at the right and bottom edges.
         */
        val gridW = (w + cell - 1) / cell
        val gridH = (h + cell - 1) / cell
        val cells = gridW * gridH
        val mergeDist = min(w, h) * opts.mergeDistPct

        val raw = ArrayList<TapCandidate>()
        for (k in 1 until frames.size) {
            val prev = frames[k - 1].gray
            val cur = frames[k].gray
            // The accumulators are rebuilt for each frame pair, so energy never carries over
            // between pairs.
            val energy = IntArray(cells)
            // Long sums: a 45 px cell near y 1900 already weighs about 1e9, and a neighborhood sums nine.
            val sumX = LongArray(cells)
            val sumY = LongArray(cells)
            var changed = 0
            var totalEnergy = 0L
            for (y in 0 until h) {
                val rowOff = y * w
                val gy = (y / cell) * gridW
                for (x in 0 until w) {
                    val i = rowOff + x
                    val d = abs(cur[i] - prev[i])
                    if (d >= opts.diffThreshold) {
                        changed++
                        totalEnergy += d
                        val g = gy + x / cell
                        energy[g] += d
                        // These are weighted coordinate sums, so sumX / energy later gives the
                        // change-weighted x centroid.
                        sumX[g] += x * d
                        sumY[g] += d * y
                    }
                }
            }
            if (changed == 0 || totalEnergy <= 0L) continue
            // For 1080x1920 frames (2,073,600 pixels), a ratio of 0.35 skips any pair with more
            // than 725,760 changed pixels.
            val globalRatio = changed.toDouble() / (h.toLong() * w)
            if (globalRatio > opts.rejectGlobalChangeRatio) continue

            for (gy in 0 until gridH) {
                for (gx in 0 until gridW) {
                    val g = gy * gridW + gx
                    val e = energy[g]
                    // Together with the tie rule in isLocalPeak, a run of equal-energy cells
                    // yields one peak instead of several.
                    if (e < opts.minCellEnergy || !isLocalPeak(energy, gridW, gridH, gx, gy, e, g)) continue
                    val (sumE, sx, sy) = neighborhood(energy, sumX, sumY, gridW, gridH, gx, gy)
                    // A neighborhood holding 5,000 of 40,000 total energy with globalRatio 0.1
                    // scores 0.125 × 0.9 = 0.1125, which passes the default 0.02.
                    val score = sumE.toDouble() / totalEnergy * (1.0 - globalRatio)
                    if (score < opts.minScore) continue
                    // 以 3x3 鄰域的能量加權質心當作點位
                    val cx = (sx / sumE.toDouble()).roundToInt().coerceIn(0, w - 1)
                    val cy = (sy / sumE.toDouble()).roundToInt().coerceIn(0, h - 1)
                    raw += TapCandidate(frames[k].tMs, k, cx, cy, cell, score)
                }
            }
        }

        return dedupe(raw, opts.mergeTimeMs, mergeDist, opts.maxCandidates)
    }

    /** 3x3 鄰域的（能量總和（至少 1）, x 加權和, y 加權和）。 */
    private fun neighborhood(
        energy: IntArray,
        sumX: LongArray,
        sumY: LongArray,
        gw: Int,
        gh: Int,
        gx: Int,
        gy: Int,
    ): Triple<Int, Long, Long> {
        var e = 0
        var sx = 0L
        var sy = 0L
        // Cells outside the grid are skipped, so edge and corner cells sum fewer than nine
        // neighbors.
        for (oy in -1..1) for (ox in -1..1) {
            val nx = gx + ox
            val ny = gy + oy
            if (nx >= 0 && ny >= 0 && nx < gw && ny < gh) {
                val ng = ny * gw + nx
                e += energy[ng]
                sx += sumX[ng]
                sy += sumY[ng]
            }
        }
        // The lower bound of 1 keeps the centroid division in detect from dividing by zero.
        return Triple(e.coerceAtLeast(1), sx, sy)
    }

    /** 是否為 8 鄰域中的峰值；能量相同時由索引較小的格勝出。 */
    private fun isLocalPeak(energy: IntArray, gw: Int, gh: Int, gx: Int, gy: Int, e: Int, g: Int): Boolean {
        for (oy in -1..1) for (ox in -1..1) {
            if (ox == 0 && oy == 0) continue
            val nx = gx + ox
            val ny = gy + oy
            if (nx >= 0 && ny >= 0 && nx < gw && ny < gh) {
                val ng = ny * gw + nx
                val n = energy[ng]
                // When two adjacent cells have equal energy, only the one with the smaller
                // row-major index counts as a peak.
                if (n > e || (n == e && ng < g)) return false
            }
        }
        return true
    }

    /**
     * 僅回傳「應預設勾選」的索引（時間分散、避免一堆重複）。
     * 規則：把整個候選時間軸切 [buckets] 段，每段取分數最高者；候選數不超過 [buckets] 就全勾。
     */
    fun pickDefaults(candidates: List<TapCandidate>, buckets: Int = 6): Set<Int> {
        if (candidates.isEmpty() || buckets <= 0) return emptySet()
        // If there are no more candidates than buckets, every index is selected.
        if (candidates.size <= buckets) return candidates.indices.toSet()
        val tMin = candidates.minOf { it.tMs }
        val tMax = candidates.maxOf { it.tMs }
        // The minimum span of 1 avoids dividing by zero when all candidates share one time. In
        // that case they all land in bucket 0 and one index is returned.
        val span = (tMax - tMin).coerceAtLeast(1)
        val best = HashMap<Int, Pair<Int, Double>>() // bucket -> (index, score)
        candidates.forEachIndexed { idx, c ->
            val b = (((c.tMs - tMin).toDouble() / span) * buckets).toInt().coerceIn(0, buckets - 1)
            val prev = best[b]
            // The strict comparison keeps the earlier index when scores are equal.
            if (prev == null || c.score > prev.second) best[b] = idx to c.score
        }
        // Empty buckets add nothing, so fewer than buckets indices may be returned.
        return best.values.map { it.first }.toSet()
    }

    private fun dedupe(
        raw: List<TapCandidate>,
        windowMs: Long,
        distPx: Double,
        max: Int,
    ): List<TapCandidate> {
        val out = ArrayList<TapCandidate>(max)
        // This is a greedy pass with the highest score first, so a weaker candidate near a kept
        // one is dropped.
        val sorted = raw.sortedByDescending { it.score }
        for (c in sorted) {
            var dup = false
            for (k in out) {
                // A candidate is a duplicate only when it is both within the time window and
                // within the distance of a kept candidate.
                if (abs(k.tMs - c.tMs) <= windowMs &&
                    hypot(k.x.toDouble() - c.x, k.y.toDouble() - c.y) <= distPx
                ) {
                    dup = true; break
                }
            }
            if (!dup) out += c
            if (out.size >= max) break
        }
        // The output is re-sorted by time after selection by score.
        return out.sortedBy { it.tMs }
    }
}
