package dev.nymph.auto.core.ocr

import kotlin.math.abs
import kotlin.math.max

/**
 * Post-processing of OCR model outputs: CTC decoding, box extraction from a
 * probability map and flattening of nested tensor outputs.
 * Everything here is pure: no `ort`, no `android`.
 */
internal object OcrPostprocess {

    /**
     * Dict loader. Returns labels indexed by class id-1 (class 0 is the CTC
     * blank). Empty lines inside the dict are kept; only trailing empty lines
     * are stripped.
     */
    fun loadKeys(raw: String): List<String> =
        raw.split('\n').map { it.trimEnd('\r') }.dropLastWhile { it.isEmpty() }

    /**
     * Greedy CTC decode over one flattened `[1, T, C]` row-major logits tensor:
     * per-timestep argmax, then collapse repeats and drop blanks (class 0).
     * [keys] indexes class-1; empty and " " labels are not emitted.
     */
    fun ctcGreedy(
        logits: FloatArray,
        steps: Int,
        classes: Int,
        keys: List<String>,
    ): String {
        if (steps <= 0 || classes <= 0 || keys.isEmpty()) return ""
        val out = StringBuilder()
        var prev = -1
        for (t in 0 until steps) {
            val off = t * classes
            if (off + classes > logits.size) break
            var best = 0
            for (c in 1 until classes) {
                if (logits[off + c] > logits[off + best]) best = c
            }
            if (best == 0) {
                prev = -1
            } else if (best != prev) {
                val glyph = keys.getOrNull(best - 1).orEmpty()
                if (glyph.isNotEmpty() && glyph != " ") out.append(glyph)
                prev = best
            }
        }
        return out.toString()
    }

    /**
     * Axis-aligned text-box boxing from a DB-style probability map
     * (row-major, [w]×[h] probabilities):
     *
     * 1. row projection — rows with ≥1 pixel ≥ [threshold] form bands; a single
     *    all-zero gap row is bridged.
     * 2. per row band, column projection — runs separated by gaps of more than
     *    6 columns each become a box spanning the whole band height.
     * 3. adjacent same-row boxes merge when they overlap in x or sit within 8 px.
     *
     * Returns boxes on the probability-map grid, OCR order (top-to-bottom,
     * left-to-right), dropping area < [minArea] and bands with height < [minHeight].
     */
    fun boxesFromProbabilityMap(
        prob: FloatArray,
        w: Int,
        h: Int,
        threshold: Float = 0.3f,
        minArea: Int = 24,
        minHeight: Int = 4,
    ): List<Box> {
        if (w <= 0 || h <= 0 || prob.size < w * h) return emptyList()

        val rowHas = IntArray(h)
        for (y in 0 until h) {
            var n = 0
            val off = y * w
            for (x in 0 until w) if (prob[off + x] >= threshold) n++
            rowHas[y] = n
        }
        // Bands of hot rows; a lone hole row (rowHas==0 between hot neighbors)
        // is bridged because the band scan only breaks on 2 consecutive zeros.
        val bands = ArrayList<IntRange>()
        var start = -1
        var zeros = 0
        for (y in 0 until h) {
            if (rowHas[y] > 0) {
                if (start < 0) start = y
                zeros = 0
            } else if (start >= 0 && ++zeros > 1) {
                bands.add(IntRange(start, y - zeros))
                zeros = 0
                start = -1
            }
        }
        if (start >= 0) bands.add(IntRange(start, h - 1))

        val out = ArrayList<Box>()
        for (band in bands) {
            if (band.last - band.first + 1 < minHeight) continue
            val colHas = IntArray(w)
            for (x in 0 until w) {
                var n = 0
                for (y in band.first..band.last) if (prob[y * w + x] >= threshold) n++
                colHas[x] = n
            }
            // Column runs with >maxGap px gaps are separate boxes within the band.
            val maxGap = 6
            var cStart = -1
            var cZeros = 0
            for (x in 0 until w) {
                if (colHas[x] > 0) {
                    if (cStart < 0) cStart = x
                    cZeros = 0
                } else if (cStart >= 0 && ++cZeros > maxGap) {
                    addBox(out, cStart, band.first, x - cZeros, band.last, minArea)
                    cZeros = 0
                    cStart = -1
                }
            }
            if (cStart >= 0) addBox(out, cStart, band.first, w - 1, band.last, minArea)
        }
        return mergeOverlapping(out)
    }

    private fun addBox(out: MutableList<Box>, l: Int, t: Int, r: Int, b: Int, minArea: Int) {
        if (r <= l || b <= t || (r - l) * (b - t) < minArea) return
        out.add(Box(l, t, r, b))
    }

    private fun mergeOverlapping(boxes: List<Box>): List<Box> {
        if (boxes.isEmpty()) return emptyList()
        val sorted = boxes.sortedWith(compareBy({ it.top }, { it.left }))
        val merged = ArrayList<Box>()
        var cur = sorted[0]
        for (i in 1 until sorted.size) {
            val b = sorted[i]
            val sameRow = abs(b.cy - cur.cy) <= max(cur.height, b.height) / 2
            val gapX = b.left - cur.right
            if (sameRow && gapX <= 8) {
                cur = Box(
                    minOf(cur.left, b.left), minOf(cur.top, b.top),
                    maxOf(cur.right, b.right), maxOf(cur.bottom, b.bottom),
                )
            } else {
                merged.add(cur)
                cur = b
            }
        }
        merged.add(cur)
        return merged
    }

    /**
     * Flattens a nested `Array`/`FloatArray` output to row-major floats plus
     * its shape. The shape is probed along the first element of each level,
     * up to 8 dimensions.
     */
    fun flatten(value: Any?): Pair<FloatArray, IntArray> {
        val dims = IntArray(8)
        var rank = 0
        fun probe(o: Any?, d: Int) {
            if (o == null || d >= dims.size) return
            when (o) {
                is FloatArray -> { dims[d] = o.size; rank = maxOf(rank, d + 1) }
                is Array<*> -> {
                    dims[d] = o.size; rank = maxOf(rank, d + 1)
                    if (o.isNotEmpty()) probe(o[0], d + 1)
                }
            }
        }
        probe(value, 0)
        val flat = FloatArray(totalElements(dims, rank))
        var pos = 0
        fun fill(o: Any?) {
            when (o) {
                is FloatArray -> { o.copyInto(flat, pos); pos += o.size }
                is Array<*> -> o.forEach { fill(it) }
            }
        }
        fill(value)
        return flat to dims.copyOf(rank)
    }

    private fun totalElements(dims: IntArray, rank: Int): Int {
        if (rank <= 0) return 0
        var n = 1
        for (i in 0 until rank) n *= dims[i].coerceAtLeast(1)
        return n
    }

    data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val width: Int get() = right - left
        val height: Int get() = bottom - top
        val cx: Int get() = (left + right) / 2
        val cy: Int get() = (top + bottom) / 2
    }
}
