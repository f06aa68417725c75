package dev.nymph.auto.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

import java.util.HashMap

import kotlin.math.min

/**
 * The floating handle of the picker.
 *
 * Collapsed: a translucent dot with a crosshair. Tapping it (when [allowExpand]
 * is set) expands it into a panel showing the ⠿ grip row with the [readout],
 * a row of mode / magnifier / snap / ruler chips, a ▲▼◀▶ pad for ±1px nudges
 * that repeats while held, and cancel / confirm buttons. Dragging the collapsed
 * dot or the grip row reports raw screen positions; taps on controls are
 * reported as [HandleAction]s.
 */
@SuppressLint("ViewConstructor")
class PickerHandleView(context: Context) : View(context) {

    /** Taps on controls, and repeated nudges while a pad arrow is held. */
    var onAction: ((HandleAction) -> Unit)? = null
    /** Raw finger drag (absolute screen px) while the whole panel should move. */
    var onDragTo: ((rawX: Float, rawY: Float) -> Unit)? = null
    /** Fired on finger down with the raw screen position. */
    var onGrab: ((rawX: Float, rawY: Float) -> Unit)? = null
    /**
     * Fires only when the gesture crossed the drag threshold, never after a tap.
     */
    var onDragEnd: (() -> Unit)? = null
    var onExpandedChanged: ((Boolean) -> Unit)? = null

    var expanded = false
        set(v) {
            if (field == v) return
            field = v
            // Stops any held-arrow repeat so it cannot keep nudging after the panel collapses.
            cancelRepeat()
            onExpandedChanged?.invoke(v)
            invalidate()
        }
    private val d = resources.displayMetrics.density

    var mode = PickerMode.POINT
    var magnifierOn = false
    var snapOn = false
    var rulersOn = false
    /** Text drawn under the grip row. */
    var readout = ""
    /** When false, tapping the collapsed handle does not expand it. */
    var allowExpand = true

