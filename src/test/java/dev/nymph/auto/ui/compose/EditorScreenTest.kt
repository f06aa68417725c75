/*
 * Drives the script editor through the Compose rule: building a script step by step, reordering,
 * undo and redo, the JSON source view, the loop count, and filling coordinates from
 * CoordinatePicker results delivered directly without an overlay. Text fields are found by their
 * label together with a set-text action. newScript seeds steps by rewriting the editor's own JSON,
 * so every other field keeps the editor's defaults.
 */
package dev.nymph.auto.ui.compose

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import dev.nymph.auto.core.importer.ScriptCodec
import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.ui.CoordinatePicker
import dev.nymph.auto.ui.MainActivity
import dev.nymph.auto.ui.PickerRegion
import dev.nymph.auto.ui.PickerResult
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class EditorScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The index picks among repeated labels such as the per-step arrows and delete buttons.
     */
    private fun click(text: String, i: Int = 0) = rule.onAllNodesWithText(text)[i].performClick()
    private fun type(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    private fun shown(text: String) = rule.onNodeWithText(text, substring = true).assertExists()
    private fun gone(text: String) = rule.onNodeWithText(text, substring = true).assertDoesNotExist()
    private fun vm() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    /**
     * EditableText holds the field's current content.
     */
    private fun sourceText() = rule.onNodeWithText("脚本 JSON").fetchSemanticsNode()
        .config[SemanticsProperties.EditableText].text

    /** Opens the editor for a new script with [actions] put in through the source view. */
    private fun newScript(name: String, vararg actions: Action) {
        click("新建脚本")
        type("脚本名称", name)
        click("源码")
        // Only the actions are replaced in the decoded draft; everything else stays as the editor
        // generated it.
        val s = ScriptCodec.decode(sourceText())!!
        type("脚本 JSON", ScriptCodec.encode(s.copy(actions = actions.toList())))
        click("应用")
    }

    @Test fun newScriptIsEditedAndSavedWithHistory() {
        click("新建脚本")
        type("脚本名称", "编辑测试")
        click("＋ 添加动作")
        // Coordinates are entered as percentages of the screen.
        type("X %", "10"); type("Y %", "20")
        click("确定")
        click("＋ 添加动作")
        click("滑动")
        type("终点 X %", "90"); type("终点 Y %", "80")
        click("确定")
        shown("2. 滑动")
        // Index 1 is the swipe's up arrow, moving it to first place.
        click("↑", 1)
        shown("1. 滑动")
        click("2. 点击")
        type("重复次数", "3")
        click("确定")
        // The tap at 10%, 20% now repeats three times.
        shown("(10,20) 按下 100ms ×3")
        // Deletes the first step, the swipe; undo brings it back and redo removes it again.
        click("✕", 0)
        gone("滑动")
        click("撤销")
        shown("1. 滑动")
        click("重做")
        gone("滑动")
        // The final undo restores the swipe before repeatCount is set through the JSON.
        click("撤销")
        click("源码")
        val edited = ScriptCodec.decode(sourceText())!!.copy(repeatCount = 5)
        type("脚本 JSON", ScriptCodec.encode(edited))
        click("应用")
        shown("循环：重复 5 次")
        click("保存")
        shown("编辑测试")
        val stored = vm().loadScript("编辑测试")!!
        assertEquals(listOf(ActionType.SWIPE, ActionType.TAP), stored.actions.map { it.type })
        assertEquals(listOf(90.0, 80.0), listOf(stored.actions[0].x2, stored.actions[0].y2))
        assertEquals(3, stored.actions[1].times)
        assertEquals(5, stored.repeatCount)
        // A second save keeps the first one in the history.
        click("编辑")
        // Deleting the second step and saving again leaves one action, with the earlier save kept
        // as one history version.
        click("✕", 1)
        click("保存")
        assertEquals(1, vm().loadScript("编辑测试")!!.actions.size)
        assertEquals(1, vm().scriptVersions("编辑测试").size)
    }

    @Test fun sourceAndLoopInputRules() {
        newScript("规则", Action(type = ActionType.TAP, x = 30.0, y = 40.0))
        // Broken JSON shows its error, is not applied and keeps the source view open.
        click("源码")
        // "{" is invalid JSON, so applying it is refused and the source view stays open.
        type("脚本 JSON", "{")
        shown("JSON 语法错误")
        click("应用")
        shown("未应用")
        // System back, like the bar's arrow, returns to the step view.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        shown("1. 点击")
        click("源码")
        rule.onNodeWithContentDescription("返回").performClick()
        shown("1. 点击")
        // The loop count takes positive numbers or 无限; a refused value changes nothing.
        click("点此修改 ›")
        // A negative count is refused with a prompt and leaves the loop setting unchanged.
        type("循环次数", "-3")
        click("确定")
        shown("请输入正整数")
        click("无限")
        click("确定")
        shown("循环：无限循环")
        // Loop changes are undoable like step edits.
        click("撤销")
        gone("循环：无限循环")
        // Arrows stop at the ends of the list.
        rule.onAllNodesWithText("↑")[0].assertIsNotEnabled()
        rule.onAllNodesWithText("↓")[0].assertIsNotEnabled()
    }

    @Test fun pickedPointAndRegionGoIntoTheScript() {
        newScript("拾取", Action(type = ActionType.CLICK_IMAGE), Action(type = ActionType.TAP))
        shown("（只读）")
        // Without the overlay permission the picker is refused and says so.
        click("2. 点击")
        click("屏幕拾取起点")
        shown("无悬浮窗权限")
        ShadowSettings.setCanDrawOverlays(true)
        click("屏幕拾取起点")
        // Simulates a pick: 270 / 1080 and 480 / 1920 are both 25%, shown as (25,25).
        CoordinatePicker.deliverPoint(PickerResult(270, 480, 1080, 1920))
        rule.waitForIdle()
        click("确定")
        shown("(25,25) 按下")
        // A framed region goes to every find target of the script, and stays undoable.
        click("1. 点击图片（只读）")
        click("框选区域")
        // The region covers the top-left quarter: 540 / 1080 and 960 / 1920 give 50%.
        CoordinatePicker.deliverRegion(PickerRegion(0, 0, 540, 960, 1080, 1920))
        rule.waitForIdle()
        // The button's count is the number of find targets in the script, one here.
        click("应用到全部目标（1）")
        shown("已应用到脚本内 1 处")
        click("确定")
        click("保存")
        val region = vm().loadScript("拾取")!!.actions[0].region
        assertEquals(listOf(0.0, 0.0, 50.0, 50.0), listOf(region.leftPct, region.topPct, region.rightPct, region.bottomPct))
    }
}
