/*
 * Draws the latest VisualCueReducer frame as touch-feedback shapes. submit stores the frame, and
 * setCurrentRestrained switches to a smaller, fainter style; both call invalidate, so onDraw
 * repaints from stored state only. onDraw walks each element's flat x,y point array and draws
 * every atom its spec lists. Two shared Paint objects get their color, alpha and stroke width
 * reset before each use. Step badges are drawn as line strokes from VectorGlyphs rather than as
 * text.
 */
package dev.nymph.auto.visual

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import dev.nymph.auto.core.visual.VisualAtom
import dev.nymph.auto.core.visual.VisualCueReducer
import dev.nymph.auto.core.visual.VisualKind
import dev.nymph.auto.ui.OverlayTheme
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * 动作可视化画布：[submit] 收下 [VisualCueReducer] 的一帧，按各 cue 的原子（点 / 环 / 轨迹 / 箭头 / 步号）绘制。
 * 步号用 [VectorGlyphs] 的笔画画线；克制模式下尺寸缩小、不透明度降低。本 View 只画，不持有状态逻辑。
 */
class VisualizerView(context: Context) : View(context) {

    /**
     * Null until the first submit; onDraw draws nothing while it is null.
     */
    private var frame: VisualCueReducer.VisualFrame? = null
    private var restrained = false
    /** 步骤角标开关（VisualConfig.stepBadgeEnabled）。 */
    var stepBadge = true
    /**
     * Converts the size constants below to pixels; every size is also multiplied by the restrained
     * factor.
     */
    private val d = resources.displayMetrics.density

    /**
     * Both paints are shared by all atoms, so each branch sets color, alpha and stroke width
     * itself before drawing.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    /** 按手指轮换的颜色（spec.perFingerColor）；否则统一用第一种。 */
    private val fingerColors = intArrayOf(OverlayTheme.RUN, OverlayTheme.WARNING, OverlayTheme.ACCENT_SOFT, OverlayTheme.DANGER)

    fun setCurrentRestrained(value: Boolean) {
        // Skipping an equal value avoids a needless redraw.
        if (value == restrained) return
        restrained = value
        invalidate()
    }

    fun submit(next: VisualCueReducer.VisualFrame) {
        frame = next
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val f = frame ?: return
        // Restrained mode scales every radius, stroke and glyph size to 60%.
        val k = if (restrained) 0.6f else 1f
        for (e in f.elements) {
            val pts = e.points
            // Points are packed x0,y0,x1,y1,…, so n is the point count; an odd trailing value is
            // ignored.
            val n = pts.size / 2
            if (n == 0) continue
            // 随进度淡出；克制模式整体更淡。
            val alpha = ((if (restrained) 140 else 230) * (1f - e.progress)).toInt().coerceIn(0, 255)
            val perFinger = e.spec.perFingerColor
            // 轨迹类 cue 的"手指"沿点列随进度前进。
            val head = if (e.cue.kind == VisualKind.SWIPE) ((n - 1) * e.progress).toInt().coerceIn(0, n - 1) else n - 1
            for (atom in e.spec.atoms) {
                when (atom) {
                    VisualAtom.DOT -> forPoints(e.cue.kind, n, head) { i ->
                        paintColor(fill, perFinger, i, alpha)
                        canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], 7f * d * k, fill)
                    }
                    // ringCount 个环依次晚 ringStaggerMs 扩散。
                    VisualAtom.RING -> for (r in 0 until e.spec.ringCount.coerceAtLeast(1)) {
                        // Each later ring starts later by a fraction of the cue duration: stagger
                        // 100 ms over 400 ms gives ring 1 p = progress - 0.25, and a negative p
                        // means it has not started yet. Duration is clamped to at least 1 to avoid
                        // dividing by zero.
                        val p = e.progress - r * e.spec.ringStaggerMs.toFloat() / e.cue.durationMs.coerceAtLeast(1)
                        if (p < 0f) continue
                        line.strokeWidth = 2f * d * k
                        for (i in 0 until n) {
                            paintColor(line, perFinger, i, alpha)
                            // The radius grows from 10 to 32 density units as p goes from 0 to 1.
                            canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], (10f + 22f * p) * d * k, line)
                        }
                    }
                    // Needs at least two visible points; the path runs from the first point to the
                    // head, so a swipe trail grows with progress.
                    VisualAtom.TRAIL -> if (head > 0) {
                        paintColor(line, false, 0, alpha)
                        line.strokeWidth = 4f * d * k
                        val path = Path().apply {
                            moveTo(pts[0], pts[1])
                            for (i in 1..head) lineTo(pts[i * 2], pts[i * 2 + 1])
                        }
                        canvas.drawPath(path, line)
                    }
                    VisualAtom.ARROW -> if (n > 1) {
                        paintColor(line, false, 0, alpha)
                        line.strokeWidth = 3f * d * k
                        val x = pts[(n - 1) * 2]; val y = pts[(n - 1) * 2 + 1]
                        // Angle of the last segment; the two barbs point back along it at ±0.5 rad
                        // around the reversed direction.
                        val a = atan2(y - pts[(n - 2) * 2 + 1], x - pts[(n - 2) * 2])
                        val len = 12f * d * k
                        for (side in floatArrayOf(-0.5f, 0.5f)) {
                            val t = a + Math.PI.toFloat() + side
                            canvas.drawLine(x, y, x + cos(t) * len, y + sin(t) * len, line)
                        }
                    }
                    // A step of 0 or less draws no badge; the text is "step/total" when a total is
                    // known, e.g. 2/5, else just the step.
                    VisualAtom.BADGE -> if (stepBadge && e.cue.step > 0) {
                        paintColor(line, false, 0, alpha)
                        val text = if (e.cue.totalSteps > 0) "${e.cue.step}/${e.cue.totalSteps}" else "${e.cue.step}"
                        // Placed up and to the right of the first point.
                        drawGlyphs(canvas, text, pts[0] + 14f * d * k, pts[1] - 26f * d * k, 12f * d * k)
                    }
                }
            }
        }
    }

    /** 点原子：轨迹只画当前手指位置，其余每个点都画。 */
    private inline fun forPoints(kind: VisualKind, n: Int, head: Int, draw: (Int) -> Unit) {
        // A swipe shows only the moving head dot; every other kind gets a dot at each point.
        if (kind == VisualKind.SWIPE) draw(head) else for (i in 0 until n) draw(i)
    }

    private fun paintColor(p: Paint, perFinger: Boolean, i: Int, alpha: Int) {
        // The index wraps over the four colors, so point 5 reuses the second color.
        p.color = if (perFinger) fingerColors[i % fingerColors.size] else fingerColors[0]
        p.alpha = alpha
    }

    /** 用矢量笔画写一行字，[size] 为字高（像素），(x, y) 为左上角。 */
    private fun drawGlyphs(canvas: Canvas, text: String, x: Float, y: Float, size: Float) {
        // Stroke coordinates are unit-sized: x is scaled by 0.6 × size for narrower cells, y by
        // size, and cx moves on by each glyph's advance in the same width.
        line.strokeWidth = size * 0.14f
        var cx = x
        for (ch in text) {
            for (s in VectorGlyphs.strokes(ch)) {
                canvas.drawLine(cx + s[0] * size * 0.6f, y + s[1] * size, cx + s[2] * size * 0.6f, y + s[3] * size, line)
            }
            cx += VectorGlyphs.advance(ch) * size * 0.6f
        }
    }
}
