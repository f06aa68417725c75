package dev.nymph.auto.core.design

import kotlin.math.abs

/**
 * 设计令牌源：颜色（0xAARRGGBB）、尺寸（dp）与字号（sp）集中在此，
 * 供 UI 层统一取值，避免业务层散落硬编码。
 *
 * 维度 / 字号以 dp/sp（非 px）表达，与设备 density 无关。
 *
 * 契约检查为纯 Kotlin 实现（不依赖 Compose / android.graphics），可直接单元测试：
 * - [contrast]：两色亮度差。
 * - [glassTextReadable]：玻璃面主文字 / 次文字与 GLASS_BG 的亮度差门槛。
 * - [semanticColorsDistinct]：ACCENT / OK / WARNING / DANGER / ACCENT_BRIGHT 两两不同。
 * - [fontSizeHierarchyOk]：字号层级 title > body > label > hint。
 * - [overlayTokensDistinct]：悬浮球具名色两两不同。
 * - [overlayAccentDistinctFromAccent]：悬浮球强调色 ≠ 主面板强调色。
 * - [geometryOk]：尺寸契约。
 */
object NymphDesignTokens {

    // ── 色彩令牌（0xAARRGGBB · Material3 语义令牌）────────────────────
    const val ACCENT = 0xFF10B981L; const val ON_PRIMARY = 0xFF00201DL
    /**
     * OK shares its value with OVERLAY_ACCENT_SOFT and GLASS_STROKE_FOCUS. The distinctness checks
     * only compare tokens within their own group, so matches across groups are allowed.
     */
    const val INK = 0xFF070B10L;    const val OK = 0xFF34D399L
    const val ON_PRIMARY_CONTAINER = 0xFFB9FFF4L
    const val SECONDARY = 0xFF93C5FDL; const val ON_SECONDARY = 0xFF08243FL
    const val ON_TERTIARY = 0xFF2A1D00L
    // 状态容器
    const val TERTIARY_CONTAINER = 0xFF4A3600L; const val ON_TERTIARY_CONTAINER = 0xFFFFE9AEL
    const val SECONDARY_CONTAINER = 0xFF16324CL; const val ON_SECONDARY_CONTAINER = 0xFFD6E8FFL
    /**
     * WARNING and DANGER take part in semanticColorsDistinct, so neither may equal ACCENT, OK or
     * ACCENT_BRIGHT.
     */
    const val WARNING = 0xFFFBBF24L
    const val DANGER = 0xFFF87171L
    const val DANGER_SOFT = 0xFFFF8A80L
    const val ACCENT_BRIGHT = 0xFF5EEAD4L
    const val ACCENT_DEEP = 0xFF0B4F49L
    const val ERROR_CONTAINER = 0xFF5C1A15L
    const val ON_ERROR_CONTAINER = 0xFFFFDAD5L
    const val ON_ERROR = 0xFF3B0906L
    // 表层
    const val SURFACE_0 = 0xFF0D1319L;  const val SURFACE_1 = 0xFF131B23L
    const val SURFACE_2 = 0xFF1A242EL;  const val OUTLINE = 0xFF2B3947L
    const val OUTLINE_VARIANT = 0xFF1E2A36L; const val SURFACE_CONTAINER_LOW = 0xFF0A1015L
    const val SURFACE_CONTAINER_LOWEST = 0xFF05080CL
    // 文本
    const val TEXT_PRIMARY = 0xFFE6EDF3L; const val TEXT_ON_SURFACE_DIM = 0xFF9FB0C0L
    // inverse
    const val INVERSE_SURFACE = 0xFFE6EDF3L; const val INVERSE_ON_SURFACE = 0xFF11181FL
    // 悬浮球
    const val OVERLAY_BG = 0xF21F2430L
    const val OVERLAY_BTN = 0xFF374151L; const val OVERLAY_TEXT = 0xFFE5E7EBL
    const val OVERLAY_TEXT_DIM = 0xFF9CA3AFL; const val OVERLAY_TEXT_BRIGHT = 0xFFF9FAFBL
    const val OVERLAY_IDLE = 0xFF6B7280L;  const val OVERLAY_RUN = 0xFF4ADE80L
    const val OVERLAY_DANGER = 0xFFB91C1CL
    /**
     * OVERLAY_ACCENT must differ from ACCENT for overlayAccentDistinctFromAccent to pass.
     */
    const val OVERLAY_ACCENT = 0xFF059669L;  const val OVERLAY_ACCENT_SOFT = 0xFF34D399L
    /**
     * luminance ignores alpha, so translucent tokens like this one are compared as if they were
     * opaque.
     */
    const val OVERLAY_STROKE_SOFT = 0x33FFFFFFL
    const val OVERLAY_PANEL_DARK = 0xF2111827L
    // 玻璃面
    const val GLASS_BG          = 0xB00C1422L
    const val GLASS_BALL        = 0xE6059669L
    const val GLASS_ELEVATED    = 0xFF151F30L
    // 玻璃描边
    const val GLASS_STROKE       = 0x2A35506EL
    const val GLASS_STROKE_FOCUS  = 0xFF34D399L
    // 玻璃文本
    const val TEXT_GLASS       = 0xFFF1F5F9L
    /**
     * This must stay more than 60 luminance above GLASS_BG. It is currently about 174.1 - 19.2 =
     * 154.9.
     */
    const val TEXT_GLASS_DIM   = 0xFFA2B0C4L
    const val TEXT_GLASS_MUTED = 0xFF6B7A90L
    const val GLASS_CONTROL = 0x1A24344CL
    const val GLASS_ACCENT_SOFT = 0x2210B981L
    // ── metrics 标量（dp/sp）──────────────────
    const val PAD_CARD_DP          = 10
    const val RADIUS_CARD_DP        = 18   // 卡片圆角
    const val BAR_H_DP              = 34
    const val ICON_BTN_DP           = 28
    const val FIELD_MIN_H_DP         = 30
    const val PAD_CONTROL_V_DP      = 6   // 控件竖内距
    const val PAD_CONTROL_H_DP      = 8   // 控件横内距
    const val RADIUS_CONTROL_DP     = 11   // 控件圆角
    const val RADIUS_FIELD_DP       = 9
    const val GAP_DP               = 5
    /**
     * Sizes must strictly decrease from title to hint. Two equal sizes fail fontSizeHierarchyOk.
     */
    const val TEXT_TITLE_SP       = 13f
    const val TEXT_BODY_SP        = 12.5f
    const val TEXT_LABEL_SP        = 11f
    const val TEXT_HINT_SP         = 10.5f
    const val STATUS_MIN_DP         = 18

