/*
 * Supplies stroke segments and advance widths for digits, '/', cross signs and space, for a
 * renderer to draw. has and strokes read the GLYPHS table. advance and textWidth do not use that
 * table, so a character without strokes still takes up width.
 */
package dev.nymph.auto.visual

/**
 * 极简 7 段数码字形矢量笔画—— 纯数据，不触碰任何绘图 API，渲染器拿字形自己画线。
 *
 * 坐标系：单位框内 (0,0)=左上、(1,1)=右下；y 向下。每段 = `[x1,y1,x2,y2]` 浮点坐标。各数字由 a..g
 * 七段组合；另支持 `/`、`×`/`x`/`X` 与空格。未知字符由 [advance] 给默认宽、[strokes] 返空 —— 渲染跳过、不崩。
 */
object VectorGlyphs {

    // ---- 共用线段坐标（单位框）----
    private val A = floatArrayOf(0.14f, 0.08f, 0.86f, 0.08f) // top
    /**
     * The horizontal segments span 0.14 to 0.86. They are inset from the vertical segments at 0.10
     * and 0.90, so the ends do not meet at the corners.
     */
    private val G = floatArrayOf(0.14f, 0.50f, 0.86f, 0.50f) // middle
    private val D = floatArrayOf(0.14f, 0.92f, 0.86f, 0.92f) // bottom
    /**
     * The vertical segments stop at 0.46 and restart at 0.54, which leaves a gap around the middle
     * bar at 0.50.
     */
    private val F = floatArrayOf(0.10f, 0.12f, 0.10f, 0.46f) // top-left
    private val B = floatArrayOf(0.90f, 0.12f, 0.90f, 0.46f) // top-right
    private val E = floatArrayOf(0.10f, 0.54f, 0.10f, 0.88f) // bottom-left
    private val C = floatArrayOf(0.90f, 0.54f, 0.90f, 0.88f) // bottom-right
    /**
     * The line rises from bottom-left to top-right, because y grows downward.
     */
    private val SLASH = floatArrayOf(0.22f, 0.94f, 0.78f, 0.06f) // 斜杠
    /**
     * The two diagonals mirror each other across x=0.5 and form the cross.
     */
    private val CROSS1 = floatArrayOf(0.20f, 0.24f, 0.80f, 0.76f) // 叉号 ×
    private val CROSS2 = floatArrayOf(0.80f, 0.24f, 0.20f, 0.76f)

    /** 字符 → 段列表（共用线段数组引用）。空列表表示无笔画，只占宽。 */
    private val GLYPHS: Map<Char, Array<FloatArray>> = mapOf(
        '0' to arrayOf(A, B, C, D, E, F),
        '1' to arrayOf(B, C),
        '2' to arrayOf(A, B, G, E, D),
        '3' to arrayOf(A, B, G, C, D),
        '4' to arrayOf(F, G, B, C),
        '5' to arrayOf(A, F, G, C, D),
        '6' to arrayOf(A, F, G, E, C, D),
        '7' to arrayOf(A, B, C),
        '8' to arrayOf(A, B, C, D, E, F, G),
        '9' to arrayOf(A, B, C, D, F, G),
        '/' to arrayOf(SLASH),
        '×' to arrayOf(CROSS1, CROSS2),
        'x' to arrayOf(CROSS1, CROSS2),
        'X' to arrayOf(CROSS1, CROSS2),
        ' ' to emptyArray(), // 空格：仅占宽
    )

    /** 该字符是否有内建字形。 */
    fun has(ch: Char): Boolean = GLYPHS.containsKey(ch)

    /** 字符的笔画段列表；未知字符返空（渲染侧跳过）。 */
    fun strokes(ch: Char): Array<FloatArray> = GLYPHS[ch] ?: emptyArray()

    /** 文本总宽（单位框单位）—— 各字按 advance 累加。空串 = 0。 */
    fun textWidth(text: String): Float {
        if (text.isEmpty()) return 0f
        var w = 0f
        // Example: "12/3" gives 1.05 + 1.05 + 1.0 + 1.05 = 4.15 box widths. A character not in
        // GLYPHS still adds 1.05.
        for (ch in text) w += advance(ch)
        return w
    }

    /** 单字进纸宽（单位框单位）：`/`、`×`、`x`、`X` = 1.0；空格 = 0.45；其余（含数字与未知字符）= 1.05。 */
    fun advance(ch: Char): Float = when (ch) {
        ' ' -> 0.45f
        '/', '×', 'x', 'X' -> 1.0f
        else -> 1.05f
    }
}
