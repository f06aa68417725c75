package dev.nymph.auto.ui

import dev.nymph.auto.core.design.NymphDesignTokens

/**
 * Overlay palette as ARGB ints (encoded as 0xAARRGGBB), plus corner radii in dp.
 */
object OverlayTheme {
    /**
     * Top byte is alpha. Hex literals above 0x7FFFFFFF are Long in Kotlin, and the L on
     * STROKE_SOFT makes that one a Long too, since it would otherwise fit an Int.
     */
    val PANEL_BG = NymphDesignTokens.asArgb(0xF21F2430)
    val PANEL_DARK = NymphDesignTokens.asArgb(0xF2111827)
    val BTN_BG = NymphDesignTokens.asArgb(0xFF374151)
    val BTN_TEXT = NymphDesignTokens.asArgb(0xFFE5E7EB)
    val TEXT = NymphDesignTokens.asArgb(0xFFE5E7EB)
    val TEXT_DIM = NymphDesignTokens.asArgb(0xFF9CA3AF)
    val TEXT_BRIGHT = NymphDesignTokens.asArgb(0xFFF9FAFB)
    val DANGER = NymphDesignTokens.asArgb(0xFFF87171)
    val DANGER_STRONG = NymphDesignTokens.asArgb(0xFFB91C1C)
    val WARNING = NymphDesignTokens.asArgb(0xFFFBBF24)
    val ACCENT = NymphDesignTokens.asArgb(0xFF059669)
    val ACCENT_SOFT = NymphDesignTokens.asArgb(0xFF34D399)
    val IDLE = NymphDesignTokens.asArgb(0xFF6B7280)
    val RUN = NymphDesignTokens.asArgb(0xFF4ADE80)
    val STROKE_SOFT = NymphDesignTokens.asArgb(0x33FFFFFFL)
    val RADIUS_PANEL_DP = 18
    val RADIUS_BTN_DP = 11
}
