package dev.nymph.auto.ui

/** Maps a picked pixel point to a snapped point. */
fun interface SnapProvider {
    /**
     * Nullable, so callers must handle a point with no snapped result.
     */
    fun snap(xPx: Int, yPx: Int): Pair<Int, Int>?
}
