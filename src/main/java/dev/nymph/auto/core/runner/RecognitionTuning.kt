/*
 * Serializable settings for recognition polling: a poll mode that maps to a millisecond interval,
 * two feature toggles, and retry and condition-failure wait times. intervalMs derives the
 * effective interval, sanitized() clamps the stored numbers into fixed ranges, and LEGACY is a
 * preset.
 */
package dev.nymph.auto.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class RecognitionTuning(
    val pollMode: PollMode = PollMode.FRAME_33,
    val customIntervalMs: Long = 33L,
    val motionPrediction: Boolean = true,
    val narrowRoi: Boolean = true,
    val retryWindowMs: Long = 2000L,
    val conditionFailWaitMs: Long = 0L,
) {
    /**
     * Only CUSTOM can fall outside the fixed modes' range, so the clamp matters there: for
     * example, customIntervalMs 5 yields 8 and 5000 yields 2000.
     */
    val intervalMs: Long
        get() = when (pollMode) {
            PollMode.FRAME_16 -> 16L
            PollMode.FRAME_33 -> 33L
            PollMode.FRAME_50 -> 50L
            PollMode.LEGACY_100 -> 100L
            PollMode.LEGACY_300 -> 300L
            PollMode.CUSTOM -> customIntervalMs
        }.coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS)

    /**
     * Returns a clamped copy and leaves pollMode and the booleans unchanged; for example,
     * retryWindowMs -5 becomes 0.
     */
    fun sanitized(): RecognitionTuning = copy(
        customIntervalMs = customIntervalMs.coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS),
        retryWindowMs = retryWindowMs.coerceIn(0L, 60_000L),
        conditionFailWaitMs = conditionFailWaitMs.coerceIn(0L, 10_000L),
    )

    companion object {
        const val MIN_INTERVAL_MS = 8L
        const val MAX_INTERVAL_MS = 2000L
        // Polls every 300 ms with both toggles off; the remaining fields keep their defaults.
        val LEGACY = RecognitionTuning(
            pollMode = PollMode.LEGACY_300,
            motionPrediction = false,
            narrowRoi = false,
        )
    }
}
