/*
 * Drives MainActivity through Compose semantics on a fixed 411x891dp screen with native graphics,
 * covering the tabs, import, search, version history, sharing, deletion, JS run consent, persisted
 * settings and the log page. The ViewModel is taken from the activity, so tests can seed scripts
 * directly and read the store back. Asynchronous work is awaited by polling for text or the latest
 * toast, and outgoing intents are caught through Robolectric's shadows: shares via the chooser,
 * file picks by answering the pending activity-for-result request.
 */
package dev.nymph.auto.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import dev.nymph.auto.core.importer.ScriptCodec
import dev.nymph.auto.core.importer.ScriptCompressor
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.runner.PollMode
import dev.nymph.auto.log.LogStore
import dev.nymph.auto.service.RunnerService
import dev.nymph.auto.ui.compose.AppViewModel
import dev.nymph.auto.visual.RecognitionSettings
import dev.nymph.auto.visual.SceneGuardSettings
import dev.nymph.auto.visual.VisualSettings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A provider for the same activity returns the same AppViewModel on every call.
     */
    private val vm get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /**
     * Matches any node whose text contains the string.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll first lets Compose settle; waitUntil fails the test after five seconds.
     */
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); cond() }
    private fun waitShown(text: String) = waitFor { shown(text) }
    private fun waitToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /** The intent the app handed to the system chooser last. */
    private fun nextShared(): Intent {
        // nextStartedActivity consumes its entry, so successive calls walk the started activities
        // in order.
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT.
        @Suppress("DEPRECATION") return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** Answers the activity's last picker request with [uri]. */
    private fun answerPicker(action: String, uri: Uri) {
        val sa = shadowOf(compose.activity)
        // receiveResult hands the result to the activity's launcher for that request.
        val req = sa.nextStartedActivityForResult
        assertEquals(action, req.intent.action)
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun showsTheThreeTabs() {
        compose.onNodeWithText("新建脚本").assertExists()
        compose.onNodeWithText("录制").performClick()
        compose.onNodeWithText("开始录制").assertExists()
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("详细日志").assertExists()
    }

    @Test fun importsTwoFormatsAndReportsAnEmptyFile() {
        val dir = compose.activity.cacheDir
        // One file per path: JSON from ScriptCodec, .naz from ScriptCompressor, an empty file and
        // a non-script text.
        val files = listOf(
            File(dir, "a.json").apply { writeText(ScriptCodec.encode(Script("甲脚本", actions = listOf(Action())))) },
            File(dir, "b.naz").apply { writeText(ScriptCompressor.encode(Script("乙脚本", actions = listOf(Action(), Action())))) },
            File(dir, "c.txt").apply { writeText("") },
            File(dir, "d.txt").apply { writeText("不是脚本") },
        )
        // Toasts are matched by prefix, so the last entry accepts whatever detail the parse error
        // appends.
        val toasts = listOf("已导入「甲脚本」1 步", "已导入「乙脚本」2 步", "导入失败：文件为空或无法读取", "导入失败：")
        files.zip(toasts).forEach { (f, toast) ->
            compose.onNodeWithContentDescription("导入脚本").performClick()
            answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(f))
            waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(toast) == true }
        }
        // The list refreshes in the background after each import's toast.
        waitShown("甲脚本")
        waitShown("乙脚本")
    }

    @Test fun searchesByNameAndTargetApp() {
        vm.saveScript(Script("甲脚本"))
        vm.saveScript(Script("乙脚本", actions = listOf(Action(type = ActionType.OPEN_APP, packageName = "com.example.shop"))))
        waitShown("乙脚本")
        // The only text field is the search box; "shop" occurs only in 乙's OPEN_APP package name,
        // not in either name.
        compose.onNode(hasSetTextAction()).performTextInput("shop")
        compose.onNodeWithText("甲脚本").assertDoesNotExist()
        compose.onNodeWithText("乙脚本").assertExists()
        compose.onNodeWithContentDescription("清空").performClick()
        compose.onNodeWithText("甲脚本").assertExists()
    }

    @Test fun restoresHistorySharesAndDeletes() {
        vm.saveScript(Script("丙", actions = listOf(Action())))
        // Saving the same name again keeps the one-step version as r1 in the history.
        vm.saveScript(Script("丙", actions = listOf(Action(), Action(), Action())))
        waitShown("3 步")
        compose.onNodeWithContentDescription("历史版本").performClick()
        compose.onNodeWithText("r1 · 1 步", substring = true).performClick()
        waitToast("已回滚到 r1 并保存为新版")
        // Rolling back saves r1's content as a new version, so loading gives one action.
        assertEquals(1, vm.loadScript("丙")!!.actions.size)

        compose.onNodeWithContentDescription("分享").performClick()
        val send = nextShared()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("丙", send.getStringExtra(Intent.EXTRA_SUBJECT))

        compose.onNodeWithContentDescription("删除").performClick()
        // The second match is the confirm button of the delete dialog.
        compose.onNodeWithText("删除").performClick()
        waitToast("已删除「丙」")
        waitFor { !shown("丙") }
    }

    @Test fun runAsksConsentForJsAndKeepsTheAnswer() {
        val app = compose.activity.application
        val js = listOf(Action(type = ActionType.RUN_JS, jsCode = "1"))
        vm.saveScript(Script("甲", actions = js))
        waitShown("甲")
        compose.onNodeWithText("运行").performClick()
        // Running is gated in order: accessibility service, then overlay permission, then consent
        // for scripts with RUN_JS.
        waitToast("请先开启无障碍服务")
        // Enabling the app's own service component lets the accessibility check pass.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "dev.nymph.auto/.engine.AutoClickService")
        compose.onNodeWithText("运行").performClick()
        waitToast("请先授予悬浮窗权限")
        ShadowSettings.setCanDrawOverlays(true)

        compose.onNodeWithText("运行").performClick()
        compose.onNodeWithText("本次拒绝").performClick()
        waitToast("已拒绝运行（本次运行内不再提示）")
        // 拒绝之后再运行：不再询问，也不启动。
        compose.onNodeWithText("运行").performClick()
        waitToast("已拒绝运行该脚本（含 JS 代码）")
        compose.onNodeWithText("本次拒绝").assertDoesNotExist()
        assertNull(shadowOf(app).nextStartedService)

        vm.saveScript(Script("乙", actions = js))
        waitShown("乙")
        // The test expects 乙's run button first in the list.
        compose.onAllNodesWithText("运行")[0].performClick()
        compose.onNodeWithText("始终允许").performClick()
        waitToast("已启动「乙」")
        assertEquals(RunnerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // 始终允许：以后直接启动。
        compose.onAllNodesWithText("运行")[0].performClick()
        compose.onNodeWithText("始终允许").assertDoesNotExist()
        assertEquals(RunnerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The stored grant is no script of the list.
        assertEquals(setOf("甲", "乙"), vm.store.list().map { it.name }.toSet())
    }

    @Test fun settingsSwitchesPersist() {
        // Logged while detailed logging is still off, so this entry must not reach the log file.
        RunLog.d("Test", "关时的条目")
        compose.onNodeWithText("设置").performClick()
        // Each switch is clicked once; scrolling first reaches those lower on the page.
        listOf("详细日志", "场景校验（画面不符时不点击）", "显示动作轨迹", "50ms").forEach {
            compose.onNodeWithText(it).performScrollTo().performClick()
        }
        val ctx = compose.activity.applicationContext
        assertFalse(SceneGuardSettings.load(ctx))
        assertTrue(VisualSettings.load(ctx).enabled)
        assertEquals(PollMode.FRAME_50, RecognitionSettings.load(ctx).pollMode)
        // 详细日志开：DEBUG 条目落盘。
        RunLog.d("Test", "详细条目")
        assertTrue(LogStore.tail().any { it.endsWith("D/Test: 详细条目") })
        assertFalse(LogStore.tail().any { it.endsWith("D/Test: 关时的条目") })
        // Recreating the activity checks that the switches are read back from storage.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("详细日志").assertIsOn()
        compose.onNodeWithText("显示动作轨迹").assertIsOn()
    }

    @Test fun logPageAndCrashBanner() {
        RunLog.i("Test", "一行日志")
        // A stored crash record makes the banner appear after refresh.
        LogStore.writeCrash("main", IllegalStateException("boom"))
        vm.refresh()
        waitShown("上次运行发生了崩溃")
        compose.onNodeWithText("查看").performClick()
        waitShown("一行日志")

        compose.onNodeWithContentDescription("分享日志").performClick()
        assertTrue(nextShared().getStringExtra(Intent.EXTRA_TEXT)!!.contains("boom"))
        // 调试包收日志与失败截图。
        File(compose.activity.filesDir, "debug").apply { mkdirs() }.resolve("fail.png").writeText("png")
        compose.onNodeWithContentDescription("导出调试包").performClick()
        assertEquals("application/zip", nextShared().type)
        compose.onNodeWithContentDescription("清空日志").performClick()
        waitShown("日志已清空")
        compose.onNodeWithText("一行日志", substring = true).assertDoesNotExist()

        // Back leaves the log page; dismissing the banner there also clears the stored crash.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("忽略").performClick()
        waitFor { !shown("上次运行发生了崩溃") }
        assertFalse(LogStore.hasCrash())
    }
}
