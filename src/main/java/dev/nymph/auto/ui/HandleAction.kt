/*
 * Names ten handle actions; this enum attaches no behaviour.
 */
package dev.nymph.auto.ui

enum class HandleAction {
    CONFIRM,
    CANCEL,
    MODE,
    MAGNIFIER,
    SNAP,
    RULER,
    UP,
    DOWN,
    LEFT,
    RIGHT,
}
