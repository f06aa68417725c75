package dev.nymph.auto.core.visual

/**
 * The defaults describe a cue with no rings, no stagger, no badge and one colour for all fingers.
 */
data class VisualSpec(
    val atoms: List<VisualAtom>,
    val ringCount: Int = 0,
    val ringStaggerMs: Long = 0L,
    val showBadge: Boolean = false,
    val perFingerColor: Boolean = false,
)
