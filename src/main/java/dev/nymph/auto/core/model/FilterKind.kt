/*
 * Serializable filter kinds, encoded by their constant names since none sets SerialName.
 */
package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class FilterKind {
    RGB, BRIGHTNESS, CONTRAST, GRAY, BLACK_WHITE, INVERT, COLOR_REPLACE, CONTOUR,
}
