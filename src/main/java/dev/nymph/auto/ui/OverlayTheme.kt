/*
 * Resolves the overlay's design-token colours into ARGB ints, once, when the object is first used,
 * so overlay views can assign them directly as Paint colours.
 */
package dev.nymph.auto.ui

import dev.nymph.auto.core.design.NymphDesignTokens

/**
 * Overlay palette as ARGB ints (encoded as 0xAARRGGBB), plus corner radii in dp.
 */
object OverlayTheme {
    /**
     * Top byte is alpha.
     */
    val PANEL_BG = NymphDesignTokens.asArgb(NymphDesignTokens.OVERLAY_BG)
    val PANEL_DARK = NymphDesignTokens.asArgb(NymphDesignTokens.OVERLAY_PANEL_DARK)
    val BTN_BG = NymphDesignTokens.asArgb(NymphDesignTokens.OVERLAY_BTN)
    /**
     * Built from the same token as TEXT, so button labels and body text get one colour.
     */
    val BTN_TEXT = NymphDesignTokens.asArgb(NymphDesignTokens.OVERLAY_TEXT)
    val TEXT = NymphDesignTokens.asArgb(NymphDesignTokens.OVERLAY_TEXT)
    val TEXT_DIM = NymphDesignTokens.asArgb(NymphDesignTokens.OVERLAY_TEXT_DIM)
    val TEXT_BRIGHT = NymphDesignTokens.asArgb(NymphDesignTokens.OVERLAY_TEXT_BRIGHT)
    /**
     * Uses the general DANGER token, unlike DANGER_STRONG, which uses the overlay-specific one.
     */
    val DANGER = NymphDesignTokens.asArgb(NymphDesignTokens.DANGER)
    val DANGER_STRONG = NymphDesignTokens.asArgb(NymphDesignTokens.OVERLAY_DANGER)
    val WARNING = NymphDesignTokens.asArgb(NymphDesignTokens.WARNING)
    val ACCENT = NymphDesignTokens.asArgb(NymphDesignTokens.OVERLAY_ACCENT)
    val ACCENT_SOFT = NymphDesignTokens.asArgb(NymphDesignTokens.OVERLAY_ACCENT_SOFT)
    val IDLE = NymphDesignTokens.asArgb(NymphDesignTokens.OVERLAY_IDLE)
    val RUN = NymphDesignTokens.asArgb(NymphDesignTokens.OVERLAY_RUN)
    val STROKE_SOFT = NymphDesignTokens.asArgb(NymphDesignTokens.OVERLAY_STROKE_SOFT)
    /**
     * Radii are in dp, so callers must scale them by display density; for example, 18 at density
     * 2.0 gives 36px.
     */
    val RADIUS_PANEL_DP = 18
    val RADIUS_BTN_DP = 11
}
