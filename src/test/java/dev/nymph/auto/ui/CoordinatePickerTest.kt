package dev.nymph.auto.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CoordinatePickerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val wm = app.getSystemService(WindowManager::class.java)
    private val w = wm.currentWindowMetrics.bounds.width()
    private val h = wm.currentWindowMetrics.bounds.height()
    private val d = app.resources.displayMetrics.density

    @Before fun grant() = ShadowSettings.setCanDrawOverlays(true)
    @After fun close() = CoordinatePicker.dismiss()

    private fun handles() = Shadow.extract<ShadowWindowManagerImpl>(wm).views.filterIsInstance<PickerHandleView>()
    private fun touch(v: PickerHandleView, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun tap(v: PickerHandleView, x: Float, y: Float) {
        touch(v, MotionEvent.ACTION_DOWN, x, y); touch(v, MotionEvent.ACTION_UP, x, y)
    }
    private fun drag(v: PickerHandleView, dx: Float, dy: Float) {
        touch(v, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(v, MotionEvent.ACTION_MOVE, 5f + dx, 5f + dy)
        touch(v, MotionEvent.ACTION_UP, 5f + dx, 5f + dy)
    }

    /** Taps a control of the expanded main handle where it is drawn: a chip of the top row, 取消 or 确认. */
    private fun press(a: HandleAction) {
        val v = handles().first()
        if (!v.expanded) tap(v, 5f, 5f)
        v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
        val cw = (v.width - 28f * d) / 4; val half = (v.width - 20f * d) / 2f; val y = 66f * d + 68f * d + 13f * d
        when (a) {
            HandleAction.CANCEL -> tap(v, 8f * d + half / 2 - 2f * d, y)
            HandleAction.CONFIRM -> tap(v, 12f * d + 1.5f * half, y)
            else -> tap(v, 8f * d + a.ordinal.minus(2) * (cw + 4f * d) + cw / 2, 49f * d)
        }
    }

    @Test fun deliversToWhicheverCallbackIsGiven() {
        var region: PickerRegion? = null
        assertTrue(CoordinatePicker.show(app, initialPct = 50.0 to 50.0, onRegionPicked = { region = it }))
        press(HandleAction.CONFIRM)
        assertEquals(PickerRegion(w / 2, h / 2, w / 2 + 1, h / 2 + 1, w, h), region)

        var point: PickerResult? = null
        CoordinatePicker.show(app, mode = PickerMode.REGION, onPicked = { point = it })
        val b = handles()[1].layoutParams as WindowManager.LayoutParams
        press(HandleAction.CONFIRM)
        assertEquals(PickerResult((w / 2 + b.x + b.width / 2) / 2, (h / 2 + b.y + b.height / 2) / 2, w, h), point)

        // Without callbacks a result is only polled (the editor screen reads it on resume).
        val seq = CoordinatePicker.resultSeq
        CoordinatePicker.show(app, initialPct = 25.0 to 50.0)
        press(HandleAction.CONFIRM)
        assertEquals(seq + 1, CoordinatePicker.resultSeq)
        assertEquals(PickerResult(w / 4, h / 2, w, h), CoordinatePicker.peek)
    }

    @Test fun cancelReplaceAndPermission() {
        var fired = 0
        CoordinatePicker.show(app, onPicked = { fired++ })
        press(HandleAction.CANCEL)
        assertFalse(CoordinatePicker.isShowing)
        assertTrue(handles().isEmpty())

        CoordinatePicker.show(app, onPicked = { fired++ })
        CoordinatePicker.show(app, mode = PickerMode.REGION, onPicked = { fired += 10 })
        assertEquals(2, handles().size)
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(CoordinatePicker.show(app, onPicked = { fired += 100 }))
        assertTrue(CoordinatePicker.isShowing)
        press(HandleAction.CONFIRM)
        assertEquals(10, fired)
    }

    @Test fun modeSnapAndEdges() {
        var point: PickerResult? = null
        var region: PickerRegion? = null
        CoordinatePicker.show(app, snap = { x, y -> x + 7 to y - 7 }, onPicked = { point = it }, onRegionPicked = { region = it })
        press(HandleAction.MODE); assertEquals(2, handles().size)
        press(HandleAction.MODE); assertEquals(1, handles().size)
        // Dragged far past the bottom-right corner: held on the last pixel; snap applies only when on.
        drag(handles()[0], 5000f, 5000f)
        press(HandleAction.CONFIRM)
        assertEquals(PickerResult(w - 1, h - 1, w, h), point)
        assertNull(region)

        CoordinatePicker.show(app, snap = { x, y -> x + 7 to y - 7 }, onPicked = { point = it })
        press(HandleAction.SNAP); press(HandleAction.CONFIRM)
        assertEquals(PickerResult(w / 2 + 7, h / 2 - 7, w, h), point)
    }
}
