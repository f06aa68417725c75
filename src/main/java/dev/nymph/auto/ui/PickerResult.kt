package dev.nymph.auto.ui

/** A picked point in pixels together with the size of the area it was picked in.
 *  [xPct]/[yPct] give the point as percentages (0-100) of that size. */
data class PickerResult(
    val xPx: Int,
    val yPx: Int,
    val widthPx: Int,
    val heightPx: Int,
) {
    /**
     * A zero size gives 0.0 instead of dividing by zero; 90 of 360 gives 25.0.
     */
    val xPct: Double get() = if (widthPx > 0) xPx * 100.0 / widthPx else 0.0
    val yPct: Double get() = if (heightPx > 0) yPx * 100.0 / heightPx else 0.0
}
