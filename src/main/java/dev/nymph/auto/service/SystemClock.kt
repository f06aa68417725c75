package dev.nymph.auto.service

/**
 * Private to this file. It wraps Android's monotonic clock, which counts time since boot.
 */
private object SystemClock {
    fun elapsedRealtimeCompat(): Long = android.os.SystemClock.elapsedRealtime()
}
