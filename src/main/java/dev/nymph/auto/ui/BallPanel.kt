/*
 * Builds a vertical overlay panel with two status labels and three buttons, which its owner then
 * drives. Clicks are forwarded through nullable lambdas the owner assigns. setState, setTier and
 * setWait change the toggle label and the labels' text and visibility. All views are created once
 * in init and never replaced, so every update mutates the same widgets. Pixel sizes are dp values
 * multiplied by screen density.
 */
package dev.nymph.auto.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import dev.nymph.auto.core.runner.WaitStatus
import dev.nymph.auto.service.RunnerService

/**
 * Expanded control panel shown when the ball is tapped open.
 *
 * Layout (vertical):
 *   [ tier summary ]      ← hidden when empty
 *   [ wait status ]       ← hidden when nothing is waiting
 *   [ 开始 ][ 停止 ][ 收起 ]  ← actions
 */
class BallPanel(context: Context) : LinearLayout(context) {

    /**
     * These are read at click time, so they may be assigned after construction; while null, the
     * matching button does nothing.
     */
    var onToggle:   (() -> Unit)? = null
    var onStop:     (() -> Unit)? = null
    var onCollapse: (() -> Unit)? = null

    private val tvTier  : TextView
    private val tvWait  : TextView     // wait status
    private val btnToggle: Button
    private val btnStop  : Button
    private val btnCollapse: Button

    init {
        orientation = VERTICAL
        gravity     = Gravity.CENTER
        // Density converts dp to pixels, e.g. at density 2.0 the 10dp horizontal padding becomes
        // 20px.
        val d = resources.displayMetrics.density
        background = GradientDrawable().apply {
            shape        = GradientDrawable.RECTANGLE
            cornerRadius = OverlayTheme.RADIUS_PANEL_DP * d
            setColor(OverlayTheme.PANEL_BG)
            setStroke((1 * d).toInt(), OverlayTheme.STROKE_SOFT)
        }
        val p = (10 * d).toInt()
        val pv = (8 * d).toInt()
        setPadding(p, pv, p, pv)

        // ── tier summary line ─────────────────────────────────────────
        tvTier = makeLabel(context, d)

        // ── wait status line (hidden until there's something to show) ─
        tvWait = makeLabel(context, d).apply {
            setTextColor(OverlayTheme.WARNING)
            // Starts hidden; only setWait with a non-null status makes it visible.
            visibility = GONE
        }

        // ── action buttons ────────────────────────────────────────────
        btnToggle   = makeButton(context, d, "开始")
        btnStop     = makeButton(context, d, "停止").apply { setTextColor(OverlayTheme.DANGER) }
        btnCollapse = makeButton(context, d, "收起")

        // The add order fixes the on-screen order from top to bottom: tier line, wait line, then
        // the toggle, stop and collapse buttons.
        addView(tvTier)
        addView(tvWait)
        addView(btnToggle)
        addView(btnStop)
        addView(btnCollapse)

        btnToggle.setOnClickListener   { onToggle?.invoke() }
        btnStop.setOnClickListener     { onStop?.invoke() }
        btnCollapse.setOnClickListener { onCollapse?.invoke() }
    }

    // ── public state updates ──────────────────────────────────────────

    fun setState(s: RunnerService.State) {
        // The label names the action a tap would take next: start when idle, pause when running,
        // continue when paused. The when has no else, so a new State value needs its own label
        // here.
        btnToggle.text = when (s) {
            RunnerService.State.IDLE    -> "开始"
            RunnerService.State.RUNNING -> "暂停"
            RunnerService.State.PAUSED  -> "继续"
        }
    }

    /** Show/hide and populate the tier status line. An empty string hides it. */
    fun setTier(text: String) {
        tvTier.text       = text
        // GONE rather than INVISIBLE frees the line's space, so the panel shrinks when there is no
        // tier text.
        tvTier.visibility = if (text.isEmpty()) GONE else VISIBLE
    }

    /**
     * Show/hide and populate the wait-status line; null hides the line.
     */
    fun setWait(status: WaitStatus?) {
        if (status == null) {
            tvWait.visibility = GONE
        } else {
            // Text is only written when shown; hiding keeps the old text until the next non-null
            // status.
            tvWait.text       = status.render()
            tvWait.visibility = VISIBLE
        }
    }

    // ── factories ─────────────────────────────────────────────────────

    private fun makeButton(context: Context, d: Float, label: String): Button =
        Button(context).apply {
            text      = label
            isAllCaps = false
            textSize  = 13f
            setTextColor(OverlayTheme.BTN_TEXT)
            background = GradientDrawable().apply {
                shape        = GradientDrawable.RECTANGLE
                cornerRadius = OverlayTheme.RADIUS_BTN_DP * d
                setColor(OverlayTheme.BTN_BG)
            }
            // Both minimum widths are cleared so the button's default minimum does not apply, and
            // MATCH_PARENT then sizes each button to the panel's inner width.
            minWidth  = 0
            minimumWidth = 0
            val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            lp.topMargin = (4 * d).toInt()
            layoutParams = lp
        }

    /**
     * Labels span the full width with centred text and a 2dp top gap.
     */
    private fun makeLabel(context: Context, d: Float): TextView =
        TextView(context).apply {
            textSize   = 11f
            setTextColor(OverlayTheme.TEXT_DIM)
            gravity    = Gravity.CENTER
            val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            lp.topMargin = (2 * d).toInt()
            layoutParams = lp
        }
}
