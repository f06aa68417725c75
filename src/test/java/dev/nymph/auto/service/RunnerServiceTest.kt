/*
 * Runs scripts through RunnerService on a RunnerHost and checks what each action type produces at
 * the host: gesture points, accessibility clicks, launched activities, log lines and overlay
 * windows. Most tests use h.run, which saves the script, starts it by name and pumps until the
 * service is IDLE. The other tests start the run themselves, through RunnerService.startByName or
 * the app's AppViewModel. They then call deliverStartedService and pump, so that the queued intent
 * reaches the service and its gestures complete. Pausing, stopping and the action visualizer are
 * driven through the overlays the service adds, found in the shadow window manager.
 */
package dev.nymph.auto.service

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.TextView
import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.ConditionKind
import dev.nymph.auto.core.model.CoordUnit
import dev.nymph.auto.core.model.Listeners
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.store.ScriptGrant
import dev.nymph.auto.core.visual.VisualConfig
import dev.nymph.auto.ui.compose.AppViewModel
import dev.nymph.auto.visual.VisualSettings
import dev.nymph.auto.visual.VisualizerView
import dev.nymph.auto.ui.compose.RunAttempt
import dev.nymph.auto.ui.BallPanel
import dev.nymph.auto.ui.FloatBall
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RunnerHost.ScreenPixels::class])
class RunnerServiceTest {

    /**
     * A fresh host for each test: its screen starts gray, and its gestures are completed while it
     * pumps.
     */
    private val h = RunnerHost()
    /**
     * A pixel tap with no wait after it, so its gesture point equals (x, y).
     */
    private fun tap(x: Double, y: Double, label: String = "") =
        Action(type = ActionType.TAP, unit = CoordUnit.PX, x = x, y = y, label = label, waitMs = 0)

    @Test fun tapsAndStrokesLandOnTheirPixels() {
        val g = h.run(Script(name = "手势", actions = listOf(
            Action(type = ActionType.TAP, x = 50.0, y = 25.0, waitMs = 0),
            Action(type = ActionType.LONG_PRESS, unit = CoordUnit.PX, x = 30.0, y = 40.0, holdMs = 800, waitMs = 0),
            Action(type = ActionType.SWIPE, x = 10.0, y = 80.0, x2 = 10.0, y2 = 20.0, durationMs = 300, waitMs = 0),
        )))
        // Default units are percentages of the 320 × 470 screen. 50 %, 25 % gives 160 and 117.5,
        // truncated to 117. The swipe from 10 %, 80 % to 10 %, 20 % is one stroke with the two
        // points (32, 376) and (32, 94). The PX long press keeps (30, 40).
        assertEquals(listOf(listOf(listOf(160 to 117)), listOf(listOf(30 to 40)), listOf(listOf(32 to 376, 32 to 94))),
            g.map { it.strokes })
    }

