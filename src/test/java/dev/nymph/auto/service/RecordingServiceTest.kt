/*
 * Exercises RecordingService together with the AutoClickService accessibility service. The test
 * connects the accessibility service, starts a recording the way the app does, and then feeds
 * accessibility events and key events straight into it. The recording panel that the service adds
 * as an overlay shows a live step count, and the test clicks its undo and stop buttons by child
 * index. Stopping saves a script built from the recorded steps and archives the raw events, which
 * the test decodes with RecordCodec to check them.
 */
package dev.nymph.auto.service

import android.app.Application
import android.graphics.Rect
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.recorder.RecordCodec
import dev.nymph.auto.core.store.ScriptStore
import dev.nymph.auto.engine.AutoClickService
import dev.nymph.auto.recorder.RecordPanel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var acc: AutoClickService

    /**
     * onServiceConnected is protected, hence the reflective call; it leaves the accessibility
     * service connected, which the second test undoes with onUnbind.
     */
    @Before fun connect() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "dev.nymph.auto/.engine.AutoClickService")
        acc = Robolectric.buildService(AutoClickService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Any?>(acc, "onServiceConnected")
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** Starts recording the way the Record tab does, and returns the running service. */
    private fun startRecording(name: String): RecordingService {
        // Runs the service with the intent RecordingService.start queued, as start id 1.
        RecordingService.start(app, name)
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * single() fails unless the recording service has added exactly one window, its panel.
     */
    private fun panelOf(service: RecordingService) =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.single() as RecordPanel

    /**
     * The source node carries the same package, text, view id and screen bounds; the saved steps
     * below take their view id, text and coordinates from it.
     */
    private fun event(type: Int, pkg: String, text: String = "", id: String = "", bounds: Rect = Rect()) =
        AccessibilityEvent.obtain(type).apply {
            packageName = pkg
            if (text.isNotEmpty()) this.text.add(text)
            shadowOf(this).setSourceNode(AccessibilityNodeInfo.obtain().apply {
                packageName = pkg; viewIdResourceName = id; this.text = text; setBoundsInScreen(bounds)
            })
        }

    /**
     * onKeyEvent is protected, hence reflection; the returned Boolean is whether the key was
     * consumed.
     */
    private fun key(action: Int) = ReflectionHelpers.callInstanceMethod<Boolean>(acc, "onKeyEvent",
        ClassParameter.from(KeyEvent::class.java, KeyEvent(action, KeyEvent.KEYCODE_BACK)))

    @Test fun recordsAnotherAppsStepsIntoASavedScript() {
        val service = startRecording("登录流程")
        val panel = panelOf(service)
        val t = "com.example.target"
        // A click inside this app's own package is ignored and does not arm the recorder.
        acc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "dev.nymph.auto", "开始录制"))
        assertFalse(RecordingService.liveArmed)
        // The first event from another app arms the recorder, and that package becomes the
        // script's start package.
        acc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, t, "登录", "$t:id/login", Rect(10, 100, 110, 140)))
        assertTrue(RecordingService.liveArmed)
        acc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, t, "hello", "$t:id/user", Rect(10, 150, 310, 190)))
        acc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, t, "提交", "$t:id/submit", Rect(10, 200, 110, 240)))
        // BACK is recorded but not consumed, so it still reaches the app in front.
        assertFalse(key(KeyEvent.ACTION_DOWN))
        assertFalse(key(KeyEvent.ACTION_UP))
        acc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, t, "广告", "$t:id/ad", Rect(10, 300, 110, 340)))
        // Five steps so far: the login click, the text input, the submit click, BACK and the ad
        // click.
        assertEquals(5, RecordingService.liveCount)
        assertTrue((panel.getChildAt(0) as TextView).text.startsWith("● 录制中 · 5 步"))

        panel.getChildAt(2).performClick()   // 撤销上一步
        // Undo drops the last step, the ad click.
        assertTrue((panel.getChildAt(0) as TextView).text.startsWith("● 录制中 · 4 步"))
        assertEquals(4, RecordingService.liveCount)   // the 录制 tab's count
        panel.getChildAt(3).performClick()   // 停止并保存

        val script = ScriptStore(File(app.filesDir, "scripts")).load("登录流程")!!
        assertEquals(t, script.startPackage)
        // OPEN_APP for the start package is placed before the four recorded steps, and the BACK
        // down and up become a single KEY step.
        assertEquals(listOf(ActionType.OPEN_APP, ActionType.CLICK_NODE, ActionType.INPUT, ActionType.CLICK_NODE, ActionType.KEY),
            script.actions.map { it.type })
        assertEquals(listOf("$t:id/login", "$t:id/submit"), script.actions.filter { it.type == ActionType.CLICK_NODE }.map { it.nodeId })
        assertEquals("hello", script.actions[2].text)
        assertEquals("返回键", script.actions[4].keyName)
        // The click is stored as percentages; scaled back on a 320 × 470 screen it lands at (60,
        // 120), the centre of the login bounds (10, 100, 110, 140).
        assertEquals(60 to 120, script.actions[1].let { (it.x * 320 / 100).toInt() to (it.y * 470 / 100).toInt() })
        val archived = File(app.filesDir, "recordings").listFiles()!!.single()
        val events = RecordCodec.decode(archived.readText())
        // The archive holds four events, numbered 1 to 4.
        assertEquals(listOf(1L, 2L, 3L, 4L), events.map { it.seq })
        assertTrue(events.all { it.atMs in 0..1000 })   // ms since the recording began
        // After saving, the service reports itself inactive and has stopped itself.
        assertFalse(RecordingService.liveActive)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun recordingNothingGivesGuidanceInsteadOfAScript() {
        val panel = panelOf(startRecording("空录制"))
        // Stopping with no events recorded gives guidance and saves no script.
        panel.getChildAt(3).performClick()
        assertEquals("未收到任何无障碍事件，请检查无障碍服务；也可改用「视频导入」", ShadowToast.getTextOfLatestToast())
        assertTrue(ScriptStore(File(app.filesDir, "scripts")).list().isEmpty())

        // Started while the accessibility service is disconnected: it still goes foreground before it stops.
        acc.onUnbind(null)
        val off = startRecording("无服务")
        assertEquals("请先开启无障碍服务", ShadowToast.getTextOfLatestToast())
        assertNotNull(shadowOf(off).lastForegroundNotification)
        assertTrue(shadowOf(off).isStoppedBySelf)
    }
}
