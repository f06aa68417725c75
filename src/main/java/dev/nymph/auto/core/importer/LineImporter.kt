/*
 * Converts line-delimited JSON text, one object per line, into a Script and an import note. import
 * parses each line, repairing truncated ones when it can, and sends action lines through
 * convertLineAction. Nested action groups recurse into convertLineAction, and point actions are
 * built by convertLinePoint. The first description line supplies the script's name, reference size
 * and minimum version. A single Stats instance is shared across one import call and counts skipped
 * lines and repairs, which buildNote then turns into a message for the user.
 */
package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.CoordUnit
import dev.nymph.auto.core.model.Script
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 逐行 JSON 格式：每行一个 JSON 对象。
 *
 * - 点击/滑动/长按：[type, posData:{x,y} 百分比, endPosData/posData2?, duration, delay, repeatCount,
 *   repeatDelayValue, condition:{image:{imageData:{data}, minSimilarPercent}}]
 * - 描述行：[description, lastSaveScreenWidth/Height, minVerCode]
 * - 控制执行 / 等待：整体丢弃
 * - 运行多个动作：展开嵌套 scriptSet，重复 repeatCount 次内联到本层
 * - 文件截断：某行不完整 → 尝试最小修复（补引号与右括号）再解析
 */
object LineImporter {

