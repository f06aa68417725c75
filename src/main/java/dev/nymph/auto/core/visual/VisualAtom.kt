package dev.nymph.auto.core.visual

/**
 * A drawable dot-language atom. Adding/removing atoms means editing this enum
 * and its mapping in [VisualConfig.specFor].
 */
enum class VisualAtom {
    DOT,
    RING,
    /**
     * TRAIL and ARROW appear only in the SWIPE spec.
     */
    TRAIL,
    ARROW,
    BADGE,
}
