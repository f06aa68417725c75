/*
 * Serializable point holding x, y and tMs, each defaulting to zero.
 */
package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PathPoint(val x: Double = 0.0, val y: Double = 0.0, val tMs: Long = 0L)
