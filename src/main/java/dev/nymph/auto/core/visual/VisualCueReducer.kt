/*
 * Keeps a bounded, oldest-first list of visual cues, each stored with a cleaned copy of its x,y
 * points, and turns it into per-frame snapshots. add cleans the points and evicts the oldest
 * entries once maxCues is reached. frame first removes expired cues, then reports each remaining
 * cue's progress, spec and points, plus one box around all points. The config is read only by add
 * and by the initial capacity, so swapping it changes later additions but not stored entries.
 */
package dev.nymph.auto.core.visual

/**
 * Pure, headless, and renderer-agnostic reducer
 * without Android, Canvas, or Background Thread related code
 */
class VisualCueReducer(
    config: VisualConfig = VisualConfig(),
) {
    private var config = config

    private val active = ArrayList<Entry>(config.maxCues.coerceAtLeast(1))

    fun updateConfig(next: VisualConfig) { config = next }

    fun config(): VisualConfig = config

    fun clear() { active.clear() }

    fun size(): Int = active.size

    fun add(cue: VisualCue) {
        val points = sanitize(cue.kind, cue.pointsPx, config)
        // An empty or one-value result means no usable pair, for example when every pair was
        // non-finite, so the cue is dropped without notice.
        if (points.size < 2) return
        val limit = config.maxCues.coerceAtLeast(1)
        // A maxCues of 0 or less acts as 1; with a limit of 3 and 3 entries, the oldest is removed
        // before appending, so the size stays at 3.
        while (active.size >= limit) active.removeAt(0)
        active.add(Entry(cue, points))
    }

    fun frame(nowMs: Long): VisualFrame {
        if (active.isEmpty()) return VisualFrame(emptyList(), null)

        val iter = active.iterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            // A cue with zero or negative duration counts as done on its first frame, so it never
            // appears in the output.
            if (isDone(entry.cue, nowMs)) iter.remove()
        }
        if (active.isEmpty()) return VisualFrame(emptyList(), null)

        val out = ArrayList<ActiveVisual>(active.size)
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY

        for (entry in active) {
            val progress = progressOf(entry.cue, nowMs)
            out.add(
                ActiveVisual(
                    cue = entry.cue,
                    progress = progress,
                    spec = VisualConfig.specFor(entry.cue.kind),
                    points = entry.points,
                )
            )
            // Points are read as x,y pairs; sanitize always returns an even length, so no value is
            // skipped.
            var i = 0
            while (i + 1 < entry.points.size) {
                val x = entry.points[i]
                val y = entry.points[i + 1]
                if (x < minX) minX = x
                if (y < minY) minY = y
                if (x > maxX) maxX = x
                if (y > maxY) maxY = y
                i += 2
            }
        }
        val bounds = if (
            minX.isFinite() && minY.isFinite() &&
            maxX.isFinite() && maxY.isFinite()
        ) floatArrayOf(minX, minY, maxX, maxY) else null
        return VisualFrame(out, bounds)
    }

    /**
     * Done means at least durationMs has elapsed since createdAtMs; a clock earlier than
     * createdAtMs keeps the cue active.
     */
    private fun isDone(cue: VisualCue, now: Long): Boolean =
        cue.durationMs <= 0L || (now - cue.createdAtMs) >= cue.durationMs

    private fun progressOf(cue: VisualCue, now: Long): Float {
        if (cue.durationMs <= 0L) return 1f
        // Example: created at 1000, duration 400, now 1100 gives 0.25; a clock before creation
        // clamps to 0.
        return ((now - cue.createdAtMs).toFloat() / cue.durationMs.toFloat())
            .coerceIn(0f, 1f)
    }

    private fun sanitize(
        kind: VisualKind,
        src: FloatArray,
        cfg: VisualConfig,
    ): FloatArray {
        // Keeps at most a per-kind number of x,y pairs and drops non-finite pairs.
        val maxPoints = when (kind) {
            VisualKind.MULTI_TOUCH -> cfg.maxFingers.coerceAtLeast(1)
            VisualKind.SWIPE -> cfg.maxTrailPoints.coerceAtLeast(2)
            else -> Int.MAX_VALUE / 2
        }
        // Example: 7 floats give 3 pairs; a SWIPE with maxTrailPoints 1 still allows 2. The
        // fallback is half of Int.MAX_VALUE so that limit * 2 stays in range.
        val limit = minOf(src.size / 2, maxPoints)
        val out = ArrayList<Float>(limit * 2)

        var i = 0
        var taken = 0
        // Only kept pairs count toward the limit, so a non-finite pair does not use up the quota.
        while (i + 1 < src.size && taken < limit) {
            val x = src[i]
            val y = src[i + 1]
            if (x.isFinite() && y.isFinite()) {
                out.add(x); out.add(y)
                taken++
            }
            i += 2
        }
        return out.toFloatArray()
    }

    private data class Entry(val cue: VisualCue, val points: FloatArray)

    data class ActiveVisual(
        val cue: VisualCue,
        val progress: Float,
        val spec: VisualSpec,
        val points: FloatArray,
    )

    data class VisualFrame(
        val elements: List<ActiveVisual>,
        /* x1,y1,x2,y2 */
        val boundsPx: FloatArray?,
    ) { val isEmpty: Boolean get() = elements.isEmpty() }
}
