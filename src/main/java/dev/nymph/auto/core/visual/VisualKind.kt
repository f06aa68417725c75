/*
 * Lists the gesture kinds that a visual cue can depict.
 */
package dev.nymph.auto.core.visual

enum class VisualKind { TAP, LONG_PRESS, SWIPE, MULTI_TOUCH, PREVIEW }
