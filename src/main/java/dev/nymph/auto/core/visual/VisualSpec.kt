package dev.nymph.auto.core.visual

/**
 * The defaults describe a cue with no rings, no stagger and no badge.
 */
data class VisualSpec(
    val atoms: List<VisualAtom>,
    val ringCount: Int = 0,
    val ringStaggerMs: Long = 0L,
    val showBadge: Boolean = false,
)
