package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

/** One finger's path within a gesture. */
@Serializable data class Finger(
    val points: List<PathPoint> = emptyList(),
    /** Per-finger start offset for simultaneous MULTI_FINGER playback: this
     *  finger begins this many ms after the action begins
     *  (0 = fire with the rest). */
    val startDelayMs: Long = 0,
)