    fun import(raw: String, curVerCode: Int): Importer.Result? {
        // Trimming each line also strips a trailing '\r' from CRLF input. Blank lines are dropped
        // before counting, so input that is only whitespace returns null.
        val lines = raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return null
        val stats = Stats()
        val steps = ArrayList<Action>()
        var minVer = 0
        var name = ""
        var w = 0
        var h = 0
        for (line in lines) {
            // A line that cannot be parsed, even after repair, is counted as skipped and does not
            // stop the import.
            val obj = parseOrRepair(line, stats) ?: run { stats.skipped++; continue }
            // Any object whose type is a primitive is treated as an action. Only the first
            // description line sets metadata; later description lines fall to the else branch and
            // count as skipped.
            if (obj.containsKey("type") && obj["type"] is JsonPrimitive) {
                convertLineAction(obj, steps, stats, 0)
            } else if (obj.containsKey("description") && name.isEmpty()) {
                name = obj["description"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                w = obj["lastSaveScreenWidth"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
                h = obj["lastSaveScreenHeight"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
                minVer = obj["minVerCode"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
            } else stats.skipped++
        }
        // Metadata alone is not enough: with no usable actions, the result is null.
        if (steps.isEmpty()) return null
        // 脚本要求的版本高于本程序支持的版本
        if (minVer > ZdjlImporter.COMPAT_VERSION_CODE) return null
        val script = Script(
            name = name.ifEmpty { "导入脚本" },
            minVerCode = minVer,
            refWidth = w,
            refHeight = h,
            actions = steps,
        )
        return Importer.Result(script, buildNote(stats))
    }

    private fun convertLineAction(obj: JsonObject, out: MutableList<Action>, stats: Stats, depth: Int) {
        // The top level is depth 0, so scriptSet nesting deeper than four levels is counted as
        // skipped rather than recursed.
        if (depth > 4) { stats.skipped++; return }
        val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: run { stats.skipped++; return }
        when (type) {
            "控制执行", "等待" -> return
            "运行多个动作" -> {
                val set = obj["scriptSet"] as? JsonArray ?: run { stats.skipped++; return }
                // A missing or non-numeric repeatCount means 1. Values are clamped to the range
                // 1..100.
                val rep = (obj["repeatCount"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 1).coerceIn(1, 100)
                val inner = ArrayList<Action>()
                for (child in set) convertLineAction(child.jsonObject, inner, stats, depth + 1)
                // 嵌套展开后的总量不超过本层条目数的 100 倍
                val maxRep = (100L * set.size / maxOf(1, inner.size)).toInt().coerceAtLeast(1)
                repeat(rep.coerceAtMost(maxRep)) { out.addAll(inner) }
                return
            }
            "长按", "滑动", "点击" -> {
                val a = convertLinePoint(obj) ?: run { stats.skipped++; return }
                out.add(a)
            }
            else -> { stats.skipped++; return }
        }
    }

    private fun convertLinePoint(obj: JsonObject): Action? {
        val pos = obj["posData"]?.jsonObject ?: return null
        val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: "点击"
        // 直接读百分比，零取整
        val tx = parsePercent(pos["x"]?.jsonPrimitive?.contentOrNull)
        val ty = parsePercent(pos["y"]?.jsonPrimitive?.contentOrNull)
        // The point is rejected only when both coordinates are zero, negative or unparseable. A
        // point with x = 0 and a positive y is kept.
        if (tx <= 0.0 && ty <= 0.0) return null
        var ex = 0.0; var ey = 0.0
        if (type == "滑动") {
            // endPosData takes precedence over posData2. With neither present, the swipe end stays
            // at 0,0.
            val epos = obj["endPosData"]?.jsonObject ?: obj["posData2"]?.jsonObject
            if (epos != null) {
                ex = parsePercent(epos["x"]?.jsonPrimitive?.contentOrNull)
                ey = parsePercent(epos["y"]?.jsonPrimitive?.contentOrNull)
            }
        }
        val rep = obj["repeatCount"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 1
        val actionType = when {
            type == "长按" -> ActionType.LONG_PRESS
            type == "滑动" -> ActionType.SWIPE
            // repeatCount above 1 upgrades only taps to MULTI_TAP. Long presses and swipes keep
            // their type and carry the count in times.
            rep > 1 -> ActionType.MULTI_TAP
            else -> ActionType.TAP
        }
        return Action(
            type = actionType,
            unit = CoordUnit.PCT,
            x = tx, y = ty,
            x2 = ex, y2 = ey,
            durationMs = obj["duration"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 50,
            times = rep.coerceIn(1, 1000),
            gapMs = obj["repeatDelayValue"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 80,
            waitMs = obj["delay"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 500,
            imageData = obj["condition"]?.jsonObject?.get("image")?.jsonObject
                ?.get("imageData")?.jsonObject?.get("data")?.jsonPrimitive?.contentOrNull ?: "",
            imageSimilarity = obj["condition"]?.jsonObject?.get("image")?.jsonObject
                ?.get("minSimilarPercent")?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 80,
        )
    }

    private fun parsePercent(raw: String?): Double {
        // A "%" suffix is removed, so "50%" and "50" both give 50.0. A null or non-numeric value
        // gives 0.0.
        val s = raw?.trim()?.removeSuffix("%") ?: return 0.0
        return s.toDoubleOrNull() ?: 0.0
    }

    /** 解析一行；失败且疑似截断 → 补字符串尾与闭合括号后重试 */
    private fun parseOrRepair(line: String, stats: Stats): JsonObject? {
        // The return inside runCatching exits the function on success. A parse exception falls
        // through to the repair path.
        runCatching { return LenientJson.parseToJsonElement(line).jsonObject }
        // 截断修复：闭合未结束的引号/括号
        val repaired = repairTruncated(line) ?: return null
        // The flag is set as soon as a repaired string exists, even if reparsing it then fails.
        stats.repaired = true
        return runCatching { LenientJson.parseToJsonElement(repaired).jsonObject }.getOrNull()
    }

    private fun repairTruncated(line: String): String? {
        // 截到最后一个 "data":" 处：丢弃被截断的内容，改为空字符串，再补括号
        val marker = "\"data\":\""
        val idx = line.lastIndexOf(marker)
        if (idx < 0) return null
        // Dropping the marker's last quote and appending "" turns {"a":{"data":"abc into
        // {"a":{"data":"". The stack then holds two '{', so }} is appended.
        var candidate = line.substring(0, idx + marker.length - 1) + "\"\""
        // 数左右括号，补齐
        val stack = ArrayDeque<Char>()
        var inStr = false; var esc = false
        for (c in candidate) {
            if (inStr) {
                // Tracking escapes keeps \" inside a string from ending it, so brackets inside
                // strings are not counted.
                if (esc) esc = false else if (c == '\\') esc = true else if (c == '"') inStr = false
            } else when (c) {
                '"' -> inStr = true
                '[', '{' -> stack.addLast(c)
                ']', '}' -> if (stack.isNotEmpty()) stack.removeLast()
            }
        }
        val sb = StringBuilder(candidate)
        // Popping from the end emits closers in reverse order of their openers.
        while (stack.isNotEmpty()) {
            val o = stack.removeLast()
            sb.append(if (o == '{') '}' else ']')
        }
        return sb.toString()
    }

    private fun buildNote(stats: Stats): String {
        val parts = ArrayList<String>()
        if (stats.repaired) parts.add("文件疑似被截断，仅导入可见部分")
        if (stats.skipped > 0) parts.add("已跳过 ${stats.skipped} 个无法解析的步骤")
        // Parts are joined with a full-width semicolon inside full-width parentheses. The note is
        // empty when there is nothing to report.
        return if (parts.isEmpty()) "" else parts.joinToString("；", "（", "）")
    }

    private class Stats(var skipped: Int = 0, var repaired: Boolean = false)
}
