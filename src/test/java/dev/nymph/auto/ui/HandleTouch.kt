/*
 * Synthesises single-pointer touches on the picker's overlay views, idling the main looper after
 * each event so its handlers and redraws run before the next one. press reaches controls by the
 * same dp offsets the handle uses when drawing, so any change to that layout has to be mirrored
 * here.
 */
package dev.nymph.auto.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.Shadows.shadowOf

/** Touches on the overlay windows; a handle's controls are pressed where its onDraw lays them out. */
object HandleTouch {
    fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tap(v: View, x: Float, y: Float) {
        touch(v, MotionEvent.ACTION_DOWN, x, y); touch(v, MotionEvent.ACTION_UP, x, y)
    }

    fun drag(v: View, dx: Float, dy: Float) {
        // The drag starts at (5, 5) inside the handle and moves by (dx, dy) in one step.
        touch(v, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(v, MotionEvent.ACTION_MOVE, 5f + dx, 5f + dy)
        touch(v, MotionEvent.ACTION_UP, 5f + dx, 5f + dy)
    }

    /** Expands the handle if needed, then taps a top-row chip, ▶, 取消 or 确认. */
    fun press(v: PickerHandleView, a: HandleAction) {
        if (!v.expanded) tap(v, 5f, 5f)
        // Drawing first lets the handle lay out its expanded controls at its current size.
        v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
        val d = v.resources.displayMetrics.density
        // cw is one of four top-row chips after 28dp of padding and gaps; half is one of the two
        // bottom buttons after 20dp.
        val cw = (v.width - 28f * d) / 4; val half = (v.width - 20f * d) / 2f; val y = 147f * d
        // Chips are indexed from ordinal 2, so the action with ordinal 3 taps 8dp + (cw + 4dp) +
        // cw / 2.
        when (a) {
            HandleAction.RIGHT -> tap(v, v.width / 2f + 33f * d, 111f * d)
            HandleAction.CANCEL -> tap(v, 8f * d + half / 2 - 2f * d, y)
            HandleAction.CONFIRM -> tap(v, 12f * d + 1.5f * half, y)
            else -> tap(v, 8f * d + (a.ordinal - 2) * (cw + 4f * d) + cw / 2, 49f * d)
        }
    }
}
