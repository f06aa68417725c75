/*
 * Tests Importer.import across the formats it accepts: native JSON, NAZ1-prefixed compressed text,
 * whole-object and line-delimited Zdjl files with Chinese type names, scriptBean JSON, and a line
 * format whose meta line comes last. Each call returns a result and a failure as a pair, and the
 * ok helper asserts there is no failure and unwraps the result. The tests also pin the coordinate
 * unit rule, failure reasons, truncation repair, version gating, schemaVersion handling and the
 * note text that tells the user which path was taken.
 */
package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.ConditionKind
import dev.nymph.auto.core.model.CoordUnit
import dev.nymph.auto.core.model.ListOrder
import dev.nymph.auto.core.model.Listeners
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.model.Script
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ImporterTest {

    /**
     * Passes the failure as the assert message, so a failing import shows its reason.
     */
    private fun ok(raw: String): Importer.Result {
        val (result, fail) = Importer.import(raw)
        assertNull(fail?.reason, fail)
        return result!!
    }

    /**
     * Covers DP units, a region, a condition, nested listeners and long image data, so a round
     * trip checks that all of them survive.
     */
    private val sample = Script(
        name = "native", refWidth = 1080, refHeight = 2400,
        actions = listOf(
            Action(type = ActionType.TAP, unit = CoordUnit.DP, x = 120.0, y = 300.0),
            Action(
                type = ActionType.CLICK_IMAGE, imageData = "A".repeat(300), region = Region(0.0, 50.0, 100.0, 100.0),
                condition = Condition(kind = ConditionKind.APPEAR_TEXT, text = "OK"),
                listeners = Listeners(onActionFail = listOf(Action(type = ActionType.TOAST, text = "miss"))),
            ),
            Action(type = ActionType.CLICK_IMAGE, imageData = "A".repeat(300)),
        ),
    )

    @Test fun importsNativeJson() {
        // Native JSON round-trips unchanged and gets its own note.
        val r = ok(ScriptCodec.encode(sample))
        assertEquals(sample, r.script)
        assertEquals("原生脚本", r.note)
    }

    @Test fun importsCompressedNaz1() {
        val raw = ScriptCompressor.encode(sample)
        // The compressed form is tagged with the NAZ1: prefix and decodes back to an equal script.
        assertTrue(raw.startsWith("NAZ1:"))
        assertEquals(sample, ok(raw).script)
    }

    @Test fun importsZdjlWhole() {
        // Per the asserts, delay 2 with delayUnit 1 becomes waitMs 2000, a run-time abortCondition
        // becomes AFTER_TIME 60000, and the percent limitArea becomes a Region.
        val raw = """{"script":{"name":"whole","description":"每日","screenWidth":1080,"screenHeight":2400,"repeatCount":3,
            "variables":[{"name":"n","value":"1"}],
            "listenerScriptBefore":[{"type":"提示","text":"start"}],
            "scriptCallbacks":{"afterExecSuc":{"type":"提示","text":"done"}},
            "abortCondition":{"type":"运行时间","timeValue":"60000"},
            "actions":[
              {"type":"点击","posData":{"x":"50%","y":"25%"},"delay":2,"delayUnit":1,"condition":{"type":"文字","text":{"text":"确定"}}},
              {"type":"滑动","posData":{"x":"50%","y":"80%"},"endPosData":{"x":"50%","y":"20%"},"duration":300},
              {"type":"点击图片","condition":{"type":"image","image":{"imageData":{"data":"iVBOR"},"minSimilarPercent":85,"limitArea":"0 50% 100% 100%"}},
               "listenerFail":[{"type":"提示","text":"miss"}]},
              {"type":"点击文字","text":"登录"},
              {"type":"运行多个动作","repeatCount":2,"runMode":"random","scriptSet":[{"type":"点击","posData":{"x":"10%","y":"10%"}}]}
            ]}}"""
        val r = ok(raw)
        val s = r.script
        assertEquals(listOf("whole", "每日", 1080, 2400, 3), listOf(s.name, s.description, s.refWidth, s.refHeight, s.repeatCount))
        assertEquals("1", s.variables.single().value)
        assertEquals(listOf("start"), s.listeners.beforeScript.map { it.text })
        assertEquals(listOf("done"), s.listeners.afterScript.map { it.text })
        assertEquals(Condition(kind = ConditionKind.AFTER_TIME, afterTimeMs = 60000), s.abortCondition)
        // Destructuring needs at least five actions, so any dropped step fails here.
        val (tap, swipe, img, text, list) = s.actions
        // "50%" values set the unit to PCT and keep the number 50.
        assertEquals(listOf(ActionType.TAP, CoordUnit.PCT, 50.0, 25.0, 2000L), listOf(tap.type, tap.unit, tap.x, tap.y, tap.waitMs))
        assertEquals(Condition(kind = ConditionKind.APPEAR_TEXT, text = "确定"), tap.condition)
        // The swipe's start y comes from posData and its end point from endPosData.
        assertEquals(listOf(ActionType.SWIPE, 80.0, 50.0, 20.0, 300L), listOf(swipe.type, swipe.y, swipe.x2, swipe.y2, swipe.durationMs))
        assertEquals(listOf("iVBOR", 85, Region(0.0, 50.0, 100.0, 100.0)), listOf(img.imageData, img.imageSimilarity, img.region))
        assertEquals(listOf("miss"), img.listeners.onActionFail.map { it.text })
        assertEquals(listOf(ActionType.CLICK_TEXT, "登录"), listOf(text.type, text.text))
        // runMode "random" maps to ListOrder.RANDOM and repeatCount 2 to times.
        assertEquals(listOf(ActionType.RUN_ACTIONS, 2, ListOrder.RANDOM, 1), listOf(list.type, list.times, list.order, list.children.size))
        // A whole-object file with nothing skipped has an empty note.
        assertEquals("", r.note)
    }

    @Test fun importsZdjlLineDelimited() {
        // The first line is the meta object and each later line is one action; the unknown type is
        // skipped and counted in the note.
        val raw = """
            {"name":"daily","minVerCode":26000000,"description":"每日","lastSaveScreenWidth":720,"lastSaveScreenHeight":1600,"repeatCount":0}
            {"type":"长按","posData":{"x":"30%","y":"40%"},"touchDuration":800}
            {"type":"点击颜色","color":"#FF0000","minSimilarPercent":95}
            {"type":"未知动作"}
        """.trimIndent()
        val r = ok(raw)
        val s = r.script
        assertEquals(listOf("daily", 26000000, 720, 1600, 0), listOf(s.name, s.minVerCode, s.refWidth, s.refHeight, s.repeatCount))
        val (press, color) = s.actions
        assertEquals(listOf(ActionType.LONG_PRESS, 30.0, 40.0, 800L), listOf(press.type, press.x, press.y, press.holdMs))
        // "#FF0000" parses to 0xFF0000, with no alpha byte added.
        assertEquals(listOf(ActionType.CLICK_COLOR, 0xFF0000L, 95), listOf(color.type, color.color, color.colorSimilarity))
        assertEquals("（行分隔脚本（.zjs）；已跳过 1 个不支持的步骤）", r.note)
    }

    @Test fun importsScriptBean() {
        // scriptBean uses numeric types: 0 becomes TAP with count as times, and 10 becomes REPLAY,
        // with each gestureActions entry a path point that keeps eventTime as tMs.
        val raw = """{"scriptBean":{"name":"sb","screenWidth":1080,"screenHeight":1920,"config":[
            {"type":0,"point":{"x":30,"y":40},"count":3,"delay":200},
            {"type":10,"gestureActions":[{"x":1,"y":2,"eventTime":0},{"x":3,"y":4,"eventTime":16}]}]}}"""
        val r = ok(raw)
        val (tap, replay) = r.script.actions
        assertEquals(listOf("sb", 1080, 1920), listOf(r.script.name, r.script.refWidth, r.script.refHeight))
        assertEquals(listOf(ActionType.TAP, 30.0, 40.0, 3, 200L), listOf(tap.type, tap.x, tap.y, tap.times, tap.waitMs))
        assertEquals(listOf(ActionType.REPLAY, 2, 16L), listOf(replay.type, replay.path.size, replay.path[1].tMs))
        assertEquals("（scriptBean 方言导入）", r.note)
    }

    @Test fun importsLineFormat() {
        // Here the meta line comes last and its description becomes the name; a tap with
        // repeatCount 3 becomes MULTI_TAP. Unlike the whole-object case, the group does not stay a
        // RUN_ACTIONS action: the expected list holds only tap and swipe types.
        val raw = """
            {"type":"点击","posData":{"x":"10%","y":"20%"},"repeatCount":3,"delay":100,"condition":{"image":{"imageData":{"data":"AAAA"},"minSimilarPercent":70}}}
            {"type":"运行多个动作","repeatCount":2,"scriptSet":[{"type":"滑动","posData":{"x":"50%","y":"90%"},"endPosData":{"x":"50%","y":"10%"}}]}
            {"type":"控制执行"}
            {"description":"line","lastSaveScreenWidth":720,"lastSaveScreenHeight":1600}
        """.trimIndent()
        val s = ok(raw).script
        assertEquals(listOf("line", 720, 1600), listOf(s.name, s.refWidth, s.refHeight))
        assertEquals(listOf(ActionType.MULTI_TAP, ActionType.SWIPE, ActionType.SWIPE), s.actions.map { it.type })
        val tap = s.actions[0]
        // The condition's image data and similarity land on the tap itself.
        assertEquals(listOf(10.0, 20.0, 3, 100L, "AAAA", 70), listOf(tap.x, tap.y, tap.times, tap.waitMs, tap.imageData, tap.imageSimilarity))
        assertEquals(listOf(90.0, 50.0, 10.0), s.actions[1].let { listOf(it.y, it.x2, it.y2) })
    }

    /** The unit comes from a "%"/"dp" suffix, else from posData.type, else PCT. */
    @Test fun coordinateUnitRule() {
        // The last entry shows a suffix beating posData.type: "30%" with type px is still PCT;
        // "逻辑像素" maps to DP, and a bare "30" falls back to PCT.
        val raw = """{"name":"u","actions":[
            {"type":"点击","posData":{"x":"120dp","y":"300dp"}},
            {"type":"点击","posData":{"x":540,"y":960,"type":"px"}},
            {"type":"点击","posData":{"x":200,"y":100,"type":"逻辑像素"}},
            {"type":"点击","posData":{"x":"30","y":"40"}},
            {"type":"点击","posData":{"x":"30%","y":"40%","type":"px"}}]}"""
        val got = ok(raw).script.actions.map { Triple(it.unit, it.x, it.y) }
        assertEquals(listOf(
            Triple(CoordUnit.DP, 120.0, 300.0), Triple(CoordUnit.PX, 540.0, 960.0), Triple(CoordUnit.DP, 200.0, 100.0),
            Triple(CoordUnit.PCT, 30.0, 40.0), Triple(CoordUnit.PCT, 30.0, 40.0),
        ), got)
    }

    @Test fun badInputGivesReasonOrRepairs() {
        // Whitespace-only input gives a null result and Fail.Empty.
        val (empty, emptyFail) = Importer.import("  \n ")
        assertNull(empty)
        assertEquals("脚本内容为空", (emptyFail as Importer.Fail.Empty).reason)
        val (unknown, unknownFail) = Importer.import("not a script")
        assertNull(unknown)
        assertTrue(unknownFail!!.reason, unknownFail is Importer.Fail.UnknownFormat && unknownFail.reason.startsWith("无法识别的脚本格式"))
        // native minVerCode is checked against the caller's version, ZDJL against the fixed 26000010
        val newer = ScriptCodec.encode(sample.copy(minVerCode = 5))
        // The native minVerCode 5 is compared against the version 1 passed in.
        assertEquals("脚本需要软件版本 >= 5，当前为 1，请升级", Importer.import(newer, 1).second!!.reason)
        val zdjl = """{"minVerCode":26000011,"actions":[{"type":"点击","posData":{"x":"1%","y":"1%"}}]}"""
        assertEquals("脚本需要软件版本 >= 26000011，当前为 26000010，请升级", Importer.import(zdjl).second!!.reason)
        // a truncated line-format file keeps what it can read and says so
        val cut = ok("""{"type":"点击","posData":{"x":"10%","y":"20%"},"condition":{"image":{"imageData":{"data":"AAAA""")
        // The expected list is the action types plus the first action's imageData: one TAP, and an
        // empty image string.
        assertEquals(listOf(ActionType.TAP, ""), cut.script.actions.map { it.type }.plus(cut.script.actions[0].imageData))
        assertEquals("（文件疑似被截断，仅导入可见部分）", cut.note)
    }

    @Test fun schemaVersionMigrations() {
        // no schemaVersion: legacy, imported at the current version
        val legacy = ok("""{"name":"old","actions":[{"type":"tap","x":10,"y":20}]}""").script
        // A lowercase "tap" type with plain x,y numbers is read as a legacy native script and
        // stamped with ScriptMigrations.CURRENT.
        assertEquals(listOf("old", ScriptMigrations.CURRENT, 10.0), listOf(legacy.name, legacy.schemaVersion, legacy.actions[0].x))
        // a newer or non-positive version is refused, plain or compressed
        for (v in listOf(2, 0)) {
            assertNull(Importer.import("""{"schemaVersion":$v,"name":"x","actions":[{"type":"tap"}]}""").first)
            // The compressed path is checked too, so both decoders apply the same version gate.
            assertNull(Importer.import(ScriptCompressor.encode(sample.copy(schemaVersion = v))).first)
        }
    }
}
