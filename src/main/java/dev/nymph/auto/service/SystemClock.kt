package dev.nymph.auto.service

/**
 * Wraps Android's monotonic clock, which counts time since boot.
 */
internal object SystemClock {
    fun elapsedRealtime(): Long = android.os.SystemClock.elapsedRealtime()
}
