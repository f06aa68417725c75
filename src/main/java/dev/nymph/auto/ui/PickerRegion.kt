package dev.nymph.auto.ui

import dev.nymph.auto.core.vision.PickerGeometry

/**
 * A confirmed 取位 region: corners in picker PIXELS plus the screen size ([widthPx] × [heightPx]), so the
 * host can render both the absolute-px and the relative-% form.
 */
data class PickerRegion(
    val leftPx: Int, val topPx: Int, val rightPx: Int, val bottomPx: Int,
    val widthPx: Int, val heightPx: Int,
    /** The region expression string. Blank falls back to the numeric percentages. */
    val expr: String = "",
) {
    /**
     * Percentages are relative to the screen size. For example, leftPx 270 with widthPx 1080 gives
     * 25.0.
     */
    val leftPct: Double get() = pct(leftPx, widthPx)
    val topPct: Double get() = pct(topPx, heightPx)
    val rightPct: Double get() = pct(rightPx, widthPx)
    val bottomPct: Double get() = pct(bottomPx, heightPx)

    /**
     * A zero or negative total yields 0.0 instead of dividing by it.
     */
    private fun pct(v: Int, total: Int): Double = if (total > 0) v * 100.0 / total else 0.0

    /** Region spec: the raw expression if set, else a numeric left,top,right,bottom in %. */
    fun toSpec(): String =
        expr.ifBlank {
            // Order is left,top,right,bottom, each formatted by PickerGeometry.fmt4 and joined
            // with commas.
            listOf(
                PickerGeometry.fmt4(leftPct), PickerGeometry.fmt4(topPct),
                PickerGeometry.fmt4(rightPct), PickerGeometry.fmt4(bottomPct),
            ).joinToString(",")
        }
}
