package dev.nymph.auto.core.editor

import dev.nymph.auto.core.design.NymphDesignTokens
import kotlin.math.abs

object FloatingEditorTheme {

    /**
     * The leading byte is alpha. BG, STROKE, ACCENT_SOFT, CONTROL and BALL are translucent (0xB0 =
     * 176 of 255) and depend on what lies beneath.
     */
    val BG            = NymphDesignTokens.asArgb(0xB00C1422L)
    val BG_ELEVATED   = NymphDesignTokens.asArgb(0xFF151F30L)
    val STROKE        = NymphDesignTokens.asArgb(0x2A35506EL)
    val STROKE_FOCUS  = NymphDesignTokens.asArgb(0xFF34D399L)

    val ACCENT        = NymphDesignTokens.asArgb(0xFF10B981L)
    val ACCENT_SOFT   = NymphDesignTokens.asArgb(0x2210B981L)
    val CONTROL       = NymphDesignTokens.asArgb(0x1A24344CL)
    val TEXT          = NymphDesignTokens.asArgb(0xFFF1F5F9L)
    val TEXT_DIM      = NymphDesignTokens.asArgb(0xFFA2B0C4L)
    val TEXT_MUTED    = NymphDesignTokens.asArgb(0xFF6B7A90L)
    val OK            = NymphDesignTokens.asArgb(0xFF34D399L)
    val WARN          = NymphDesignTokens.asArgb(0xFFFBBF24L)
    val DANGER        = NymphDesignTokens.asArgb(0xFFF87171L)
    val BALL          = NymphDesignTokens.asArgb(0xE6059669L)
    val BALL_RING     = NymphDesignTokens.asArgb(0xFF5EEAD4L)

    // scale
    val RADIUS_CARD_DP = 18
    /**
     * Geometry values are integer dp. Text sizes below are float sp and descend from title to
     * hint.
     */
    val RADIUS_CONTROL_DP = 11
    val RADIUS_FIELD_DP = 9
    val PAD_CARD_DP = 10
    val PAD_CONTROL_H_DP = 8
    val PAD_CONTROL_V_DP = 6
    val GAP_DP = 5
    val BAR_H_DP = 34
    val FIELD_MIN_H_DP = 30
    val ICON_BTN_DP = 28
    val STATUS_MIN_DP = 18

    val TEXT_TITLE_SP = 13f
    val TEXT_BODY_SP = 12.5f
    val TEXT_LABEL_SP = 11f
    val TEXT_HINT_SP = 10.5f

    // 验证
    fun luminance(argb: Int): Double = NymphDesignTokens.luminance(argb)
    /**
     * This is an absolute luminance difference, not a ratio. It is symmetric in fg and bg.
     */
    fun contrast(fg: Int, bg: Int): Double = abs(luminance(fg) - luminance(bg))
    fun textReadable(): Boolean = NymphDesignTokens.glassTextReadable()
    fun geometryOk(): Boolean = NymphDesignTokens.geometryOk()
    fun fontSizeHierarchyOk(): Boolean = NymphDesignTokens.fontSizeHierarchyOk()
}