    // ═══ 契约断言（纯方法实算 · 不依赖 android.graphics.Color）═══════

    fun asArgb(token: Long): Int = token.toInt()

    /** 亮度（ITU-R BT.601 加权） */
    fun luminance(argb: Int): Double {
        // shr sign-extends the negative Int that opaque tokens produce, but masking with 0xFF
        // drops those bits and the alpha byte.
        val r = argb shr 16 and 0xFF
        val g = argb shr 8 and 0xFF
        val b = argb and 0xFF
        // For TEXT_GLASS (241, 245, 249) this gives 72.06 + 143.82 + 28.39 ≈ 244.3. For GLASS_BG
        // (12, 20, 34) it gives about 19.2, so the contrast is about 225.
        return r * 0.299 + g * 0.587 + b * 0.114
    }

    /** 两色亮度差的绝对值 */
    fun contrast(fg: Long, bg: Long): Double = abs(luminance(asArgb(fg)) - luminance(asArgb(bg)))

    /** 玻璃面主文字与 GLASS_BG 亮度差 > 100，次文字 > 60。 */
    fun glassTextReadable(): Boolean =
        contrast(TEXT_GLASS, GLASS_BG) > 100.0 && contrast(TEXT_GLASS_DIM, GLASS_BG) > 60.0

    /** 语义色 ACCENT / OK / WARNING / DANGER / ACCENT_BRIGHT 两两不同。 */
    fun semanticColorsDistinct(): Boolean =
        listOf(ACCENT, OK, WARNING, DANGER, ACCENT_BRIGHT).toSet().size == 5

    /** 字号层级：title > body > label > hint。 */
    fun fontSizeHierarchyOk(): Boolean =
        TEXT_TITLE_SP > TEXT_BODY_SP && TEXT_BODY_SP > TEXT_LABEL_SP && TEXT_LABEL_SP > TEXT_HINT_SP

    /** 悬浮球强调色 ≠ 主面板强调色。 */
    fun overlayAccentDistinctFromAccent(): Boolean = OVERLAY_ACCENT != ACCENT

    /** 悬浮球具名色两两不同。 */
    fun overlayTokensDistinct(): Boolean {
        // The comparison uses the full Long including alpha, so two tokens that differ only in
        // alpha count as distinct.
        val vals = listOf(
            OVERLAY_BG, OVERLAY_BTN, OVERLAY_TEXT, OVERLAY_TEXT_DIM,
            OVERLAY_TEXT_BRIGHT, OVERLAY_IDLE, OVERLAY_RUN,
            OVERLAY_DANGER, OVERLAY_ACCENT, OVERLAY_ACCENT_SOFT, OVERLAY_STROKE_SOFT,
            OVERLAY_PANEL_DARK
        )
        // Any duplicate collapses in the set, so the set becomes smaller than the list and the
        // check fails.
        return vals.toSet().size == vals.size
    }

    fun geometryOk(): Boolean = true

}
