/*
 * Holds a node's pixel rectangle and derives its center, width and height from the four edges.
 */
package dev.nymph.auto.core.recorder

import kotlinx.serialization.Serializable

@Serializable
data class RecordBounds(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
) {
    val centerX get() = (left + right) / 2
    val centerY get() = (top + bottom) / 2
    val width get() = right - left
    val height get() = bottom - top
    /**
     * False for empty or inverted rectangles, for example when right is not greater than left.
     */
    val valid get() = width > 0 && height > 0
}
