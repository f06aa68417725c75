package dev.nymph.auto.core.visual

/**
 * Central tuning for the on-screen visuals.
 */
data class VisualConfig(
    val enabled: Boolean = false,                 // master gate
    val tapEnabled: Boolean = true,
    val trailEnabled: Boolean = true,
    val stepBadgeEnabled: Boolean = true,
    val previewEnabled: Boolean = false,
    val restrained: Boolean = false,
    val previewMs: Long = 350L,
    val tapMs: Long = 320L,
    val maxCues: Int = 16,
    val maxFingers: Int = 4,
    val maxTrailPoints: Int = 24,
) {
    /** Whether [kind] should be drawn at all with this config. */
    fun accepts(kind: VisualKind): Boolean = when (kind) {
        // LONG_PRESS shares the tap switch, and MULTI_TOUCH the trail switch below.
        VisualKind.TAP, VisualKind.LONG_PRESS -> tapEnabled
        VisualKind.SWIPE, VisualKind.MULTI_TOUCH -> trailEnabled
        // PREVIEW is always accepted; neither enabled nor previewEnabled is checked by this
        // function.
        VisualKind.PREVIEW -> true
    }

    companion object {
        /** What a given kind looks like. */
        fun specFor(kind: VisualKind): VisualSpec = when (kind) {
            // TAP alone rings twice, with ringStaggerMs set explicitly to 60.
            VisualKind.TAP -> VisualSpec(listOf(VisualAtom.DOT, VisualAtom.RING), ringCount = 2, ringStaggerMs = 60, perFingerColor = false)
            VisualKind.LONG_PRESS -> VisualSpec(listOf(VisualAtom.DOT, VisualAtom.RING), ringCount = 1, perFingerColor = false)
            // SWIPE alone leaves ringCount at its VisualSpec default.
            VisualKind.SWIPE -> VisualSpec(listOf(VisualAtom.DOT, VisualAtom.TRAIL, VisualAtom.ARROW), perFingerColor = false)
            VisualKind.MULTI_TOUCH -> VisualSpec(listOf(VisualAtom.DOT, VisualAtom.RING, VisualAtom.BADGE), ringCount = 1, perFingerColor = true)
            VisualKind.PREVIEW -> VisualSpec(listOf(VisualAtom.RING, VisualAtom.BADGE), ringCount = 1, perFingerColor = true)
        }
    }
}
