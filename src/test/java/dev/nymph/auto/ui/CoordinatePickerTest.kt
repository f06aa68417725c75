/*
 * Exercises the on-screen coordinate picker under Robolectric: each test shows it, finds its
 * handle windows through the shadow window manager and presses their drawn controls with
 * HandleTouch, then checks what reaches the callbacks or the polled result. Screen width, height
 * and density are read once from the window metrics, so expected pixels follow whatever display
 * the runner provides. Overlay permission is granted before each test and any open picker is
 * dismissed after, since CoordinatePicker is reached statically and keeps isShowing between calls.
 */
package dev.nymph.auto.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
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
import org.robolectric.annotation.GraphicsMode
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

    /**
     * Collects the picker handle views attached to the window manager; the tests treat index 1 as
     * the second corner of a region.
     */
    private fun handles() = Shadow.extract<ShadowWindowManagerImpl>(wm).views.filterIsInstance<PickerHandleView>()
    /**
     * Every press goes to the first handle.
     */
    private fun press(a: HandleAction) = HandleTouch.press(handles().first(), a)

    @Test fun deliversToWhicheverCallbackIsGiven() {
        var region: PickerRegion? = null
        assertTrue(CoordinatePicker.show(app, initialPct = 50.0 to 50.0, onRegionPicked = { region = it }))
        press(HandleAction.CONFIRM)
        // With only onRegionPicked given, a confirmed point arrives as a one-pixel region whose
        // right and bottom lie one past left and top; on a 1080x1920 screen that is (540, 960,
        // 541, 961, 1080, 1920).
        assertEquals(PickerRegion(w / 2, h / 2, w / 2 + 1, h / 2 + 1, w, h), region)

        var point: PickerResult? = null
        // Without initialPct the first handle starts at the screen centre, as the snap case below
        // also shows.
        CoordinatePicker.show(app, mode = PickerMode.REGION, onPicked = { point = it })
        val b = handles()[1].layoutParams as WindowManager.LayoutParams
        press(HandleAction.CONFIRM)
        // In REGION mode with only onPicked, the result is the integer midpoint between the first
        // handle at the centre and the centre of the second handle's window; for example w = 1080,
        // x = 600, width = 100 gives (540 + 650) / 2 = 595.
        assertEquals(PickerResult((w / 2 + b.x + b.width / 2) / 2, (h / 2 + b.y + b.height / 2) / 2, w, h), point)

        // Without callbacks a result is only polled (the editor screen reads it on resume).
        val seq = CoordinatePicker.resultSeq
        CoordinatePicker.show(app, initialPct = 25.0 to 50.0)
        press(HandleAction.CONFIRM)
        // resultSeq rises by one per delivered result, so a poller can tell a new result from one
        // it already read.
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
        // A second show replaces the open picker rather than stacking on it: two handles (REGION),
        // not three, and the first callback is dropped.
        CoordinatePicker.show(app, mode = PickerMode.REGION, onPicked = { fired += 10 })
        assertEquals(2, handles().size)
        ShadowSettings.setCanDrawOverlays(false)
        // A refused show returns false and leaves the picker that is already open in place.
        assertFalse(CoordinatePicker.show(app, onPicked = { fired += 100 }))
        assertTrue(CoordinatePicker.isShowing)
        press(HandleAction.CONFIRM)
        // Only the REGION callback ran: nothing from the cancel, the replaced picker or the
        // refused show.
        assertEquals(10, fired)
    }

    @Test fun modeSnapAndEdges() {
        var point: PickerResult? = null
        var region: PickerRegion? = null
        CoordinatePicker.show(app, snap = { x, y -> x + 7 to y - 7 }, onPicked = { point = it }, onRegionPicked = { region = it })
        // MODE toggles between point and region, adding and removing the second handle.
        press(HandleAction.MODE); assertEquals(2, handles().size)
        press(HandleAction.MODE); assertEquals(1, handles().size)
        // Dragged far past the bottom-right corner: held on the last pixel; snap applies only when on.
        HandleTouch.drag(handles()[0], 5000f, 5000f)
        press(HandleAction.CONFIRM)
        assertEquals(PickerResult(w - 1, h - 1, w, h), point)
        assertNull(region)

        CoordinatePicker.show(app, snap = { x, y -> x + 7 to y - 7 }, onPicked = { point = it })
        // SNAP switches snapping on, so the confirm passes the centre through the lambda: x + 7, y
        // - 7.
        press(HandleAction.SNAP); press(HandleAction.CONFIRM)
        assertEquals(PickerResult(w / 2 + 7, h / 2 - 7, w, h), point)
    }

    /**
     * Native graphics makes draw write real pixels into the bitmap.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun regionBoxIsOutlinedOverTheScreen() {
        CoordinatePicker.show(app, mode = PickerMode.REGION, onRegionPicked = {})
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(wm).views.filterIsInstance<PickerOverlayView>().single()
        // Idling lets the overlay lay itself out before it is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(shot))
        // Inside the box from the centre to the second handle, only its light tint lies over the screen.
        assertEquals(0x22, Color.alpha(shot.getPixel((w / 2 + 10 * d).toInt(), (h / 2 + 80 * d).toInt())))
    }
}