    @Test fun clicksTheNodeTextImageAndColourItFinds() {
        // This node is clickable, so the runner clicks it through the accessibility action instead
        // of a gesture.
        val ok = h.node("确定", "app:id/ok", Rect(20, 100, 120, 140), clickable = true)
        // A root spanning 320 × 470 that holds the button and a non-clickable text node.
        h.host.setRootInActiveWindow(h.node("", "app:id/root", Rect(0, 0, 320, 470), false,
            ok, h.node("用户协议", "app:id/terms", Rect(150, 200, 250, 220), clickable = false)))
        val screen = RunnerHost.ScreenPixels.screen!!
        // Draws the 24 × 24 checker patch at (250, 400) and returns its PNG for the image step.
        val img = RunnerHost.patch(screen, 250, 400)
        // A 10 × 10 solid red square starting at (60, 300).
        for (y in 300 until 310) for (x in 60 until 70) screen.setPixel(x, y, 0xFFFF0000.toInt())

        val g = h.run(Script(name = "找图点击", actions = listOf(
            Action(type = ActionType.CLICK_NODE, nodeId = "app:id/ok", waitMs = 0),
            Action(type = ActionType.CLICK_TEXT, text = "协议", waitMs = 0),
            Action(type = ActionType.CLICK_IMAGE, imageData = img, imageSimilarity = 90, waitMs = 0),
            Action(type = ActionType.CLICK_COLOR, color = 0xFFFF0000, colorSimilarity = 100, waitMs = 0),
        )))
        // Only the node click used ACTION_CLICK; the three other steps dispatched gestures.
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(ok).performedActions)
        // 协议 matches inside 用户协议, a non-clickable node, so the tap goes to its centre (200, 210).
        // The patch's centre is (250 + 12, 400 + 12), and the colour tap lands on the red square's
        // first pixel (60, 300).
        assertEquals(listOf(200 to 210, 262 to 412, 60 to 300), g.map { it.at })
    }

    @Test fun opensTheApp() {
        val main = ComponentName("com.example.target", "com.example.target.Main")
        // Registers a launcher activity, so OPEN_APP can resolve the package to it.
        shadowOf(h.app.packageManager).apply {
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        h.run(Script(name = "开应用", actions = listOf(
            Action(type = ActionType.OPEN_APP, packageName = "com.example.target", waitMs = 0))))
        // The launch shows up as the next started activity.
        assertEquals(main, shadowOf(h.app).nextStartedActivity.component)
    }

    @Test fun aVariableSetByJsIsReadByACondition() {
        fun over(n: Int) = Condition(kind = ConditionKind.JS_EXPR, jsExpr = "vars.n > $n")
        h.store.save(Script(name = "JS 变量", actions = listOf(
            Action(type = ActionType.RUN_JS, jsCode = "vars.n = 4", waitMs = 0),
            tap(1.0, 1.0).copy(condition = over(3)), tap(2.0, 2.0).copy(condition = over(5)))))
        // started from its card, after the consent dialog's "always allow"
        val vm = AppViewModel(h.app)
        // A script with a RUN_JS step needs consent, so the first attempt does not start it.
        val ask = vm.attemptRun("JS 变量") as RunAttempt.NeedConsent
        // Always allow starts the run; the service intent is delivered by hand below.
        assertTrue(vm.startAfterConsent(ask.script, ScriptGrant.ALLOW_ALWAYS) is RunAttempt.Started)
        h.deliverStartedService()
        h.pump { RunnerService.liveState == RunnerService.State.IDLE }
        // The conditions see n = 4: the > 3 tap runs and the > 5 tap does not.
        assertEquals(listOf(1 to 1), h.gestures().map { it.at })
    }

    @Test fun followsGotoAndRunsTheNestedScript() {
        h.store.save(Script(name = "子脚本", actions = listOf(tap(7.0, 7.0))))
        val g = h.run(Script(name = "主脚本", actions = listOf(
            tap(1.0, 1.0),
            Action(type = ActionType.GOTO, label = "尾", waitMs = 0),
            tap(2.0, 2.0),
            tap(3.0, 3.0, label = "尾"),
            Action(type = ActionType.RUN_SCRIPT, scriptFile = "子脚本", waitMs = 0),
        )))
        // GOTO passes over tap 2, and RUN_SCRIPT runs the saved 子脚本 in place, adding its tap 7.
        assertEquals(listOf(1 to 1, 3 to 3, 7 to 7), g.map { it.at })
    }

    @Test fun aWaitEndsWhenTheImageAppears() {
        // No screen is given, so the patch is only encoded and not drawn yet.
        val img = RunnerHost.patch()
        h.store.save(Script(name = "等图", actions = listOf(
            Action(type = ActionType.WAIT, waitMs = 0, waitAppear = true,
                condition = Condition(kind = ConditionKind.APPEAR_IMAGE, imageData = img, imageSimilarity = 90)),
            tap(5.0, 5.0),
        )))
        RunnerService.startByName(h.app, "等图")
        h.deliverStartedService()
        // The panel's wait line shows what the step waits for.
        val panel = overlays().filterIsInstance<BallPanel>().single()
        // Pumps until the panel shows a visible waiting line, which means the step is waiting for
        // the image.
        h.pump { (0 until panel.childCount).map { panel.getChildAt(it) }
            .any { it is TextView && it.visibility == View.VISIBLE && it.text.startsWith("正在等") } }
        // Nothing is tapped while the image is absent.
        assertTrue(h.gestures().isEmpty())
        // Drawing the patch lets the wait end and the run reach tap(5).
        RunnerHost.patch(RunnerHost.ScreenPixels.screen, 100, 100)
        h.pump { RunnerService.liveState == RunnerService.State.IDLE }
        assertEquals(listOf(5 to 5), h.gestures().map { it.at })
    }

    @Test fun aMissingImageFailsWithItsReasonAndTheScriptDecides() {
        val missing = Action(type = ActionType.CLICK_IMAGE, desc = "找登录按钮", imageData = RunnerHost.patch(), waitMs = 0)
        // The image is never drawn, so the step fails and the run goes on to tap 9.
        assertEquals(listOf(9 to 9), h.run(Script(name = "继续", actions = listOf(missing, tap(9.0, 9.0)))).map { it.at })
        // The failure is logged with the step's desc and its reason, and the run's summary counts
        // one failure.
        assertTrue(h.log().any { "找登录按钮" in it && "未找到图片" in it && "等待超时" in it })
        assertTrue(h.log().any { "「继续」执行总结" in it && "失败 1" in it })

        // Here the failure listener runs STOP, so tap 9 never happens.
        val stopOnFail = missing.copy(listeners = Listeners(onActionFail = listOf(Action(type = ActionType.STOP, waitMs = 0))))
        assertTrue(h.run(Script(name = "停下", actions = listOf(stopOnFail, tap(9.0, 9.0)))).isEmpty())

        // Without its detection model, already the first AI step fails as unavailable.
        h.run(Script(name = "AI", actions = listOf(Action(type = ActionType.CLICK_AI, aiLabel = "人", waitMs = 0))))
        assertTrue(h.log().any { "AI 目标检测不可用（AI 通道不可用" in it })
    }

    @Test fun stopFromTheCardAndThePanelEndsTheRunAndTheBallPauses() {
        // repeatCount 0 keeps the one-tap list repeating until the run is stopped, which the later
        // pumps for more taps rely on.
        h.store.save(Script(name = "循环", repeatCount = 0, actions = listOf(tap(4.0, 4.0).copy(waitMs = 20))))
        // Turns the visualizer on so its overlay can be checked while the run is going.
        VisualSettings.save(h.app, VisualConfig(enabled = true))
        val vm = AppViewModel(h.app)
        assertTrue(vm.attemptRun("循环") is RunAttempt.Started)
        h.deliverStartedService()
        h.pump { h.gestures().size >= 2 }
        assertEquals(1, overlays().count { it is VisualizerView })   // the action visualizer is up while it runs
        val ball = overlays().filterIsInstance<FloatBall>().single()
        val panel = overlays().filterIsInstance<BallPanel>().single()
        fun button(label: String) = (0 until panel.childCount).map { panel.getChildAt(it) }
            .filterIsInstance<Button>().single { it.text == label }

        // Clicking the ball pauses the run.
        ball.performClick()
        assertEquals(RunnerService.State.PAUSED, RunnerService.liveState)
        // Lets the pause settle before the count is taken; no new gesture may arrive in the next
        // 300 ms.
        idleFor(200)
        val held = h.gestures().size
        idleFor(300)
        assertEquals(held, h.gestures().size)

        // 继续 resumes the run; 停止 then ends it, and every overlay of the run is removed.
        button("继续").performClick()
        h.pump { h.gestures().size > held }
        button("停止").performClick()
        h.pump { RunnerService.liveState == RunnerService.State.IDLE }
        assertTrue(overlays().none { it is FloatBall || it is BallPanel || it is VisualizerView })

        // the running bar's stop on the scripts screen
        val before = h.gestures().size
        vm.attemptRun("循环")
        h.deliverStartedService()
        h.pump { h.gestures().size > before + 2 }
        // Delivers any start intent that stopRunning queued, then waits for IDLE.
        vm.stopRunning()
        h.deliverStartedService()
        h.pump { RunnerService.liveState == RunnerService.State.IDLE }
    }

    @Test fun theStepBadgeSwitchHidesTheBadge() {
        VisualSettings.save(h.app, VisualConfig(enabled = true, stepBadgeEnabled = false))
        ShadowChoreographer.setPaused(true)   // frames only as the test's clock moves
        // Keeps the pinch gesture pending, so the run and the visualizer's drawing of it stay up.
        h.holdGestures = true
        h.store.save(Script(name = "捏合", actions = listOf(
            Action(type = ActionType.PINCH_IN, unit = CoordUnit.PX, x = 160.0, y = 200.0, durationMs = 2000, waitMs = 0))))
        RunnerService.startByName(h.app, "捏合")
        h.deliverStartedService()
        h.pump { h.gestures().isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))   // the visualizer's frame
        var circles = 0; var lines = 0
        // A canvas that only counts circle and line calls. The touch points come out as circles,
        // and with the step badge off no line is drawn.
        overlays().filterIsInstance<VisualizerView>().single().draw(object : Canvas() {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { circles++ }
            override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) { lines++ }
        })
        assertTrue(circles > 0)
        assertEquals(0, lines)   // the badge's strokes
        // Releases the pinch so the run can finish before the test ends.
        h.holdGestures = false
        h.pump { RunnerService.liveState == RunnerService.State.IDLE }
    }

    /**
     * Waits ms of real time while still pumping the looper and completing gestures, so a running
     * script keeps going meanwhile.
     */
    private fun idleFor(ms: Long) { val end = System.currentTimeMillis() + ms; h.pump { System.currentTimeMillis() > end } }

    /**
     * Every view added through the app's window manager, whichever component added it.
     */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(h.app.getSystemService(WindowManager::class.java)).views
}
