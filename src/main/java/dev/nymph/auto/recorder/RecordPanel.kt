/*
 * A floating vertical panel shown while recording, with a status line for step count and elapsed
 * seconds, a hint line, and undo and stop buttons. The buttons forward taps to the onUndo and
 * onStop callbacks. The owner updates the text through setCount and setHint. Touch handling
 * separates taps from drags: onInterceptTouchEvent lets presses reach the buttons until
 * DragGesture's intercept check returns true. After that, onTouchEvent feeds moves to DragGesture
 * and reports each returned position through onDrag.
 */
package dev.nymph.auto.recorder

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import dev.nymph.auto.core.gesture.DragGesture
import dev.nymph.auto.ui.OverlayTheme

/**
 * 悬浮录制面板。
 *
 *   - 录制面板常驻展开，便于看步数。
 *   - 布局为 LinearLayout（状态 + 提示 + 撤销 + 停止）。
 *
 * 视觉统一：使用 [OverlayTheme] 语义色.
 */
@SuppressLint("ViewConstructor")
class RecordPanel(context: Context) : LinearLayout(context) {

    /**
     * Pixels per dp, used for every size here. For example, 12 * d at density 2.75 is 33.0, and
     * toInt() turns it into 33 px.
     */
    private val d: Float = resources.displayMetrics.density

    private val tvStatus: TextView
    private val tvHint: TextView

    /** 自拖拽手势 */
    private val drag = DragGesture((8 * d).toInt())

    /**
     * These callbacks are nullable, so taps do nothing until the owner sets them.
     */
    var onStop: (() -> Unit)? = null
    var onUndo: (() -> Unit)? = null
    /** 拖拽位置变化回调(x, y) */
    var onDrag: ((Int, Int) -> Unit)? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER

        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = OverlayTheme.RADIUS_PANEL_DP * d
            setColor(OverlayTheme.PANEL_BG)
            setStroke((1 * d).toInt(), OverlayTheme.STROKE_SOFT)
        }
        setPadding((12 * d).toInt(), (10 * d).toInt(), (12 * d).toInt(), (10 * d).toInt())

        // 状态行
        tvStatus = TextView(context).apply {
            // This initial text has no elapsed time; the first setCount call adds it.
            text = "● 录制中 · 0 步"
            textSize = 13f
            setTextColor(OverlayTheme.DANGER)
            gravity = Gravity.CENTER
        }

        // 提示行（长文本）：引导用户可切换到其他 APP、不影响录制
        tvHint = TextView(context).apply {
            text = DEFAULT_HINT
            textSize = 10f
            setTextColor(OverlayTheme.TEXT_DIM)
            gravity = Gravity.CENTER
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (4 * d).toInt(); bottomMargin = (4 * d).toInt() }
        }

        // 按钮
        val btnUndo = makeButton(context, "撤销上一步", OverlayTheme.BTN_BG)
        val btnStop = makeButton(context, "停止并保存", OverlayTheme.DANGER_STRONG)

        // The order of these calls sets the top-to-bottom order in the vertical layout.
        addView(tvStatus)
        addView(tvHint)
        addView(btnUndo)
        addView(btnStop)

        btnUndo.setOnClickListener { onUndo?.invoke() }
        btnStop.setOnClickListener { onStop?.invoke() }
    }

    private fun makeButton(context: Context, text: String, fill: Int) = Button(context).apply {
        this.text = text
        isAllCaps = false
        textSize = 13f
        setTextColor(OverlayTheme.BTN_TEXT)
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = OverlayTheme.RADIUS_BTN_DP * d
            setColor(fill)
        }
        // Both the TextView and View minimum widths are cleared, so a button's width comes from
        // MATCH_PARENT rather than a default minimum.
        minWidth = 0
        minimumWidth = 0
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = (4 * d).toInt()
        }
    }

    fun setCount(n: Int, elapsedSec: Long) {
        // For example, n = 5 and elapsedSec = 42 display "● 录制中 · 5 步 · 42s".
        tvStatus.text = "● 录制中 · $n 步 · ${elapsedSec}s"
    }

    fun setHint(text: String) {
        // Empty or whitespace-only text restores the default hint in the dim colour. Any other
        // text is shown in the warning colour.
        if (text.isBlank()) {
            tvHint.text = DEFAULT_HINT
            tvHint.setTextColor(OverlayTheme.TEXT_DIM)
        } else {
            tvHint.text = text
            tvHint.setTextColor(OverlayTheme.WARNING)
        }
    }

    /**
     * 拖拽拦截：把 rawX/rawY 与原点的距离超过阈值才拦截给 onTouchEvent，
     * 此后由 onTouchEvent 统一回调 onDrag。点击交由子视图。
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        return when (e.actionMasked) {
            // Returns false on DOWN so the press still reaches a child button and a plain tap
            // works.
            MotionEvent.ACTION_DOWN -> { drag.onDown(e.rawX, e.rawY); false }
            // Once this returns true, the framework cancels the child's touch and sends the rest
            // of the gesture to onTouchEvent.
            MotionEvent.ACTION_MOVE -> drag.onInterceptMove(e.rawX, e.rawY)
            else -> false
        }
    }

    /** 接管后：拖拽由 RecordPanel 统一驱动 */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        return when (e.actionMasked) {
            // DOWN arrives here only when no child took the touch, for example on padding or a
            // text line. Returning true keeps the gesture.
            MotionEvent.ACTION_DOWN -> { drag.onDown(e.rawX, e.rawY); true }
            MotionEvent.ACTION_MOVE -> {
                val r = drag.onOwnMove(e.rawX, e.rawY)
                // A null result from onOwnMove means no position to report, so onDrag is not
                // called.
                if (r != null) onDrag?.invoke(r.first, r.second)
                true
            }
            // Whether UP or CANCEL counts as consumed is left to DragGesture.onUp.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> drag.onUp()
            else -> false
        }
    }

    companion object {
        private const val DEFAULT_HINT = "照常操作其他 APP\n不占用录屏权限"
    }
}
