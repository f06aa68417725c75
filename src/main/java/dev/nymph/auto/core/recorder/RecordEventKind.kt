/*
 * Serializable set of user action types a recorded event can carry.
 */
package dev.nymph.auto.core.recorder

import kotlinx.serialization.Serializable

@Serializable
enum class RecordEventKind {
    CLICK,
    LONG_CLICK,
    SCROLL,
    TEXT_INPUT,
    WINDOW_CHANGED,
    KEY,
    FOCUS,
}
