package dev.nymph.auto.service

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.runner.PollMode
import dev.nymph.auto.core.runner.RecognitionTuning
import dev.nymph.auto.core.store.ScriptStore
import dev.nymph.auto.engine.AutoClickService
import dev.nymph.auto.visual.RecognitionSettings
import java.io.ByteArrayOutputStream
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowLegacyBitmap
import org.robolectric.shadows.ShadowPath
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

/**
 * The runner's host in tests: a connected AutoClickService whose gestures complete, a screen the test
 * draws (served as the host's screenshot), and RunnerService started the way the system starts it.
 */
class RunnerHost {

    /** The host's screenshot buffer carries no pixels; wrapping it yields a copy of the screen the test drew. */
    @Implements(Bitmap::class)
    class ScreenPixels : ShadowLegacyBitmap() {
        companion object {
            @Volatile var screen: Bitmap? = null
            @JvmStatic @Implementation
            fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap? =
                screen?.copy(Bitmap.Config.ARGB_8888, false)
        }
    }

    val app: Application = ApplicationProvider.getApplicationContext()
    val store = ScriptStore(File(app.filesDir, "scripts"))
    val svc: AutoClickService
    val host: ShadowAccessibilityService
    private var runner: ServiceController<RunnerService>? = null
    private var startId = 0
    private var completed = 0
    /** Gestures the host leaves pending instead of completing (pause tests). */
    @Volatile var holdGestures = false

    init {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "dev.nymph.auto/.engine.AutoClickService")
        ShadowSettings.setCanDrawOverlays(true)
        RecognitionSettings.save(app, RecognitionTuning(pollMode = PollMode.FRAME_50, retryWindowMs = 200))
        svc = Robolectric.buildService(AutoClickService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Any?>(svc, "onServiceConnected")
        host = Shadow.extract(svc)
        val f = svc.frame()!!
        ScreenPixels.screen = Bitmap.createBitmap(f.width, f.height, Bitmap.Config.ARGB_8888).apply { eraseColor(GRAY) }
    }

    /** Delivers the service intent the app asked the system for (startForegroundService / startService). */
    fun deliverStartedService() {
        val intent: Intent = shadowOf(app).nextStartedService ?: return
        runner = (runner?.withIntent(intent) ?: Robolectric.buildService(RunnerService::class.java, intent).create())
            .startCommand(0, ++startId)
    }

    val service: RunnerService get() = runner!!.get()

    /** Saves [script], starts it by name and pumps the host until the run has ended; returns the run's gestures. */
    fun run(script: Script): List<Gesture> {
        val before = gestures().size
        store.save(script)
        RunnerService.startByName(app, script.name)
        deliverStartedService()
        pump { RunnerService.liveState == RunnerService.State.IDLE }
        return gestures().drop(before)
    }

    /** Runs the main looper and completes the host's gestures until [done] holds. */
    fun pump(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; log:\n" + log().joinToString("\n") }
            shadowOf(Looper.getMainLooper()).idle()
            val sent = synchronized(host) { host.gesturesDispatched.toList() }
            while (!holdGestures && completed < sent.size) {
                sent[completed].callback().onCompleted(sent[completed].description()); completed++
            }
            Thread.sleep(2)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Each dispatched gesture as its strokes' points in screen pixels. */
    fun gestures(): List<Gesture> = synchronized(host) { host.gesturesDispatched.toList() }.map { d ->
        val g = d.description()
        Gesture((0 until g.strokeCount).map { i ->
            Shadow.extract<ShadowPath>(g.getStroke(i).path).points.map { it.x.toInt() to it.y.toInt() }
        })
    }

    data class Gesture(val strokes: List<List<Pair<Int, Int>>>) {
        val at: Pair<Int, Int> get() = strokes[0][0]
    }

    fun log(): List<String> = RunLog.snapshot().map { it.msg }

    fun node(text: String, id: String, bounds: android.graphics.Rect, clickable: Boolean, vararg kids: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            this.text = text; viewIdResourceName = id; setBoundsInScreen(bounds); isClickable = clickable
            kids.forEach { shadowOf(this).addChild(it) }
        }

    companion object {
        const val GRAY = 0xFF808080.toInt()

        /** A 24×24 checker patch, drawn on [screen] at (x, y) when given; returns it as base64 PNG. */
        fun patch(screen: Bitmap? = null, x: Int = 0, y: Int = 0): String {
            val p = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)
            for (j in 0 until 24) for (i in 0 until 24) {
                val c = if ((i / 6 + j / 6) % 2 == 0) 0xFF102030.toInt() else 0xFFF0E0D0.toInt()
                p.setPixel(i, j, c); screen?.setPixel(x + i, y + j, c)
            }
            return Base64.encodeToString(ByteArrayOutputStream().also {
                p.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(), Base64.NO_WRAP)
        }
    }
}
