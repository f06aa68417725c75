/*
 * Gives the floating editor its own names for shared design tokens: glass colours converted to
 * ARGB ints, plus corner radius, padding, gap, control size and text size scales. Each value is
 * read once from NymphDesignTokens when the object initialises, and the checks at the end delegate
 * to the token source except contrast, which is computed here from two luminances.
 */
package dev.nymph.auto.core.editor

import dev.nymph.auto.core.design.NymphDesignTokens
import kotlin.math.abs

object FloatingEditorTheme {

    /**
     * asArgb runs once per colour at object initialisation, so callers read plain Int fields and
     * no conversion happens during drawing.
     */
    val BG            = NymphDesignTokens.asArgb(NymphDesignTokens.GLASS_BG)
    val BG_ELEVATED   = NymphDesignTokens.asArgb(NymphDesignTokens.GLASS_ELEVATED)
    val STROKE        = NymphDesignTokens.asArgb(NymphDesignTokens.GLASS_STROKE)
    val STROKE_FOCUS  = NymphDesignTokens.asArgb(NymphDesignTokens.GLASS_STROKE_FOCUS)

    val ACCENT        = NymphDesignTokens.asArgb(NymphDesignTokens.ACCENT)
    val ACCENT_SOFT   = NymphDesignTokens.asArgb(NymphDesignTokens.GLASS_ACCENT_SOFT)
    val CONTROL       = NymphDesignTokens.asArgb(NymphDesignTokens.GLASS_CONTROL)
    val TEXT          = NymphDesignTokens.asArgb(NymphDesignTokens.TEXT_GLASS)
    val TEXT_DIM      = NymphDesignTokens.asArgb(NymphDesignTokens.TEXT_GLASS_DIM)
    val TEXT_MUTED    = NymphDesignTokens.asArgb(NymphDesignTokens.TEXT_GLASS_MUTED)
    val OK            = NymphDesignTokens.asArgb(NymphDesignTokens.OK)
    val WARN          = NymphDesignTokens.asArgb(NymphDesignTokens.WARNING)
    val DANGER        = NymphDesignTokens.asArgb(NymphDesignTokens.DANGER)
    val BALL          = NymphDesignTokens.asArgb(NymphDesignTokens.GLASS_BALL)
    val BALL_RING     = NymphDesignTokens.asArgb(NymphDesignTokens.ACCENT_BRIGHT)

    // scale
    val RADIUS_CARD_DP = NymphDesignTokens.RADIUS_CARD_DP
    /**
     * Scale values are copied directly with no conversion; names ending in DP still need dp() or
     * the platform density, and SP names need text scaling, before they become pixels.
     */
    val RADIUS_CONTROL_DP = NymphDesignTokens.RADIUS_CONTROL_DP
    val RADIUS_FIELD_DP = NymphDesignTokens.RADIUS_FIELD_DP
    val PAD_CARD_DP = NymphDesignTokens.PAD_CARD_DP
    val PAD_CONTROL_H_DP = NymphDesignTokens.PAD_CONTROL_H_DP
    val PAD_CONTROL_V_DP = NymphDesignTokens.PAD_CONTROL_V_DP
    val GAP_DP = NymphDesignTokens.GAP_DP
    val BAR_H_DP = NymphDesignTokens.BAR_H_DP
    val FIELD_MIN_H_DP = NymphDesignTokens.FIELD_MIN_H_DP
    val ICON_BTN_DP = NymphDesignTokens.ICON_BTN_DP
    val STATUS_MIN_DP = NymphDesignTokens.STATUS_MIN_DP

    val TEXT_TITLE_SP = NymphDesignTokens.TEXT_TITLE_SP
    val TEXT_BODY_SP = NymphDesignTokens.TEXT_BODY_SP
    val TEXT_LABEL_SP = NymphDesignTokens.TEXT_LABEL_SP
    val TEXT_HINT_SP = NymphDesignTokens.TEXT_HINT_SP

    // 验证
    fun luminance(argb: Int): Double = NymphDesignTokens.luminance(argb)
    /**
     * Contrast here is the absolute difference of two luminances rather than a ratio, so argument
     * order does not matter: luminances 0.9 and 0.2 give 0.7 either way.
     */
    fun contrast(fg: Int, bg: Int): Double = abs(luminance(fg) - luminance(bg))
    /**
     * These checks return whatever NymphDesignTokens reports and add no rule of their own.
     */
    fun textReadable(): Boolean = NymphDesignTokens.glassTextReadable()
    fun geometryOk(): Boolean = NymphDesignTokens.geometryOk()
    fun fontSizeHierarchyOk(): Boolean = NymphDesignTokens.fontSizeHierarchyOk()
}
