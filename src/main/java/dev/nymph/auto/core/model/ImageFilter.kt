/*
 * Serializable settings for one image filter: its kind plus channel, tone, threshold and
 * color-range values.
 */
package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ImageFilter(
    val kind: FilterKind = FilterKind.GRAY,
    val r: Int = 0,
    val g: Int = 0,
    val b: Int = 0,
    val brightness: Int = 0,
    val contrast: Int = 0,
    val threshold: Int = 127,
    val fromColor: Long = 0,
    val toColor: Long = 0
)
