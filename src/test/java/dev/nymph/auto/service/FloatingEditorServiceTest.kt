/*
 * Drives the floating script editor along the real app path. A script is saved, the card button in
 * MainActivity starts FloatingEditorService, and the test then works the panel that the service
 * adds as an overlay window. The view helpers walk the panel's view tree to find texts,
 * hint-labelled fields and glyph buttons; each click is followed by idling the main looper so
 * posted work settles. Results are checked in the stored script and its history, in the panel's
 * state and window layout params, and in the service's notification and toasts. Point and region
 * picks are driven through PickerHandleView overlays moved with HandleTouch.
 */
package dev.nymph.auto.service

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.nymph.auto.core.editor.FloatingEditorLayout.State
import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.store.ScriptRepository
import dev.nymph.auto.core.store.ScriptStore
import dev.nymph.auto.ui.FloatingEditorPanel
import dev.nymph.auto.ui.HandleAction
import dev.nymph.auto.ui.MainActivity
import dev.nymph.auto.ui.HandleTouch
import dev.nymph.auto.ui.HandleTouch.drag
import dev.nymph.auto.ui.HandleTouch.tap
import dev.nymph.auto.ui.HandleTouch.touch
import dev.nymph.auto.ui.PickerHandleView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FloatingEditorServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The service's saves land here, as stored() reads them back from the same directory.
     */
    private val dir = File(app.filesDir, "scripts")
    private val wm = app.getSystemService(WindowManager::class.java)
    /**
     * Screen size in pixels, used to turn picked pixel positions into the percentages the script
     * stores.
     */
    private val screen = wm.currentWindowMetrics.bounds
    /**
     * The !! makes a missing or unreadable demo script fail the test at once.
     */
    private fun stored() = ScriptStore(dir).load("demo")!!

    /**
     * The rule launches no activity; open() starts MainActivity itself, and the rule only gives
     * access to its Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Saves the script, taps 悬浮编辑 on its card in the app and runs the service the app started. */
    private fun open(vararg actions: Action): ServiceController<FloatingEditorService> {
        ScriptStore(dir).save(Script(name = "demo", actions = actions.toList()))
        // Without this permission the app refuses to start the editor, as the last test shows.
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The card is composed asynchronously, so the test waits up to five seconds for its button
        // before clicking it.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("悬浮编辑").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("悬浮编辑").performClick()
        return started()
    }
    /**
     * Runs the service with the intent the app last asked the system to start, as start id 1.
     */
    private fun started() =
        Robolectric.buildService(FloatingEditorService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /**
     * Every view currently added to the window manager, that is, the open overlays.
     */
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(wm).views
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * single() fails when the panel is missing or shown twice.
     */
    private fun panel() = windows().filterIsInstance<FloatingEditorPanel>().single()
    private fun handles() = windows().filterIsInstance<PickerHandleView>()
    /**
     * Depth-first with each parent before its children, so indexes taken from this list follow the
     * layout order.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
    /**
     * first() throws when no TextView shows exactly t, so a missing label fails the test.
     */
    private fun View.text(t: String) = tree().filterIsInstance<TextView>().first { it.text.toString() == t }
    private fun View.shows(t: String) = tree().any { it is TextView && it.text.toString() == t }
    /**
     * Idling runs what the click posted, such as a state change or a save.
     */
    private fun View.click(t: String) { text(t).performClick(); idle() }
    private fun View.field(hint: String) = tree().filterIsInstance<EditText>().first { it.hint == hint }
    /**
     * The i-th GlyphView in tree order, matched by class name.
     */
    private fun View.glyph(i: Int) = tree().filter { it.javaClass.simpleName == "GlyphView" }[i]
    /**
     * The service's notification, read back under id 3.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3)
    /**
     * Replays the intent of the i-th notification action into the running service as start id 2,
     * as tapping that action would.
     */
    private fun ServiceController<FloatingEditorService>.tapNotification(i: Int) =
        withIntent(shadowOf(notification().actions[i].actionIntent).savedIntent).startCommand(0, 2)

    /**
     * One RIGHT press moves the handle by one pixel before CONFIRM ends the pick; the expected
     * coordinates below add that pixel as +1.
     */
    private fun nudgeRightAndConfirm(h: PickerHandleView) {
        HandleTouch.press(h, HandleAction.RIGHT); HandleTouch.press(h, HandleAction.CONFIRM)
    }

    @Test fun editsStepsOfAScriptOverOtherApps() {
        val svc = open(Action(type = ActionType.TAP, x = 10.0, y = 20.0), Action(type = ActionType.SWIPE))
        val p = panel()
        // The header shows the step index, the step count and the step's type.
        assertTrue(p.shows("第 1 / 2 步 · 点击"))
        p.click("下一"); assertTrue(p.shows("第 2 / 2 步 · 滑动"))
        p.click("上一"); assertTrue(p.shows("第 1 / 2 步 · 点击"))

        // The field holds X as a percentage, and saving writes 33 through to the store.
        p.field("X %").setText("33"); p.click("保存")
        assertEquals(33.0, stored().actions[0].x, 0.0)
        val history = ScriptRepository(ScriptStore(dir), File(dir, ".history"))
        // The history still returns the value before the save, 10, so saving keeps the earlier
        // version.
        assertEquals(10.0, history.restore("demo", 1)!!.actions[0].x, 0.0)

        // A new step stays unsaved until 保存, which then grows the script to three steps.
        p.click("＋新增"); assertTrue(p.shows("新动作（未保存）· 第 3 步"))
        p.click("保存"); assertEquals(3, stored().actions.size)

        // The first glyph folds the panel, and a tap on the folded ball opens it again.
        p.glyph(0).performClick(); assertEquals(State.COLLAPSED, p.state)
        tap(p, 5f, 5f); assertEquals(State.EXPANDED, p.state)
        // Notification action 0 toggles the folded state, and its title follows that state; action
        // 1 closes the panel and makes the service stop itself.
        assertEquals("收起", notification().actions[0].title)
        svc.tapNotification(0); assertEquals(State.COLLAPSED, p.state)
        assertEquals("展开", notification().actions[0].title)
        svc.tapNotification(0); assertEquals(State.EXPANDED, p.state)
        svc.tapNotification(1)
        assertTrue(windows().none { it is FloatingEditorPanel })
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
    }

    @Test fun picksAPointAndARegionOnScreen() {
        open(Action(type = ActionType.TAP, x = 10.0, y = 20.0), Action(type = ActionType.CLICK_IMAGE))
        val p = panel()
        // Point: starts at the step's 10 % / 20 %, dragged by (30, 40), nudged 1 px right.
        p.click("屏幕拾取起点")
        assertEquals(State.COLLAPSED, p.state)
        val h = handles().single()
        drag(h, 30f, 40f)
        nudgeRightAndConfirm(h)
        // Confirming removes the handle and reopens the panel.
        assertTrue(handles().isEmpty())
        assertEquals(State.EXPANDED, p.state)
        p.click("保存")
        // Worked example on a 320 × 470 screen: 32 + 31 = 63 px, stored as 63 × 100 / 320 =
        // 19.6875 %; y is 94 + 40 = 134 px, about 28.51 %. The expectation truncates to whole
        // pixels before converting back.
        val x = (screen.width() * 0.1f + 31).toInt() * 100.0 / screen.width()
        val y = (screen.height() * 0.2f + 40).toInt() * 100.0 / screen.height()
        assertEquals(x, stored().actions[0].x, 1e-4)
        assertEquals(y, stored().actions[0].y, 1e-4)

        // Region: from the centre to the second handle dragged 20 px left, then applied to the find steps
        // while a new step is still unsaved.
        p.click("＋新增")
        p.click("高级 / ROI ⌄"); p.click("框选 ROI 区域")
        // The region pick shows two handles: the first sets one corner of the region and the
        // second sets the opposite corner.
        val (main, second) = handles()
        val b = second.layoutParams as WindowManager.LayoutParams
        // The expected far corner is the second handle's centre after the 20 px drag to the left.
        val bx = b.x + b.width / 2 - 20; val by = b.y + b.height / 2
        drag(second, -20f, 0f)
        nudgeRightAndConfirm(main)
        // The first handle starts at the screen centre and is nudged 1 px right.
        val cx = screen.width() / 2 + 1; val cy = screen.height() / 2
        p.click("应用 ROI 到脚本")
        // Applying writes the region into the stored script right away, while the new step is
        // still unsaved, and the notice reports one step changed.
        assertTrue(p.shows("✓ 已应用到脚本内 1 处"))
        // Only the CLICK_IMAGE step receives the region; the TAP step keeps the default Region().
        val r = stored().actions[1].region
        assertEquals(cx * 100.0 / screen.width(), r.leftPct, 1e-9)
        assertEquals(cy * 100.0 / screen.height(), r.topPct, 1e-9)
        assertEquals(bx * 100.0 / screen.width(), r.rightPct, 1e-9)
        assertEquals(by * 100.0 / screen.height(), r.bottomPct, 1e-9)
        assertEquals(Region(), stored().actions[0].region)
        p.click("保存"); assertEquals(3, stored().actions.size)

        // The second glyph closes the editor window.
        p.glyph(1).performClick()
        assertTrue(windows().none { it is FloatingEditorPanel })
    }

    @Test fun panelWindowRules() {
        open(Action())
        val p = panel()
        val lp = p.layoutParams as WindowManager.LayoutParams
        // A tap on the open card does not fold it; the folded ball drags, kept 2 px inside the screen.
        tap(p, 5f, 5f); assertEquals(State.EXPANDED, p.state)
        p.glyph(0).performClick()
        val y0 = lp.y
        touch(p, MotionEvent.ACTION_DOWN, 5f, 5f)
        // From DOWN at (5, 5) to (-2000, 55) is a move of (-2005, 50): x would leave the screen
        // and is held at 2, while y follows by 50.
        touch(p, MotionEvent.ACTION_MOVE, -2000f, 55f)
        touch(p, MotionEvent.ACTION_UP, -2000f, 55f)
        assertEquals(2 to y0 + 50, lp.x to lp.y)
        // Dragging the ball does not unfold it.
        assertEquals(State.COLLAPSED, p.state)
        // Typing makes the window focusable; leaving the field gives the focus back to the app below.
        tap(p, 5f, 5f)
        val x = p.field("X %")
        x.performClick(); idle()
        // In WindowManager.LayoutParams, 0x8 is FLAG_NOT_FOCUSABLE and 0x20 is
        // FLAG_NOT_TOUCH_MODAL. While the field is in use only the latter is set, so the field can
        // take key input; after clearFocus both are set again.
        assertEquals(0x20, lp.flags and 0x28)
        x.clearFocus(); idle()
        assertEquals(0x28, lp.flags and 0x28)
    }

    @Test fun saveRefusesWhatItCannotEdit() {
        open(Action(type = ActionType.CLICK_IMAGE))
        val p = panel()
        // CLICK_IMAGE is outside the simple editor, so the panel warns before any edit is made.
        assertTrue(p.shows("该动作类型不在简易编辑范围，保存不会改动它"))
        p.field("X %").setText("5"); p.click("保存")
        assertEquals("「找图」不在简易编辑范围，未改动（请到源码视图编辑）", ShadowToast.getTextOfLatestToast())
        // The stored script still equals what was saved, so the typed X of 5 was not written.
        assertEquals(Script(name = "demo", actions = listOf(Action(type = ActionType.CLICK_IMAGE))), stored())
        p.click("高级 / ROI ⌄"); p.click("应用 ROI 到脚本")
        // Applying a region before any has been picked only shows a notice.
        assertTrue(p.shows("尚未框选区域"))

        ScriptStore(dir).save(Script(name = "empty"))
        // Asks for the editor directly, without the app's permission check, then delivers that
        // start to the service.
        FloatingEditorService.show(app, "empty")
        started()
        // The first panel is still open, so the newest window is the last one in the list.
        val e = windows().filterIsInstance<FloatingEditorPanel>().last()
        // An empty script shows a hint, and saving it is refused with a toast.
        assertTrue(e.shows("脚本为空 · 点「新增」添加动作"))
        e.click("保存")
        assertEquals("脚本为空，先点「＋ 新增」", ShadowToast.getTextOfLatestToast())

        // A script name that cannot be loaded gets a toast.
        FloatingEditorService.show(app, "nope")
        started()
        assertEquals("脚本「nope」不存在或已损坏", ShadowToast.getTextOfLatestToast())
    }

    @Test fun withoutOverlayPermissionNothingIsShown() {
        ScriptStore(dir).save(Script(name = "demo", actions = listOf(Action())))
        ShadowSettings.setCanDrawOverlays(false)
        // The app says so and starts nothing.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("悬浮编辑").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("悬浮编辑").performClick()
        assertEquals("请先授予悬浮窗权限，才能在其他 APP 上编辑", ShadowToast.getTextOfLatestToast())
        // The app queued no intent for the service.
        assertNull(shadowOf(app).nextStartedService)
        // Started anyway (permission withdrawn meanwhile), the service shows nothing and stops.
        FloatingEditorService.show(app, "demo")
        // The service checks the permission itself: it toasts, adds no window and stops itself.
        val svc = started()
        assertTrue(windows().none { it is FloatingEditorPanel })
        assertEquals("缺少悬浮窗权限，无法在其他 APP 上显示编辑器", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
    }
}
