/*
 * Serializable condition kinds; with no SerialName, each serializes under its constant name.
 */
package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ConditionKind {
    APPEAR_IMAGE, APPEAR_TEXT, APPEAR_COLOR, APPEAR_NODE, JS_EXPR,
    RANDOM, INTERVAL, RUN_COUNT, COMBINE, AFTER_TIME,
    APPEAR_AI,
    ABORT,
}
