package dev.nymph.auto.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 取位准星: a transparent full-screen overlay drawn over the real screen. It draws the cross with two edge lines
 * through it, a px + % readout next to the cross, and optionally rulers and a magnifier.
 * Drawn in picker PIXELS; set the fields, then [invalidate].
 *
 * REGION mode additionally draws the A/B box: accent border, 4 corner handles, and a 尺寸 pill.
 */
class PickerOverlayView(context: Context) : View(context) {

    /**
     * POINT draws the cross target; REGION draws the A/B box instead, and both modes keep the edge
     * lines and the readout.
     */
    var mode: PickerMode = PickerMode.POINT
    var crossX = 0f
    var crossY = 0f
    /**
     * Defaults are 1, not 0, so the percentage readout has a nonzero divisor before the real size
     * is set.
     */
    var screenW = 1
    var screenH = 1
    var snapOn = false
    var rulersEnabled = false
    var magnifierEnabled = false
    var magnifierBitmap: Bitmap? = null

    /** REGION A/B confirmed [x, y] (null = 待定, the cross is used instead). */
    var regionA: FloatArray? = null
    var regionB: FloatArray? = null

    /**
     * All sizes below are in dp and are multiplied by this to get pixels.
     */
    private val d = resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99F87171.toInt(); strokeWidth = 1.5f }
    private val strong = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFB7185.toInt(); strokeWidth = 2.5f }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFB7185.toInt(); style = Paint.Style.STROKE; strokeWidth = 2.5f }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x22FB7185; style = Paint.Style.FILL }
    private val rulerLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66FFFFFF; strokeWidth = 1f }
    private val rulerText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCE5E7EB.toInt(); textSize = 9f * d }
    private val tagBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xE6111827.toInt() }
    private val tagStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x80FB7185.toInt(); style = Paint.Style.STROKE; strokeWidth = 1f }
    private val tagText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = OverlayTheme.TEXT_BRIGHT; textSize = 11f * d }
    private val tagSub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = OverlayTheme.TEXT_DIM; textSize = 9.5f * d }
    private val magBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xF20B1220.toInt() }
    private val magStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFB7185.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f }
    /**
     * With filtering off, the magnifier scales nearest-neighbour, so each source pixel becomes one
     * sharp block.
     */
    private val magPixel = Paint().apply { isFilterBitmap = false }
    private val magGrid = Paint().apply { color = 0x33000000; strokeWidth = 1f }
    private val box = RectF()

    /**
     * Draw order sets the stacking: rulers at the bottom, then lines, target and readout, with the
     * magnifier on top.
     */
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val w = width.toFloat(); val h = height.toFloat()
        if (rulersEnabled) drawRulers(c, w, h)
        c.drawLine(0f, crossY, w, crossY, line)
        c.drawLine(crossX, 0f, crossX, h, line)
        if (mode == PickerMode.REGION) drawRegion(c, w, h) else drawCross(c)
        drawReadout(c, w, h)
        if (magnifierEnabled) drawMagnifier(c, w, h)
    }

    private fun drawCross(c: Canvas) {
        c.drawCircle(crossX, crossY, 16f * d, fill); c.drawCircle(crossX, crossY, 11f * d, ring)
        c.drawCircle(crossX, crossY, 2.2f * d, strong)
        val gap = 4f * d; val arm = 9f * d
        c.drawLine(crossX - gap - arm, crossY, crossX - gap, crossY, strong); c.drawLine(crossX + gap, crossY, crossX + gap + arm, crossY, strong)
        c.drawLine(crossX, crossY - gap - arm, crossX, crossY - gap, strong); c.drawLine(crossX, crossY + gap, crossX, crossY + gap + arm, strong)
    }

    /** A/B box + corner handles + 尺寸 pill. */
    private fun drawRegion(c: Canvas, w: Float, h: Float) {
        // An unset corner follows the cross. With only A set, the box stretches from A to the
        // cross. With neither set, it shrinks to a point.
        val a = regionA ?: floatArrayOf(crossX, crossY)
        val b = regionB ?: floatArrayOf(crossX, crossY)
        // min/max makes A and B work as any pair of opposite corners.
        val l = min(a[0], b[0]); val t = min(a[1], b[1])
        val r = max(a[0], b[0]); val bt = max(a[1], b[1])
        val bw = r - l; val bh = bt - t
        box.set(l, t, r, bt)
        c.drawRect(box, fill); c.drawRect(box, ring)
        // 4 corner handles: background fill + accent ring
        val hs = 7f * d // handle radius
        for (cx in listOf(l, r)) for (cy in listOf(t, bt)) {
            c.drawCircle(cx, cy, hs, tagBg); c.drawCircle(cx, cy, hs, ring)
        }
        // "尺寸" pill = box size in px, centred above the box and kept on screen.
        val lbl = "${bw.roundToInt()}×${bh.roundToInt()}px"
        val pw = tagText.measureText(lbl) + 16f * d; val ph = 22f * d
        // Centred on the box, then kept at least 2px inside the left and right edges.
        val px = ((l + r) / 2f - pw / 2f).coerceIn(2f, w - pw - 2f)
        // 26dp above the box top leaves a 4dp gap under the 22dp pill. Near the top edge it is
        // clamped down and may overlap the box.
        val py = (t - 26f * d).coerceIn(2f, h - 24f * d)
        box.set(px, py, px + pw, py + ph)
        c.drawRoundRect(box, 5f * d, 5f * d, tagBg)
        c.drawText(lbl, px + 8f * d, py + 15f * d, tagText)
    }

    /** 两行 readout by the cross: px coords + % (+⌖). */
    private fun drawReadout(c: Canvas, w: Float, h: Float) {
        val px = crossX.roundToInt(); val py = crossY.roundToInt()
        val row1 = "X $px  Y $py"
        // For example, X 540 on a 1080px screen gives 50.0000%.
        val fx = if (screenW > 0) px * 100.0 / screenW else 0.0
        val fy = if (screenH > 0) py * 100.0 / screenH else 0.0
        val row2 = String.format("%.4f%%  %.4f%%", fx, fy) + if (snapOn) "  ⌖" else ""
        val tw = maxOf(tagText.measureText(row1), tagSub.measureText(row2)) + 16f * d
        val th = 40f * d
        // 20dp right-down of the cross, flipped to the other side when it would overflow, then clamped
        var bx = crossX + 20f * d
        // Flips to the left of the cross when the right side would overflow. The next clamp
        // catches the case where both sides overflow.
        if (bx + tw > w - 2f) bx = crossX - tw - 20f * d
        var by = crossY + 20f * d
        if (by + th > h - 2f) by = crossY - th - 20f * d
        // max(2f, …) keeps the range valid when the tag is wider or taller than the view, pinning
        // it at 2px.
        bx = bx.coerceIn(2f, max(2f, w - tw - 2f)); by = by.coerceIn(2f, max(2f, h - th - 2f))
        box.set(bx, by, bx + tw, by + th)
        c.drawRoundRect(box, 6f * d, 6f * d, tagBg); c.drawRoundRect(box, 6f * d, 6f * d, tagStroke)
        c.drawText(row1, bx + 8f * d, by + 17f * d, tagText); c.drawText(row2, bx + 8f * d, by + 32f * d, tagSub)
    }

    /** 放大镜 mirroring the screenshot under the cross:
     *  zoomed view of the 20×20 content region, nearest-neighbour, pixel grid +
     *  accent crosshair. No screenshot → text marker only. */
    private fun drawMagnifier(c: Canvas, w: Float, h: Float) {
        val size = 96f * d
        val half = size / 2f
        // above the cross, flipped below when no room above, then clamped
        var top = crossY - size - 30f * d
        // Flips below the cross when there is no room above.
        if (top < 2f) top = crossY + 30f * d
        val left = (crossX - half).coerceIn(2f, max(2f, w - size - 2f))
        top = top.coerceIn(2f, max(2f, h - size - 2f))
        box.set(left, top, left + size, top + size)
        c.drawRoundRect(box, 8f * d, 8f * d, magBg)
        val bmp = magnifierBitmap
        if (bmp != null) {
            // displayed content region: 20px, top-left at cross-10, kept inside the bitmap
            val sx0 = (crossX.roundToInt() - 10).coerceIn(0, max(0, bmp.width - 20))
            val sy0 = (crossY.roundToInt() - 10).coerceIn(0, max(0, bmp.height - 20))
            val sx1 = (sx0 + 20).coerceAtMost(bmp.width)
            val sy1 = (sy0 + 20).coerceAtMost(bmp.height)
            // Skips drawing when the clamped window is empty.
            if (sx1 > sx0 && sy1 > sy0) {
                val src = Rect(sx0, sy0, sx1, sy1)
                val pad = 6f * d
                val dst = RectF(left + pad, top + pad, left + size - pad, top + size - pad)
                c.drawBitmap(bmp, src, dst, magPixel)
                // pixel grid + accent crosshair on the cross's pixel, off centre near a screen edge
                val cell = dst.width() / src.width().coerceAtLeast(1)
                var gx = dst.left; while (gx <= dst.right) { c.drawLine(gx, dst.top, gx, dst.bottom, magGrid); gx += cell }
                var gy = dst.top; while (gy <= dst.bottom) { c.drawLine(dst.left, gy, dst.right, gy, magGrid); gy += cell }
                val cxm = dst.left + (crossX.roundToInt() - sx0) * cell; val cym = dst.top + (crossY.roundToInt() - sy0) * cell
                c.drawLine(cxm, dst.top, cxm, dst.bottom, strong)
                c.drawLine(dst.left, cym, dst.right, cym, strong)
            }
        } else {
            c.drawText("放大镜：截图不可用", left + 8f * d, top + half, tagSub)
        }
        // The border is drawn last so it sits over the bitmap's edges.
        c.drawRoundRect(box, 8f * d, 8f * d, magStroke)
    }

    /** Top/left rulers with ticks at 5% steps; the top ruler is labelled every 10%. */
    private fun drawRulers(c: Canvas, w: Float, h: Float) {
        val tick = 22f * d
        // 0..20 gives 21 ticks, 0% to 100% in 5% steps. Every 10% is a full-length tick.
        for (p in 0..20) {
            val frac = p * 5
            val x = w * frac / 100f
            val major = frac % 10 == 0
            c.drawLine(x, 0f, x, if (major) tick else tick * 0.55f, rulerLine)
            // Labels sit under the tick, and the x is capped by the label's width so "100" stays on screen.
            if (major) c.drawText("$frac", (x + 2f).coerceAtMost(w - rulerText.measureText("$frac") - 2f), 10f * d + tick, rulerText)
        }
        // The left ruler has ticks only, no labels.
        for (p in 0..20) {
            val frac = p * 5
            val y = h * frac / 100f
            c.drawLine(0f, y, if (frac % 10 == 0) tick else tick * 0.55f, y, rulerLine)
        }
    }
}
