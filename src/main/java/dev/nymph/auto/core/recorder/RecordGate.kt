/*
 * Filters events by package name. Events from selfPackage are counted and dropped, and until the
 * gate is armed, events with an empty package are also dropped. The first non-empty package arms
 * the gate, and after that every package except selfPackage passes.
 */
package dev.nymph.auto.core.recorder

import java.util.concurrent.atomic.AtomicLong

class RecordGate(
    val selfPackage: String = "",
) {
    enum class Decision {
        DROP_SELF,
        DROP_WAITING,
        ARMED,
        ACCEPT,
    }

    @Volatile
    var armed: Boolean = selfPackage.isEmpty()
        private set

    private val droppedSelf = AtomicLong()

    fun droppedSelfCount(): Long = droppedSelf.get()

    fun accept(packageName: String): Decision {
        if (selfPackage.isNotEmpty() && packageName == selfPackage) {
            droppedSelf.incrementAndGet()
            return Decision.DROP_SELF
        }
        if (!armed) {
            if (packageName.isEmpty()) return Decision.DROP_WAITING
            armed = true
            return Decision.ARMED
        }
        return Decision.ACCEPT
    }
}
