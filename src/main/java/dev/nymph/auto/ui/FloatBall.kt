/*
 * Draws a round status indicator for the runner state. setState stores the state, recolours the
 * fill paint and requests a redraw. onDraw then paints a filled circle, a translucent white
 * border, and either two pause bars while running or a play triangle otherwise. Paints are built
 * once and reused, and only the fill colour changes.
 */
package dev.nymph.auto.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import dev.nymph.auto.service.RunnerService

/**
 * The collapsed ball: a circle coloured by the runner state, showing a pause icon
 * while running and a play icon otherwise. The View itself just draws.
 */
class FloatBall(context: Context) : View(context) {

    private var state: RunnerService.State = RunnerService.State.IDLE
    private val density = resources.displayMetrics.density

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = OverlayTheme.IDLE
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * density; color = 0x66FFFFFF
    }
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = 0xFFFFFFFF.toInt()
    }

    fun setState(s: RunnerService.State) {
        state = s
        circlePaint.color = when (s) {
            RunnerService.State.IDLE    -> OverlayTheme.IDLE
            RunnerService.State.RUNNING -> OverlayTheme.RUN
            RunnerService.State.PAUSED  -> OverlayTheme.WARNING
        }
        // Schedules onDraw so the new colour and icon appear.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The radius stays 2dp inside the smaller half-side so the 2dp border stroke is not
        // clipped. For example, a 48px view at density 2 gives r = 24 - 4 = 20; views too small
        // for a positive radius draw nothing.
        val r  = (minOf(cx, cy) - 2f * density)
        if (r <= 0f) return

        canvas.drawCircle(cx, cy, r, circlePaint)
        canvas.drawCircle(cx, cy, r, borderPaint)

        // Icon half-extent: with r = 20, s = 7.2 and each pause bar is 4.8 wide.
        val s = r * 0.36f
        when (state) {
            RunnerService.State.RUNNING -> {
                // two pause bars
                val w = r * 0.24f
                canvas.drawRoundRect(
                    cx - s, cy - s, cx - s + w, cy + s, w / 2, w / 2, iconPaint)
                canvas.drawRoundRect(
                    cx + s - w, cy - s, cx + s, cy + s, w / 2, w / 2, iconPaint)
            }
            else -> {
                // play triangle
                val path = Path().apply {
                    moveTo(cx - s * 0.7f, cy - s)
                    lineTo(cx + s,        cy)
                    lineTo(cx - s * 0.7f, cy + s)
                    close()
                }
                canvas.drawPath(path, iconPaint)
            }
        }
    }
}