    /**
     * Keeps the accent RGB and replaces its alpha byte with 0xCC.
     */
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = (OverlayTheme.ACCENT and 0x00FFFFFF) or 0xCC000000.toInt() }
    private val dotRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = OverlayTheme.ACCENT_SOFT; style = Paint.Style.STROKE; strokeWidth = 2f }
    private val cross = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = OverlayTheme.TEXT_BRIGHT; strokeWidth = 1.6f }
    private val panel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = OverlayTheme.PANEL_DARK }
    /**
     * ANDing with 0x66FFFFFF caps the alpha byte at 0x66 and leaves RGB untouched.
     */
    private val panelStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = (OverlayTheme.ACCENT_SOFT and 0x66FFFFFF); style = Paint.Style.STROKE; strokeWidth = 1f }
    private val chipOff = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = OverlayTheme.BTN_BG }
    private val chipOn = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = OverlayTheme.ACCENT }
    private val chipConfirm = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = OverlayTheme.ACCENT }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = OverlayTheme.TEXT_BRIGHT; textSize = 10f * d }
    private val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = OverlayTheme.TEXT_DIM; textSize = 9f * d }

    private var downX = 0f
    private var downY = 0f
    private var downRawX = 0f
    private var downRawY = 0f
    private var dragging = false
    private var downHot: HandleAction? = null
    private val panelRect = RectF()
    private val hot = HashMap<HandleAction, RectF>()
    private var repeatAction: HandleAction? = null
    private val repeatRunnable = object : Runnable {
        override fun run() {
            val a = repeatAction ?: return
            onAction?.invoke(a)
            // The first repeat comes 400 ms after finger down, then one every 70 ms until
            // cancelRepeat.
            postDelayed(this, 70)
        }
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (!expanded) {
            // Collapsed: translucent dot with a crosshair.
            val cx = w / 2f; val cy = h / 2f
            c.drawCircle(cx, cy, min(cx, cy) - 2f, dot)
            c.drawCircle(cx, cy, min(cx, cy) - 2f, dotRing)
            c.drawLine(cx - 5f * d, cy, cx + 5f * d, cy, cross)
            c.drawLine(cx, cy - 5f * d, cx, cy + 5f * d, cross)
            return
        }
        panelRect.set(1f, 1f, w - 1f, h - 1f)
        c.drawRoundRect(panelRect, 10f * d, 10f * d, panel)
        c.drawRoundRect(panelRect, 10f * d, 10f * d, panelStroke)
        // ── top: drag grip + readout ──
        c.drawText("⠿ 拖动移动准星", 8f * d, 15f * d, sub)
        c.drawText(readout, 8f * d, 30f * d, text)
        // chip() rebuilds the hit rects on every expanded draw, and touch handling uses whatever
        // layout was drawn last.
        hot.clear()
        // ── feature chips, then the nudge pad below them ──
        val padTop = chipRow(
            c, 38f * d,
            listOf(
                Triple(HandleAction.MODE, if (mode == PickerMode.POINT) "点" else "框", mode == PickerMode.REGION),
                Triple(HandleAction.MAGNIFIER, "放大镜", magnifierOn),
                Triple(HandleAction.SNAP, "吸附", snapOn),
                Triple(HandleAction.RULER, "标尺", rulersOn),
            ),
        )
        val step = 30f * d
        val cx = w / 2f
        // DOWN sits one step below UP, between LEFT and RIGHT, lowered by 2dp.
        val centre = RectF(cx - step / 2f, padTop + step + 2f * d, cx + step / 2f, padTop + 2 * step + 2f * d)
        chip(c, centre, HandleAction.DOWN, "▼", false)
        chip(c, RectF(cx - step / 2f, padTop, cx + step / 2f, padTop + step), HandleAction.UP, "▲", false)
        chip(c, RectF(cx - step * 1.6f, padTop + step, cx - step * 0.6f, padTop + 2 * step), HandleAction.LEFT, "◀", false)
        chip(c, RectF(cx + step * 0.6f, padTop + step, cx + step * 1.6f, padTop + 2 * step), HandleAction.RIGHT, "▶", false)
        c.drawText("±1px 长按连发", 8f * d, padTop + step + 10f * d, sub)
        // ── bottom: cancel / confirm ──
        val swTop = padTop + 2 * step + 8f * d
        // The two buttons share the width minus 8dp margins on both sides and a 4dp gap. At 196dp
        // wide each gets 88dp before cancel gives up 3dp.
        val half = (w - 20f * d) / 2f
        chip(c, RectF(8f * d, swTop, 8f * d + half - 3f * d, swTop + 26f * d), HandleAction.CANCEL, "取消", false, chipOff)
        chip(c, RectF(12f * d + half, swTop, 12f * d + 2f * half, swTop + 26f * d), HandleAction.CONFIRM, "确认", false, chipConfirm)
    }

    /** Lays the chips out evenly across one row; returns the top of the next row. */
    private fun chipRow(c: Canvas, y: Float, items: List<Triple<HandleAction, String, Boolean>>): Float {
        val pad = 8f * d
        val gap = 4f * d
        // All chips get equal widths. At 196dp wide with four chips, (196 - 16 - 12) / 4 = 42dp
        // each.
        val cw = (width - 2 * pad - (items.size - 1) * gap) / items.size
        items.forEachIndexed { i, (a, label, on) ->
            val left = i * (cw + gap) + pad
            chip(c, RectF(left, y, left + cw, y + 22f * d), a, label, on, if (on) chipOn else chipOff)
        }
        return y + 28f * d
    }

    private fun chip(c: Canvas, r: RectF, a: HandleAction, label: String, on: Boolean, paint: Paint = if (on) chipOn else chipOff) {
        c.drawRoundRect(r, 5f * d, 5f * d, paint)
        // The last rect drawn for an action wins, and ACTION_DOWN hit-tests against these.
        hot[a] = r
        c.drawText(label, r.centerX() - text.measureText(label) / 2f, r.centerY() + 3.5f * d, text)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y
                downRawX = e.rawX; downRawY = e.rawY
                dragging = false
                onGrab?.invoke(e.rawX, e.rawY)
                // remember which control the finger went down on; pad arrows start repeating
                downHot = if (expanded) hot.entries.firstOrNull { it.value.contains(e.x, e.y) }?.key else null
                if (downHot in setOf(HandleAction.UP, HandleAction.DOWN, HandleAction.LEFT, HandleAction.RIGHT)) {
                    repeatAction = downHot
                    postDelayed(repeatRunnable, 400)
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.rawX - downRawX; val dy = e.rawY - downRawY
                // Dragging starts after more than 4dp of Manhattan movement, either when collapsed
                // or when expanded and the finger went down in the top 24dp grip row.
                if ((!expanded || downY <= 24f * d) && (kotlin.math.abs(dx) + kotlin.math.abs(dy)) > 4f * d) {
                    dragging = true
                    cancelRepeat()
                    onDragTo?.invoke(e.rawX, e.rawY)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                cancelRepeat()
                val moved = kotlin.math.abs(e.rawX - downRawX) + kotlin.math.abs(e.rawY - downRawY)
                if (dragging) onDragEnd?.invoke()
                // The tap threshold is 8dp of Manhattan movement. A press on a control that moved
                // between 4 and 8dp outside the grip row therefore still counts as a tap.
                if (!dragging && moved < 8f * d) {
                    if (!expanded) {
                        if (allowExpand) expanded = true
                    } else {
                        // A tap on a control reports it, and a tap on empty panel area collapses
                        // the panel. A held arrow therefore gets one more nudge on release after
                        // its repeats.
                        downHot?.let { onAction?.invoke(it) }
                            ?: run { expanded = false }
                    }
                }
                return true
            }
        }
        return super.onTouchEvent(e)
    }

    private fun cancelRepeat() {
        repeatAction = null
        removeCallbacks(repeatRunnable)
    }

    companion object {
        /**
         * Pixel sizes come from density: a collapsed 30dp square, and 196dp by 168dp when
         * expanded, which holds the cancel / confirm row (134dp to 160dp) with an 8dp margin.
         */
        fun collapsedSize(d: Float) = (30 * d).toInt()
        fun expandedW(d: Float) = (196 * d).toInt()
        fun expandedH(d: Float) = (168 * d).toInt()
    }
}
