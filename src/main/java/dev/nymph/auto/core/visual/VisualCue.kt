package dev.nymph.auto.core.visual

/**
 * One thing visible on screen at a moment in time. [pointsPx] are screen
 * pixels.
 */
data class VisualCue(
    val id: Long,
    val kind: VisualKind,
    val createdAtMs: Long,
    val durationMs: Long,
    val pointsPx: FloatArray,
    val step: Int = 0,
    val totalSteps: Int = 0,
)
